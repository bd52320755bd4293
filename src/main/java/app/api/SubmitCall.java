/*
 * Three submissions that share one constructor layout but use its fields differently per action.
 * Action 0 builds a report from body, reads each listed image from the media directory,
 * Base64-encodes it and posts it all with ApiClient.request, passing sessionId along. Action 1
 * posts a copy of body plus the device name to the path held in sessionId. Any other action posts
 * body's paket to the session's pairing paket endpoint. ctx must be a WerkDienst for actions 0 and
 * 1 and a String token otherwise, or the cast throws ClassCastException.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubmitCall implements functions.BackgroundCall {
    public final int action;
    public final JSONObject body;
    public final java.lang.Object ctx;
    public final java.lang.String sessionId;

    @Override // functions.BackgroundCall
    public final java.lang.Object call() {
        try {
            java.lang.String session = this.sessionId;
            java.lang.Object context = this.ctx;
            JSONObject input = this.body;
            switch (this.action) {
                case 0:
                    JSONArray images = new JSONArray();
                    // Without bilder the report is still sent, with an empty image list.
                    JSONArray imageArgs = input.optJSONArray("bilder");
                    if (imageArgs == null) {
                        imageArgs = new JSONArray();
                    }
                    JSONArray imageList = imageArgs;
                    int length = imageList.length();
                    for (int i = 0; i < length; i++) {
                        // Entries that are not objects are skipped without error.
                        JSONObject image = imageList.optJSONObject(i);
                        if (image != null) {
                            String storedName = image.optString("ablage");
                            // An image is skipped silently when its name fails isValidName or does
                            // not name an existing regular file. The report then simply has fewer
                            // images.
                            if (MediaFiles.isValidName(storedName)) {
                                java.io.File file = new java.io.File(MediaFiles.storageDir((WerkDienst) context), storedName);
                                if (file.isFile()) {
                                    // The typ default is computed from the file even when typ is
                                    // present, since optString's argument is evaluated first.
                                    JSONObject entry = new JSONObject().put("name", image.optString("name", "Bild")).put("typ", image.optString("typ", MediaFiles.mimeType(file)));
                                    java.io.FileInputStream fileInputStream = new java.io.FileInputStream(file);
                                    byte[] content;
                                    try {
                                        // Reads the whole file; bytes beyond its reported length are appended.
                                        long fileLength = file.length();
                                        // A Java array cannot exceed Integer.MAX_VALUE elements,
                                        // so larger files cannot be held at all.
                                        if (fileLength > Integer.MAX_VALUE) {
                                            throw new OutOfMemoryError("File " + file + " is too big (" + fileLength + " bytes) to fit in memory.");
                                        }
                                        int size = (int) fileLength;
                                        content = new byte[size];
                                        int remaining = size;
                                        int offset = 0;
                                        // read may return fewer bytes than asked, so this loops
                                        // until the array is full or end of stream.
                                        while (remaining > 0) {
                                            int read = fileInputStream.read(content, offset, remaining);
                                            if (read < 0) {
                                                break;
                                            }
                                            remaining -= read;
                                            offset += read;
                                        }
                                        // The file shrank after length was taken. For example,
                                        // length 10 but only 6 bytes read gives a 6-byte array.
                                        if (remaining > 0) {
                                            content = Arrays.copyOf(content, offset);
                                        } else {
                                            // With the array full, one extra byte is read to find
                                            // out whether the file grew after length was taken.
                                            int next = fileInputStream.read();
                                            if (next != -1) {
                                                bytes.ExposedBufferOutputStream overflow = new bytes.ExposedBufferOutputStream(8193);
                                                overflow.write(next);
                                                kotlin.io.ByteStreamsKt.copyTo(fileInputStream, overflow, 8192);
                                                int total = overflow.size() + size;
                                                // A negative total means size plus the extra bytes
                                                // overflowed int.
                                                if (total < 0) {
                                                    throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                                                }
                                                byte[] extra = overflow.buffer();
                                                content = Arrays.copyOf(content, total);
                                                // Only the first overflow.size() bytes of the
                                                // exposed buffer are valid, so exactly that many are
                                                // copied after the original size bytes.
                                                System.arraycopy(extra, 0, content, size, overflow.size());
                                            }
                                        }
                                    } catch (java.lang.Throwable readError) {
                                        try {
                                            throw readError;
                                        } finally {
                                            // On failure the stream is closed with the error
                                            // passed along, then the error is rethrown.
                                            kotlin.io.CloseableKt.closeFinally(fileInputStream, readError);
                                        }
                                    }
                                    kotlin.io.CloseableKt.closeFinally(fileInputStream, null);
                                    // With NO_WRAP the encoded data has no line breaks.
                                    images.put(entry.put("daten", android.util.Base64.encodeToString(content, android.util.Base64.NO_WRAP)));
                                }
                            }
                        }
                    }
                    // The report carries art, titel and beschreibung from body, the encoded
                    // images, a fixed fassung string and the Android release and device model. The
                    // request uses ApiClient.request with sessionId as its fourth argument.
                    return ApiClient.request("/api/meldungen", "POST", new JSONObject().put("art", input.optString("art")).put("titel", input.optString("titel")).put("beschreibung", input.optString("beschreibung")).put("bilder", images).put("fassung", "0.3.2").put("system", "Android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.MODEL + ")"), session, 60000);
                case 1:
                    // The toString round trip makes a new object, so adding geraet leaves the
                    // caller's body unchanged.
                    JSONObject copy = new JSONObject(input.toString());
                    WerkDienst werkDienst = (WerkDienst) context;
                    // Throws NullPointerException when ctx is null, before any request is made.
                    werkDienst.getClass();
                    // sessionId is the request path itself here, not a session segment, and no
                    // token is sent.
                    return ApiClient.send(this.sessionId, "POST", copy.put("geraet", WerkDienst.deviceName()), null, 30000, 8);
                default:
                    // ctx is cast to String and used as the token, so it must be a String for this
                    // action.
                    return ApiClient.send("/api/koppeln/" + session + "/paket", "POST", new JSONObject().put("paket", input.optString("paket")), (String) context, 0, 16);
            }
        } catch (java.lang.Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public SubmitCall(java.lang.String sessionId, JSONObject body, java.lang.Object ctx, int action) {
        this.action = action;
        this.sessionId = sessionId;
        this.body = body;
        this.ctx = ctx;
    }

    /**
     * Always selects action 0, the report submission, with the service as ctx.
     */
    public SubmitCall(JSONObject body, WerkDienst werkDienst, String sessionId) {
        this.action = 0;
        this.body = body;
        this.ctx = werkDienst;
        this.sessionId = sessionId;
    }
}
