/*
 * Posts a list of sticker ids, taken as element 0 of the argument array, with the token. Action 0
 * sends them to aufloesen and any other action to genutzt. Both bodies have the form {"ids":
 * [...]}.
 */
package app.api;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerCall implements functions.BackgroundCall {
    public final int action;
    public final JSONArray ids;
    public final String token;

    @Override // functions.BackgroundCall
    public final java.lang.Object call() {
        try {
            JSONArray args = this.ids;
            switch (this.action) {
                case 0:
                    JSONObject resolveBody = new JSONObject();
                    JSONArray resolveIds = args.optJSONArray(0);
                    // A missing or non-array element 0 sends an empty ids array rather than
                    // failing.
                    if (resolveIds == null) resolveIds = new JSONArray();
                    return ApiClient.send("/api/sticker/aufloesen", "POST", resolveBody.put("ids", resolveIds), this.token, 0, 16);
                default:
                    JSONObject usedBody = new JSONObject();
                    JSONArray usedIds = args.optJSONArray(0);
                    // Same fallback as the resolve branch: no valid array means {"ids": []}.
                    if (usedIds == null) usedIds = new JSONArray();
                    return ApiClient.send("/api/sticker/genutzt", "POST", usedBody.put("ids", usedIds), this.token, 0, 16);
            }
        } catch (java.lang.Throwable thrown) {
            // JSONException from put and any other throwable pass through unwrapped.
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is.
        throw (T) thrown;
    }

    public StickerCall(JSONArray ids, String token, int action) {
        this.action = action;
        this.ids = ids;
        this.token = token;
    }
}
