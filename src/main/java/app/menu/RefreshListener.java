/*
 * Serves as both the swipe-to-refresh handler and the completion listener of the sign-out task on
 * the profile screen, and both paths end in a new profile fetch.
 */
package app.menu;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mideto.android.ProfileActivity;

/**
 * Fetches the profile again: on a pull-to-refresh, and once the sign-out has finished, when the
 * user is read again first and the header shows the signed-out state.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, OnCompleteListener {

    public final ProfileActivity activity;

    public RefreshListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.fetchProfile();
    }

    /**
     * The task's result is never read, so a failed sign-out goes through the same steps as a
     * successful one.
     */
    @Override
    public void onComplete(@NonNull Task task) {
        // The user is cleared before the fetch and before the header update, so both of them see
        // the signed-out state.
        activity.session.initUser(null);
        activity.fetchProfile();
        activity.updateHeader();
    }
}
