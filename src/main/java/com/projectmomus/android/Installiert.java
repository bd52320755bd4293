/*
 * Receives the result of an update's installer session: when Android asks the user to confirm,
 * its confirmation screen is started; a failure is logged.
 */
package com.projectmomus.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.api.DeviceSupport;

public final class Installiert extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent bestaetigen = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (bestaetigen != null) context.startActivity(bestaetigen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            DeviceSupport.log("Update nicht installiert: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), null);
        }
    }
}
