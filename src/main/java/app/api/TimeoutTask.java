/*
 * Answers a pending WerkClient request with a no-reply failure if it is still waiting; a request
 * already answered is left alone.
 */
package app.api;

public final class TimeoutTask implements Runnable {
    public final int requestId;

    public TimeoutTask(int i) {
        this.requestId = i;
    }

    @Override
    public final void run() {
        J0.l_2 remove = (J0.l_2) WerkClient.pendingCallbacks.remove(Integer.valueOf(this.requestId));
        if (remove != null) {
            remove.c("{\"ok\":false,\"fehler\":\"Keine Antwort vom Chat-Werk.\"}");
        }
    }
}
