/*
 * Links the app to the remote service's Messenger and keeps the static state in WerkBridge in step
 * with the binding. On connect it stores a Messenger for the binder and sends message 4 with the
 * reply Messenger. It then sends message 5 with the visibility flag and, only while alive is set,
 * message 6. Last, it flushes whatever dispatch queued. On disconnect it drops the Messenger,
 * fails every waiting callback and tells the chat session.
 */
package app.api;

public final class WerkConnection implements android.content.ServiceConnection {
    @Override public final void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
        WerkBridge.messenger = new android.os.Messenger(binder);
        android.os.Message health = android.os.Message.obtain(null, 4);
        health.replyTo = WerkBridge.replyMessenger;
        WerkBridge.dispatch(health);
        if (WerkBridge.messenger != null) {
            android.os.Message vis = android.os.Message.obtain(null, 5);
            vis.getData().putBoolean("sichtbar", WerkBridge.visible);
            WerkBridge.dispatch(vis);
        }
        if (WerkBridge.alive && WerkBridge.messenger != null) {
            android.os.Message lebt = android.os.Message.obtain(null, 6);
            lebt.getData().putBoolean("lebt", WerkBridge.alive);
            WerkBridge.dispatch(lebt);
        }
        // Resend the messages that were queued while the service was not bound.
        java.util.ArrayList<android.os.Message> pending = WerkBridge.pendingMessages;
        // Copies the queue and clears it before resending, because dispatch appends back to this
        // same list when sending fails. Iterating the live list would otherwise see its own
        // re-queued entries.
        java.lang.Iterable<? extends android.os.Message> toSend = kotlin.collections.CollectionsKt.toList(pending);
        pending.clear();
        java.util.Iterator<? extends android.os.Message> it = toSend.iterator();
        while (it.hasNext()) {
            WerkBridge.dispatch(it.next());
        }
    }

    @Override public final void onServiceDisconnected(android.content.ComponentName name) {
        WerkBridge.messenger = null;
        java.util.HashMap<java.lang.Integer, kotlin.jvm.functions.Function1> callbacks = WerkBridge.pendingCallbacks;
        // Copy then clear, so each callback completes exactly once and the map is empty before any
        // callback runs.
        java.lang.Iterable<? extends kotlin.jvm.functions.Function1> toFail = kotlin.collections.CollectionsKt.toList(callbacks.values());
        callbacks.clear();
        java.util.Iterator<? extends kotlin.jvm.functions.Function1> it = toFail.iterator();
        while (it.hasNext()) {
            it.next().invoke("{\"ok\":false,\"fehler\":\"Das Chat-Werk wurde neu gestartet.\"}");
        }
        chat.ChatSession chat = WerkBridge.chatSession;
        // Only an existing chat session is told; with none, the restart goes unreported there.
        if (chat != null) chat.onEvent("chat:werk-fehler", "{\"fehler\":\"Das Chat-Werk wird neu gestartet.\"}");
    }
}
