/*
 * Takes the backend's answer to konto:anmelden or konto:registrieren. On success the new session
 * token "merkmal" is stored and an earlier, other one is logged out (CallbackAction 1); the reply
 * goes out once the engine is ready, which then resumes with the new token.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class LoginResultCallback implements Function1<Object, Unit> {
    public final WerkDienst service;
    public final ReplyCallback reply;
    public final String action;
    public final JSONObject request;

    public LoginResultCallback(WerkDienst service, ReplyCallback reply, String action, JSONObject request) {
        this.service = service;
        this.reply = reply;
        this.action = action;
        this.request = request;
    }

    @Override
    public Unit invoke(Object result) {
        JSONObject antwort = (JSONObject) result;
        String merkmal = antwort.optString("merkmal");
        if (!antwort.optBoolean("ok") || merkmal.isEmpty()) {
            reply.invoke(antwort);
            return Unit.INSTANCE;
        }
        WerkDienst s = service;
        String vorher = s.storage.get("merkmal");
        s.storage.put("merkmal", merkmal);
        if (vorher != null && !vorher.equals(merkmal)) {
            new CallbackAction(1, s, vorher).invoke();
        }
        CallbackAction antworten = new CallbackAction(0, reply, antwort);
        if (s.ready) {
            s.sendResume();
            antworten.invoke();
        } else {
            // werk:bereit führt die Antwort aus und setzt danach mit dem neuen merkmal fort
            s.queuedActions.add(antworten);
        }
        return Unit.INSTANCE;
    }
}
