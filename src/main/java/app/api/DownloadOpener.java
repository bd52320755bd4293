/*
 * Turns the outcome of saving a download into a reply for the web page, sent through callback. When
 * result carries an exception (a kotlin.Result.Failure), an error response goes out. A result that
 * is not a kotlin.Result.Failure is treated as the saved file's Uri. With nurSpeichern set, success
 * is reported at once; otherwise an ACTION_VIEW intent is started from the HauptActivity in
 * context.activity.
 */
package app.api;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.component.ComponentContainer;

import com.projectmomus.android.HauptActivity;

import org.json.JSONObject;

/** Meldet das Ergebnis des Speicherns und oeffnet die Datei, sofern nicht nur gespeichert werden soll. */
public final class DownloadOpener implements Runnable {

    public final Object result;
    public final WebMessageSender callback;
    public final ComponentContainer context;
    public final JSONObject options;
    public final String mimeType;

    public DownloadOpener(
            Object result,
            WebMessageSender callback,
            ComponentContainer context,
            JSONObject options,
            String mimeType) {
        this.result = result;
        this.callback = callback;
        this.context = context;
        this.options = options;
        this.mimeType = mimeType;
    }

    @Override
    public final void run() {
        String mimeType = this.mimeType;
        Object result = this.result;
        Throwable exception = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        WebMessageSender callback = this.callback;
        ComponentContainer context = this.context;
        if (exception != null) {
            String message = exception.getMessage();
            // An exception without a message still yields an error reply, using a fixed fallback
            // text.
            if (message == null) {
                message = "Ließ sich nicht speichern.";
            }
            callback.invoke(ComponentContainer.error(message));
        }
        if (!(result instanceof kotlin.Result.Failure)) {
            Uri uri = (Uri) result;
            // optBoolean returns false when the key is missing, so opening the file is the default
            // and only an explicit true skips it.
            if (this.options.optBoolean("nurSpeichern")) {
                callback.invoke("{\"ok\":true}");
                return;
            }
            // The read-grant flag lets the app that receives the intent read this content Uri
            // together with the given MIME type.
            try {
                ((HauptActivity) context.activity)
                        .startActivity(
                                new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, mimeType)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                callback.invoke("{\"ok\":true}");
            } catch (ActivityNotFoundException e) {
                callback.invoke(
                        ComponentContainer.error(
                                "Gespeichert unter Downloads. Keine App kann sie öffnen."));
            }
        }
    }
}
