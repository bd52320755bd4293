/*
 * The service and its engine page: the engine's setup, the queue until werk:bereit, answers,
 * time-outs and crashes, the service's own answers and the plumbing to its clients.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Messenger;
import android.webkit.WebView;

import app.api.ClientDeathRecipient;
import app.api.WerkBridge;

import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Checks the service that hosts the engine page and relays between it and the page. Requests go in
 * through sende, and the engine's side is driven by werk lines on g.zeile. Replies and pushed
 * messages are then read back from g.ausgabe. Time is moved with spring, so time-outs and delayed
 * restarts happen at once. Several tests also read the service's fields (webView, messengers,
 * sichtbar, recentEvents, wakeLock) directly.
 */
public class WerkDienstTest extends MomusTest {

    @Test
    public void werkWirdMitGespeichertemSchluesselEingerichtet() throws Exception {
        String einrichten = g.ausgabe.stream().filter(z -> z.startsWith("werk< window.__momusWerk.einrichten(")).findFirst().get();
        // The setup argument is the text from the first '(' to the final character, parsed as
        // JSON; its key is 44 characters long.
        JSONObject cfg = new JSONObject(einrichten.substring(einrichten.indexOf('(') + 1, einrichten.length() - 1));
        assertEquals(44, cfg.getString("schluessel").length());
        g.seiteGeladen();
        String wieder = g.ausgabe.get(g.ausgabe.size() - 1);
        // After the page reloads, the same key is sent again. Slashes are compared in their
        // escaped form \/ because JSONObject escapes them when it writes the JSON.
        assertTrue(wieder, wieder.contains("\"schluessel\":\"" + cfg.getString("schluessel").replace("/", "\\/") + "\""));
    }

    @Test
    public void anfragenWartenBisZumWerkUndKommenAusDerAntwort() throws Exception {
        int n = sende("chat:anhang-holen", "!raum", "ereignis");
        // Before werk:bereit the request is held back, so nothing reaches the engine yet.
        assertFalse(g.ausgabe.toString().contains("anhangHolen"));
        werkMeldet("werk:bereit", "{}");
        werkAntwortet("anhangHolen", new JSONObject().put("ok", false).put("fehler", "weg"));
        assertEquals("weg", ((JSONObject) antwort(n)).getString("fehler"));
        int m = sende("chat:anhang-holen", "!raum", "x");
        // An answer with erledigt false passes its fehler text straight to the page.
        g.zeile("werk antwort " + werkAnfrage("anhangHolen") + " {\"erledigt\":false,\"fehler\":\"kaputt\"}");
        assertEquals("kaputt", ((JSONObject) antwort(m)).getString("fehler"));
    }

    @Test
    public void eineUnbeantworteteAnfrageScheitert() throws Exception {
        werkMeldet("werk:bereit", "{}");
        int n = sende("chat:anhang-holen", "!raum", "ereignis");
        werkAnfrage("anhangHolen");
        // Moving the clock by WERK_FRIST_MS, with no answer given, fails the waiting request.
        g.spring(WerkDienst.WERK_FRIST_MS);
        assertEquals("Das Chat-Werk antwortet nicht.", ((JSONObject) antwort(n)).getString("fehler"));
    }

    @Test
    public void einAbsturzDesWerksScheitertWartendeUndLaedtNeu() throws Exception {
        werkMeldet("werk:bereit", "{}");
        int n = sende("chat:anhang-holen", "!raum", "ereignis");
        werkAnfrage("anhangHolen");
        WebView alt = g.dienst.webView;
        g.zeile("werk absturz");
        String fehler = "Das Chat-Werk ist abgestürzt und wird neu gestartet.";
        // A crash fails the waiting request, pushes chat:werk-fehler and records the text for
        // chat:zustand.
        assertEquals(fehler, ((JSONObject) antwort(n)).getString("fehler"));
        assertEquals(fehler, ((JSONObject) geschoben("chat:werk-fehler").get(0)).getString("fehler"));
        assertEquals(fehler, frage("chat:zustand").getString("werkfehler"));
        // After 3000 ms a new WebView replaces the old one, and once it reports loaded it is set
        // up again.
        g.zeile("spring 3000");
        assertNotSame(alt, g.dienst.webView);
        g.zeile("werk geladen");
        assertTrue(g.ausgabe.get(g.ausgabe.size() - 1).startsWith("werk< window.__momusWerk.einrichten("));
    }

    @Test
    public void zustandUndNachholenKommenAusDemDienst() throws Exception {
        werkMeldet("werk:bereit", "{}");
        werkMeldet("chat:bereit", "{\"mxid\":\"@a:hs\",\"geraet\":\"G1\"}");
        JSONObject z = frage("chat:zustand");
        assertTrue(z.getBoolean("verbunden"));
        assertEquals("@a:hs", z.getString("mxid"));
        assertEquals("G1", z.getString("geraet"));
        assertEquals(JSONObject.NULL, z.get("grund"));
        long jetzt = System.currentTimeMillis();
        g.dienst.recentEvents.add(new Pair<>(jetzt - 61000, "{\"art\":\"alt\"}"));
        // One event is 61 s old and one 45 s old; only the 45 s one comes back, and catchingUp is
        // set.
        g.dienst.recentEvents.add(new Pair<>(jetzt - 45000, "{\"art\":\"neu\"}"));
        JSONArray nach = (JSONArray) antwort(sende("gespraech:nachholen"));
        assertEquals(1, nach.length());
        assertEquals("neu", nach.getJSONObject(0).getString("art"));
        assertTrue(g.dienst.catchingUp);
        // A second request returns nothing, so events are handed out only once.
        assertEquals(0, ((JSONArray) antwort(sende("gespraech:nachholen"))).length());
    }

    @Test
    public void fehlendeAngabenGebenDieFehlerDesCodes() throws Exception {
        assertEquals("Unbekannter Auftrag: chat:gibtsnicht", frage("chat:gibtsnicht").getString("fehler"));
        assertEquals("Nicht angemeldet.", frage("meldung:senden", new JSONObject()).getString("fehler"));
        assertEquals("Nicht angemeldet.", frage("sticker:emojis").getString("fehler"));
        assertFalse(frage("konto:zustand").getBoolean("angemeldet"));
        assertEquals(0, frage("chat:mitglieder").getJSONArray("personen").length());
        anmelden("s14@example.org");
        // A too-short id or a path-like id gives an error or "weg", not a session.
        assertEquals("Nicht angemeldet.", frage("konto:koppeln-angaben", "zu-kurz").getString("fehler"));
        assertEquals("weg", frage("konto:koppeln-warten", "../x").getString("status"));
        assertEquals("Unbekannter Sticker.", frage("sticker:bild", "abc", "klein").getString("fehler"));
    }

    @Test
    public void clientsWerdenGefuehrtUndEinNeustartScheitertWartende() throws Exception {
        assertEquals(1, g.dienst.messengers.size());
        Messenger client = g.dienst.messengers.get(0);
        assertTrue(g.dienst.sichtbar);
        // Pausing the activity clears sichtbar; the binder death of the only client then empties
        // messengers.
        g.steuerung.pause();
        g.laufen();
        assertFalse(g.dienst.sichtbar);
        new ClientDeathRecipient(g.dienst, client).binderDied();
        g.laufen();
        assertTrue(g.dienst.messengers.isEmpty());

        werkMeldet("werk:bereit", "{}");
        int n = sende("chat:anhang-holen", "!raum", "ereignis");
        // Losing the connection fails the waiting request and pushes a restart notice.
        WerkBridge.connection.onServiceDisconnected(null);
        g.laufen();
        assertEquals("Das Chat-Werk wurde neu gestartet.", ((JSONObject) antwort(n)).getString("fehler"));
        assertEquals("Das Chat-Werk wird neu gestartet.", ((JSONObject) geschoben("chat:werk-fehler").get(0)).getString("fehler"));
        int m = sende("chat:zustand");
        // A request sent afterwards gets no answer until 100000 ms pass, and then it fails with
        // its own text.
        g.spring(100000);
        assertEquals("Keine Antwort vom Chat-Werk.", ((JSONObject) antwort(m)).getString("fehler"));
    }

    @Test
    public void kanaeleHeissenInDerSpracheUndWerdenUmbenannt() throws Exception {
        NotificationManager nm = g.app.getSystemService(NotificationManager.class);
        List<NotificationChannel> kanaele = nm.getNotificationChannels();
        // The app creates four channels, and changing the language renames them.
        assertEquals(4, kanaele.size());
        frage("werk:einstellung", new JSONObject().put("sprache", "de"));
        assertEquals("Nachrichten", nm.getNotificationChannel("nachrichten").getName());
        frage("werk:einstellung", new JSONObject().put("sprache", "en"));
        assertEquals("Messages", nm.getNotificationChannel("nachrichten").getName());
        assertEquals("Fetching new messages", nm.getNotificationChannel("wach").getName());
    }

    @Test
    public void ohneClientBleibtDerDienstEineWeileWach() throws Exception {
        // With the last client gone, the service runs in the foreground with notification 7003 and
        // holds its wake lock.
        g.zeile("schliesse");
        assertTrue(g.dienst.vordergrundGestartet);
        assertTrue(g.ausgabe.stream().anyMatch(z -> z.startsWith("meldung+ null/7003 wach")));
        assertTrue(g.dienst.wakeLock.isHeld());
        // After WACH_MS both are released and the service is stopped.
        g.zeile("spring " + WerkDienst.WACH_MS);
        assertFalse(g.dienst.vordergrundGestartet);
        assertFalse(g.dienst.wakeLock.isHeld());
        assertTrue(g.ausgabe.contains("dienst- .WerkDienst"));
    }
}
