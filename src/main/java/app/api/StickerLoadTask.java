/*
 * Loads one sticker image from the backend into the media folder, once for each id and size, and
 * answers where the UI page finds it (/medien/...).
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class StickerLoadTask implements functions.BackgroundCall {
    public final String id;
    public final String groesse;
    public final WerkDienst service;
    public final String token;

    public StickerLoadTask(String id, String groesse, WerkDienst service, String token) {
        this.id = id;
        this.groesse = groesse;
        this.service = service;
        this.token = token;
    }

    @Override
    public Object call() {
        try {
            // The name joins id and size, so id "7" with size "klein" gives "sticker-7-klein.png"
            // in the media folder.
            String name = "sticker-" + id + "-" + groesse + ".png";
            File datei = new File(MediaFiles.mediaDir(service), name);
            // A file already on disk is answered straight away, so each id and size is fetched
            // from the backend only once.
            if (!datei.isFile()) {
                HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.adresse(ApiClient.BASIS)
                        + "/api/sticker/" + id + "/bild?groesse=" + groesse).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("Authorization", "Bearer " + token);
                // Any status other than 200 answers with an error before the output file is
                // opened, so no file is created.
                if (c.getResponseCode() != 200) return UpdateManager.errorResponse("Unbekannter Sticker.");
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(datei)) {
                    kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
                }
            }
            // The address is relative to the UI page, which is served media files under /medien/.
            return new JSONObject().put("ok", true).put("adresse", "/medien/" + name);
        } catch (Exception e) {
            // Any exception, including a timeout or a write error, becomes this one error answer.
            return UpdateManager.errorResponse("Der Sticker ließ sich nicht laden.");
        }
    }
}
