/*
 * Lets the single static handler find which task to call back and what to pass it.
 */
package app.images;

/** One message from a background task to the main thread: the task and its result or progress. */
public final class TaskResult {
    public final HttpTask task;
    public final Object[] data;

    public TaskResult(HttpTask task, Object[] data) {
        this.task = task;
        this.data = data;
    }
}
