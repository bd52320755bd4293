/*
 * A future that is completed once: value moves from null to the result (NULL for a null result,
 * a Failure for an exception) by compare-and-set, and complete wakes those waiting on it.
 */
package app.future;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class AbstractResultFuture {
    public static final Object NULL = new Object();
    public static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();
    public volatile Object value;

    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    public static final class AtomicHelper {
        private static final AtomicReferenceFieldUpdater<AbstractResultFuture, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(AbstractResultFuture.class, Object.class, "value");

        public boolean casValue(AbstractResultFuture future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }

    public static void complete(AbstractResultFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
