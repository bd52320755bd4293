/*
 * Success listener for a task: kind 12 hands the push token to the dispatcher that registers it.
 */
package app.component;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class ListenerAction implements OnSuccessListener<Object> {
    public final int kind;
    public final Function1<Object, ?> target;

    public ListenerAction(int kind, Function1<Object, ?> target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(Object result) {
        target.invoke(result);
    }
}
