/*
 * Handles messages addressed to WerkBridge: what 2 answers a waiting request, and what 3 passes an
 * event to the current chat session. Both read their text through DeviceSupport.readString and the
 * static state in WerkBridge.
 */
package app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import chat.ChatSession;

public final class MessageHandler implements Handler.Callback {
    public MessageHandler() {
    }

    @Override
    public final boolean handleMessage(Message message) {
        int i = message.what;
        if (i == 2) {
            // Reply to a pending request, matched by its request number.
            Object remove = WerkBridge.pendingCallbacks.remove(Integer.valueOf(message.getData().getInt("n")));
            if (remove != null) {
                Context context = WerkBridge.appContext;
                Bundle data = message.getData();
                String str = DeviceSupport.readString(context, data, "e");
                // A missing e value becomes the text null, so the callback always receives a
                // string.
                if (str == null) {
                    str = "null";
                }
                ((kotlin.jvm.functions.Function1) remove).invoke(str);
            }
        } else if (i == 3) {
            // Event pushed by the chat engine.
            String string = message.getData().getString("m");
            if (string == null) {
                string = "";
            }
            ChatSession chatSession = WerkBridge.chatSession;
            // Events that arrive while no chat session exists are dropped.
            if (chatSession != null) {
                Context context2 = WerkBridge.appContext;
                Bundle data2 = message.getData();
                String payload = DeviceSupport.readString(context2, data2, "d");
                if (payload == null) {
                    payload = "null";
                }
                chatSession.onEvent(string, payload);
            }
        }
        // Returns true for every what value, so unknown messages are consumed with no further
        // handling.
        return true;
    }
}
