/*
 * Answers a forwarded request that got no response in time. If its id is still in pendingRequests,
 * it removes the id and hands the callback an ok-false error object.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestTimeoutTask implements Runnable {
    public final WerkDienst service;
    public final int requestId;
    public final Function1<Object, Unit> callback;
    
    public RequestTimeoutTask(WerkDienst service, int requestId, Function1<Object, Unit> callback) {
        this.service = service;
        this.requestId = requestId;
        this.callback = callback;
    }
@Override public final void run() {
        try {
            WerkDienst s = service;
            Function1<Object, Unit> cb = callback;
            // remove returns null when the id was already taken out, and then the callback is not
            // invoked from here.
            if (s.pendingRequests.remove(Integer.valueOf(requestId)) != null) {
                cb.invoke(new JSONObject().put("ok", false).put("fehler", "Das Chat-Werk antwortet nicht."));
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // reicht geprüfte Ausnahmen ungeprüft weiter
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
