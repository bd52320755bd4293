/*
 * Stand-in for the task type of the push client: completed once with a result or an exception;
 * success listeners run on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> listeners = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception exception;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!done) listeners.add(listener);
        else if (exception == null) main.post(() -> listener.onSuccess(result));
        return this;
    }

    public synchronized void setResult(T value) {
        if (done) return;
        done = true;
        result = value;
        for (OnSuccessListener<? super T> l : listeners) main.post(() -> l.onSuccess(value));
        listeners.clear();
    }

    public synchronized void setException(Exception error) {
        if (done) return;
        done = true;
        exception = error;
        listeners.clear();
    }
}
