/*
 * Sends one pairing request for a session under /api/koppeln/, authenticated with the token.
 * Action 0 posts an empty JSON object to the freigeben path.
 */
package app.api;

import org.json.JSONObject;

public final class PairingCall implements functions.BackgroundCall {
    public final int action;
    public final String sessionId;
    public final String token;

    @Override // functions.BackgroundCall
    public final java.lang.Object call() {
        java.lang.String session = this.sessionId;
        switch (this.action) {
            case 0:
                return ApiClient.send("/api/koppeln/" + session + "/freigeben", "POST", new JSONObject(), this.token, 0, 16);
            default:
                // Every action other than 0 lands here and requests the angaben path with no
                // method or body.
                return ApiClient.send("/api/koppeln/" + session + "/angaben", null, null, this.token, 0, 22);
        }
    }

    public PairingCall(java.lang.String sessionId, java.lang.String token, int action) {
        this.action = action;
        this.sessionId = sessionId;
        this.token = token;
    }
}
