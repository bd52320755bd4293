/*
 * Hands a result on to the service. Kind 5 takes the push token (or null) and registers the
 * pusher for the user it was made for, through WerkEventTask kind 0 on the main handler.
 */
package app.tasks;

import app.api.WerkEventTask;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Dispatcher implements Function1<Object, Unit> {
    public final int kind;
    public final WerkDienst service;
    public final String user;

    public Dispatcher(int kind, WerkDienst service, String user) {
        this.kind = kind;
        this.service = service;
        this.user = user;
    }

    @Override
    public Unit invoke(Object token) {
        service.mainHandler.post(new WerkEventTask(service, (String) token, user, 0));
        return Unit.INSTANCE;
    }
}
