/*
 * The app's two file folders: "medien" for stickers and other loaded media (served to the UI page
 * under /medien/) and "ablage" for picked, reported and fetched files (under /ablage/). Only plain
 * names are accepted, so no path leaves its folder.
 */
package app.api;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;
import java.util.regex.Pattern;

public final class MediaFiles {
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_-][A-Za-z0-9._-]{0,119}$");

    public static File mediaDir(Context context) {
        return folder(context, "medien");
    }

    public static File storageDir(Context context) {
        return folder(context, "ablage");
    }

    private static File folder(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    public static String mimeType(File file) {
        String typ = URLConnection.guessContentTypeFromName(file.getName());
        return typ != null ? typ : "application/octet-stream";
    }
}
