/*
 * Answers one request: invoke posts a ReplyTask carrying the request id, result and sender
 * Messenger to mainHandler. This means results produced on worker threads are all sent out from
 * the main thread, whichever thread calls invoke.
 */
package app.api;

import android.os.Messenger;

import app.messaging.ReplyTask;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReplyCallback implements Function1<Object, Unit> {
    public final WerkDienst service;
    public final Messenger replyTo;
    public final int requestId;
    
    public ReplyCallback(WerkDienst service, Messenger replyTo, int requestId) {
        this.service = service;
        this.replyTo = replyTo;
        this.requestId = requestId;
    }
/**
 * Accepts any result object, such as a JSONObject or JSONArray, and returns Unit to satisfy the
 * Kotlin function interface.
 */
@Override public final Unit invoke(Object result) {
        WerkDienst s = service;
        Messenger an = replyTo;
        // ohne Gegenstelle geht die Antwort verloren
        if (an != null) {
            s.mainHandler.post(new ReplyTask(requestId, s, result, an));
        }
        return Unit.INSTANCE;
    }
}
