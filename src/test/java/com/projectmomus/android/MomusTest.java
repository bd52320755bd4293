/*
 * Base of the tests that run the app from its start (Geraet): the page's requests and their
 * replies, the engine's requests, and the messages pushed to the page.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Geraet;

@RunWith(RobolectricTestRunner.class)
public abstract class MomusTest {
    protected Geraet g;
    /** Die Antwort auf geraet:geladen, das die Seite nach dem Laden schickt. */
    protected JSONObject geladen;
    private int nummer;

    /** Der Ordner mit dem Update, das das Backend anbietet; null ohne. */
    protected File updates() {
        return null;
    }

    /** Das Zertifikat, mit dem Momus installiert ist; null ohne. */
    protected File zertifikat() {
        return null;
    }

    @Before
    public void starten() throws Exception {
        g = Geraet.starten(updates(), zertifikat(), zeile -> { });
        geladen = frage("geraet:geladen");
    }

    @After
    public void stoppen() {
        g.stop();
    }

    /** Schickt einen Auftrag der Seite und gibt seine Nummer zurück. */
    protected int sende(String k, Object... a) throws Exception {
        JSONArray angaben = new JSONArray();
        for (Object o : a) angaben.put(o);
        int n = ++nummer;
        g.zeile("ui " + new JSONObject().put("n", n).put("k", k).put("a", angaben));
        return n;
    }

    /** Die Antwort auf Auftrag n, sobald sie da ist (bis 10 s Hintergrundarbeit). */
    protected Object antwort(int n) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (String z : g.ausgabe) {
                if (z.startsWith("ui< {\"n\":" + n + ",")) return new JSONObject(z.substring(4)).get("e");
            }
            g.warte(20);
        }
        throw new AssertionError("keine Antwort auf " + n + ": " + g.ausgabe);
    }

    protected JSONObject frage(String k, Object... a) throws Exception {
        return (JSONObject) antwort(sende(k, a));
    }

    /** Die Nummer der letzten Anfrage art an das Werk, wartet bis zu 10 s auf sie. */
    protected int werkAnfrage(String art) throws Exception {
        Pattern p = Pattern.compile("^werk< window\\.__momusWerk\\.anfrage\\((\\d+),\"" + Pattern.quote(art) + "\"");
        for (int i = 0; i < 500; i++) {
            for (int j = g.ausgabe.size() - 1; j >= 0; j--) {
                Matcher m = p.matcher(g.ausgabe.get(j));
                if (m.find()) return Integer.parseInt(m.group(1));
            }
            g.warte(20);
        }
        throw new AssertionError("keine Anfrage " + art + ": " + g.ausgabe);
    }

    /** Das Werk antwortet auf seine letzte Anfrage art mit wert. */
    protected void werkAntwortet(String art, Object wert) throws Exception {
        g.zeile("werk antwort " + werkAnfrage(art) + " " + new JSONObject().put("erledigt", true).put("wert", wert));
    }

    protected void werkMeldet(String art, Object daten) throws Exception {
        g.zeile("werk melden " + art + " " + daten);
    }

    /** Die Daten jeder an die Seite geschobenen Nachricht m. */
    protected List<Object> geschoben(String m) throws Exception {
        List<Object> daten = new ArrayList<>();
        for (String z : g.ausgabe) {
            if (z.startsWith("ui< {\"m\":")) {
                JSONObject o = new JSONObject(z.substring(4));
                if (o.getString("m").equals(m)) daten.add(o.get("d"));
            }
        }
        return daten;
    }

    /** Meldet sich mit einem neuen Konto an; das Werk ist bereit und setzt fort. */
    protected String anmelden(String email) throws Exception {
        werkMeldet("werk:bereit", "{}");
        JSONObject r = frage("konto:registrieren", new JSONObject().put("email", email).put("passwort", "geheim123").put("name", "Anna"));
        String merkmal = r.getString("merkmal");
        assertNotNull(merkmal);
        werkAntwortet("fortsetzen", new JSONObject().put("geraet", "GERAET1"));
        return merkmal;
    }
}
