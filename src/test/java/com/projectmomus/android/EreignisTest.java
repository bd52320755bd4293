/*
 * Events of the engine: push registration, incoming calls, message notifications, the backup key,
 * the room list and the events passed on to the page, and the call notification's decline button.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import app.api.ClientDeathRecipient;
import app.api.DeviceSupport;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Drives the service with engine events and checks what follows: the pusher request and stored
 * push state, the ring notification and vibrator for calls, per-room message notifications, the
 * stored backup key and room list, and the decline button. Most tests first report werk:bereit.
 * The helpers anzahl and meldung read back the request lines in ausgabe and the active
 * notifications.
 */
public class EreignisTest extends MomusTest {

    private long anzahl(String art) {
        // Counts every request line so far that names the given kind as a quoted string, so a
        // repeated request shows up as a count above one.
        return g.ausgabe.stream().filter(z -> z.contains("anfrage(") && z.contains("\"" + art + "\"")).count();
    }

    private Notification meldung(String tag, int id) {
        for (StatusBarNotification n : g.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // A null tag matches only untagged notifications, so meldung(null, 7001) never returns
            // a room's tagged 7010 notification; null comes back when nothing matches.
            if (n.getId() == id && (tag == null ? n.getTag() == null : tag.equals(n.getTag()))) return n.getNotification();
        }
        return null;
    }

    /** Die Seite ist im Hintergrund und ihr Prozess weg; nur dann klingelt der Dienst selbst. */
    private void seiteWeg() {
        g.zeile("hintergrund");
        // Reports the death of the first registered messenger's binder, as the system would when
        // the page's process ends.
        new ClientDeathRecipient(g.dienst, g.dienst.messengers.get(0)).binderDied();
        g.laufen();
    }

    @Test
    public void chatBereitRegistriertDenPusherEinmal() throws Exception {
        werkMeldet("werk:bereit", "{}");
        werkMeldet("chat:bereit", "{\"mxid\":\"@a:hs\",\"geraet\":\"G1\"}");
        werkAnfrage("pusherSetzen");
        String token = FirebaseMessaging.getInstance().blockingGetToken();
        String zeile = g.ausgabe.stream().filter(z -> z.contains("\"pusherSetzen\"")).findFirst().get();
        assertTrue(zeile, zeile.contains("\"pushkey\":\"" + token + "\""));
        werkAntwortet("pusherSetzen", new JSONObject().put("ok", true));
        SharedPreferences push = g.app.getSharedPreferences("push", 0);
        assertEquals("@a:hs|G1|" + token, push.getString("stand", null));
        assertEquals(token, push.getString("pushkey", null));
        assertEquals("@a:hs", ((JSONObject) geschoben("chat:bereit").get(0)).getString("mxid"));
        werkMeldet("chat:bereit", "{\"mxid\":\"@a:hs\",\"geraet\":\"G1\"}");
        g.warte(300);
        assertEquals(1, anzahl("pusherSetzen"));
    }

    /**
     * A call while the page is connected posts nothing. After seiteWeg the same event posts
     * notification 7001 on channel anrufe and starts vibration, and ende removes both.
     */
    @Test
    public void einAnrufKlingeltNurImHintergrund() throws Exception {
        werkMeldet("werk:bereit", "{}");
        werkMeldet("chat:gespraech", "{\"art\":\"anruf\",\"name\":\"Berta\",\"video\":true}");
        assertNull(meldung(null, 7001));
        seiteWeg();
        werkMeldet("chat:gespraech", "{\"art\":\"anruf\",\"name\":\"Berta\",\"video\":true}");
        Notification anruf = meldung(null, 7001);
        assertNotNull(anruf);
        assertEquals("Berta", anruf.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("anrufe", anruf.getChannelId());
        assertEquals("Momus video call", anruf.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(DeviceSupport.vibrator);
        werkMeldet("chat:gespraech", "{\"art\":\"ende\"}");
        assertNull(meldung(null, 7001));
        assertNull(DeviceSupport.vibrator);
        assertEquals(3, ((JSONArray) antwort(sende("gespraech:nachholen"))).length());
    }

    /**
     * Background messages are grouped per room under tag raumId and id 7010. Room !a got two, so
     * it shows number 2 and the latest line, Carl's image as Photo. Returning to the foreground
     * clears both rooms and posts no new ones.
     */
    @Test
    public void nachrichtenMeldungenJeRaumBisZurRueckkehr() throws Exception {
        werkMeldet("werk:bereit", "{}");
        g.zeile("hintergrund");
        werkMeldet("chat:nachricht", "{\"raumId\":\"!a\",\"raum\":\"Familie\",\"absender\":\"Berta\",\"art\":\"text\",\"text\":\"Hallo\"}");
        werkMeldet("chat:nachricht", "{\"raumId\":\"!a\",\"raum\":\"Familie\",\"absender\":\"Carl\",\"art\":\"bild\"}");
        werkMeldet("chat:nachricht", "{\"raumId\":\"!b\",\"raum\":\"Arbeit\",\"absender\":\"Dora\",\"art\":\"text\",\"text\":\"Morgen?\"}");
        Notification a = meldung("!a", 7010);
        assertEquals("nachrichten", a.getChannelId());
        assertEquals("Carl: Photo", a.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, a.number);
        assertNotNull(meldung("!b", 7010));
        g.zeile("vordergrund");
        assertNull(meldung("!a", 7010));
        assertNull(meldung("!b", 7010));
        werkMeldet("chat:nachricht", "{\"raumId\":\"!a\",\"art\":\"text\",\"text\":\"Noch da?\"}");
        assertNull(meldung("!a", 7010));
    }

    /**
     * chat:sicherung is stored and shown as hinterlegt but not pushed to the page, unlike
     * chat:tippt; chat:raeume is both kept in groups and pushed once.
     */
    @Test
    public void sicherungRaeumeUndAndereEreignisse() throws Exception {
        werkMeldet("chat:sicherung", "{\"schluessel\":\"GEHEIM\"}");
        assertEquals("GEHEIM", g.dienst.storage.get("sicherung"));
        assertTrue(frage("chat:zustand").getBoolean("hinterlegt"));
        assertTrue(geschoben("chat:sicherung").isEmpty());
        werkMeldet("chat:raeume", "{\"raeume\":[\"!a\"]}");
        assertEquals("!a", g.dienst.groups.getJSONArray("raeume").getString(0));
        werkMeldet("chat:tippt", "{\"raumId\":\"!a\"}");
        assertEquals("!a", ((JSONObject) geschoben("chat:tippt").get(0)).getString("raumId"));
        assertEquals(1, geschoben("chat:raeume").size());
    }

    /**
     * Declining stops ringing and vibration and pushes ablehnen to the page as geraet:anruf.
     */
    @Test
    public void ablehnenBeendetDasKlingeln() throws Exception {
        werkMeldet("werk:bereit", "{}");
        seiteWeg();
        werkMeldet("chat:gespraech", "{\"art\":\"anruf\",\"name\":\"Berta\"}");
        assertNotNull(meldung(null, 7001));
        g.zeile("ablehnen");
        assertNull(meldung(null, 7001));
        assertNull(DeviceSupport.vibrator);
        assertEquals("ablehnen", geschoben("geraet:anruf").get(0));
    }
}
