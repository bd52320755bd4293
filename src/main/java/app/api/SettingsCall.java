/*
 * Fire-and-forget settings updates sent with the token: action 0 posts the value as the account's
 * sprache, and any other action posts it as the session's chat geraet. Responses are discarded, so
 * a server-side failure goes unnoticed here. Thrown errors still propagate.
 */
package app.api;

import org.json.JSONObject;

public final class SettingsCall implements Runnable {
    public final int action;
    public final String value;
    public final String token;

    @Override // java.lang.Runnable
    public final void run() {
        try {
            java.lang.String setting = this.value;
            switch (this.action) {
                case 0:
                    ApiClient.send("/api/konto/sprache", "POST", new JSONObject().put("sprache", setting), this.token, 0, 16);
                    break;
                default:
                    ApiClient.send("/api/sitzung/chatgeraet", "POST", new JSONObject().put("geraet", setting), this.token, 0, 16);
                    break;
            }
        } catch (java.lang.Throwable thrown) {
            // JSONException from put escapes run unwrapped, although Runnable declares no checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the original throwable itself; the return type only lets the
        // caller write throw.
        throw (T) thrown;
    }

    public SettingsCall(String value, String token, int action) {
        this.action = action;
        this.value = value;
        this.token = token;
    }
}
