/*
 * Stand-in for the app's backend, website and update server, which cannot be reached here: a
 * small HTTP server on loopback, standard library only, with its own state in memory. It serves
 * every path the app calls: accounts with passwords, sessions (merkmal), password reset codes
 * (printed on standard output, as a mail would carry them), members, stickers and their images,
 * reports, device pairing, TURN credentials, settings, and the update manifest with its APK.
 * The start creates it; the app reaches it through the system property momus.server (see
 * ApiClient.adresse).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request enters bearbeite, which passes it to antworteAuf. Paths under /downloads/android/
 * go to update, which reads fassung.properties from the updates folder. Every other path is read
 * as a JSON body and handed, with the bearer token, to antworte; its switch covers the fixed paths
 * and falls through to weitere for sticker images and pairing by kennung. A thrown Fehler becomes
 * its own status with ok false, any other exception becomes a 400, and a JSON result gains ok
 * true. antworte is synchronized on the Backend, so the maps share that one lock. The pairing long
 * poll in weitere waits on the same monitor until paket calls notifyAll or 30 seconds pass.
 */
public final class Backend {
    private static final long KOPPEL_FRIST_MS = 300000L;

    public final HttpServer server;
    public final int port;
    private final File updates;
    private final SecureRandom random = new SecureRandom();
    /** email → Konto: passwort, name, sprache, meldungen, zuletzt genutzte Sticker. */
    private final Map<String, JSONObject> konten = new LinkedHashMap<>();
    /** merkmal → Sitzung: email, geraet, chatgeraet. */
    private final Map<String, JSONObject> sitzungen = new HashMap<>();
    private final Map<String, String> ruecksetzCodes = new HashMap<>();
    /** kennung → Kopplung: oeffentlich, geraet, frist, email (nach Freigabe), paket. */
    private final Map<String, JSONObject> kopplungen = new HashMap<>();
    /** Die Sticker: id → Emoji. */
    private final Map<String, String> sticker = new LinkedHashMap<>();

    private Backend(int port, File updates) throws IOException {
        this.updates = updates;
        for (String[] s : new String[][]{{"lachen01", "😂"}, {"herz0001", "❤️"}, {"daumen01", "👍"}}) sticker.put(s[0], s[1]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::bearbeite);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static Backend start(int port, File updates) throws IOException {
        return new Backend(port, updates);
    }

    public String adresse() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Fehler extends Exception {
        final int status;

        Fehler(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    private void bearbeite(HttpExchange ex) throws IOException {
        try {
            antworteAuf(ex);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void antworteAuf(HttpExchange ex) throws Exception {
        try {
            String pfad = ex.getRequestURI().getPath();
            if (pfad.startsWith("/downloads/android/")) {
                update(ex, pfad.substring("/downloads/android/".length()));
                return;
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object antwort = antworte(ex.getRequestMethod(), pfad, ex.getRequestURI().getQuery(), body, token(ex));
            if (antwort instanceof byte[]) {
                sende(ex, 200, "image/png", (byte[]) antwort);
            } else {
                sende(ex, 200, "application/json", ((JSONObject) antwort).put("ok", true).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Fehler f) {
            JSONObject fehler = new JSONObject().put("ok", false).put("fehler", f.getMessage());
            sende(ex, f.status, "application/json", fehler.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            sende(ex, 400, "application/json", new JSONObject().put("ok", false).put("fehler", "Ungültige Anfrage.").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String token(HttpExchange ex) {
        String kopf = ex.getRequestHeaders().getFirst("Authorization");
        return kopf != null && kopf.startsWith("Bearer ") ? kopf.substring(7) : null;
    }

    private static void sende(HttpExchange ex, int status, String typ, byte[] daten) throws IOException {
        ex.getResponseHeaders().set("Content-Type", typ);
        ex.sendResponseHeaders(status, daten.length == 0 ? -1 : daten.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(daten);
        }
    }

    private synchronized Object antworte(String methode, String pfad, String query, JSONObject body, String token) throws Exception {
        boolean post = methode.equals("POST");
        switch (pfad) {
            case "/api/register": {
                String email = body.optString("email").trim().toLowerCase();
                if (konten.containsKey(email)) throw new Fehler(409, "Diese Adresse ist schon angemeldet.");
                JSONObject konto = new JSONObject().put("email", email).put("name", body.optString("name", email.split("@")[0]))
                        .put("meldungen", new JSONArray()).put("genutzt", new JSONArray()).put("passwort", body.optString("passwort"));
                konten.put(email, konto);
                return new JSONObject().put("merkmal", neueSitzung(email, body.optString("geraet")));
            }
            case "/api/login": {
                JSONObject konto = konten.get(body.optString("email").trim().toLowerCase());
                if (konto == null || !konto.getString("passwort").equals(body.optString("passwort"))) {
                    throw new Fehler(401, "E-Mail oder Passwort stimmt nicht.");
                }
                return new JSONObject().put("merkmal", neueSitzung(konto.getString("email"), body.optString("geraet")));
            }
            case "/api/logout":
                sitzung(token);
                sitzungen.remove(token);
                return new JSONObject();
            case "/api/passwort/vergessen": {
                String email = body.optString("email").trim().toLowerCase();
                if (konten.containsKey(email)) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    ruecksetzCodes.put(email, code);
                    System.out.println("[backend] Code für " + email + ": " + code);
                }
                return new JSONObject();
            }
            case "/api/passwort/zuruecksetzen": {
                String email = body.optString("email").trim().toLowerCase();
                String code = ruecksetzCodes.get(email);
                if (code == null || !code.equals(body.optString("code"))) throw new Fehler(400, "Der Code stimmt nicht.");
                ruecksetzCodes.remove(email);
                konten.get(email).put("passwort", body.optString("neu"));
                return new JSONObject();
            }
            case "/api/me": {
                JSONObject konto = konto(token);
                return new JSONObject().put("konto", new JSONObject().put("email", konto.getString("email"))
                        .put("name", konto.getString("name")).put("sprache", konto.optString("sprache", "de")));
            }
            case "/api/personen": {
                konto(token);
                JSONArray personen = new JSONArray();
                for (JSONObject k : konten.values()) personen.put(new JSONObject().put("name", k.getString("name")).put("email", k.getString("email")));
                return new JSONObject().put("personen", personen);
            }
            case "/api/sticker": {
                JSONObject konto = konto(token);
                JSONArray alle = new JSONArray();
                for (Map.Entry<String, String> s : sticker.entrySet()) alle.put(new JSONObject().put("id", s.getKey()).put("emoji", s.getValue()));
                return new JSONObject().put("sticker", alle).put("genutzt", konto.getJSONArray("genutzt"));
            }
            case "/api/sticker/emojis":
                konto(token);
                return new JSONObject().put("emojis", new JSONArray(new ArrayList<>(new java.util.LinkedHashSet<>(sticker.values()))));
            case "/api/sticker/aufloesen": {
                konto(token);
                JSONArray gefunden = new JSONArray();
                JSONArray ids = body.optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    String id = ids.optString(i);
                    if (sticker.containsKey(id)) gefunden.put(new JSONObject().put("id", id).put("emoji", sticker.get(id)));
                }
                return new JSONObject().put("sticker", gefunden);
            }
            case "/api/sticker/genutzt": {
                konto(token).put("genutzt", body.optJSONArray("ids") == null ? new JSONArray() : body.getJSONArray("ids"));
                return new JSONObject();
            }
            case "/api/meldungen": {
                JSONObject konto = konto(token);
                if (!post) return new JSONObject().put("meldungen", konto.getJSONArray("meldungen"));
                if (body.optString("titel").isEmpty()) throw new Fehler(400, "Die Meldung braucht einen Titel.");
                JSONArray bilder = new JSONArray();
                JSONArray gesendet = body.optJSONArray("bilder");
                for (int i = 0; gesendet != null && i < gesendet.length(); i++) {
                    JSONObject b = gesendet.getJSONObject(i);
                    bilder.put(new JSONObject().put("name", b.optString("name")).put("typ", b.optString("typ"))
                            .put("groesse", Base64.getDecoder().decode(b.optString("daten")).length));
                }
                String kennung = kennung();
                konto.getJSONArray("meldungen").put(new JSONObject().put("kennung", kennung).put("art", body.optString("art"))
                        .put("titel", body.optString("titel")).put("beschreibung", body.optString("beschreibung"))
                        .put("bilder", bilder).put("fassung", body.optString("fassung")).put("system", body.optString("system")));
                return new JSONObject().put("kennung", kennung);
            }
            case "/api/turn": {
                JSONObject konto = konto(token);
                return new JSONObject().put("urls", new JSONArray().put("turn:turn.homeserver.example:3478?transport=udp"))
                        .put("username", konto.getString("email")).put("credential", kennung()).put("ttl", 86400);
            }
            case "/api/konto/sprache":
                konto(token).put("sprache", body.optString("sprache"));
                return new JSONObject();
            case "/api/sitzung/chatgeraet":
                sitzung(token).put("chatgeraet", body.optString("geraet"));
                return new JSONObject();
            case "/api/konto/tresor-erneuert":
                konto(token).put("tresor", System.currentTimeMillis());
                return new JSONObject();
            case "/api/koppeln": {
                if (body.optString("oeffentlich").isEmpty()) throw new Fehler(400, "Der Schlüssel fehlt.");
                String kennung = kennung();
                kopplungen.put(kennung, new JSONObject().put("oeffentlich", body.optString("oeffentlich"))
                        .put("geraet", body.optString("geraet")).put("frist", System.currentTimeMillis() + KOPPEL_FRIST_MS));
                return new JSONObject().put("kennung", kennung).put("frist", KOPPEL_FRIST_MS);
            }
            default:
                return weitere(pfad, query, body, token);
        }
    }

    private Object weitere(String pfad, String query, JSONObject body, String token) throws Exception {
        Matcher bild = Pattern.compile("^/api/sticker/([^/]+)/bild$").matcher(pfad);
        if (bild.matches()) {
            konto(token);
            if (!sticker.containsKey(bild.group(1))) throw new Fehler(404, "Unbekannter Sticker.");
            return stickerBild(bild.group(1), query != null && query.contains("groesse=gross") ? 512 : 128);
        }
        Matcher m = Pattern.compile("^/api/koppeln/([A-Za-z0-9_-]+)(/angaben|/freigeben|/paket)?$").matcher(pfad);
        if (!m.matches()) throw new Fehler(404, "Unbekannter Pfad.");
        JSONObject k = kopplungen.get(m.group(1));
        if (k != null && k.getLong("frist") < System.currentTimeMillis()) {
            kopplungen.remove(m.group(1));
            k = null;
        }
        if (k == null) throw new Fehler(404, "Diese Kopplung gibt es nicht mehr.");
        String teil = m.group(2) == null ? "" : m.group(2);
        switch (teil) {
            case "/angaben":
                konto(token);
                return new JSONObject().put("geraet", k.optString("geraet")).put("oeffentlich", k.getString("oeffentlich"));
            case "/freigeben":
                k.put("email", konto(token).getString("email"));
                return new JSONObject();
            case "/paket":
                if (!konto(token).getString("email").equals(k.optString("email"))) throw new Fehler(403, "Diese Kopplung ist nicht freigegeben.");
                k.put("paket", body.optString("paket"));
                notifyAll();
                return new JSONObject();
            default: {
                // Langes Warten: bis das Paket da ist oder 30 s vergangen sind.
                long ende = System.currentTimeMillis() + 30000;
                while (!k.has("paket") && System.currentTimeMillis() < ende && kopplungen.containsKey(m.group(1))) {
                    wait(Math.max(1, ende - System.currentTimeMillis()));
                }
                if (!k.has("paket")) return new JSONObject();
                kopplungen.remove(m.group(1));
                String merkmal = neueSitzung(k.getString("email"), k.optString("geraet"));
                return new JSONObject().put("paket", k.getString("paket")).put("merkmal", merkmal);
            }
        }
    }

    private void update(HttpExchange ex, String datei) throws Exception {
        Properties p = new Properties();
        File angaben = updates == null ? null : new File(updates, "fassung.properties");
        if (angaben == null || !angaben.isFile()) {
            sende(ex, 404, "text/plain", new byte[0]);
            return;
        }
        try (FileInputStream in = new FileInputStream(angaben)) {
            p.load(in);
        }
        File apk = new File(updates, p.getProperty("datei"));
        if (datei.equals("fassung.json") && apk.isFile()) {
            // Ein im Manifest ausdrücklich genannter Wert gilt, sonst der des APK.
            String sha = p.getProperty("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))));
            JSONObject manifest = new JSONObject().put("fassung", Integer.parseInt(p.getProperty("fassung")))
                    .put("name", p.getProperty("name", "")).put("datei", apk.getName()).put("sha256", sha)
                    .put("zertifikat", p.getProperty("zertifikat", ""));
            sende(ex, 200, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        } else if (datei.equals(apk.getName()) && apk.isFile()) {
            sende(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else {
            sende(ex, 404, "text/plain", new byte[0]);
        }
    }

    private String neueSitzung(String email, String geraet) throws Exception {
        String merkmal = kennung() + kennung();
        sitzungen.put(merkmal, new JSONObject().put("email", email).put("geraet", geraet));
        return merkmal;
    }

    private JSONObject sitzung(String token) throws Exception {
        JSONObject s = token == null ? null : sitzungen.get(token);
        if (s == null) throw new Fehler(401, "Nicht angemeldet.");
        return s;
    }

    private JSONObject konto(String token) throws Exception {
        return konten.get(sitzung(token).getString("email"));
    }

    private String kennung() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    /** Ein einfarbiges Bild in der Farbe, die aus der id folgt (PNG), so groß wie verlangt. */
    private static byte[] stickerBild(String id, int groesse) throws IOException {
        java.awt.image.BufferedImage bild = new java.awt.image.BufferedImage(groesse, groesse, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int farbe = id.hashCode() & 0xffffff;
        for (int y = 0; y < groesse; y++) for (int x = 0; x < groesse; x++) bild.setRGB(x, y, farbe);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(bild, "png", out);
        return out.toByteArray();
    }
}
