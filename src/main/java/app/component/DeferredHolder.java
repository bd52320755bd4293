/*
 * Holds a provider that is installed later, once (ActionTask kind 0). Until then delegate is the
 * shared defaultScheduler, which provides nothing, and policy is the priority queued for it.
 */
package app.component;

import app.inject.InstanceProvider;
import app.support.Priority;

public final class DeferredHolder {
    public static final InstanceProvider defaultScheduler = () -> null;
    public volatile InstanceProvider delegate = defaultScheduler;
    public Priority policy;

    public DeferredHolder(Priority policy) {
        this.policy = policy;
    }
}
