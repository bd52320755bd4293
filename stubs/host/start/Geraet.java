/*
 * Stand-in for the device and its user, under Robolectric (the host here): starts the backend
 * stand-in and points the app's addresses at it, creates WerkDienst and makes it the service that
 * HauptActivity binds, launches HauptActivity and completes both page loads. The device has an
 * earpiece and a speaker, and the installed app carries the signing certificate given, if any.
 * Then it plays the two pages, the user and the system, one line at a time (see zeile), and reports
 * what the pages receive and what the app did outside itself. It holds no logic of the app's jobs.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.api.CallNotifications;
import app.api.DeviceSupport;
import app.api.Localizer;
import app.api.WerkBridge;

import backend.Backend;

import com.projectmomus.android.AnrufDienst;
import com.projectmomus.android.HauptActivity;
import com.projectmomus.android.WerkDienst;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The constructor first clears the app's static state in frischerProzess, so each Geraet in the
 * same host starts like a new process. It then binds the created WerkDienst for HauptActivity and
 * takes the second end of the last message channel created on the UI WebView as the page's port.
 * After that, each input line goes through zeile, where ausfuehren turns the command word into a
 * Robolectric call or a WebView callback. An unknown word or a thrown exception is reported as "?
 * zeile". Each line then ends with laufen, which drains the main looper one task at a time and
 * reports each newly evaluated Werk script. It then calls aussen, which reports newly started
 * activities and services, stopped services, and changed notifications or clipboard text.
 */
public final class Geraet {
    public final Backend backend;
    public final Application app;
    public final WerkDienst dienst;
    public final ActivityController<HauptActivity> steuerung;
    public final HauptActivity activity;
    /** Das Ende des Nachrichtenkanals, das die UI-Seite hält. */
    public final RoboWebMessagePort seite;
    /** Alles Berichtete, in Reihenfolge. */
    public final List<String> ausgabe = new ArrayList<>();
    /** Die gestarteten Activities, in Reihenfolge. */
    public final List<Intent> activities = new ArrayList<>();
    private final Consumer<String> drucker;
    private String letztesSkript;
    private final Map<String, String> meldungen = new HashMap<>();
    private String zwischenablage;
    private ServiceController<AnrufDienst> anruf;
    private boolean werkGestoppt;

    private Geraet(File updates, File zertifikat, Consumer<String> drucker) throws Exception {
        this.drucker = drucker;
        frischerProzess();
        backend = Backend.start(0, updates);
        System.setProperty("momus.server", backend.adresse());
        app = RuntimeEnvironment.getApplication();
        if (zertifikat != null) {
            PackageInfo eigen = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            try (FileInputStream in = new FileInputStream(zertifikat)) {
                eigen.signingInfo = Pakete.zeichen(List.of((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)));
            }
            shadowOf(app.getPackageManager()).installPackage(eigen);
        }
        shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        dienst = Robolectric.buildService(WerkDienst.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WerkDienst.class), dienst.onBind(new Intent()));
        steuerung = Robolectric.buildActivity(HauptActivity.class).setup();
        activity = steuerung.get();
        // Das Gerät meldet seine Leisten: 24 dp oben, 48 dp unten.
        float dichte = activity.getResources().getDisplayMetrics().density;
        activity.wurzel.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, Math.round(24 * dichte), 0, Math.round(48 * dichte))).build());
        // Robolectric führt das Binden auch als Start; gestartet hat die App da nichts.
        while (shadowOf(app).getNextStartedService() != null) ;
        WebView ui = activity.webView;
        ui.getWebViewClient().onPageFinished(ui, "https://app.momus.localhost/");
        List<RoboWebMessagePort[]> kanaele = shadowOf(ui).getCreatedPorts();
        seite = kanaele.get(kanaele.size() - 1)[1];
        seite.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage nachricht) {
                melde("ui< " + nachricht.getData());
            }
        });
        seiteGeladen();
        laufen();
        aussen();
    }

    /** Ein neuer Prozess der App beginnt ohne den Zustand eines früheren Laufs im selben Host. */
    private static void frischerProzess() {
        Localizer.language = null;
        WerkBridge.messenger = null;
        WerkBridge.alive = false;
        WerkBridge.visible = false;
        WerkBridge.chatSession = null;
        WerkBridge.pendingCallbacks.clear();
        WerkBridge.pendingMessages.clear();
        CallNotifications.notificationTags.clear();
        DeviceSupport.stopScreenShare();
        DeviceSupport.frameNumber = 0;
        DeviceSupport.ringtone = null;
        DeviceSupport.vibrator = null;
        AnrufDienst.running = false;
        AnrufDienst.instance = null;
        HauptActivity.instance = null;
    }

    /**
     * Startet alles; updates ist der Ordner mit dem Update für das Backend, zertifikat das des
     * installierten Momus, jedes oder null.
     */
    public static Geraet starten(File updates, File zertifikat, Consumer<String> drucker) throws Exception {
        return new Geraet(updates, zertifikat, drucker);
    }

    /** Die Werkseite ist (wieder) geladen. */
    public void seiteGeladen() {
        WebView werk = dienst.webView;
        werk.getWebViewClient().onPageFinished(werk, "https://werk.momus.localhost/");
        laufen();
    }

    public void stop() {
        backend.stop();
        System.clearProperty("momus.server");
    }

    private void melde(String zeile) {
        ausgabe.add(zeile);
        drucker.accept(zeile);
    }

    /** Eine Zeile der Eingabe, dann was die App außer sich tat; was nicht geht, meldet "? zeile". */
    public void zeile(String zeile) {
        try {
            if (!ausfuehren(zeile)) melde("? " + zeile);
        } catch (Exception e) {
            melde("? " + zeile + " " + e);
        }
        laufen();
        aussen();
    }

    private boolean ausfuehren(String zeile) throws Exception {
        String[] teile = zeile.trim().split(" ", 2);
        String rest = teile.length > 1 ? teile[1].trim() : "";
        WebView ui = activity.webView;
        switch (teile[0]) {
            case "ui":
                seite.postMessage(new WebMessage(rest));
                return true;
            case "werk": {
                String[] w = rest.split(" ", 3);
                WerkDienst.Bruecke bruecke = (WerkDienst.Bruecke) shadowOf(dienst.webView).getJavascriptInterface("MomusWerk");
                if (w[0].equals("antwort")) bruecke.antwort(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "{}");
                else if (w[0].equals("melden")) bruecke.melden(w[1], w.length > 2 ? w[2] : "{}");
                else if (w[0].equals("absturz")) dienst.webView.getWebViewClient().onRenderProcessGone(dienst.webView, new RenderProcessGoneDetail() {
                        @Override public boolean didCrash() { return true; }
                        @Override public int rendererPriorityAtExit() { return 0; }
                    });
                else if (w[0].equals("geladen")) seiteGeladen();
                else return false;
                return true;
            }
            case "waehle": {
                if (rest.isEmpty()) {
                    shadowOf(activity).callOnActivityResult(31, Activity.RESULT_CANCELED, null);
                    return true;
                }
                String[] dateien = rest.split("\\s+");
                Intent ergebnis = new Intent();
                ClipData clip = null;
                for (String d : dateien) {
                    Uri uri = Uri.fromFile(new File(d).getAbsoluteFile());
                    if (clip == null) clip = ClipData.newRawUri("", uri);
                    else clip.addItem(new ClipData.Item(uri));
                }
                ergebnis.setClipData(clip);
                shadowOf(activity).callOnActivityResult(31, Activity.RESULT_OK, ergebnis);
                return true;
            }
            case "teile":
                shadowOf(activity).callOnActivityResult(32, rest.equals("ja") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                return true;
            case "rechte": {
                // Antwortet auf die zuletzt gestellte Frage, wie der Dialog des Systems.
                ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
                if (frage == null) return true;
                int[] antworten = new int[frage.requestedPermissions.length];
                for (int i = 0; i < antworten.length; i++) {
                    antworten[i] = rest.equals("ja") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    if (rest.equals("ja")) shadowOf(app).grantPermissions(frage.requestedPermissions[i]);
                }
                Intent daten = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", frage.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", antworten);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", frage.requestCode, Activity.RESULT_OK, daten);
                return true;
            }
            case "warte":
                warte(Long.parseLong(rest));
                return true;
            case "spring":
                spring(Long.parseLong(rest));
                return true;
            case "hole": {
                String[] h = rest.split(" ");
                Map<String, String> kopf = new HashMap<>();
                if (h.length > 1) kopf.put("Range", "bytes=" + h[1]);
                WebResourceResponse r = ui.getWebViewClient().shouldInterceptRequest(ui, anfrage(h[0], kopf));
                if (r == null) {
                    melde("hole< netz");
                    return true;
                }
                byte[] daten = r.getData() == null ? new byte[0] : r.getData().readAllBytes();
                String anfang = new String(daten, 0, Math.min(daten.length, 60), StandardCharsets.UTF_8).replace("\n", " ");
                melde("hole< " + r.getStatusCode() + " " + r.getMimeType() + " " + (r.getResponseHeaders() == null ? "{}" : new TreeMap<>(r.getResponseHeaders())) + " " + daten.length + " " + anfang);
                return true;
            }
            case "navigiere":
                melde("navigiere< " + (ui.getWebViewClient().shouldOverrideUrlLoading(ui, anfrage(rest, new HashMap<>())) ? "abgefangen" : "behalten"));
                return true;
            case "kamera": {
                String[] k = rest.split(" ");
                ui.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse(k[0]); }
                    @Override public String[] getResources() { return Arrays.copyOfRange(k, 1, k.length); }
                    @Override public void grant(String[] erteilt) { melde("kamera< erlaubt " + String.join(" ", erteilt)); }
                    @Override public void deny() { melde("kamera< verweigert"); }
                });
                return true;
            }
            case "hintergrund":
                steuerung.pause();
                return true;
            case "vordergrund":
                steuerung.resume();
                return true;
            case "schliesse":
                steuerung.pause().stop().destroy();
                dienst.onUnbind(new Intent(app, WerkDienst.class));
                return true;
            case "ablehnen":
                for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    if (!Notification.CATEGORY_CALL.equals(n.getNotification().category)) continue;
                    Notification.Action[] knoepfe = n.getNotification().actions;
                    for (int i = 0; knoepfe != null && i < knoepfe.length; i++) {
                        if (shadowOf(knoepfe[i].actionIntent).isBroadcast()) knoepfe[i].actionIntent.send();
                    }
                }
                return true;
            case "installieren":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(rest.equals("ja"));
                return true;
            case "geraet":
                geraet();
                return true;
            default:
                return false;
        }
    }

    private static WebResourceRequest anfrage(String url, Map<String, String> kopf) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return kopf; }
        };
    }

    /** Was die App am Gerät eingestellt hat. */
    private void geraet() {
        for (NotificationChannel k : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            melde("kanal " + k.getId() + " " + k.getName());
        }
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo weg = audio.getCommunicationDevice();
        melde("ton modus " + audio.getMode() + " weg " + (weg == null ? "-" : weg.getType()));
        boolean wach = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        melde("bildschirm " + (wach ? "bleibt an" : "normal") + " leiste " + String.format("#%08X", activity.getWindow().getStatusBarColor()));
        melde("vibration " + (shadowOf(app.getSystemService(Vibrator.class)).isVibrating() ? "an" : "aus"));
    }

    /** Lässt ms lang die Hintergrundarbeit laufen, und die Uhr des Hauptfadens mit. */
    public void warte(long ms) throws InterruptedException {
        long ende = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < ende) {
            laufen();
            Thread.sleep(5);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        }
        laufen();
        aussen();
    }

    /** Rückt die Uhr des Hauptfadens vor, ohne zu warten (Fristen). */
    public void spring(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        laufen();
        aussen();
    }

    /** Führt die fälligen Aufgaben des Hauptfadens einzeln aus und meldet jedes Skript der Werkseite. */
    public void laufen() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            pruefeSkript();
            if (looper.isIdle()) break;
            looper.runOneTask();
        } while (true);
    }

    private void pruefeSkript() {
        WebView werk = dienst.webView;
        String skript = werk == null ? null : shadowOf(werk).getLastEvaluatedJavascript();
        if (skript != null && skript != letztesSkript) {
            letztesSkript = skript;
            melde("werk< " + skript);
        }
    }

    /** Was die App außer sich tat: gestartete Activities und Dienste, Meldungen, Zwischenablage. */
    public void aussen() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            activities.add(i);
            melde("activity " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                    + (i.getComponent() != null ? " " + i.getComponent().getShortClassName() : "") + extras(i));
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            melde("dienst+ " + i.getComponent().getShortClassName() + extras(i));
            if (i.getComponent().getClassName().equals(AnrufDienst.class.getName())) {
                if (anruf == null) anruf = Robolectric.buildService(AnrufDienst.class, i).create();
                anruf.withIntent(i).startCommand(0, 1);
            } else if (i.getComponent().getClassName().equals(WerkDienst.class.getName())) {
                dienst.onStartCommand(i, 0, 1);
            }
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            melde("dienst- " + i.getComponent().getShortClassName());
            if (anruf != null && i.getComponent().getClassName().equals(AnrufDienst.class.getName())) {
                anruf.destroy();
                anruf = null;
            }
        }
        if (shadowOf(dienst).isStoppedBySelf() != werkGestoppt) {
            werkGestoppt = !werkGestoppt;
            if (werkGestoppt) melde("dienst- .WerkDienst");
        }
        Map<String, String> jetzt = new HashMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification m = n.getNotification();
            String schluessel = n.getTag() + "/" + n.getId();
            String text = m.getChannelId() + " " + m.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + m.extras.getCharSequence(Notification.EXTRA_TEXT);
            jetzt.put(schluessel, text);
            if (!text.equals(meldungen.get(schluessel))) melde("meldung+ " + schluessel + " " + text);
        }
        for (String alt : meldungen.keySet()) if (!jetzt.containsKey(alt)) melde("meldung- " + alt);
        meldungen.clear();
        meldungen.putAll(jetzt);
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        String text = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
        if (text != null && !text.equals(zwischenablage)) melde("zwischenablage " + text);
        zwischenablage = text;
    }

    private static String extras(Intent i) {
        return i.getExtras() == null ? "" : " " + i.getExtras();
    }
}
