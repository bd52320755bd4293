/*
 * Makes threads that run their work with the given priority and StrictMode policy
 * (ActionTask kind 2).
 */
package app.concurrent;

import android.os.StrictMode;

import app.component.ActionTask;

import java.util.concurrent.ThreadFactory;

public final class ThreadTask implements ThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy policy;

    public ThreadTask(int priority, StrictMode.ThreadPolicy policy) {
        this.priority = priority;
        this.policy = policy;
    }

    @Override
    public Thread newThread(Runnable work) {
        return new Thread(new ActionTask(2, this, work));
    }
}
