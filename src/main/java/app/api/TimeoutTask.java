/*
 * Answers a pending WerkBridge request with a no-reply failure if it is still waiting; a request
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
        kotlin.jvm.functions.Function1 remove = (kotlin.jvm.functions.Function1) WerkBridge.pendingCallbacks.remove(Integer.valueOf(this.requestId));
        if (remove != null) {
            remove.invoke("{\"ok\":false,\"fehler\":\"Keine Antwort vom Chat-Werk.\"}");
        }
    }
}
