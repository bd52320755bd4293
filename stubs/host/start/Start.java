/*
 * The start, a stand-in for the device and its user: runs the app under Robolectric (sdk 35, the
 * project's manifest, resources and assets) through Geraet, reads standard input one line at a
 * time and prints what the pages receive and what the app did, until the input ends.
 *   ui <json>                    the UI page posts this on its port
 *   werk antwort <n> <json>      the engine page answers request n
 *   werk melden <art> <json>     the engine page reports an event
 *   waehle <datei>...            the picker returns these files (alone: cancelled)
 *   teile ja|nein                the screen-sharing consent
 *   rechte ja|nein               the permission dialog
 *   warte <ms>                   lets the main looper and background work run
 * Optional system property momus.updates: the folder with the update the backend serves.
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
        Geraet geraet = Geraet.starten(updates == null ? null : new File(updates), System.out::println);
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String zeile;
        while ((zeile = ein.readLine()) != null) {
            if (!zeile.isBlank()) geraet.zeile(zeile);
        }
        geraet.stop();
    }
}
