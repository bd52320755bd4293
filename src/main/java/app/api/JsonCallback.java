/*
 * Takes a JSONObject and posts a JsonPostRunnable to the Handler in context.publishers, so
 * sender.invoke runs on that handler's thread rather than the caller's.
 */
package app.api;

import android.os.Handler;

import app.component.ComponentContainer;

import org.json.JSONObject;

/** Reicht ein JSON-Ergebnis ueber den Handler an den Absender weiter. */
public final class JsonCallback implements kotlin.jvm.functions.Function1<Object, Object> {

    public final int kind;
    public final ComponentContainer context;
    public final WebMessageSender sender;

    public JsonCallback(ComponentContainer context, WebMessageSender sender, int kind) {
        this.kind = kind;
        this.context = context;
        this.sender = sender;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        JSONObject e = (JSONObject) obj;
        // Kind 0 posts with kind 1 and every other kind posts with kind 0; JsonPostRunnable runs
        // the same code for both, so the reply does not differ.
        switch (kind) {
            case 0: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
                ((Handler) this.context.publishers).post(new JsonPostRunnable(this.sender, e, 1));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
                ((Handler) this.context.publishers).post(new JsonPostRunnable(this.sender, e, 0));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
