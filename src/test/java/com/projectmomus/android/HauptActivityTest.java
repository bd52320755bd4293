/*
 * The activity and the device commands of its page: the start, file serving, window insets,
 * camera and microphone for the page, and each geraet: command with its effect.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.api.DeviceSupport;
import app.api.MediaFiles;
import app.api.WerkBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class HauptActivityTest extends MomusTest {

    private WebResourceResponse hole(String url, String range) {
        WebView ui = g.activity.webView;
        Map<String, String> kopf = new HashMap<>();
        if (range != null) kopf.put("Range", range);
        return ui.getWebViewClient().shouldInterceptRequest(ui, anfrage(url, kopf));
    }

    private static String text(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Die zuletzt gestartete Activity, die noch nicht abgefragt wurde. */
    private Intent gestartet() {
        g.aussen();
        return g.activities.isEmpty() ? null : g.activities.remove(g.activities.size() - 1);
    }

    @Test
    public void startZeigtDieSeiteUndVerbindetDenDienst() throws Exception {
        assertEquals("https://app.momus.localhost/", shadowOf(g.activity.webView).getLastLoadedUrl());
        assertNotNull(WerkBridge.messenger);
        assertEquals(1, g.dienst.messengers.size());
        WebResourceResponse seite = hole("https://app.momus.localhost/", null);
        assertEquals(200, seite.getStatusCode());
        assertTrue(seite.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'; script-src 'self'"));
        assertTrue(text(seite).contains("/ui.js"));
        assertEquals("text/javascript", hole("https://app.momus.localhost/ui.js", null).getMimeType());
        assertEquals(404, hole("https://app.momus.localhost/gibtsnicht.js", null).getStatusCode());
    }

    @Test
    public void dateienUndBilderDerSeite() throws Exception {
        Files.write(new File(MediaFiles.mediaDir(g.app), "s.png").toPath(), new byte[]{9, 8, 7});
        Files.write(new File(MediaFiles.storageDir(g.app), "a.txt").toPath(), "0123456789".getBytes());
        assertEquals(3, hole("https://app.momus.localhost/medien/s.png", null).getData().readAllBytes().length);
        WebResourceResponse teil = hole("https://app.momus.localhost/ablage/a.txt", "bytes=2-5");
        assertEquals(206, teil.getStatusCode());
        assertEquals("bytes 2-5/10", teil.getResponseHeaders().get("Content-Range"));
        assertEquals("2345", text(teil));
        assertEquals(404, hole("https://app.momus.localhost/ablage/..%2Fshared_prefs", null).getStatusCode());
        assertEquals(404, hole("https://anders.example/ablage/a.txt", null).getStatusCode());

        assertEquals(410, hole("https://app.momus.localhost/bildschirm/bild", null).getStatusCode());
        synchronized (DeviceSupport.frameLock) {
            DeviceSupport.capturing = true;
        }
        DeviceSupport.putFrame(new byte[]{1, 2});
        int folge = DeviceSupport.frameNumber;
        WebResourceResponse bild = hole("https://app.momus.localhost/bildschirm/bild?nach=" + (folge - 1), null);
        assertEquals(200, bild.getStatusCode());
        assertEquals(String.valueOf(folge), bild.getResponseHeaders().get("X-Momus-Folge"));
        assertEquals(204, hole("https://app.momus.localhost/bildschirm/bild?nach=" + folge, null).getStatusCode());
        DeviceSupport.stopScreenShare();

        WebView ui = g.activity.webView;
        gestartet();
        assertTrue(ui.getWebViewClient().shouldOverrideUrlLoading(ui, anfrage("https://anders.example/x", new HashMap<>())));
        assertEquals("https://anders.example/x", gestartet().getDataString());
        assertFalse(ui.getWebViewClient().shouldOverrideUrlLoading(ui, anfrage("https://app.momus.localhost/y", new HashMap<>())));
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

    @Test
    public void raenderPolsternDieWurzelUndGehenAnDieSeite() throws Exception {
        JSONObject raender = (JSONObject) geschoben("fenster:raender").get(0);
        assertEquals(24, raender.getInt("oben"));
        assertEquals(48, raender.getInt("unten"));
        assertEquals(0, raender.getInt("tastatur"));
        assertEquals(0, g.activity.wurzel.getPaddingTop());
        assertEquals(0, g.activity.wurzel.getPaddingBottom());
        float dichte = g.activity.getResources().getDisplayMetrics().density;
        g.activity.wurzel.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.systemBars(), android.graphics.Insets.of(0, 0, 0, Math.round(48 * dichte)))
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, Math.round(300 * dichte)))
                .setVisible(android.view.WindowInsets.Type.ime(), true).build());
        JSONObject tastatur = (JSONObject) g.activity.payload;
        assertEquals(300, tastatur.getInt("tastatur"));
        assertEquals(0, tastatur.getInt("unten"));
        assertEquals(Math.round(300 * dichte), g.activity.wurzel.getPaddingBottom());
    }

    /** Eine Anfrage der Seite nach Kamera und Mikrofon. */
    private static final class Anfrage extends PermissionRequest {
        final String herkunft;
        String[] erteilt;
        boolean abgelehnt;

        Anfrage(String herkunft) {
            this.herkunft = herkunft;
        }

        @Override public Uri getOrigin() { return Uri.parse(herkunft); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX}; }
        @Override public void grant(String[] resources) { erteilt = resources; }
        @Override public void deny() { abgelehnt = true; }
    }

    @Test
    public void kameraUndMikrofonFuerDieEigeneSeite() throws Exception {
        Anfrage fremd = new Anfrage("https://anders.example");
        g.activity.webView.getWebChromeClient().onPermissionRequest(fremd);
        g.laufen();
        assertTrue(fremd.abgelehnt);

        g.zeile("rechte nein");
        assertEquals(33, shadowOf(g.activity).getLastRequestedPermission().requestCode);
        Anfrage erste = new Anfrage("https://app.momus.localhost/");
        g.activity.webView.getWebChromeClient().onPermissionRequest(erste);
        g.laufen();
        assertEquals(41, shadowOf(g.activity).getLastRequestedPermission().requestCode);
        assertNull(erste.erteilt);
        g.zeile("rechte ja");
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), List.of(erste.erteilt));

        Anfrage dritte = new Anfrage("https://app.momus.localhost");
        g.activity.webView.getWebChromeClient().onPermissionRequest(dritte);
        g.laufen();
        assertEquals(2, dritte.erteilt.length);
    }

    @Test
    public void geladenLeertDieWarteschlangeUndFragtEinmal() throws Exception {
        assertTrue(geladen.getBoolean("ok"));
        assertTrue(g.activity.webReady);
        assertTrue(g.activity.pendingMessages.isEmpty());
        assertEquals(2, geschoben("fenster:raender").size());
        assertTrue(g.dienst.catchingUp);
        assertEquals(33, shadowOf(g.activity).getLastRequestedPermission().requestCode);
        assertTrue(g.activity.getSharedPreferences("geraet", 0).getBoolean("benachrichtigungen-gefragt", false));
        gestartet();
        frage("geraet:geladen");
        assertNull(gestartet());
    }

    @Test
    public void einfacheGeraeteauftraege() throws Exception {
        JSONObject angaben = frage("geraet:angaben");
        assertEquals("0.3.2", angaben.getString("fassung"));
        assertEquals("Android 15", angaben.getString("system"));

        frage("geraet:zwischenablage", "Hallo Welt");
        assertEquals("Hallo Welt", g.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        gestartet();
        frage("geraet:verweis", "https://example.org/info");
        Intent verweis = gestartet();
        assertEquals(Intent.ACTION_VIEW, verweis.getAction());
        assertEquals("https://example.org/info", verweis.getDataString());

        frage("geraet:verlassen");
        assertTrue(shadowOf(g.activity).isTaskMovedToBack());

        frage("geraet:system-einstellungen");
        Intent einstellungen = gestartet();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", einstellungen.getAction());
        assertEquals("com.projectmomus.android", einstellungen.getStringExtra("android.provider.extra.APP_PACKAGE"));

        assertEquals("Unbekannter Auftrag: geraet:gibtsnicht", frage("geraet:gibtsnicht").getString("fehler"));
    }

    @Test
    public void themaWirdAngewandtUndBehalten() throws Exception {
        frage("geraet:thema", "hell");
        assertEquals(0xFFFFFFFF, g.activity.getWindow().getStatusBarColor());
        assertEquals("hell", g.activity.getSharedPreferences("geraet", 0).getString("thema", null));
        frage("geraet:thema", "dunkel");
        assertEquals(0xFF121212, g.activity.getWindow().getNavigationBarColor());
        HauptActivity neu = org.robolectric.Robolectric.buildActivity(HauptActivity.class).setup().get();
        assertEquals(0xFF121212, neu.getWindow().getStatusBarColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gewaehlteDateienKommenInDieAblage() throws Exception {
        int abgebrochen = sende("geraet:datei-waehlen", "datei");
        int n = sende("geraet:datei-waehlen", "bild");
        assertTrue(((JSONObject) antwort(abgebrochen)).getBoolean("abgebrochen"));
        File gross = File.createTempFile("gross", ".png");
        ImageIO.write(new java.awt.image.BufferedImage(4000, 3000, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", gross);
        File notiz = File.createTempFile("notiz", ".txt");
        Files.write(notiz.toPath(), "Notiz".getBytes());
        g.zeile("waehle " + gross + " " + notiz);
        JSONArray dateien = ((JSONObject) antwort(n)).getJSONArray("dateien");
        assertEquals("image/jpeg", dateien.getJSONObject(0).getString("typ"));
        java.awt.image.BufferedImage gespeichert = ImageIO.read(new File(MediaFiles.storageDir(g.app), dateien.getJSONObject(0).getString("ablage")));
        assertEquals(2560, gespeichert.getWidth());
        assertEquals(1920, gespeichert.getHeight());
        File kopie = new File(MediaFiles.storageDir(g.app), dateien.getJSONObject(1).getString("ablage"));
        assertEquals("Notiz", Files.readString(kopie.toPath()));

        int m = sende("geraet:datei-waehlen", "medien");
        g.zeile("waehle");
        assertTrue(((JSONObject) antwort(m)).getBoolean("abgebrochen"));
    }

    @Test
    public void anhangWirdGeholtGespeichertUndGeoeffnet() throws Exception {
        werkMeldet("werk:bereit", "{}");
        Files.write(new File(MediaFiles.storageDir(g.app), "e1.pdf").toPath(), "PDF".getBytes());
        gestartet();
        int n = sende("geraet:datei-oeffnen", new JSONObject().put("raumId", "!r").put("ereignisId", "e1.pdf").put("name", "Plan/2.pdf"));
        assertTrue(g.ausgabe.stream().anyMatch(z -> z.contains("\"anhangHolen\",[\"!r\",\"e1.pdf\"]")));
        werkAntwortet("anhangHolen", new JSONObject().put("ok", true).put("adresse", "/ablage/e1.pdf"));
        assertTrue(((JSONObject) antwort(n)).getBoolean("ok"));
        Intent ansehen = gestartet();
        assertEquals(Intent.ACTION_VIEW, ansehen.getAction());
        assertEquals("application/pdf", ansehen.getType());

        int m = sende("geraet:datei-oeffnen", new JSONObject().put("raumId", "!r").put("ereignisId", "weg"));
        werkAntwortet("anhangHolen", new JSONObject().put("ok", false).put("fehler", "Der Anhang ist nicht da."));
        assertEquals("Der Anhang ist nicht da.", ((JSONObject) antwort(m)).getString("fehler"));
    }

    @Test
    public void einstellungWirdAngewandtGespeichertUndGemeldet() throws Exception {
        String merkmal = anmelden("gabi@example.org");
        frage("geraet:einstellung", new JSONObject().put("sprache", "en").put("ton", 1));
        assertEquals("en", app.api.Localizer.language);
        JSONObject gespeichert = g.dienst.storage.readSettings();
        assertEquals(1, gespeichert.getInt("ton"));
        frage("geraet:einstellung", new JSONObject().put("sprache", "de"));
        assertEquals(1, g.dienst.storage.readSettings().getInt("ton"));
        g.warte(300);
        assertEquals("de", app.api.ApiClient.request("/api/me", "GET", null, merkmal, 15000).getJSONObject("konto").getString("sprache"));
    }

    @Test
    public void klingelnUndAnrufMeldungDerSeite() throws Exception {
        g.steuerung.pause();
        frage("geraet:klingeln", true, new JSONObject().put("name", "Berta").put("video", false));
        assertNotNull(DeviceSupport.vibrator);
        assertEquals(1, shadowOf(g.app.getSystemService(android.app.NotificationManager.class)).size());
        frage("geraet:klingeln", false);
        assertNull(DeviceSupport.vibrator);
        assertEquals(0, shadowOf(g.app.getSystemService(android.app.NotificationManager.class)).size());
        g.steuerung.resume();
        frage("geraet:klingeln", true, new JSONObject());
        assertEquals(0, shadowOf(g.app.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void anrufLageTonwegUndBildschirm() throws Exception {
        assertEquals("Teilen geht nur im Gespräch.", frage("geraet:bildschirm-starten").getString("fehler"));
        frage("geraet:anruf-lage", new JSONObject().put("laeuft", true).put("video", true).put("name", "Berta"));
        AudioManager audio = g.app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(AnrufDienst.running);
        assertEquals("Berta", AnrufDienst.instance.callState.getString("name"));
        assertTrue((g.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        android.media.AudioDeviceInfo lautsprecher = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
                .setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        android.media.AudioDeviceInfo hoerer = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
                .setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(hoerer, lautsprecher));
        frage("geraet:tonweg", true);
        assertEquals(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        frage("geraet:tonweg", false);
        assertEquals(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());

        int n = sende("geraet:bildschirm-starten");
        g.zeile("teile ja");
        assertTrue(((JSONObject) antwort(n)).getBoolean("ok"));
        assertTrue(DeviceSupport.screenSharing);
        assertTrue(DeviceSupport.capturing);
        frage("geraet:bildschirm-stoppen");
        assertFalse(DeviceSupport.capturing);
        assertFalse(DeviceSupport.screenSharing);
        assertEquals(410, hole("https://app.momus.localhost/bildschirm/bild", null).getStatusCode());

        frage("geraet:anruf-lage", new JSONObject().put("laeuft", false));
        assertFalse(AnrufDienst.running);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue((g.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
