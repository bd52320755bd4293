/*
 * The launcher activity: a root view that keeps clear of the system bars (InsetsListener), the
 * WebView with the app's own page https://app.momus.localhost/, the page bridge over a
 * WebMessagePort (WebMessageHandler), and the binding to WerkDienst through WerkBridge. Results of
 * the picker (31) and the screen consent (32) and the permission answers (41, 33) come back here.
 */
package com.projectmomus.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.api.ActivityChromeClient;
import app.api.AppWebViewClient;
import app.api.ImageSizeLimiter;
import app.api.InsetsListener;
import app.api.MediaFiles;
import app.api.WebMessageSender;
import app.api.WebResponses;
import app.api.WerkBridge;
import app.component.ActionTask;
import app.component.ComponentContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the page and passes everything between it, the service and Android. Messages
 * to the page go through sendToWeb, which posts them on the port once the page is ready and
 * otherwise queues them in pendingMessages. Visibility changes are stored in WerkBridge and, while
 * the service is bound, also sent to it as what 5. Requests that go through Android are parked in
 * device callbacks or pendingPermission and cleared as their results come in. Each one is answered
 * once through a WebMessageSender or PermissionRequest. Copying picked files runs on the
 * single-thread executor, and its JSON result is posted back to the main handler.
 */
public final class HauptActivity extends Activity {
    /**
     * The last activity that was created; onDestroy clears it only if it still points to this
     * activity.
     */
    public static HauptActivity instance;

    public Handler handler;
    public ViewGroup wurzel;
    public WebView webView;
    public WebMessagePort webMessagePort;
    public boolean webReady;
    /**
     * While the page is not ready or the port is missing, each sendToWeb call adds a complete
     * {"m","d"} string here.
     */
    public final ArrayList<String> pendingMessages = new ArrayList<>();
    /** Die zuletzt gemeldeten Ränder (fenster:raender). */
    public JSONObject payload = new JSONObject();
    public boolean visible;
    public ComponentContainer device;
    /**
     * The WebView request and the resources it asked for, kept until the runtime permission answer
     * with code 41 arrives.
     */
    public Pair<PermissionRequest, List<String>> pendingPermission;
    /**
     * A single thread copies picked files off the main thread, one batch at a time; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Liefert eine Datei aus dir, Range-Anfragen mit einem Teil. */
    public static WebResourceResponse serveFile(HauptActivity activity, File dir, String name, WebResourceRequest request) throws java.io.IOException {
        // A name that MediaFiles rejects gets 404 before any File is built from it.
        if (!MediaFiles.isValidName(name)) return WebResponses.status(404);
        File file = new File(dir, name);
        // range stays null when the request has no headers or no Range header.
        String range = request.getRequestHeaders() == null ? null : request.getRequestHeaders().get("Range");
        return WebResponses.file(file, MediaFiles.mimeType(file), range);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        device = new ComponentContainer(this, handler, executor);
        wurzel = new FrameLayout(this);
        wurzel.setOnApplyWindowInsetsListener(new InsetsListener(this));
        setContentView(wurzel);
        String thema = getSharedPreferences("geraet", MODE_PRIVATE).getString("thema", null);
        // Only a stored choice is applied, with keep false because it is already saved; with no
        // stored choice the window keeps its default look.
        if (thema != null) applyTheme(thema.equals("hell"), false);
        loadWebView();
        // The bridge fields are filled before bindService so that WerkBridge.connection and later
        // events find this context and session.
        WerkBridge.appContext = getApplicationContext();
        WerkBridge.chatSession = new chat.ChatSession(this);
        bindService(new Intent(this, WerkDienst.class), WerkBridge.connection, Context.BIND_AUTO_CREATE);
        // The launch intent is handled here; intents delivered to this running activity arrive
        // through onNewIntent.
        handleCall(getIntent());
    }

    public void loadWebView() {
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // Lets page audio and video start without a tap.
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        wv.setWebViewClient(new AppWebViewClient(this, 0));
        wv.setWebChromeClient(new ActivityChromeClient(this));
        // -1 is MATCH_PARENT, so the WebView fills the root in both directions.
        wurzel.addView(wv, new FrameLayout.LayoutParams(-1, -1));
        webView = wv;
        wv.loadUrl("https://app.momus.localhost/");
    }

    /** Schickt {"m":name,"d":json} an die Seite; bis sie geladen ist, wartet die Nachricht. */
    public void sendToWeb(String name, String json) {
        // Only name is quoted; json goes in as it is and must already be valid JSON, as in
        // sendToWeb("geraet:anruf", "\"zeigen\"") giving {"m":"geraet:anruf","d":"zeigen"}.
        String nachricht = "{\"m\":" + JSONObject.quote(name) + ",\"d\":" + json + "}";
        if (webReady && webMessagePort != null) webMessagePort.postMessage(new WebMessage(nachricht));
        else pendingMessages.add(nachricht);
    }

    /** Helle oder dunkle Leisten und Hintergrund; keep merkt sich die Wahl für später. */
    public void applyTheme(boolean hell, boolean keep) {
        int farbe = hell ? 0xFFFFFFFF : 0xFF121212;
        getWindow().setStatusBarColor(farbe);
        getWindow().setNavigationBarColor(farbe);
        wurzel.setBackgroundColor(farbe);
        int hellBits = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        if (getWindow().getInsetsController() != null) {
            // The mask always covers both light-bar bits, so the dark theme clears them and the
            // light theme sets them.
            getWindow().getInsetsController().setSystemBarsAppearance(hell ? hellBits : 0, hellBits);
        }
        if (keep) getSharedPreferences("geraet", MODE_PRIVATE).edit().putString("thema", hell ? "hell" : "dunkel").apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCall(intent);
    }

    /** Aus der Anruf-Meldung geöffnet: über der Sperre zeigen, der Seite sagen, was gewählt wurde. */
    private void handleCall(Intent intent) {
        String anruf = intent == null ? null : intent.getStringExtra("anruf");
        if (anruf == null) return;
        // Lets the activity show over the lock screen and wake the display when it is opened from
        // a call notification.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        sendToWeb("geraet:anruf", JSONObject.quote(anruf));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSichtbar(true);
    }

    @Override
    protected void onPause() {
        setSichtbar(false);
        super.onPause();
    }

    /**
     * WerkBridge.visible is always updated; the service is told only while a messenger is bound.
     */
    private void setSichtbar(boolean sichtbar) {
        visible = sichtbar;
        WerkBridge.visible = sichtbar;
        if (WerkBridge.messenger != null) {
            Message msg = Message.obtain(null, 5);
            msg.getData().putBoolean("sichtbar", sichtbar);
            WerkBridge.dispatch(msg);
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(WerkBridge.connection);
        WerkBridge.messenger = null;
        // The session is cleared only if this activity created it, so a newer activity keeps its
        // own.
        if (WerkBridge.chatSession != null && WerkBridge.chatSession.activity == this) WerkBridge.chatSession = null;
        if (instance == this) instance = null;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingPermission is cleared before answering, so a repeated result cannot grant or deny
        // the same request twice.
        if (requestCode != 41 || pendingPermission == null) return;
        PermissionRequest anfrage = pendingPermission.getFirst();
        List<String> gewollt = pendingPermission.getSecond();
        pendingPermission = null;
        // Grants only if there is at least one result and every result is 0 (granted); an empty
        // array, as after an interrupted request, denies.
        boolean alle = grantResults.length > 0;
        for (int r : grantResults) alle &= r == 0;
        if (alle) anfrage.grant(gewollt.toArray(new String[0]));
        else anfrage.deny();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31) {
            // The callback is taken and cleared at once, so each pick is answered once; null means
            // no page request is waiting.
            WebMessageSender sender = (WebMessageSender) device.filePickCallback;
            device.filePickCallback = null;
            if (sender == null) return;
            if (resultCode != RESULT_OK || data == null) {
                sender.invoke("{\"ok\":false,\"abgebrochen\":true}");
                return;
            }
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            // With multiple selection the URIs come in ClipData, otherwise as the single data URI;
            // if there are none, the answer is ok with an empty dateien list.
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            // Copying runs on the executor, and ActionTask kind 9 hands the JSON to sender on the
            // main thread.
            executor.execute(() -> handler.post(new ActionTask(9, sender, ablegen(uris))));
        } else if (requestCode == 32) {
            WebMessageSender sender = (WebMessageSender) device.screenCaptureCallback;
            device.screenCaptureCallback = null;
            if (sender == null) return;
            AnrufDienst dienst = AnrufDienst.instance;
            // Sharing needs the running call service; without it, or without consent, the page
            // gets the same cancelled answer as the picker.
            if (resultCode != RESULT_OK || data == null || dienst == null) {
                sender.invoke("{\"ok\":false,\"abgebrochen\":true}");
                return;
            }
            dienst.startScreenShare(resultCode, data);
            sender.invoke("{\"ok\":true}");
        }
    }

    /** Kopiert die gewählten Dateien in die Ablage; Bilder werden dabei höchstens 2560 px groß. */
    private String ablegen(List<Uri> uris) {
        try {
            JSONArray dateien = new JSONArray();
            for (Uri uri : uris) {
                // The name starts as the last path segment, or "Datei", and is replaced by the
                // provider's DISPLAY_NAME when one can be read.
                String anzeige = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "Datei";
                try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst() && c.getString(0) != null) anzeige = c.getString(0);
                } catch (Exception e) {
                    // ohne Anzeigenamen bleibt der letzte Teil der Adresse
                }
                String typ = getContentResolver().getType(uri);
                // Without a type from the provider, the type is guessed from the display name.
                if (typ == null) typ = MediaFiles.mimeType(new File(anzeige));
                boolean bild = typ.startsWith("image/");
                // Stored names are random UUIDs; images get .jpg because they are re-encoded
                // below, other files get no extension.
                String name = UUID.randomUUID() + (bild ? ".jpg" : "");
                File ziel = new File(MediaFiles.storageDir(this), name);
                if (bild) {
                    Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri), new ImageSizeLimiter());
                    try (FileOutputStream out = new FileOutputStream(ziel)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    // Every picked image is stored as JPEG, so a PNG is reported as image/jpeg.
                    typ = "image/jpeg";
                } else {
                    try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(ziel)) {
                        kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
                    }
                }
                // groesse is the length of the stored copy, which for images is the re-encoded
                // JPEG, not the original.
                dateien.put(new JSONObject().put("ablage", name).put("name", anzeige).put("typ", typ).put("groesse", ziel.length()));
            }
            return new JSONObject().put("ok", true).put("dateien", dateien).toString();
        } catch (Exception e) {
            app.api.DeviceSupport.log("Auswahl ließ sich nicht ablegen", e);
            return ComponentContainer.error("Die Datei ließ sich nicht übernehmen.");
        }
    }
}
