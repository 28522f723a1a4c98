/*
 * Minimal AsyncTask substitute. executeOnExecutor runs doInBackground on the given executor and
 * posts the result, and publishProgress posts progress, as TaskResult messages to one static
 * Handler on the main looper, which calls back into the task. cancel sets a volatile flag that is
 * checked before the work starts, before each progress post and again on the main thread before
 * onPostExecute; it also interrupts the worker thread while one is running.
 */
package app.images;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small AsyncTask: doInBackground runs on the executor given to executeOnExecutor, and
 * onPostExecute (unless cancelled) and onProgressUpdate run on the main thread through handler
 * (message 1 a result, 2 a progress batch, each carried by a TaskResult).
 */
public abstract class HttpTask<Params, Progress, Result> {
    /**
     * Daemon threads do not keep the process alive.
     */
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "HttpTask");
        t.setDaemon(true);
        return t;
    };
    /**
     * Unbounded cached pool: every concurrent task gets a thread, and idle threads are reused.
     */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(DAEMON);
    /** Image loads and image-cache commands: two threads. */
    public static final Executor LOAD_IMAGE = Executors.newFixedThreadPool(2, DAEMON);
    public static final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        TaskResult result = (TaskResult) msg.obj;
        // Message 1 unwraps the single result; message 2 passes the whole progress array as
        // varargs.
        if (msg.what == 1) result.task.finish(result.data[0]);
        else result.task.onProgressUpdate(result.data);
        return true;
    });

    private volatile boolean cancelled;
    private volatile Thread worker;

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {}

    public void onProgressUpdate(Progress... values) {}

    @SafeVarargs
    public final HttpTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        executor.execute(() -> {
            Result result = null;
            // Recorded so cancel can interrupt this thread while doInBackground runs.
            worker = Thread.currentThread();
            try {
                if (!cancelled) result = doInBackground(params);
            } finally {
                worker = null;
                // Clears any interrupt left by cancel, so the pooled thread starts its next task
                // uninterrupted.
                Thread.interrupted();
            }
            // Posted even when cancelled; finish drops it on the main thread.
            handler.obtainMessage(1, new TaskResult(this, new Object[] {result})).sendToTarget();
        });
        return this;
    }

    @SafeVarargs
    public final void publishProgress(Progress... values) {
        if (!cancelled) handler.obtainMessage(2, new TaskResult(this, values)).sendToTarget();
    }

    /** Cancels the task and interrupts its work; onPostExecute then does not run. */
    public final void cancel() {
        cancelled = true;
        Thread t = worker;
        if (t != null) t.interrupt();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @SuppressWarnings("unchecked")
    final void finish(Object result) {
        // Checked on the main thread, so a cancel made there before the message arrives still
        // suppresses onPostExecute.
        if (!cancelled) onPostExecute((Result) result);
    }
}
