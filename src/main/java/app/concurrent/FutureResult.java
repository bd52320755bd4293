/*
 * A future that a ResultSetter completes.
 */
package app.concurrent;

import app.future.AbstractResultFuture;

public final class FutureResult extends AbstractResultFuture {
}
