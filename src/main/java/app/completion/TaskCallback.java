/*
 * The completing end of a task: setResult or source.setException settles the task it hands out.
 */
package app.completion;

import com.google.android.gms.tasks.Task;

public final class TaskCallback {
    public final Task<Object> source = new Task<>();

    public void setResult(Object result) {
        source.setResult(result);
    }
}
