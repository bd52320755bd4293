/*
 * Static hub for request and response traffic with the bound service. sendRequest numbers each
 * request, keeps its callback under that number, schedules a TimeoutTask and hands the message to
 * dispatch. dispatch sends through the current Messenger or parks the message in pendingMessages,
 * which WerkConnection flushes on the next connect. Replies come back on the main looper through
 * replyMessenger's MessageHandler.
 */
package app.api;

public abstract class WerkBridge {
    public static android.content.Context appContext;
    public static boolean connected;
    public static android.os.Messenger messenger;
    public static boolean visible;
    public static boolean alive;
    /**
     * Starts at 0, so the first request id is 1.
     */
    public static final java.util.concurrent.atomic.AtomicInteger requestCounter = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Keyed by request id; WerkConnection empties it on disconnect after failing every entry.
     */
    public static final java.util.HashMap<java.lang.Integer, kotlin.jvm.functions.Function1> pendingCallbacks = new java.util.HashMap<>();
    // Messages waiting until the service is bound.
    public static final java.util.ArrayList<android.os.Message> pendingMessages = new java.util.ArrayList<>();
    public static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public static chat.ChatSession chatSession;

    public static final android.os.Messenger replyMessenger = new android.os.Messenger(new android.os.Handler(android.os.Looper.getMainLooper(), new MessageHandler()));
    public static final app.api.WerkConnection connection = new app.api.WerkConnection();

    public static void sendRequest(java.lang.String action, java.lang.String params, kotlin.jvm.functions.Function1 callback) {
        int id = requestCounter.incrementAndGet();
        pendingCallbacks.put(id, callback);
        android.os.Message msg = android.os.Message.obtain(null, 1);
        msg.replyTo = replyMessenger;
        msg.getData().putInt("n", id);
        msg.getData().putString("k", action);
        // The params string goes in through DeviceSupport.putSecret under key "a", not as a plain
        // bundle string.
        app.api.DeviceSupport.putSecret(appContext, msg.getData(), "a", params);
        // The timeout is 100000 ms, or 100 s, and refers to the request only by its id.
        handler.postDelayed(new app.api.TimeoutTask(id), 100000L);
        dispatch(msg);
    }

    public static void dispatch(android.os.Message msg) {
        android.os.Messenger localMessenger = messenger;
        java.util.ArrayList<android.os.Message> localQueue = pendingMessages;
        if (localMessenger == null) {
            localQueue.add(msg);
            return;
        }
        try {
            localMessenger.send(msg);
        } catch (android.os.RemoteException e) {
            // A failed send is queued rather than dropped, but it goes out again only on the next
            // onServiceConnected.
            localQueue.add(msg);
        }
    }

}
