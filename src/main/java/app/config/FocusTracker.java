/*
 * Watches focus changes in an activity and hands every view that loses or gains focus to a j_2
 * task on the main thread. track keeps one tracker per activity, keyed by hashCode in the static
 * map. It registers that tracker on the root view's ViewTreeObserver, and the tracking flag keeps
 * the listener from being added twice.
 */
package app.config;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.j_2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import util.ErrorMessages;

public final class FocusTracker implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final WeakReference<Activity> activityRef;
    public final Handler handler;
    public final AtomicBoolean tracking;
    public final HashSet processed = new HashSet<>();

    public static final HashMap<Integer, FocusTracker> trackers = new HashMap<>();

    public FocusTracker(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.handler = new Handler(Looper.getMainLooper());
        this.tracking=new AtomicBoolean(false);
    }

    /**
     * view is the view losing focus and view2 the one gaining it; either may be null, for example
     * when focus first enters a window.
     */
    private void handleFocusChange(View view, View view2) {
        if (view != null) {
            processView(view);
        }
        if (view2 != null) {
            processView(view2);
        }
    }

    public final void processView(View view) { runOnMainThread(new j_2(this, view, 13)); }

    /**
     * Off the main thread the task is posted to the main-looper handler, so it runs after this
     * method returns.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    }

    @Override public final void onGlobalFocusChanged(View view, View view2) { handleFocusChange(view, view2); }

    // One tracker per activity; the focus listener is registered only once.
    public static void track(Activity activity) {
        final int key = activity.hashCode();
        final FocusTracker tracker;
        if (!trackers.containsKey(key)) {
            tracker = new FocusTracker(activity);
            trackers.put(activity.hashCode(), tracker);
        } else {
            tracker = trackers.get(key);
        }
        if (!tracker.tracking.get()) {
            final View view = ErrorMessages.getRootView(tracker.activityRef.get());
            if(null!=view) {
                final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                // getAndSet lets only one caller register even if two passed the earlier check;
                // with no root view or a dead observer, tracking stays false and a later track
                // call retries.
                if (viewTreeObserver.isAlive() && !tracker.tracking.getAndSet(true)) {
                    viewTreeObserver.addOnGlobalFocusChangeListener(tracker);
                }
            }
        }
    }
}
