/*
 * Deferred action run as a Function0. Kind 0 passes the stored result to a ReplyCallback, and any
 * other kind queues an ApiRequestTask of kind 1 with the stored string on the service executor.
 * target and value are cast by kind, so their types must match the kind given at construction.
 */
package app.api;

import com.projectmomus.android.WerkDienst;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class CallbackAction implements Function0<Unit> {
    public final int kind;
    public final Object target;
    public final Object value;
    
    public CallbackAction(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
@Override public final Unit invoke() {
        switch (kind) {
        case 0: {
                ReplyCallback cb = (ReplyCallback) target;
                JSONObject ergebnis = (JSONObject) value;
                cb.invoke(ergebnis);
                return Unit.INSTANCE;
            }
        default: {
                WerkDienst s = (WerkDienst) target;
                String eintrag = (String) value;
                // Queued on the executor, so the request does not run on the thread that invokes
                // this action.
                s.executor.execute(new ApiRequestTask(1, eintrag));
                return Unit.INSTANCE;
            }
        }
    }
}
