/*
 * Serializes json with toString and passes the text to sender.invoke, which adds the request number
 * and posts it; JsonCallback runs it through a Handler.
 */
package app.api;

import org.json.JSONObject;

/** Schickt eine fertige JSON-Antwort als Text an den Absender. */
public final class JsonPostRunnable implements Runnable {

    public final int kind;
    public final WebMessageSender sender;
    public final JSONObject json;

    public JsonPostRunnable(WebMessageSender sender, JSONObject json, int kind) {
        this.kind = kind;
        this.sender = sender;
        this.json = json;
    }

    @Override
    public final void run() {
        // Both branches run identical code, so kind has no effect on what is sent.
        switch (this.kind) {
            case 0: {
                String jSONObject = this.json.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
                this.sender.invoke(jSONObject);
                return;
            }
            default: {
                String jSONObject2 = this.json.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
                this.sender.invoke(jSONObject2);
                return;
            }
        }
    }
}
