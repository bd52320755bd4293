/*
 * Dispatches Messages sent to the WerkDienst. A message with what 1 carries a request named by the
 * string "k", an id under "n" and a JSON array under "a". That request is either forwarded through
 * actionMap and sendRequest or handled by the action switch, and every path ends in a
 * ReplyCallback that answers the sender's replyTo with the same id. What 4 registers the sender's
 * Messenger and watches for its death, what 5 stores the visibility flag, and what 6 sets
 * catchingUp. Many actions read the stored "merkmal" once per message and answer with an error
 * instead of running when it is absent.
 */
package app.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.projectmomus.android.WerkDienst;

import java.util.Iterator;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verteilt Aufträge, die per Nachricht an den {@link WerkDienst} gehen:
 * Anmelden, Meldungen, Kopplung und die übrigen Vorgänge werden geprüft,
 * weitergegeben und ihre Antwort an dieselbe Gegenstelle zurückgereicht.
 * Außerdem hält dieser Teil die Buchführung über Sichtbarkeit, Empfänger
 * und nachzuholende Meldungen.
 */
public final class ServiceMessageHandler implements Handler.Callback {
    /**
     * Service whose maps, storage, flags and executors every branch reads or changes; the handler
     * keeps no state of its own.
     */
    public final WerkDienst service;

    public ServiceMessageHandler(WerkDienst service) {
        this.service = service;
    }
    /**
     * Always returns true, so the Handler treats every what value as handled, including values no
     * case matches, which are ignored silently. A JSONException thrown while building a reply
     * leaves through rethrow unchecked instead of being caught.
     */
    @Override public final boolean handleMessage(Message msg) {
        try {
            WerkDienst s = service;
            switch (msg.what) {
                case 1: {
                    // A missing "n" gives 0 and a missing "k" becomes the empty string, which
                    // matches no actionMap entry and no case, so it ends in the "Unbekannter
                    // Auftrag" error reply.
                    int id = msg.getData().getInt("n");
                    String action = msg.getData().getString("k");
                    if (action == null) action = "";
                    JSONArray payload;
                    try {
                        Bundle data = msg.getData();
                        // A null raw string becomes "[]", so payload is never null and every later
                        // opt call on it yields empty defaults instead of failing.
                        String raw = DeviceSupport.readString(s, data, "a");
                        payload = new JSONArray(raw == null ? "[]" : raw);
                    } catch (Throwable t) {
                        // unlesbare Angaben gelten als leer
                        payload = new JSONArray();
                    }
                    Messenger replyTo = msg.replyTo;
                    // One reply object per message binds the result to this sender and request id;
                    // every branch below either invokes it or hands it to the work it starts.
                    ReplyCallback reply = new ReplyCallback(s, replyTo, id);
                    // The actionMap lookup comes first, so an action listed there is forwarded
                    // under its mapped name even if a case below uses the same string.
                    String outType = (String) s.actionMap.get(action);
                    if (outType != null) {
                        // The whole payload array is passed on unchanged.
                        s.sendRequest(outType, payload, new AccountCallback(reply, s, 0));
                    } else {
                        // Read once here so that every case sees the same value; null means
                        // nothing is stored, and it drives the early error replies below.
                        String merkmal = s.storage.get("merkmal");
                        switch (action) {
                            case "konto:anmelden":
                            case "konto:registrieren": {
                                JSONObject angaben = payload.optJSONObject(0);
                                if (angaben == null) angaben = new JSONObject();
                                // Both actions share one flow and differ only in the path. A
                                // missing first object becomes an empty JSONObject, so the request
                                // is still sent, just with no fields.
                                String path = action.equals("konto:anmelden") ? "/api/login" : "/api/register";
                                s.runAsync(new LoginResultCallback(s, reply, action, angaben), new SubmitCall(path, angaben, s, 1));
                                break;
                            }
                            case "konto:passwort-vergessen": {
                                s.runAsync(reply, new PasswordCall(payload, 0));
                                break;
                            }
                            case "konto:passwort-zuruecksetzen": {
                                s.runAsync(reply, new PasswordCall(payload, 1));
                                break;
                            }
                            case "konto:abmelden": {
                                s.sendRequest("abmelden", new JSONArray(), new PairingPollCallback(merkmal, s, reply));
                                break;
                            }
                            case "konto:zustand": {
                                // Without a merkmal the answer is built directly with angemeldet
                                // false, and no call is made.
                                if (merkmal == null) { reply.invoke(new JSONObject().put("angemeldet", false)); break; }
                                s.runAsync(new AccountCallback(s, reply), new QueryCall(4, merkmal));
                                break;
                            }
                            case "konto:koppeln-start": {
                                s.sendRequest("koppelnStart", new JSONArray(), new AccountCallback(reply, s, 2));
                                break;
                            }
                            case "konto:koppeln-angaben": {
                                String kennung = payload.optString(0);
                                // The kennung comes from payload index 0, and a missing entry
                                // gives the empty string from optString. A kennung that fails
                                // ID_PATTERN gets the same "Nicht angemeldet." reply as a missing
                                // merkmal.
                                if (merkmal == null || !WerkDienst.ID_PATTERN.matches(kennung)) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(reply, new PairingCall(kennung, merkmal, 1));
                                break;
                            }
                            case "konto:koppeln-freigeben": {
                                JSONObject angabe = payload.optJSONObject(0);
                                if (angabe == null) angabe = new JSONObject();
                                String kennung = angabe.optString("kennung");
                                final String oeffentlich = angabe.optString("oeffentlich");
                                // Only kennung is checked against ID_PATTERN; oeffentlich is
                                // passed to PairingShareCallback as read, possibly as the empty
                                // string.
                                if (merkmal == null || !WerkDienst.ID_PATTERN.matches(kennung)) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(new PairingShareCallback(reply, s, kennung, oeffentlich, merkmal, 0), new PairingCall(kennung, merkmal, 0));
                                break;
                            }
                            case "konto:koppeln-warten": {
                                String kennung = payload.optString(0);
                                // No merkmal is needed here; only the kennung format decides, and
                                // a kennung that does not match answers ok false with status
                                // "weg".
                                if (!WerkDienst.ID_PATTERN.matches(kennung)) { reply.invoke(new JSONObject().put("ok", false).put("status", "weg")); break; }
                                s.runAsync(new PairingPollCallback(reply, kennung, s), new QueryCall(5, kennung));
                                break;
                            }
                            case "chat:mitglieder": {
                                if (merkmal == null) { reply.invoke(new JSONObject().put("ok", false).put("personen", new JSONArray())); break; }
                                s.runAsync(reply, new QueryCall(0, merkmal));
                                break;
                            }
                            case "chat:zustand": {
                                // Built synchronously from service fields. Null strings are mapped
                                // to JSONObject.NULL because put with a null value would remove
                                // the key instead of storing it.
                                JSONObject zustand = new JSONObject();
                                zustand.put("verbunden", s.verbunden);
                                zustand.put("verbindet", s.verbindet);
                                zustand.put("versucht", s.versucht);
                                // Only reports whether storage.load() returns non-null; the loaded
                                // value itself is not sent.
                                zustand.put("hinterlegt", s.storage.load() != null);
                                zustand.put("grund", s.grund == null ? JSONObject.NULL : s.grund);
                                zustand.put("werkfehler", s.werkFehler == null ? JSONObject.NULL : s.werkFehler);
                                zustand.put("mxid", s.userId == null ? JSONObject.NULL : s.userId);
                                zustand.put("geraet", s.deviceId == null ? JSONObject.NULL : s.deviceId);
                                reply.invoke(zustand);
                                break;
                            }
                            case "meldung:senden": {
                                if (merkmal == null) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                JSONObject angaben = payload.optJSONObject(0);
                                if (angaben == null) angaben = new JSONObject();
                                s.runAsync(reply, new SubmitCall(angaben, s, merkmal));
                                break;
                            }
                            case "meldung:meine": {
                                if (merkmal == null) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(reply, new QueryCall(3, merkmal));
                                break;
                            }
                            case "gespraech:eis": {
                                s.sendRequest("eisServer", new JSONArray(), new PairingPollCallback(merkmal, reply, s));
                                break;
                            }
                            case "gespraech:nachholen": {
                                // Setting catchingUp and stopping the ring happen before the list
                                // is drained.
                                s.catchingUp = true;
                                s.stopRinging();
                                long now = System.currentTimeMillis();
                                JSONArray out = new JSONArray();
                                // Each entry pairs a timestamp in milliseconds with an event JSON
                                // string. For example, an entry stamped 45000 ms before now is
                                // sent, while one stamped 61000 ms before is dropped.
                                for (Pair<?, ?> entry : s.recentEvents) {
                                    long t = ((Number) entry.getFirst()).longValue();
                                    String ereignis = (String) entry.getSecond();
                                    // nur Ereignisse der letzten Minute werden nachgereicht
                                    if (now - t <= 60000) {
                                        try { out.put(new JSONObject(ereignis)); } catch (Throwable t2) { /* unlesbare Ereignisse werden übergangen */ }
                                    }
                                }
                                // The whole list is cleared, including stale and unreadable
                                // entries that were not sent, so a second call right after returns
                                // an empty array.
                                s.recentEvents.clear();
                                reply.invoke(out);
                                break;
                            }
                            case "sticker:emojis": {
                                if (merkmal == null) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(reply, new QueryCall(2, merkmal));
                                break;
                            }
                            case "sticker:uebersicht": {
                                if (merkmal == null) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(reply, new QueryCall(1, merkmal));
                                break;
                            }
                            case "sticker:bild": {
                                String mxc = payload.optString(0);
                                String groesse = payload.optString(1);
                                // The identifier must be 8 to 40 letters, digits, underscores or
                                // hyphens, so "abc" fails on length alone. Any size other than
                                // exactly "gross" is sent as "klein".
                                if (merkmal == null || !Pattern.compile("^[A-Za-z0-9_-]{8,40}$").matcher(mxc).matches()) { reply.invoke(UpdateManager.errorResponse("Unbekannter Sticker.")); break; }
                                s.runAsync(reply, new StickerLoadTask(mxc, "gross".equals(groesse) ? "gross" : "klein", s, merkmal));
                                break;
                            }
                            case "sticker:genutzt": {
                                if (merkmal == null) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(reply, new StickerCall(payload, merkmal, 1));
                                break;
                            }
                            case "sticker:aufloesen": {
                                if (merkmal == null) { reply.invoke(UpdateManager.errorResponse("Nicht angemeldet.")); break; }
                                s.runAsync(reply, new StickerCall(payload, merkmal, 0));
                                break;
                            }
                            case "werk:einstellung": {
                                // Settings are merged: keys from the first payload object
                                // overwrite stored ones and all others stay. Stored
                                // {"sprache":"de","ton":1} plus {"sprache":"en"} gives
                                // {"sprache":"en","ton":1}.
                                JSONObject einstellungen = s.storage.readSettings();
                                // Captured before merging so that a language change can be
                                // detected afterwards.
                                String vorherige = einstellungen.optString("sprache");
                                JSONObject neu = payload.optJSONObject(0);
                                if (neu == null) neu = new JSONObject();
                                Iterator<String> keys = neu.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    einstellungen.put(key, neu.get(key));
                                }
                                // apply writes in the background, so the reply below does not wait
                                // for the preference write to finish.
                                s.storage.prefs.edit().putString("einstellungen", einstellungen.toString()).apply();
                                String sprache = einstellungen.optString("sprache");
                                // An empty language is passed as null, and notification channels
                                // are recreated only when setLanguage returns true.
                                if (Localizer.setLanguage(sprache.length() == 0 ? null : sprache)) {
                                    CallNotifications.createChannels(s);
                                }
                                // The language goes out only when it is non-empty, differs from
                                // the earlier value and a merkmal exists. It runs on the executor,
                                // and its result is not part of the reply.
                                if (sprache.length() > 0 && !sprache.equals(vorherige) && merkmal != null) {
                                    s.executor.execute(new SettingsCall(sprache, merkmal, 0));
                                }
                                reply.invoke(new JSONObject().put("ok", true));
                                break;
                            }
                            default: reply.invoke(UpdateManager.errorResponse("Unbekannter Auftrag: " + action)); break;
                        }
                    }
                    break;
                }
                case 4: {
                    Messenger an = msg.replyTo;
                    // The contains check keeps one Messenger from being listed twice, so a death
                    // recipient is linked only when a Messenger is first added.
                    if (an != null && !s.messengers.contains(an)) {
                        s.messengers.add(an);
                        // linkToDeath throws when the binder is already dead; the Messenger then
                        // stays in the list all the same.
                        try { an.getBinder().linkToDeath(new ClientDeathRecipient(s, an), 0); } catch (Throwable t) { /* Gegenstelle ist schon weg */ }
                    }
                    break;
                }
                case 5: {
                    boolean sichtbar = msg.getData().getBoolean("sichtbar");
                    // The "sichtbar" value is stored as is, and message notifications
                    // are cleared only when it is true.
                    s.sichtbar = sichtbar;
                    if (sichtbar) { CallNotifications.clearMessages(s); }
                    break;
                }
                case 6: {
                    boolean lebt = msg.getData().getBoolean("lebt");
                    // A false value clears catchingUp and leaves ringing untouched.
                    s.catchingUp = lebt;
                    if (lebt) s.stopRinging();
                    break;
                }
            }
            return true;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // reicht geprüfte Ausnahmen ungeprüft weiter
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged while
        // the compiler needs no throws clause. The declared return type lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
