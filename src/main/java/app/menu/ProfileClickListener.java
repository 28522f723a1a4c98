/*
 * Handles clicks on the profile screen: the sign button toggles sign-in, and the status bar's
 * close button hides the status bar. Any other view id throws IllegalArgumentException, so this
 * listener must only be attached to those two views.
 */
package app.menu;

import android.view.View;

import com.mideto.android.ProfileActivity;
import com.mideto.android.R;

public final class ProfileClickListener implements View.OnClickListener {

    public final ProfileActivity activity;

    public ProfileClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_sign:
                activity.toggleSignIn();
                break;

            case R.id.status_bar_close:
                activity.statusBar.setVisibility(View.GONE);
                break;

            default:
                throw new IllegalArgumentException("Undefined behaviour!");
        }
    }
}
