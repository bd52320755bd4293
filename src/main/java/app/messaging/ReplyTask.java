/*
 * Sends one answer back to the client that asked: what 2 with the request number "n" and the
 * result's JSON text under "e".
 */
package app.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.api.DeviceSupport;

import com.projectmomus.android.WerkDienst;

public final class ReplyTask implements Runnable {
    public final int requestId;
    public final WerkDienst service;
    public final Object result;
    public final Messenger replyTo;

    public ReplyTask(int requestId, WerkDienst service, Object result, Messenger replyTo) {
        this.requestId = requestId;
        this.service = service;
        this.result = result;
        this.replyTo = replyTo;
    }

    @Override
    public void run() {
        Message msg = Message.obtain(null, 2);
        msg.getData().putInt("n", requestId);
        DeviceSupport.putSecret(service, msg.getData(), "e", result instanceof String ? org.json.JSONObject.quote((String) result) : String.valueOf(result));
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            // die Gegenstelle ist weg, die Antwort auch
        }
    }
}
