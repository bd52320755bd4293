/*
 * Wraps each reply string with the number of the request it answers and posts it over the
 * activity's WebMessagePort to the web page.
 */
package app.api;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import com.projectmomus.android.HauptActivity;

/** Schickt das Ergebnis an die Web-Sicht zurueck, markiert mit der Kennung seiner Anfrage. */
public final class WebMessageSender implements kotlin.jvm.functions.Function1<Object, Object> {

    public final HauptActivity activity;
    public final int requestId;

    public WebMessageSender(HauptActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    /** Schickt das Ergebnis an die Web-Sicht zurueck, markiert mit der Kennung seiner Anfrage. */
    @Override
    public final Object invoke(Object obj) {
        String e = (String) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
        WebMessagePort webMessagePort = this.activity.webMessagePort;
        // With no port set, the reply is dropped and nothing is kept for later.
        if (webMessagePort != null) {
            // e is inserted without quotes, so it must already be JSON: requestId 7 with
            // {"ok":true} gives {"n":7,"e":{"ok":true}}.
            webMessagePort.postMessage(new WebMessage("{\"n\":" + this.requestId + ",\"e\":" + e + "}"));
        }
        return kotlin.Unit.INSTANCE;
    }
}
