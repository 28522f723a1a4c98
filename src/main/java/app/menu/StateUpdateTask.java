/*
 * Carries one state number to the pro screen. The state is fixed at construction, so each post
 * shows the value it was created with, whatever happens in between.
 */
package app.menu;

import com.mideto.android.ProVersionActivity;

/**
 * Shows a billing state on the pro screen; posted to the UI thread by ProVersionActivity.postState.
 */
public final class StateUpdateTask implements Runnable {
    public final ProVersionActivity activity;
    public final int state;

    public StateUpdateTask(ProVersionActivity activity, int state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        activity.showState(state);
    }
}
