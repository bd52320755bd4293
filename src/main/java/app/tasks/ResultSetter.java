/*
 * Completes a future from the outside: ActionTask kind 3 stores the value, setException the
 * failure; whichever comes first wins.
 */
package app.tasks;

import app.concurrent.FutureResult;
import app.future.AbstractResultFuture;

public final class ResultSetter {
    public final FutureResult result;

    public ResultSetter(FutureResult result) {
        this.result = result;
    }

    public boolean setException(Throwable error) {
        if (AbstractResultFuture.ATOMIC_HELPER.casValue(result, null, new AbstractResultFuture.Failure(error))) {
            AbstractResultFuture.complete(result);
            return true;
        }
        return false;
    }
}
