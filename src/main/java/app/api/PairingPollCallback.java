/*
 * Follows up three engine or backend answers, told apart by the order of the constructor's
 * arguments: (merkmal, service, reply) after the engine's "abmelden" logs the backend session out
 * and forgets merkmal; (reply, kennung, service) after a poll of a pairing session hands an
 * approved paket to the engine and stores the new device's merkmal; (merkmal, reply, service)
 * joins the engine's ICE servers with the backend's TURN data.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PairingPollCallback implements Function1<Object, Unit> {
    public final int kind;
    public final String text;
    public final ReplyCallback reply;
    public final WerkDienst service;
    /** Für Art 1 nach der Übergabe an das Werk, für Art 2 nach dem Laden der TURN-Daten. */
    public final Object earlier;

    public PairingPollCallback(String merkmal, WerkDienst service, ReplyCallback reply) {
        this(0, merkmal, reply, service, null);
    }

    public PairingPollCallback(ReplyCallback reply, String kennung, WerkDienst service) {
        this(1, kennung, reply, service, null);
    }

    public PairingPollCallback(String merkmal, ReplyCallback reply, WerkDienst service) {
        this(2, merkmal, reply, service, null);
    }

    private PairingPollCallback(int kind, String text, ReplyCallback reply, WerkDienst service, Object earlier) {
        this.kind = kind;
        this.text = text;
        this.reply = reply;
        this.service = service;
        this.earlier = earlier;
    }

    @Override
    public Unit invoke(Object result) {
        try {
            WerkDienst s = service;
            switch (kind) {
                case 0: {
                    if (text != null) s.executor.execute(new ApiRequestTask(0, text));
                    s.storage.put("merkmal", null);
                    s.verbindet = false;
                    reply.invoke(new JSONObject().put("ok", true));
                    break;
                }
                case 1: {
                    JSONObject lage = (JSONObject) result;
                    if (earlier == null) {
                        // "status" trägt hier den HTTP-Code; die Seite bekommt weg, wartet oder
                        // fertig.
                        String paket = lage.optString("paket");
                        if (!lage.optBoolean("ok")) {
                            reply.invoke(lage.optInt("status") == 404 ? new JSONObject().put("ok", false).put("status", "weg") : lage);
                            break;
                        }
                        if (paket.isEmpty()) {
                            reply.invoke(new JSONObject().put("ok", true).put("status", "wartet"));
                            break;
                        }
                        s.sendRequest("koppelnAnnehmen", new JSONArray().put(paket), new PairingPollCallback(1, text, reply, s, lage));
                        break;
                    }
                    // Antwort des Werks auf das übergebene Paket
                    if (result instanceof JSONObject && ((JSONObject) result).has("fehler")) {
                        reply.invoke(result);
                        break;
                    }
                    String merkmal = ((JSONObject) earlier).optString("merkmal");
                    s.storage.put("merkmal", merkmal);
                    s.executor.execute(new ApiRequestTask(2, merkmal));
                    if (s.ready) s.sendResume();
                    reply.invoke(new JSONObject().put("ok", true).put("status", "fertig"));
                    break;
                }
                default: {
                    if (earlier == null) {
                        if (text == null) {
                            invokeJoined(result, new JSONObject());
                        } else {
                            s.runAsync(new PairingPollCallback(2, text, reply, s, result == null ? JSONObject.NULL : result), new QueryCall(6, text));
                        }
                    } else {
                        invokeJoined(earlier, (JSONObject) result);
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Die Server des Werks, dahinter der TURN-Server des Backends, sofern es ihn nannte. */
    private void invokeJoined(Object werk, JSONObject turn) throws JSONException {
        JSONArray server = new JSONArray();
        JSONArray vomWerk = werk instanceof JSONArray ? (JSONArray) werk : null;
        if (vomWerk != null) for (int i = 0; i < vomWerk.length(); i++) server.put(vomWerk.get(i));
        JSONArray urls = turn.optJSONArray("urls");
        if (turn.optBoolean("ok") && urls != null) {
            server.put(new JSONObject().put("urls", urls).put("username", turn.optString("username"))
                    .put("credential", turn.optString("credential")));
        }
        reply.invoke(new JSONObject().put("ok", true).put("server", server));
    }
}
