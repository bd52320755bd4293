/*
 * Read-only requests picked by action code. Code 0 fetches personen, 1 stickers, 2 sticker emojis,
 * 3 meldungen, 4 me and 5 a pairing session. Any other code fetches turn. All except 5 send the
 * token for authentication.
 */
package app.api;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QueryCall implements functions.BackgroundCall {
    public final int action;
    public final String token;

    @Override // functions.BackgroundCall
    public final java.lang.Object call() {
        try {
            switch (this.action) {
                case 0:
                    JSONObject response = ApiClient.send("/api/personen", null, null, this.token, 0, 22);
                    // Rebuilds the response with only ok, personen and fehler. A missing list
                    // becomes an empty array, while an absent fehler is dropped, since org.json's
                    // put with null removes the key.
                    JSONObject result = new JSONObject().put("ok", response.optBoolean("ok"));
                    JSONArray personen = response.optJSONArray("personen");
                    return result.put("personen", personen == null ? new JSONArray() : personen).put("fehler", response.opt("fehler"));
                case 1:
                    return ApiClient.send("/api/sticker", null, null, this.token, 0, 22);
                case 2:
                    return ApiClient.send("/api/sticker/emojis", null, null, this.token, 0, 22);
                case 3:
                    return ApiClient.send("/api/meldungen", null, null, this.token, 0, 22);
                case 4:
                    return ApiClient.send("/api/me", null, null, this.token, 0, 22);
                case 5:
                    // Here the token is a path segment rather than credentials. No token is
                    // passed, and a null one makes concat throw NullPointerException.
                    return ApiClient.send("/api/koppeln/".concat(this.token), null, null, null, 35000, 14);
                default:
                    return ApiClient.send("/api/turn", null, null, this.token, 0, 22);
            }
        } catch (java.lang.Throwable thrown) {
            // Rethrows any failure unchanged, checked exceptions included, through the generic
            // cast below.
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the caught throwable itself is thrown. The declared
        // return type lets the caller use a throw statement.
        throw (T) thrown;
    }

    public QueryCall(int action, String token) {
        this.action = action;
        this.token = token;
    }
}
