/*
 * Profile summary: name and counts from user.total, the user's reviews and photos, optional
 * device-side lists and the import option. The arrays start empty, so they stay non-null when
 * their keys are absent. As in PlaceDetailsResponse, a reply without "time" gets the pull time
 * added and rawJson rewritten, here keeping the whole object. A later parse of rawJson therefore
 * sets updatedAt.
 */
package app.api.model;

import com.mideto.android.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfileResponse extends BaseResponse {
    public int reviewCount;
    public int photoCount;
    public boolean importEnabled;
    public int suggestionCount;
    public String name;
    public Review[] reviews;
    public Review[] deviceReviews;
    public Photo[] photos;
    public Photo[] devicePhotos;

    public UserProfileResponse(String json) {
        // The implicit super() has already set state 0 and the base resource ids, which this
        // replaces.
        this.messageResIds = new int[]{
            R.string.space, R.string.profile_loading,
            R.string.profile_no_data, R.string.profile_invalid
        };
        this.reviews = new Review[0];
        this.deviceReviews = new Review[0];
        this.photos = new Photo[0];
        this.devicePhotos = new Photo[0];
        this.importEnabled = true;
        this.parseResponse(json);
    }

    @Override
    public final void parseBody(JSONObject json) throws JSONException {
        // Parse user info
        final long pulledAt = Calendar.getInstance().getTimeInMillis();
        // importEnabled stays true when "options" is absent, but an "options" object without
        // "import" throws.
        if (json.has("options"))
            this.importEnabled = json.getJSONObject("options").getBoolean("import");
        final JSONObject user = json.getJSONObject("user");
        // "user", "total" and its four fields are required; a missing one throws and leaves state
        // 3.
        final JSONObject totals = user.getJSONObject("total");
        this.name = totals.getString("name");
        this.reviewCount = totals.getInt("reviews");
        this.photoCount = totals.getInt("photos");
        this.suggestionCount = totals.getInt("suggestions");
        this.reviews = Review.parseList(user);
        this.photos = Photo.parseList(user);

        // Parse device reviews and photos
        if (json.has("device")) {
            final JSONObject device = json.getJSONObject("device");
            this.deviceReviews = Review.parseList(device);
            this.devicePhotos = Photo.parseList(device);
        }

        // Check the updated date
        if (json.has("time"))
            this.updatedAt = json.getLong("time");
        else {
            json.put("time", pulledAt);
            this.rawJson = json.toString();
        }
    }
}
