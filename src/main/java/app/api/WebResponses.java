/*
 * Builds the answers that the WebViews get for requests to their own origins: a bare status, an
 * asset with its content policy, or a stored file, whole or a byte range of it.
 */
package app.api;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebResponses {
    /**
     * Group 1 is the start and group 2 the optional end, so "bytes=100-" leaves group 2 empty;
     * other forms such as "bytes=-500" do not match.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static WebResourceResponse status(int code) {
        // The reason phrase follows the code: 204 gives "No Content", 410 gives "Gone", and any
        // other code gives "Not Found".
        return new WebResourceResponse("text/plain", "utf-8", code, code == 204 ? "No Content" : code == 410 ? "Gone" : "Not Found",
                headers(new HashMap<>()), new ByteArrayInputStream(new byte[0]));
    }

    public static Map<String, String> headers(Map<String, String> extra) {
        // The copy leaves the caller's map unchanged, and because no-store is put last it replaces
        // any Cache-Control in extra.
        Map<String, String> all = new HashMap<>(extra);
        all.put("Cache-Control", "no-store");
        return all;
    }

    public static WebResourceResponse asset(Context context, String folder, String path, String policy) {
        // A leading slash is dropped and an empty path means index.html, so "/" serves
        // "index.html" and "/app.js" serves "app.js".
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (name.isEmpty()) name = "index.html";
        InputStream in;
        try {
            in = context.getAssets().open(folder + "/" + name);
        } catch (Exception e) {
            // An asset that cannot be opened, for whatever reason, answers 404.
            return status(404);
        }
        Map<String, String> extra = new HashMap<>();
        extra.put("Content-Security-Policy", policy);
        return new WebResourceResponse(typeOf(name), "utf-8", 200, "OK", headers(extra), in);
    }

    private static String typeOf(String name) {
        // These three types are set ahead of the guess by file name.
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".wasm")) return "application/wasm";
        String typ = URLConnection.guessContentTypeFromName(name);
        return typ != null ? typ : "application/octet-stream";
    }

    /** range is the request's Range header or null; "bytes=a-b" and "bytes=a-" are honoured. */
    public static WebResourceResponse file(File file, String mimeType, String range) throws java.io.IOException {
        if (!file.isFile()) return status(404);
        long length = file.length();
        Map<String, String> extra = new HashMap<>();
        extra.put("Accept-Ranges", "bytes");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Without a Range header, or with one the pattern rejects, the whole file streams from
        // disk with status 200.
        if (m == null || !m.matches()) {
            extra.put("Content-Length", String.valueOf(length));
            return new WebResourceResponse(mimeType, null, 200, "OK", headers(extra), new FileInputStream(file));
        }
        long start = Long.parseLong(m.group(1));
        // The end is capped at the last byte: for length 1000, "bytes=900-1999" gives end 999, a
        // 100-byte part and Content-Range "bytes 900-999/1000".
        long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
        // The whole part is read into memory, so its size is cast to int.
        byte[] part = new byte[(int) (end - start + 1)];
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            raf.seek(start);
            // readFully fills exactly part.length bytes from the start position.
            raf.readFully(part);
        }
        extra.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        extra.put("Content-Length", String.valueOf(part.length));
        return new WebResourceResponse(mimeType, null, 206, "Partial Content", headers(extra), new ByteArrayInputStream(part));
    }
}
