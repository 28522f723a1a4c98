/*
 * Shared machinery of the image loader. The running set lets cancelAll stop every outstanding
 * load, and the LoadingDrawable placed on an ImageView ties that view to its task. A pause flag
 * guarded by pauseLock holds load workers in waitIfPaused until resume.
 */
package app.images;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the image loader: a load runs as an HttpTask bound to its ImageView through the
 * placeholder drawable shown meanwhile; loads can be paused, resumed and cancelled.
 */
public abstract class ImageLoader {
    private final Object pauseLock = new Object();
    private boolean paused;
    /**
     * Weak keys, so tasks that nothing else holds do not stay reachable through the set; every
     * access locks the set.
     */
    final Set<HttpTask> running = Collections.newSetFromMap(new WeakHashMap<>());

    /** The placeholder a loading ImageView shows; it remembers its task. */
    static final class LoadingDrawable extends ColorDrawable {
        /**
         * Weak, so the view's drawable does not keep a finished task alive.
         */
        final WeakReference<HttpTask> task;

        LoadingDrawable(HttpTask task) {
            super(Color.TRANSPARENT);
            this.task = new WeakReference<>(task);
        }
    }

    /** The load still running for view, or null. */
    public static HttpTask getTask(ImageView view) {
        Drawable drawable = view != null ? view.getDrawable() : null;
        return drawable instanceof LoadingDrawable ? ((LoadingDrawable) drawable).task.get() : null;
    }

    public final void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public final void resume() {
        synchronized (pauseLock) {
            paused = false;
            // Wakes every worker blocked in waitIfPaused.
            pauseLock.notifyAll();
        }
    }

    public final void cancelAll() {
        synchronized (running) {
            // cancel interrupts each worker, which also releases one waiting in waitIfPaused.
            for (HttpTask task : running) task.cancel();
            running.clear();
        }
    }

    /** Blocks a load's worker while loading is paused; false if interrupted (cancelled). */
    final boolean waitIfPaused() {
        synchronized (pauseLock) {
            try {
                while (paused) pauseLock.wait();
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
