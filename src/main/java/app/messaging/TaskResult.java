/*
 * A value computed for a task; ActionTask kind 5 hands it, or its exception, to the task.
 */
package app.messaging;

public interface TaskResult {
    Object compute() throws Exception;
}
