/*
 * The start, a stand-in for the device and its user: runs the app under Robolectric (sdk 35, the
 * project's manifest, resources and assets) through Geraet, reads standard input one line at a
 * time and prints what the pages receive and what the app did, until the input ends. Its lines
 * (ui, werk, hole, navigiere, kamera, waehle, teile, rechte, installieren, hintergrund,
 * vordergrund, ablehnen, schliesse, geraet, warte, spring) are described in the README and played
 * by Geraet.zeile. Optional system properties: momus.updates, the folder with the update the
 * backend serves; momus.zertifikat, the certificate file the installed app is signed with.
 */
package start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start {
    public static void main(String[] args) {
        Result ergebnis = new JUnitCore().run(Start.class);
        for (Failure f : ergebnis.getFailures()) System.err.println(f.getTrace());
        System.exit(ergebnis.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void lauf() throws Exception {
        String updates = System.getProperty("momus.updates");
        String zertifikat = System.getProperty("momus.zertifikat");
        Geraet geraet = Geraet.starten(updates == null ? null : new File(updates), zertifikat == null ? null : new File(zertifikat),
                System.out::println);
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String zeile;
        while ((zeile = ein.readLine()) != null) {
            if (!zeile.isBlank()) geraet.zeile(zeile);
        }
        geraet.stop();
    }
}
