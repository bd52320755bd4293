/*
 * The background service that hosts the chat engine page in its own WebView and serves the app's
 * requests (Messenger what 1) through ServiceMessageHandler: engine requests go to the page as
 * window.__momusWerk.anfrage and come back through the MomusWerk interface, backend calls run on
 * the executor. Engine events are handled by WerkEventTask and broadcast to every client.
 */
package com.projectmomus.android;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.api.AppWebViewClient;
import app.api.CallNotifications;
import app.api.DeviceSupport;
import app.api.Localizer;
import app.api.RequestTimeoutTask;
import app.api.ServiceMessageHandler;
import app.api.SettingsCall;
import app.api.UpdateManager;
import app.api.WerkTask;
import app.api.WerkEventTask;
import app.component.ActionTask;
import app.remote.PushRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.KeyValueStore;

public final class WerkDienst extends Service {
    /** Kennung einer Kopplungssitzung, wie das Backend sie vergibt. */
    public static final Regex ID_PATTERN = new Regex("^[A-Za-z0-9_-]{16,64}$");
    /** So lange wartet eine Anfrage auf das Werk, kürzer als die 100 s der App. */
    public static final long WERK_FRIST_MS = 90000L;
    public static final long WACH_MS = 60000L;

    public KeyValueStore storage;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public WebView webView;
    public boolean ready;
    public final ArrayList<Function0<?>> queuedActions = new ArrayList<>();
    public final ConcurrentHashMap<Integer, Function1> pendingRequests = new ConcurrentHashMap<>();
    public final AtomicInteger requestCounter = new AtomicInteger();
    public final HashMap<String, String> actionMap = new HashMap<>();
    public final ArrayList<Messenger> messengers = new ArrayList<>();
    public final ArrayList<Pair<Long, String>> recentEvents = new ArrayList<>();
    public boolean verbunden;
    public boolean verbindet;
    public boolean versucht;
    public String grund;
    public String werkFehler;
    public String userId;
    public String deviceId;
    public boolean sichtbar;
    public boolean catchingUp;
    public JSONObject groups;
    public long wakeLockBisMs;
    public boolean vordergrundGestartet;
    public PowerManager.WakeLock wakeLock;
    private final WerkTask stopTask = new WerkTask(this, 1);
    private final WerkTask klingelEnde = new WerkTask(this, 2);
    private Messenger messenger;

    public static String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new KeyValueStore(this);
        actionMap.put("chat:anhang-holen", "anhangHolen");
        String sprache = storage.readSettings().optString("sprache");
        Localizer.setLanguage(sprache.isEmpty() ? null : sprache);
        CallNotifications.createChannels(this);
        messenger = new Messenger(new Handler(Looper.getMainLooper(), new ServiceMessageHandler(this)));
        new WerkTask(this, 0).run();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Geht der letzte Client, holt der Dienst noch eine Weile neue Nachrichten. */
    @Override
    public boolean onUnbind(Intent intent) {
        startService(new Intent(this, WerkDienst.class));
        return false;
    }

    /** Gestartet bleibt der Dienst WACH_MS lang im Vordergrund, danach beendet ihn WerkTask 1. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        wakeLockBisMs = System.currentTimeMillis() + WACH_MS;
        if (!vordergrundGestartet) {
            startForeground(7003, CallNotifications.action(this));
            vordergrundGestartet = true;
        }
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "momus:werk");
        }
        wakeLock.acquire(WACH_MS);
        mainHandler.removeCallbacks(stopTask);
        mainHandler.postDelayed(stopTask, WACH_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) webView.destroy();
        webView = null;
        executor.shutdown();
        super.onDestroy();
    }

    /** Legt die WebView des Werks an und lädt seine Seite; AppWebViewClient richtet sie ein. */
    public void createWebView() {
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setWebViewClient(new AppWebViewClient(this, 1));
        wv.addJavascriptInterface(new Bruecke(this), "MomusWerk");
        webView = wv;
        ready = false;
        wv.loadUrl("https://werk.momus.localhost/");
    }

    /** Schickt eine Anfrage an das Werk; bis werk:bereit wartet sie in queuedActions. */
    public void sendRequest(String type, JSONArray args, Function1 callback) {
        int n = requestCounter.incrementAndGet();
        RequestTimeoutTask timeout = new RequestTimeoutTask(this, n, callback);
        pendingRequests.put(n, new PushRequestTask(this, timeout, callback, 2));
        mainHandler.postDelayed(timeout, WERK_FRIST_MS);
        String script = "window.__momusWerk.anfrage(" + n + "," + JSONObject.quote(type) + "," + args + ")";
        Function0<Unit> senden = () -> {
            mainHandler.post(new ActionTask(12, this, script));
            return Unit.INSTANCE;
        };
        if (ready) senden.invoke();
        else queuedActions.add(senden);
    }

    /** Führt call auf dem executor aus und gibt das Ergebnis auf dem Haupt-Handler an callback. */
    public void runAsync(Function1 callback, functions.BackgroundCall call) {
        executor.execute(() -> {
            Object result;
            try {
                result = call.call();
            } catch (Throwable t) {
                DeviceSupport.log("Aufruf fehlgeschlagen", t);
                result = UpdateManager.errorResponse("Gerade nicht möglich.");
            }
            Object ergebnis = result;
            mainHandler.post(() -> callback.invoke(ergebnis));
        });
    }

    /** Meldet ein Ereignis (what 3) an jeden Client. */
    public void broadcast(String m, String d) {
        for (Messenger an : new ArrayList<>(messengers)) {
            Message msg = Message.obtain(null, 3);
            msg.getData().putString("m", m);
            DeviceSupport.putSecret(this, msg.getData(), "d", d);
            try {
                an.send(msg);
            } catch (RemoteException e) {
                // der Client ist weg; ClientDeathRecipient räumt ihn ab
            }
        }
    }

    public void stopRinging() {
        mainHandler.removeCallbacks(klingelEnde);
        DeviceSupport.stopRinging(this);
    }

    /**
     * Ein Anruf-Ereignis des Werks: art "anruf" klingelt und zeigt die Anruf-Meldung, solange kein
     * Client sichtbar ist und nicht nachgeholt wird; "ende" hört auf zu klingeln. Jedes Ereignis
     * bleibt für gespraech:nachholen.
     */
    public void handleIncoming(String json) throws org.json.JSONException {
        JSONObject ereignis = new JSONObject(json);
        recentEvents.add(new Pair<>(System.currentTimeMillis(), json));
        if ("anruf".equals(ereignis.optString("art"))) {
            if (!sichtbar && !catchingUp) {
                DeviceSupport.startRinging(this);
                String name = ereignis.optString("name");
                CallNotifications.showCall(this, name.isEmpty() ? "Momus" : name, ereignis.optBoolean("video"), null);
                mainHandler.removeCallbacks(klingelEnde);
                mainHandler.postDelayed(klingelEnde, WACH_MS);
            }
        } else if ("ende".equals(ereignis.optString("art"))) {
            stopRinging();
        }
    }

    /** Eine Meldung je Raum auf dem Kanal nachrichten, nur solange kein Client sichtbar ist. */
    public void showMessageNotification(JSONObject nachricht) {
        if (sichtbar) return;
        String raumId = nachricht.optString("raumId");
        String art = nachricht.optString("art", "text");
        String text = art.equals("text") ? nachricht.optString("text") : Localizer.translate(art.equals("bild") ? "Bild"
                : art.equals("video") ? "Video" : art.equals("sticker") ? "Sticker" : "Datei");
        String absender = nachricht.optString("absender");
        String raum = nachricht.optString("raum");
        Integer anzahl = (Integer) CallNotifications.notificationTags.get(raumId);
        anzahl = anzahl == null ? 1 : anzahl + 1;
        CallNotifications.notificationTags.put(raumId, anzahl);
        Intent oeffnen = new Intent(this, HauptActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.app.Notification meldung = new android.app.Notification.Builder(this, "nachrichten")
                .setSmallIcon(R.drawable.zeichen).setColor(getColor(R.color.akzent))
                .setContentTitle(raum.isEmpty() ? Localizer.translate("Neue Nachricht") : raum)
                .setContentText(absender.isEmpty() ? text : absender + ": " + text)
                .setNumber(anzahl).setCategory("msg").setAutoCancel(true)
                .setContentIntent(android.app.PendingIntent.getActivity(this, 7010, oeffnen,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE)).build();
        getSystemService(android.app.NotificationManager.class).notify(raumId, 7010, meldung);
    }

    /** Setzt die Sitzung des Werks mit dem merkmal fort; die Antwort nennt das Chat-Gerät. */
    public void sendResume() {
        String merkmal = storage.get("merkmal");
        verbindet = true;
        versucht = true;
        grund = null;
        sendRequest("fortsetzen", new JSONArray().put(merkmal), ergebnis -> {
            versucht = false;
            JSONObject antwort = ergebnis instanceof JSONObject ? (JSONObject) ergebnis : new JSONObject();
            if (antwort.has("fehler")) {
                verbindet = false;
                grund = antwort.optString("fehler");
            } else if (!antwort.optString("geraet").isEmpty() && merkmal != null) {
                executor.execute(new SettingsCall(antwort.optString("geraet"), merkmal, 1));
            }
            return Unit.INSTANCE;
        });
    }

    /** Die Schnittstelle MomusWerk der Werkseite: Antworten und gemeldete Ereignisse. */
    public static final class Bruecke {
        private final WerkDienst dienst;

        public Bruecke(WerkDienst dienst) {
            this.dienst = dienst;
        }

        @JavascriptInterface
        public void antwort(int n, String json) {
            Function1 wartend = dienst.pendingRequests.remove(n);
            if (wartend != null) wartend.invoke(json);
        }

        @JavascriptInterface
        public void melden(String art, String json) {
            dienst.mainHandler.post(new WerkEventTask(dienst, art, json, 1));
        }
    }
}
