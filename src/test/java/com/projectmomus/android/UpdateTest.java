/*
 * Self-update from the start against the backend stand-in: the manifest check, the download with
 * its SHA-256, package and signer checks on signed test APKs (src/test/daten/update), the installer
 * session and its result.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Offers updates from a temporary folder that updates() fills before each test: three signed APKs
 * plus a fassung.properties written by angaben. Tests rewrite that file between requests to change
 * the offered version, file and checksum. zertifikat() names the certificate the installed app
 * counts as signed with, and its SHA-256 fingerprint goes into every manifest.
 */
public class UpdateTest extends MomusTest {
    /**
     * A path relative to the working directory the tests run in.
     */
    private static final File DATEN = new File("src/test/daten/update");
    private File ordner;

    @Override
    protected File updates() {
        // MomusTest.starten calls this before the app starts, so ordner is set before angaben
        // writes into it. Checked exceptions are wrapped because the override cannot throw them.
        try {
            ordner = Files.createTempDirectory("updates").toFile();
            for (String apk : new String[]{"momus-41.apk", "fremd-41.apk", "anders-41.apk"}) {
                Files.copy(new File(DATEN, apk).toPath(), new File(ordner, apk).toPath());
            }
            angaben(41, "momus-41.apk", null);
            return ordner;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected File zertifikat() {
        return new File(DATEN, "momus.crt");
    }

    private void angaben(int fassung, String datei, String sha256) throws Exception {
        StringBuilder zertifikat = new StringBuilder();
        // The fingerprint is uppercase hex, each byte followed by a colon: bytes 0x0A, 0xFF give
        // "0A:FF:", trailing colon included.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zertifikat().toPath()))) {
            zertifikat.append(String.format("%02X:", b));
        }
        try (FileWriter w = new FileWriter(new File(ordner, "fassung.properties"))) {
            w.write("fassung=" + fassung + "\nname=0.4.0\ndatei=" + datei + "\nzertifikat=" + zertifikat + "\n");
            // The sha256 line is written only when a checksum is given.
            if (sha256 != null) w.write("sha256=" + sha256 + "\n");
        }
    }

    private String letzteActivity() {
        // aussen() runs first, and then the action of the most recently started activity is
        // returned.
        g.aussen();
        return g.activities.get(g.activities.size() - 1).getAction();
    }

    @Test
    public void aktualisierungNenntDieNeueFassung() throws Exception {
        assertEquals("0.4.0", frage("geraet:aktualisierung").getString("neu"));
        angaben(40, "momus-41.apk", null);
        JSONObject gleich = frage("geraet:aktualisierung");
        // Offering version 40 gives neu as null, with the installed version reported as "0.3.2".
        assertEquals(JSONObject.NULL, gleich.get("neu"));
        assertEquals("0.3.2", gleich.getString("fassung"));
        new File(ordner, "fassung.properties").delete();
        assertEquals("Die Website ist gerade nicht erreichbar.", frage("geraet:aktualisierung").getString("fehler"));
    }

    @Test
    public void aktualisierenInstalliertNurEinGeprueftesPaket() throws Exception {
        // With install permission denied, the request fails and opens the system screen for
        // unknown app sources.
        g.zeile("installieren nein");
        assertEquals("Erlaube Momus einmal, Apps zu installieren, dann noch einmal tippen.", frage("geraet:aktualisieren").getString("fehler"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", letzteActivity());
        g.zeile("installieren ja");

        angaben(40, "momus-41.apk", null);
        // Version 40 is not newer, so the reply says aktuell instead of downloading.
        assertTrue(frage("geraet:aktualisieren").getBoolean("aktuell"));

        File datei = new File(g.app.getCacheDir(), "update-neu.apk");
        // Three bad offers: the right APK with a wrong checksum, and two other APKs. Each must
        // fail, and the downloaded file must not remain.
        String[][] falsch = {{"momus-41.apk", "00ff"}, {"anders-41.apk", null}, {"fremd-41.apk", null}};
        for (String[] f : falsch) {
            angaben(41, f[0], f[1]);
            assertEquals(f[0], "Die neue Fassung ließ sich nicht laden oder prüfen.", frage("geraet:aktualisieren").getString("fehler"));
            assertFalse(datei.exists());
        }

        angaben(41, "momus-41.apk", null);
        // Even a good update leaves no file in the cache, and an installer session for the app's
        // own package is opened.
        assertTrue(frage("geraet:aktualisieren").getBoolean("ok"));
        assertFalse(datei.exists());
        PackageInstaller installer = g.app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo sitzung = installer.getAllSessions().get(0);
        assertEquals(g.app.getPackageName(), sitzung.getAppPackageName());
        // Android will eine Bestätigung: Installiert zeigt sie.
        g.warte(100);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", letzteActivity());

        // Marks the session as failed; running the looper delivers the result, which the app logs
        // under the tag Momus.
        shadowOf(installer).setSessionFails(sitzung.getSessionId());
        g.laufen();
        assertTrue(ShadowLog.getLogsForTag("Momus").stream().anyMatch(l -> l.msg.startsWith("Update nicht installiert")));
    }
}
