/*
 * Reacts when a registered client's process dies. binderDied runs on a binder thread, so the
 * follow-up work is posted to mainHandler as ActionTask kind 11, with the service and that
 * Messenger.
 */
package app.api;

import android.os.IBinder;
import android.os.Messenger;

import app.component.ActionTask;

import com.projectmomus.android.WerkDienst;

public final class ClientDeathRecipient implements IBinder.DeathRecipient {
    public final WerkDienst service;
    public final Messenger client;
    
    public ClientDeathRecipient(WerkDienst service, Messenger client) {
        this.service = service;
        this.client = client;
    }
@Override public final void binderDied() {
        service.mainHandler.post(new ActionTask(11, service, client));
    }
}
