/*
 * Delivers the answer to a forwarded request. It cancels the matching timeout, parses the
 * response, and passes either "wert" or an ok-false error object to the callback.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseDeliveryTask implements Runnable {
    public final WerkDienst service;
    public final RequestTimeoutTask timeoutTask;
    public final Function1<Object, Unit> callback;
    public final String response;
    
    public ResponseDeliveryTask(WerkDienst service, RequestTimeoutTask timeoutTask, Function1<Object, Unit> callback, String response) {
        this.service = service;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
        this.response = response;
    }
@Override public final void run() {
        try {
            String ergebnis = response;
            // Removing the timeout first stops RequestTimeoutTask from posting a second, error
            // answer for the same request later.
            service.mainHandler.removeCallbacks(timeoutTask);
            JSONObject eintrag;
            try { eintrag = new JSONObject(ergebnis); } catch (Throwable t) { eintrag = null; }
            // The substitute object has no "erledigt", so it falls into the error branch with
            // "Unlesbare Antwort.".
            if (eintrag == null) eintrag = new JSONObject().put("fehler", "Unlesbare Antwort.");
            // {"erledigt":true,"wert":5} gives 5, and {"erledigt":false} gives
            // {"ok":false,"fehler":"Unbekannter Fehler."}. A successful answer lacking "wert"
            // hands the callback null.
            Object wert = eintrag.optBoolean("erledigt") ? eintrag.opt("wert") : new JSONObject().put("ok", false).put("fehler", eintrag.optString("fehler", "Unbekannter Fehler."));
            callback.invoke(wert);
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
