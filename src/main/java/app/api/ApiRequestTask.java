/*
 * Sends one fixed POST through ApiClient on whatever thread runs it, and the result is not used.
 * Kinds 0 and 1 post to "/api/logout" with no JSON body. Any other kind posts an empty JSON object
 * to "/api/konto/tresor-erneuert", and the stored string always goes in as the fourth argument.
 */
package app.api;

import org.json.JSONObject;

public final class ApiRequestTask implements Runnable {
    public final int kind;
    public final String body;
    
    public ApiRequestTask(int kind, String body) {
        this.kind = kind;
        this.body = body;
    }
@Override public final void run() {
        switch (kind) {
        case 0: {
                ApiClient.send("/api/logout", "POST", null, body, 0, 20);
                break;
            }
        case 1: {
                ApiClient.send("/api/logout", "POST", null, body, 0, 20);
                break;
            }
        default: {
                ApiClient.send("/api/konto/tresor-erneuert", "POST", new JSONObject(), body, 0, 16);
                break;
            }
        }
    }
}
