/*
 * What the page's device commands work with: the activity, the handler that replies are posted on
 * (publishers), the executor for slow work, and the senders parked while a picker or the screen
 * consent is open.
 */
package app.component;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.projectmomus.android.HauptActivity;

public final class ComponentContainer {
    public final Object activity;
    public final Object publishers;
    public final Object executor;
    public Object filePickCallback;
    public Object screenCaptureCallback;

    public ComponentContainer(Object activity, Object publishers, Object executor) {
        this.activity = activity;
        this.publishers = publishers;
        this.executor = executor;
    }

    /** The reply text of a failed command: {"ok":false,"fehler":text}. */
    public static String error(String text) {
        return app.api.UpdateManager.errorResponse(text).toString();
    }

    /** Opens a link in the app that Android picks for it; without one nothing happens. */
    public void openLink(String link) {
        try {
            ((HauptActivity) activity).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            app.api.DeviceSupport.log("Kein Programm für " + link, e);
        }
    }
}
