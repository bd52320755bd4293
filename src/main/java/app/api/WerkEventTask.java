/*
 * Runs service work as a Runnable. Kind 0 registers the push entry, but skips it when the combined
 * user, device and token state equals the one saved under "stand". Other kinds act on an event
 * by its action string. Some actions update service state and return without broadcasting; the
 * rest update state where needed and then broadcast the action and payload.
 */
package app.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import app.component.ListenerAction;
import app.remote.PushRequestTask;
import app.tasks.Dispatcher;

import com.google.firebase.messaging.FirebaseMessaging;
import com.projectmomus.android.WerkDienst;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WerkEventTask implements Runnable {
    public final int kind;
    public final WerkDienst service;
    public final String action;
    public final String payload;
    
    public WerkEventTask(WerkDienst service, String action, String payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.action = action;
        this.payload = payload;
    }
@Override public final void run() {
        try {
            switch (kind) {
            case 0: {
                    WerkDienst s = service;
                    String nutzer = this.payload;
                    boolean aktiv = s.getSystemService(NotificationManager.class).areNotificationsEnabled();
                    // The token drops to null when notifications are disabled, so switching them
                    // off changes the stand and leads to a new request.
                    String token = aktiv ? this.action : null;
                    SharedPreferences prefs = s.getSharedPreferences("push", Context.MODE_PRIVATE);
                    String device = s.deviceId;
                    // String concatenation turns null into "null": user "u1", device "d1" and no
                    // token give "u1|d1|null".
                    String stand = nutzer + "|" + device + "|" + token;
                    if (stand.equals(prefs.getString("stand", null))) return;
                    String alterPushkey = prefs.getString("pushkey", null);
                    // The earlier pushkey goes along as "alt", and both null values are stored as
                    // JSONObject.NULL.
                    JSONObject eintrag = new JSONObject().put("pushkey", token == null ? JSONObject.NULL : token).put("alt", alterPushkey == null ? JSONObject.NULL : alterPushkey).put("appId", s.getPackageName()).put("url", "http://push.example:8090/_matrix/push/v1/notify").put("geraetename", "Nordlicht Android");
                    JSONArray payload = new JSONArray().put(eintrag);
                    s.sendRequest("pusherSetzen", payload, new PushRequestTask(prefs, stand, token));
                    break;
                }
            default: {
                    WerkDienst s = service;
                    String action = this.action;
                    String payload = this.payload;
                    switch (action) {
                        case "chat:bereit": {
                            JSONObject info;
                            try { info = new JSONObject(payload); } catch (Throwable t) { info = null; }
                            s.verbunden = true;
                            s.verbindet = false;
                            s.grund = null;
                            // optString yields the empty string for a missing key, not null, so
                            // userId is null only when the payload was unreadable, and then no
                            // token is requested.
                            String myId = info != null ? info.optString("mxid") : null;
                            s.userId = myId;
                            s.deviceId = info != null ? info.optString("geraet") : null;
                            String ich = s.userId;
                            if (ich != null) {
                                Dispatcher dispatcher = new Dispatcher(5, s, ich);
                                try {
                                    // Only an exception thrown synchronously here reaches the
                                    // catch; a token task that fails later never calls the success
                                    // listener.
                                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new ListenerAction(12, dispatcher));
                                } catch (Throwable t) {
                                    // ohne Push-Token wird mit null weitergemacht
                                    dispatcher.invoke(null);
                                }
                            }
                            break;
                        }
                        case "chat:gespraech": {
                            // Errors are swallowed, and the payload is still broadcast below.
                            try { s.handleIncoming(payload); } catch (Throwable t) { /* Fehler beim Verarbeiten werden übergangen */ }
                            break;
                        }
                        case "chat:sicherung": {
                            String schluessel;
                            try { schluessel = new JSONObject(payload).optString("schluessel"); } catch (Throwable t) { schluessel = null; }
                            // Only a non-empty key is stored, and the early return keeps this
                            // payload from being broadcast to clients.
                            if (schluessel != null && schluessel.length() > 0) {
                                s.storage.put("sicherung", schluessel);
                            }
                            return;
                        }
                        case "chat:nachricht": {
                            try { s.showMessageNotification(new JSONObject(payload)); } catch (Throwable t) { /* unlesbare Nachrichten werden übergangen */ }
                            break;
                        }
                        case "chat:raeume": {
                            // groups is replaced only when the payload parses; otherwise the old
                            // value stays.
                            try { s.groups = new JSONObject(payload); } catch (Throwable t) { /* unlesbare Raumlisten werden übergangen */ }
                            break;
                        }
                        case "werk:bereit": {
                            s.ready = true;
                            s.werkFehler = null;
                            // Copied before clearing, so actions that queue new ones while running
                            // land in the now empty list and are not run in this pass; the
                            // original order is kept.
                            List<Function0<?>> queued = new ArrayList<>(s.queuedActions);
                            s.queuedActions.clear();
                            for (Function0<?> queuedAction : queued) {
                                queuedAction.invoke();
                            }
                            // A resume is sent only when a merkmal is stored, and this action is
                            // never broadcast.
                            if (s.storage.get("merkmal") != null) {
                                s.sendResume();
                            }
                            return;
                        }
                        default: break;
                    }
                    // Reached by chat:bereit, chat:gespraech, chat:nachricht, chat:raeume and
                    // every action no case names.
                    s.broadcast(action, payload);
                    break;
                }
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
