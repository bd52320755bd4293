/*
 * Runs one action on a WerkDienst, chosen by code: 0 and any unknown code create the WebView, 1
 * shuts the service down and 2 stops ringing.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

public final class WerkTask implements java.lang.Runnable {
    public final int action;
    public final WerkDienst dienst;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                dienst.createWebView();
                return;
            case 1:
                // Shutdown order: clear the wake-lock deadline, leave the foreground only if it
                // was entered, reset the flag, release the lock, then stop.
                dienst.wakeLockBisMs = 0L;
                if (dienst.vordergrundGestartet) {
                    dienst.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
                }
                dienst.vordergrundGestartet = false;
                android.os.PowerManager.WakeLock wakeLock = dienst.wakeLock;
                // The isHeld check matters, because releasing a wake lock that is not held throws.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                dienst.stopSelf();
                return;
            case 2:
                dienst.stopRinging();
                return;
            default:
                dienst.createWebView();
                return;
        }
    }

    public WerkTask(WerkDienst werkDienst, int action) {
        this.action = action;
        this.dienst = werkDienst;
    }
}
