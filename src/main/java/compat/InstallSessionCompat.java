/*
 * Settings for the installer session that depend on newer Android versions: from API 31 an
 * update of the app itself needs no extra confirmation by the user.
 */
package compat;

import android.content.pm.PackageInstaller;

public final class InstallSessionCompat {
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
