/*
 * Chrome client for the UI page: console output is copied to the debug log with a [ui] prefix, and
 * permission requests are passed to the activity's handler.
 */
package app.api;

import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import app.component.ActionTask;

import com.projectmomus.android.HauptActivity;

public final class ActivityChromeClient extends WebChromeClient {
    public final HauptActivity activity;

    public ActivityChromeClient(HauptActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        DeviceSupport.debug("[ui] " + consoleMessage.message());
        // Returning true marks the console message as already handled.
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        HauptActivity activity = this.activity;
        // The request is not granted or denied here; ActionTask kind 10 receives it later on
        // activity.handler.
        activity.handler.post(new ActionTask(10, activity, permissionRequest));
    }
}
