/*
 * Answers of the engine and the backend for the account commands, chosen by kind: 0 answers a
 * forwarded action with the engine's value, 1 turns /api/me into the account state (konto:zustand),
 * and 2 takes the engine's public key and opens a pairing session at the backend, whose answer
 * PushRequestTask kind 3 turns into the reply with the qr text.
 */
package app.api;

import app.remote.PushRequestTask;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountCallback implements Function1<Object, Unit> {
    public final int kind;
    public final ReplyCallback reply;
    public final WerkDienst service;

    public AccountCallback(ReplyCallback reply, WerkDienst service, int kind) {
        this.kind = kind;
        this.reply = reply;
        this.service = service;
    }

    public AccountCallback(WerkDienst service, ReplyCallback reply) {
        this(reply, service, 1);
    }

    @Override
    public Unit invoke(Object result) {
        try {
            switch (kind) {
                case 0:
                    reply.invoke(result);
                    break;
                case 1: {
                    JSONObject me = (JSONObject) result;
                    boolean ok = me.optBoolean("ok");
                    reply.invoke(new JSONObject().put("ok", ok).put("angemeldet", ok)
                            .put("konto", me.opt("konto")).put("fehler", ok ? null : me.opt("fehler")));
                    break;
                }
                default: {
                    // Ein Fehler des Werks hat kein "oeffentlich" und geht unverändert zurück.
                    JSONObject schluessel = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
                    if (schluessel.optString("oeffentlich").isEmpty()) {
                        reply.invoke(schluessel.has("fehler") ? schluessel : UpdateManager.errorResponse("Gerade nicht möglich."));
                        break;
                    }
                    JSONObject body = new JSONObject().put("oeffentlich", schluessel.optString("oeffentlich"));
                    service.runAsync(new PushRequestTask(reply, service, schluessel, 3), new SubmitCall("/api/koppeln", body, service, 1));
                }
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
