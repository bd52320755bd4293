/*
 * Stand-in for the push service's client (its server cannot be reached here): only the members
 * the app calls. The token is this device's own, made once and kept in the store; getToken hands
 * it out through ActionTask kind 4 on a background thread, as the real client does.
 */
package com.google.firebase.messaging;

import android.content.Context;

import app.completion.TaskCallback;
import app.component.ActionTask;

import com.google.android.gms.tasks.Task;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import storage.KeyValueStore;

public final class FirebaseMessaging {
    private static KeyValueStore store;
    private static FirebaseMessaging instance;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                store = new KeyValueStore(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Keine App für den Push-Dienst", e);
            }
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Object> getToken() {
        TaskCallback callback = new TaskCallback();
        executor.execute(new ActionTask(4, this, callback));
        return callback.source;
    }

    /** Blocking token lookup: the stored token, or a new one that is stored. */
    public synchronized String blockingGetToken() {
        String token = store.get("push-token");
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.put("push-token", token);
        }
        return token;
    }
}
