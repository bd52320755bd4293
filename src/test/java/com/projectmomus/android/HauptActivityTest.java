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

import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.WindowManager;
import android.webkit.PermissionRequest;

import app.api.DeviceSupport;
import app.api.MediaFiles;
import app.api.WerkBridge;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the main activity with the service bound and checks both sides of its page: requests the
 * WebView makes (served files, byte ranges, screen frames, navigation, camera permission) and the
 * geraet: commands the page sends, each judged by its effect on the window, preferences,
 * clipboard, started intents, audio or notifications. The helpers zeile, hole and gestartet read
 * only output lines and intents produced after their own call. Calling gestartet once before a
 * step drains activities started earlier, so the next call returns the intent of that step.
 */
public class HauptActivityTest extends MomusTest {

    /** Die erste Zeile, die auf die Eingabe hin mit anfang beginnt. */
    private String zeile(String eingabe, String anfang) {
        // Remembering the size first limits the search to lines written in response to this input;
        // null means no answer came yet, which tests use to show a request is still pending.
        int vorher = g.ausgabe.size();
        g.zeile(eingabe);
        return g.ausgabe.subList(vorher, g.ausgabe.size()).stream().filter(z -> z.startsWith(anfang)).findFirst().orElse(null);
    }

    private String hole(String url) {
        // Answers have the form hole< status type {headers} length body, as the assertions below
        // match.
        return zeile("hole " + url, "hole< ");
    }

    /** Die zuletzt gestartete Activity, die noch nicht abgefragt wurde. */
    private Intent gestartet() {
        g.aussen();
        // Removing the intent means a second call with no new start returns null.
        return g.activities.isEmpty() ? null : g.activities.remove(g.activities.size() - 1);
    }

    /**
     * The page loads from the app's own https origin with one messenger connected. The index is
     * served with a strict Content-Security-Policy, and an unknown path gets 404.
     */
    @Test
    public void startZeigtDieSeiteUndVerbindetDenDienst() throws Exception {
        assertEquals("https://app.momus.localhost/", shadowOf(g.activity.webView).getLastLoadedUrl());
        assertNotNull(WerkBridge.messenger);
        assertEquals(1, g.dienst.messengers.size());
        String seite = hole("https://app.momus.localhost/");
        assertTrue(seite, seite.startsWith("hole< 200 text/html {"));
        assertTrue(seite, seite.contains("Content-Security-Policy=default-src 'none'; script-src 'self'"));
        assertTrue(seite, seite.contains("<!DOCTYPE html>"));
        assertTrue(hole("https://app.momus.localhost/ui.js").startsWith("hole< 200 text/javascript "));
        assertTrue(hole("https://app.momus.localhost/gibtsnicht.js").startsWith("hole< 404 "));
    }

    @Test
    public void dateienUndBilderDerSeite() throws Exception {
        Files.write(new File(MediaFiles.mediaDir(g.app), "s.png").toPath(), new byte[]{9, 8, 7});
        Files.write(new File(MediaFiles.storageDir(g.app), "a.txt").toPath(), "0123456789".getBytes());
        assertTrue(hole("https://app.momus.localhost/medien/s.png").matches("hole< 200 image/png \\{.*\\} 3 .*"));
        String teil = hole("https://app.momus.localhost/ablage/a.txt 2-5");
        assertTrue(teil, teil.startsWith("hole< 206 "));
        assertTrue(teil, teil.contains("Content-Range=bytes 2-5/10"));
        assertTrue(teil, teil.endsWith("} 4 2345"));
        assertTrue(hole("https://app.momus.localhost/ablage/..%2Fshared_prefs").startsWith("hole< 404 "));
        assertTrue(hole("https://anders.example/ablage/a.txt").startsWith("hole< 404 "));

        // Without capturing, frame requests get 410. After putFrame, nach one below frameNumber
        // returns the frame with its number in X-Momus-Folge, while nach equal to it gets 204.
        assertTrue(hole("https://app.momus.localhost/bildschirm/bild").startsWith("hole< 410 "));
        synchronized (DeviceSupport.frameLock) {
            DeviceSupport.capturing = true;
        }
        DeviceSupport.putFrame(new byte[]{1, 2});
        int folge = DeviceSupport.frameNumber;
        String bild = hole("https://app.momus.localhost/bildschirm/bild?nach=" + (folge - 1));
        assertTrue(bild, bild.startsWith("hole< 200 ") && bild.contains("X-Momus-Folge=" + folge));
        assertTrue(hole("https://app.momus.localhost/bildschirm/bild?nach=" + folge).startsWith("hole< 204 "));
        DeviceSupport.stopScreenShare();

        // Drains earlier starts so the next gestartet returns the intent for the intercepted
        // foreign link; links within the own origin are kept.
        gestartet();
        assertEquals("navigiere< abgefangen", zeile("navigiere https://anders.example/x", "navigiere< "));
        assertEquals("https://anders.example/x", gestartet().getDataString());
        assertEquals("navigiere< behalten", zeile("navigiere https://app.momus.localhost/y", "navigiere< "));
    }

    /**
     * The first pushed insets are 24 top and 48 bottom with no keyboard, and the root has no
     * padding. Insets given in pixels, a 48 dp bar and a 300 dp keyboard, come back as tastatur
     * 300 and unten 0. The root's bottom padding becomes the keyboard in pixels, for example 900
     * at density 3.
     */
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

    @Test
    public void kameraUndMikrofonFuerDieEigeneSeite() throws Exception {
        String mittel = " " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + " " + PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        String erlaubt = "kamera< erlaubt" + mittel;
        assertEquals("kamera< verweigert", zeile("kamera https://anders.example" + mittel, "kamera< "));

        g.zeile("rechte nein");
        assertEquals(33, shadowOf(g.activity).getLastRequestedPermission().requestCode);
        assertNull(zeile("kamera https://app.momus.localhost/" + mittel + " " + PermissionRequest.RESOURCE_MIDI_SYSEX, "kamera< "));
        assertEquals(41, shadowOf(g.activity).getLastRequestedPermission().requestCode);
        assertEquals(erlaubt, zeile("rechte ja", "kamera< "));
        assertEquals(erlaubt, zeile("kamera https://app.momus.localhost" + mittel, "kamera< "));
    }

    /**
     * After geraet:geladen the page is ready, pending messages are flushed, insets were pushed
     * twice, and notification permission was asked with code 33 and the asked flag stored. A
     * second geladen starts no activity.
     */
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

    /**
     * Checks simple commands one by one; the draining call before verweis makes sure the VIEW
     * intent read is the one it started. An unknown command answers with a fehler naming it.
     */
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

    /**
     * Each theme sets the bar colours and is stored under thema, so a freshly built activity
     * starts with the stored dunkel colour 0xFF121212.
     */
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

    /**
     * Two pick requests are sent before any choice, and the first reads abgebrochen. The chosen
     * 4000x3000 PNG is stored as JPEG at 2560x1920, a factor of 0.64 that keeps 4:3, and the text
     * file is copied unchanged. An empty waehle cancels the medien request.
     */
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

    /**
     * The engine first fetches the attachment through anhangHolen with room and event id. Only
     * after its ok reply with an /ablage/ address is the page answered ok and a VIEW intent of
     * type application/pdf started. A failing reply passes the engine's fehler text to the page.
     */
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

    /**
     * The language switches at once, and settings are stored merged, so a later change without ton
     * keeps ton 1. After 300 ms the account fetched with the session token also shows de.
     */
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

    /**
     * Background ringing vibrates and posts one notification, and stopping removes both. In the
     * foreground, ringing posts nothing.
     */
    @Test
    public void klingelnUndAnrufMeldungDerSeite() throws Exception {
        g.zeile("hintergrund");
        frage("geraet:klingeln", true, new JSONObject().put("name", "Berta").put("video", false));
        assertNotNull(DeviceSupport.vibrator);
        assertEquals(1, shadowOf(g.app.getSystemService(android.app.NotificationManager.class)).size());
        frage("geraet:klingeln", false);
        assertNull(DeviceSupport.vibrator);
        assertEquals(0, shadowOf(g.app.getSystemService(android.app.NotificationManager.class)).size());
        g.zeile("vordergrund");
        frage("geraet:klingeln", true, new JSONObject());
        assertEquals(0, shadowOf(g.app.getSystemService(android.app.NotificationManager.class)).size());
    }

    /**
     * Sharing is refused outside a call. A running call sets communication mode, starts
     * AnrufDienst with its state and keeps the screen on. tonweg picks speaker or earpiece.
     * Stopping the share brings back 410 for frames, and laeuft false undoes mode, service and
     * screen flag.
     */
    @Test
    public void anrufLageTonwegUndBildschirm() throws Exception {
        assertEquals("Teilen geht nur im Gespräch.", frage("geraet:bildschirm-starten").getString("fehler"));
        frage("geraet:anruf-lage", new JSONObject().put("laeuft", true).put("video", true).put("name", "Berta"));
        AudioManager audio = g.app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(AnrufDienst.running);
        assertEquals("Berta", AnrufDienst.instance.callState.getString("name"));
        assertTrue((g.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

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
        assertTrue(hole("https://app.momus.localhost/bildschirm/bild").startsWith("hole< 410 "));

        frage("geraet:anruf-lage", new JSONObject().put("laeuft", false));
        assertFalse(AnrufDienst.running);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue((g.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
