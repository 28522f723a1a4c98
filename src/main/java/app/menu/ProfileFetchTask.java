/*
 * Requests the user profile from get/profile, sending the credentials, device id, profile id, name
 * and email. In the background it wraps the POST answer in a UserProfileResponse. On success, when
 * a cache key exists, it writes the raw JSON to a text file under that key. After execution it
 * updates a ProfileActivity input: a failed answer only overwrites the status fields of an already
 * loaded profile, otherwise the answer becomes the profile. The header, loading state and status
 * bar then follow.
 */
package app.menu;

import android.content.Context;
import android.view.View;

import app.api.model.BaseResponse;
import app.api.model.UserProfileResponse;
import app.data.AppUtils;
import app.net.request.RequestBuilder;

import com.mideto.android.ProfileActivity;

import java.util.Locale;

public final class ProfileFetchTask extends RequestBuilder {

    public final String cacheKey;
    public Context context;

    public ProfileFetchTask(Context context, int profileId, String userId, String deviceId, String name, String email) {
        super(context, "get/profile", true);
        addCredentialsWithCode(0, userId);
        putParam(deviceId, "did");
        putParam(profileId, "profile");
        putParam(name, "name");
        putParam(email, "email");

        this.context = context;
        // Only profile id 0 gets a key, "profile-0". Any other id leaves the key null, and its
        // answer is never written to a file.
        this.cacheKey = profileId == 0 ? String.format(Locale.US, "profile-%d", profileId) : null;
    }

    @Override
    public Object doInBackground(Object[] params) {
        BaseResponse response = new UserProfileResponse(sendPost());
        if (response.isOk() && cacheKey != null)
            AppUtils.writeTextFile(context, cacheKey, response.rawJson);

        // Released after the write, so the task holds no context from here on.
        context = null;
        return response;
    }

    @Override
    public void onPostExecute(Object result) {
        UserProfileResponse response = (UserProfileResponse) result;

        if (input instanceof ProfileActivity) {
            ProfileActivity activity = (ProfileActivity)input;

            if (activity.profileData != null && !response.isOk()) {
                // keep the loaded profile, only take over the failed status
                activity.profileData.status = response.status;
                activity.profileData.state = response.state;
                activity.profileData.message = response.message;
            } else {
                activity.profileData = response;
            }

            activity.cachePlaceNames();
            activity.updateHeader();
            activity.setLoading(false);
            // A parsed answer that failed shows the server's message or status, not the success text.
            activity.statusTitle.setText(response.resolveMessage(activity.context, null));
            // The status bar shows only for a failed answer; a successful one hides it.
            activity.statusBar.setVisibility(response.isOk() ? View.GONE : View.VISIBLE);
        }
        // Runs even when input is not a ProfileActivity, so result slot 0 is freed in every case.
        ProfileActivity.RESULTS.clearTask(0);
    }
}
