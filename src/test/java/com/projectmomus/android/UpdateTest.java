/*
 * Self-update from the start against the backend stand-in: the manifest check, the download with
 * its SHA-256, package and signer checks, the installer session and its result.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSigningInfo;

public class UpdateTest extends MomusTest {
    private static final Signature ZEICHEN = new Signature(new byte[]{0x30, 0x01, 0x02, 0x03});
    private File ordner;

    @Override
    protected File updates() {
        try {
            ordner = Files.createTempDirectory("updates").toFile();
            Files.write(new File(ordner, "momus-41.apk").toPath(), "APK-INHALT".getBytes());
            angaben(41, null);
            return ordner;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void angaben(int fassung, String sha256) throws Exception {
        StringBuilder zertifikat = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(ZEICHEN.toByteArray())) zertifikat.append(String.format("%02X:", b));
        try (FileWriter w = new FileWriter(new File(ordner, "fassung.properties"))) {
            w.write("fassung=" + fassung + "\nname=0.4.0\ndatei=momus-41.apk\nzertifikat=" + zertifikat + "\n");
            if (sha256 != null) w.write("sha256=" + sha256 + "\n");
        }
    }

    private static SigningInfo zeichen() {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{ZEICHEN});
        return info;
    }

    /** Was der Paketverwalter über das geladene Archiv und die laufende App sagt. */
    private File archiv(String paket) throws Exception {
        PackageManager pm = g.app.getPackageManager();
        PackageInfo eigen = pm.getPackageInfo(g.app.getPackageName(), 0);
        eigen.signingInfo = zeichen();
        shadowOf(pm).installPackage(eigen);
        PackageInfo neu = new PackageInfo();
        neu.packageName = paket;
        neu.signingInfo = zeichen();
        File datei = new File(g.app.getCacheDir(), "update-neu.apk");
        shadowOf(pm).setPackageArchiveInfo(datei.getPath(), neu);
        return datei;
    }

    @Test
    public void aktualisierungNenntDieNeueFassung() throws Exception {
        assertEquals("0.4.0", frage("geraet:aktualisierung").getString("neu"));
        angaben(40, null);
        JSONObject gleich = frage("geraet:aktualisierung");
        assertEquals(JSONObject.NULL, gleich.get("neu"));
        assertEquals("0.3.2", gleich.getString("fassung"));
        new File(ordner, "fassung.properties").delete();
        assertEquals("Die Website ist gerade nicht erreichbar.", frage("geraet:aktualisierung").getString("fehler"));
    }

    @Test
    public void aktualisierenInstalliertNurEinGeprueftesPaket() throws Exception {
        shadowOf(g.app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("Erlaube Momus einmal, Apps zu installieren, dann noch einmal tippen.", frage("geraet:aktualisieren").getString("fehler"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", g.activities.get(g.activities.size() - 1).getAction());
        shadowOf(g.app.getPackageManager()).setCanRequestPackageInstalls(true);

        angaben(40, null);
        assertTrue(frage("geraet:aktualisieren").getBoolean("aktuell"));

        angaben(41, "00ff");
        File datei = archiv(g.app.getPackageName());
        assertEquals("Die neue Fassung ließ sich nicht laden oder prüfen.", frage("geraet:aktualisieren").getString("fehler"));
        assertFalse(datei.exists());
        angaben(41, null);
        archiv("com.anders.app");
        assertEquals("Die neue Fassung ließ sich nicht laden oder prüfen.", frage("geraet:aktualisieren").getString("fehler"));
        assertFalse(datei.exists());

        archiv(g.app.getPackageName());
        assertTrue(frage("geraet:aktualisieren").getBoolean("ok"));
        assertFalse(datei.exists());
        PackageInstaller installer = g.app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo sitzung = installer.getAllSessions().get(0);
        assertEquals(g.app.getPackageName(), sitzung.getAppPackageName());

        shadowOf(installer).setSessionFails(sitzung.getSessionId());
        g.laufen();
        assertTrue(ShadowLog.getLogsForTag("Momus").stream().anyMatch(l -> l.msg.startsWith("Update nicht installiert")));

        // Android will eine Bestätigung: Installiert zeigt sie.
        Intent bestaetigen = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        g.app.sendBroadcast(new Intent(g.app, Installiert.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, bestaetigen));
        g.laufen();
        g.aussen();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", g.activities.get(g.activities.size() - 1).getAction());
    }
}
