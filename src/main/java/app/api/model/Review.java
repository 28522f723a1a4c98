/*
 * User review built from defaults, from form input, or from a server JSON object. parseList reads
 * a "reviews" array, getFormattedDate turns the stored timestamp into a long date for display, and
 * writeToParcel stores the fields in a Bundle.
 */
package app.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.ParcelFactory;

public final class Review implements Parcelable {
    public int id;
    public int uid;
    public int pid;
    public String user;
    public String date;
    public int rate;
    public String title;
    public String reviewText;
    public String pictures;
    public String response;
    public int rating;
    public int status;
    public int helpfulCount;
    public boolean edited;

    /**
     * rate -1 is the same value the form constructor stores when the rate text is not a number.
     */
    public Review() {
        this.id = 0;
        this.uid = 0;
        this.pid = 0;
        this.user = "";
        this.date = "";
        this.rate = -1;
        this.title = "";
        this.reviewText = "";
        this.pictures = null;
        this.response = null;
        this.rating = 0;
        this.status = 0;
        this.helpfulCount = 0;
        this.edited = true;
    }

    public Review(float rating, String username, String rate, String title, String review) {
        // Scaled by 10 and truncated: 3.5 becomes 35, and 4.25 becomes 42.
        this.rating = (int)(rating * 10);
        // trim needs non-null strings. Fields this constructor does not set keep Java defaults, so
        // date is null and edited is false, unlike the no-arg constructor.
        this.user = username.trim();
        this.title = title.trim();
        this.reviewText = review.trim();
        // "5" gives 5; an empty, null or non-numeric string gives -1.
        try { this.rate = Integer.parseInt(rate); }
        catch (NumberFormatException e) {
            this.rate = -1;
        }
    }

    public Review(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.uid = json.has("uid") ? json.getInt("uid") : 0;
        this.pid = json.has("pid") ? json.getInt("pid") : 0;
        this.user = json.getString("user");
        this.date = json.getString("date");
        this.rate = json.getInt("rate");
        this.title = json.getString("title");
        this.reviewText = json.getString("review");
        // isNull is true both for a missing key and for JSON null, so response is optional, while
        // the keys read with plain get calls are required.
        this.response = json.isNull("response") ? null : json.getString("response");
        this.rating = json.getInt("rating");
        this.pictures = json.has("pictures") ? json.getString("pictures") : null;
        this.status = json.has("status") ? json.getInt("status") : 0;
        this.helpfulCount = json.has("helpful") ? json.getInt("helpful") : 0;
        this.edited = json.has("edit") && json.getBoolean("edit");
    }

    /**
     * A missing "reviews" key gives an empty array; one malformed element throws and discards the
     * whole list.
     */
    public static Review[] parseList(JSONObject json) throws JSONException {
        if (json.has("reviews")) {
            final JSONArray j = json.getJSONArray("reviews");
            final Review[] reviews = new Review[j.length()];
            for (int i = 0; i < reviews.length; ++i)
                reviews[i] = new Review(j.getJSONObject(i));
            return reviews;
        }

        return new Review[0];
    }

    public final String getFormattedDate() {
        try {
            // Text that does not match this pattern is returned unchanged by the catch below.
            final SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date putDate = inFormat.parse(this.date);
            return DateFormat.format("d MMMM yyyy", putDate).toString();
        }
        catch (ParseException e) {
            return this.date;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        final Bundle b = new Bundle();
        b.putInt("id", this.id);
        b.putString("user", this.user);
        b.putString("date", this.date);
        b.putInt("rate", this.rate);
        b.putString("title", this.title);
        b.putString("review", this.reviewText);
        // The response text goes under "reply"; uid, pid and pictures are not written.
        b.putString("reply", this.response);
        b.putInt("rating", this.rating);
        b.putInt("status", this.status);
        b.putInt("helpful", this.helpfulCount);
        b.putBoolean("edit", this.edited);
        dest.writeBundle(b);
    }

    public static final Creator<Review> CREATOR = new ParcelFactory(25);
}
