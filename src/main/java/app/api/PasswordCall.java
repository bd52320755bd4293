/*
 * Password recovery calls, fed from a JSONArray. Action 0 posts element 0 as the email to the
 * vergessen endpoint. Any other action posts email, code and neu, taken from the object at element
 * 0, to the zuruecksetzen endpoint. Neither request sends a token.
 */
package app.api;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PasswordCall implements functions.BackgroundCall {
    public final int action;
    public final JSONArray emailArgs;

    @Override // functions.BackgroundCall
    public final java.lang.Object call() {
        try {
            JSONArray args = this.emailArgs;
            switch (this.action) {
                case 0:
                    return ApiClient.send("/api/passwort/vergessen", "POST", new JSONObject().put("email", args.optString(0)), null, 30000, 8);
                default:
                    JSONObject resetArgs = args.optJSONObject(0);
                    // A missing or non-object element 0 becomes an empty object, so all three
                    // fields are sent as empty strings.
                    if (resetArgs == null) {
                        resetArgs = new JSONObject();
                    }
                    JSONObject fields = resetArgs;
                    return ApiClient.send("/api/passwort/zuruecksetzen", "POST", new JSONObject().put("email", fields.optString("email")).put("code", fields.optString("code")).put("neu", fields.optString("neu")), null, 40000, 8);
            }
        } catch (java.lang.Throwable thrown) {
            // Any Throwable, including a checked JSONException from put, leaves unwrapped even
            // though call declares none.
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown as is. The RuntimeException return type only lets callers
        // write throw rethrow(...).
        throw (T) thrown;
    }

    public PasswordCall(JSONArray emailArgs, int action) {
        this.action = action;
        this.emailArgs = emailArgs;
    }
}
