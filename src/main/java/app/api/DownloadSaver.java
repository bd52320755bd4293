/*
 * Copies a local file into a new MediaStore Downloads entry, then posts a DownloadOpener with the
 * outcome to the Handler in context.publishers. The entry is inserted with is_pending set to 1,
 * filled from file, then updated to is_pending 0; on a failure the entry is deleted again. The
 * resulting Uri, or the failure wrapped by kotlin.ResultKt.createFailure, travels on with
 * callback, options and mimeType, so opening the file and replying happen after the save.
 */
package app.api;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import app.component.ComponentContainer;

import com.projectmomus.android.HauptActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** Speichert die Datei unter Downloads und reicht das Ergebnis ueber den Handler weiter. */
public final class DownloadSaver implements Runnable {

    public final ComponentContainer context;
    public final String fileName;
    public final String mimeType;
    public final File file;
    public final WebMessageSender callback;
    public final JSONObject options;

    public DownloadSaver(
            ComponentContainer context,
            String fileName,
            String mimeType,
            File file,
            WebMessageSender callback,
            JSONObject options) {
        this.context = context;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.file = file;
        this.callback = callback;
        this.options = options;
    }

    @Override
    public final void run() {
        ComponentContainer context = this.context;
        String fileName = this.fileName;
        String mimeType = this.mimeType;
        File file = this.file;
        Object result;
        Uri insert = null;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", fileName);
            contentValues.put("mime_type", mimeType);
            // While is_pending is 1, the entry stays hidden from other apps as unfinished; the
            // update after the copy makes it visible.
            contentValues.put("is_pending", (Integer) 1);
            Context hauptActivity = (HauptActivity) context.activity;
            insert =
                    hauptActivity
                            .getContentResolver()
                            .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            // A null Uri from insert becomes an IllegalStateException, which the outer catch turns
            // into a failure result like any other error.
            if (insert == null) {
                throw new IllegalStateException("Downloads ist nicht erreichbar.");
            }
            OutputStream openOutputStream = hauptActivity.getContentResolver().openOutputStream(insert);
            if (openOutputStream != null) {
                // Beide Stroeme werden auch im Fehlerfall geschlossen; der erste Fehler wird weitergegeben.
                Throwable streamFailure = null;
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    Throwable copyFailure = null;
                    try {
                        kotlin.io.ByteStreamsKt.copyTo(inputStream, openOutputStream, 8192);
                    } catch (Throwable copyError) {
                        copyFailure = copyError;
                        throw copyError;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(inputStream, copyFailure);
                    }
                } catch (Throwable streamError) {
                    streamFailure = streamError;
                    throw streamError;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(openOutputStream, streamFailure);
                }
            }
            // The values are cleared so that the update changes only is_pending and leaves the
            // name and MIME type as inserted.
            contentValues.clear();
            contentValues.put("is_pending", (Integer) 0);
            hauptActivity.getContentResolver().update(insert, contentValues, null, null);
            result = insert;
        } catch (Throwable th) {
            // Ein schon angelegter, noch verborgener Eintrag wird wieder entfernt.
            if (insert != null) {
                ((HauptActivity) context.activity).getContentResolver().delete(insert, null, null);
            }
            result = kotlin.ResultKt.createFailure(th);
        }
        ((Handler) context.publishers)
                .post(
                        new DownloadOpener(
                                result,
                                this.callback,
                                this.context,
                                this.options,
                                this.mimeType));
    }
}
