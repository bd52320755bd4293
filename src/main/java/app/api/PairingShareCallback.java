/*
 * Approval of a new device by this one: kind 0 takes the backend's answer to freigeben and asks
 * the engine for the paket sealed to the new device's public key; kind 1 takes that paket and
 * posts it to the session (SubmitCall 2), whose answer is the reply.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PairingShareCallback implements Function1<Object, Unit> {
    public final ReplyCallback reply;
    public final WerkDienst service;
    public final String kennung;
    public final String oeffentlich;
    public final String merkmal;
    public final int kind;

    public PairingShareCallback(ReplyCallback reply, WerkDienst service, String kennung, String oeffentlich, String merkmal, int kind) {
        this.reply = reply;
        this.service = service;
        this.kennung = kennung;
        this.oeffentlich = oeffentlich;
        this.merkmal = merkmal;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object result) {
        try {
            JSONObject antwort = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
            if (kind == 0) {
                if (!antwort.optBoolean("ok")) {
                    reply.invoke(antwort);
                } else {
                    service.sendRequest("koppelnPaket", new JSONArray().put(oeffentlich),
                            new PairingShareCallback(reply, service, kennung, oeffentlich, merkmal, 1));
                }
            } else if (antwort.optString("paket").isEmpty()) {
                reply.invoke(antwort.has("fehler") ? antwort : UpdateManager.errorResponse("Gerade nicht möglich."));
            } else {
                service.runAsync(reply, new SubmitCall(kennung, antwort, merkmal, 2));
            }
            return Unit.INSTANCE;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
