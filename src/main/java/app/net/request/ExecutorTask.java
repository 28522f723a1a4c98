/*
 * An AsyncTask that stores an input object first and then runs itself on a chosen executor with
 * string arguments.
 */
package app.net.request;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class ExecutorTask extends AsyncTask {
    public Object input;

    public final void startOn(Object obj, Executor executor, String... ss) {
        input=obj; super.executeOnExecutor(executor, ss);
    }
}
