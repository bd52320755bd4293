/*
 * Account, pairing, report, sticker and call-server flows, run from the start against the backend
 * stand-in.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.ApiClient;
import app.api.MediaFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Runs account features the way the page does, through the helpers inherited from MomusTest. A
 * test signs up with anmelden, sends page requests with frage or sende, and plays the engine's
 * part with werkMeldet and werkAntwortet wherever the service waits on the engine. Results are
 * checked in the reply JSON, in the token the service keeps under "merkmal" in its storage, and by
 * calling /api/me with that token to see whether the backend still accepts it. Where the backend
 * must catch up after a request, g.warte(300) first gives the background work time.
 */
public class KontoTest extends MomusTest {

    /**
     * Calls GET /api/me with the given token and a 15 s timeout; an accepted token gives "ok", a
     * revoked one gives status 401.
     */
    private JSONObject me(String merkmal) {
        return ApiClient.request("/api/me", "GET", null, merkmal, 15000);
    }

    @Test
    public void registrierenAnmeldenUndZustand() throws Exception {
        String erstes = anmelden("anna@example.org");
        assertEquals(erstes, g.dienst.storage.get("merkmal"));
        JSONObject zustand = frage("konto:zustand");
        assertTrue(zustand.getBoolean("angemeldet"));
        assertEquals("anna@example.org", zustand.getJSONObject("konto").getString("email"));

        // A wrong password returns the German error text and leaves the stored token as it was.
        JSONObject falsch = frage("konto:anmelden", new JSONObject().put("email", "anna@example.org").put("passwort", "falsch"));
        assertEquals("E-Mail oder Passwort stimmt nicht.", falsch.getString("fehler"));
        assertEquals(erstes, g.dienst.storage.get("merkmal"));

        JSONObject wieder = frage("konto:anmelden", new JSONObject().put("email", "anna@example.org").put("passwort", "geheim123"));
        String zweites = wieder.getString("merkmal");
        assertEquals(zweites, g.dienst.storage.get("merkmal"));
        g.warte(300);
        // A new sign-in replaces the stored token, and the backend then rejects the first one with
        // 401.
        assertEquals(401, me(erstes).getInt("status"));
        assertTrue(me(zweites).getBoolean("ok"));
    }

    @Test
    public void passwortVergessenUndZuruecksetzen() throws Exception {
        anmelden("bernd@example.org");
        PrintStream vorher = System.out;
        ByteArrayOutputStream mitschnitt = new ByteArrayOutputStream();
        // The reset code only appears on standard output, so it is captured there. The finally
        // block restores the old stream even if the request fails.
        System.setOut(new PrintStream(mitschnitt, true));
        try {
            assertTrue(frage("konto:passwort-vergessen", "bernd@example.org").getBoolean("ok"));
        } finally {
            System.setOut(vorher);
        }
        // The code is the six digits printed after the account's e-mail and a colon.
        Matcher code = Pattern.compile("bernd@example.org: (\\d{6})").matcher(mitschnitt.toString());
        assertTrue(code.find());
        JSONObject neu = new JSONObject().put("email", "bernd@example.org").put("code", code.group(1)).put("neu", "anders456");
        assertTrue(frage("konto:passwort-zuruecksetzen", neu).getBoolean("ok"));
        assertTrue(frage("konto:anmelden", new JSONObject().put("email", "bernd@example.org").put("passwort", "anders456")).getBoolean("ok"));
    }

    @Test
    public void abmeldenMeldetWerkUndBackendAb() throws Exception {
        String merkmal = anmelden("carla@example.org");
        int n = sende("konto:abmelden");
        // Signing out waits for the engine's "abmelden" answer before the page gets its reply;
        // after that the stored token is cleared and the backend refuses it.
        werkAntwortet("abmelden", new JSONObject().put("ok", true));
        assertTrue(((JSONObject) antwort(n)).getBoolean("ok"));
        assertNull(g.dienst.storage.get("merkmal"));
        g.warte(300);
        assertEquals(401, me(merkmal).getInt("status"));
        assertFalse(frage("konto:zustand").getBoolean("angemeldet"));
    }

    @Test
    public void einNeuesGeraetWirdGekoppelt() throws Exception {
        werkMeldet("werk:bereit", "{}");
        int start = sende("konto:koppeln-start");
        // The engine supplies the public key. The reply's qr joins the "MOMUS1" prefix, the
        // session id and that key with colons, and frist is 300000 ms, five minutes.
        werkAntwortet("koppelnStart", new JSONObject().put("oeffentlich", "SCHLUESSEL-B"));
        JSONObject sitzung = (JSONObject) antwort(start);
        String kennung = sitzung.getString("kennung");
        assertEquals("MOMUS1:" + kennung + ":SCHLUESSEL-B", sitzung.getString("qr"));
        assertEquals(300000L, sitzung.getLong("frist"));

        // Das alte Gerät, hier dieselbe App mit einem Konto, sieht die Sitzung und gibt sie frei.
        String alt = anmelden("dora@example.org");
        assertEquals("SCHLUESSEL-B", frage("konto:koppeln-angaben", kennung).getString("oeffentlich"));
        int frei = sende("konto:koppeln-freigeben", new JSONObject().put("kennung", kennung).put("oeffentlich", "SCHLUESSEL-B"));
        // Releasing the session waits for the engine to build the package ("koppelnPaket") before
        // it answers ok.
        werkAntwortet("koppelnPaket", new JSONObject().put("paket", "PAKET-FUER-B"));
        assertTrue(((JSONObject) antwort(frei)).getBoolean("ok"));

        int warten = sende("konto:koppeln-warten", kennung);
        // Waiting makes the service ask the engine to accept the package; the output shows the
        // package passed as the only argument.
        werkAnfrage("koppelnAnnehmen");
        assertTrue(g.ausgabe.stream().anyMatch(z -> z.contains("\"koppelnAnnehmen\",[\"PAKET-FUER-B\"]")));
        werkAntwortet("koppelnAnnehmen", new JSONObject().put("ok", true));
        assertEquals("fertig", ((JSONObject) antwort(warten)).getString("status"));
        String neu = g.dienst.storage.get("merkmal");
        assertNotEquals(alt, neu);
        assertEquals("dora@example.org", me(neu).getJSONObject("konto").getString("email"));
        // After completion a fresh token for the same account is stored, and the session id then
        // reports "weg".
        assertEquals("weg", frage("konto:koppeln-warten", kennung).getString("status"));
    }

    @Test
    public void mitgliederMeldungenUndEisServer() throws Exception {
        anmelden("emil@example.org");
        JSONArray personen = frage("chat:mitglieder").getJSONArray("personen");
        // The member list starts with the signed-in account.
        assertEquals("emil@example.org", personen.getJSONObject(0).getString("email"));

        File bild = new File(MediaFiles.storageDir(g.app), "bild1.jpg");
        Files.write(bild.toPath(), new byte[]{1, 2, 3, 4, 5});
        JSONObject meldung = new JSONObject().put("art", "fehler").put("titel", "Absturz").put("beschreibung", "Beim Start")
                .put("bilder", new JSONArray().put(new JSONObject().put("ablage", "bild1.jpg")).put(new JSONObject().put("ablage", "../weg")));
        assertTrue(frage("meldung:senden", meldung).getBoolean("ok"));
        JSONObject meine = frage("meldung:meine").getJSONArray("meldungen").getJSONObject(0);
        assertEquals("Absturz", meine.getString("titel"));
        assertEquals(1, meine.getJSONArray("bilder").length());
        assertEquals(5, meine.getJSONArray("bilder").getJSONObject(0).getInt("groesse"));
        assertEquals("image/jpeg", meine.getJSONArray("bilder").getJSONObject(0).getString("typ"));

        int eis = sende("gespraech:eis");
        werkAntwortet("eisServer", new JSONArray().put(new JSONObject().put("urls", "stun:stun.example:3478")));
        JSONArray server = ((JSONObject) antwort(eis)).getJSONArray("server");
        // The engine returns one server, yet the reply lists two.
        assertEquals(2, server.length());
    }

    @Test
    public void stickerWerdenGeladenUndGemerkt() throws Exception {
        anmelden("fritz@example.org");
        JSONArray alle = frage("sticker:uebersicht").getJSONArray("sticker");
        String id = alle.getJSONObject(0).getString("id");
        assertTrue(frage("sticker:emojis").getJSONArray("emojis").length() > 0);
        JSONObject bild = frage("sticker:bild", id, "gross");
        String adresse = bild.getString("adresse");
        // The image address starts with "/medien/"; the rest is the file name under the media
        // directory.
        File datei = new File(MediaFiles.mediaDir(g.app), adresse.substring("/medien/".length()));
        assertTrue(datei.isFile());
        long geaendert = datei.lastModified();
        assertEquals(adresse, frage("sticker:bild", id, "gross").getString("adresse"));
        // A second request returns the same address without rewriting the file, since its
        // modification time is unchanged.
        assertEquals(geaendert, datei.lastModified());
        // An unknown sticker id gives an error, not an address.
        assertEquals("Unbekannter Sticker.", frage("sticker:bild", "unbekannt99", "klein").getString("fehler"));

        assertTrue(frage("sticker:genutzt", new JSONArray().put(id)).getBoolean("ok"));
        assertTrue(frage("sticker:aufloesen", new JSONArray().put(id)).getBoolean("ok"));
    }
}
