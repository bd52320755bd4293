/*
 * Receiver of the call notification's decline button (com.projectmomus.android.ABLEHNEN): stops
 * the ringing, removes the call notification and tells the page, which declines the call.
 */
package com.projectmomus.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.api.DeviceSupport;
import app.api.WerkBridge;

public final class Handgriffe extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.projectmomus.android.ABLEHNEN".equals(intent.getAction())) return;
        DeviceSupport.stopRinging(context);
        chat.ChatSession chat = WerkBridge.chatSession;
        if (chat != null) chat.onEvent("geraet:anruf", "\"ablehnen\"");
    }
}
