/*
 * Photo record built from JSON or from explicit fields and written to a parcel as a Bundle. The
 * JSON constructor requires "id", "pid" and "num" and throws JSONException without them. Status
 * and helpful default to 0, date to an empty string and edit to false. parseList turns an object's
 * "photos" array into an array in the same order.
 */
package app.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.ParcelFactory;

public final class Photo implements Parcelable {
    public final int id;
    public final int placeId;
    public final int status;
    public final int helpfulCount;
    public final String number;
    public final String date;
    public final boolean edited;

    public Photo(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.placeId = json.getInt("pid");
        this.status = json.has("status") ? json.getInt("status") : 0;
        this.helpfulCount = json.has("helpful") ? json.getInt("helpful") : 0;
        this.number = json.getString("num");
        this.date = json.has("date") ? json.getString("date") : "";
        // has() guards getBoolean, so a missing key gives false while a present non-boolean value
        // throws.
        this.edited = json.has("edit") && json.getBoolean("edit");
    }

    public Photo(int id, int placeId, int status, int helpfulCount, String number, String date, boolean edited) {
        this.id = id;
        this.placeId = placeId;
        this.status = status;
        this.helpfulCount = helpfulCount;
        this.number = number;
        this.date = date;
        this.edited = edited;
    }

    /**
     * A missing "photos" key gives an empty array; one malformed element throws and discards the
     * whole list.
     */
    public static Photo[] parseList(JSONObject json) throws JSONException {
        if (json.has("photos")) {
            final JSONArray p = json.getJSONArray("photos");
            final Photo[] photos = new Photo[p.length()];
            for (int i = 0; i < photos.length; ++i)
                photos[i] = new Photo(p.getJSONObject(i));
            return photos;
        }

        return new Photo[0];
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        final Bundle b = new Bundle();
        // Bundle keys mirror the JSON names ("pid", "helpful", "num", "edit").
        b.putInt("id", this.id);
        b.putInt("pid", this.placeId);
        b.putInt("status", this.status);
        b.putInt("helpful", this.helpfulCount);
        b.putString("num", this.number);
        b.putString("date", this.date);
        b.putBoolean("edit", this.edited);
        dest.writeBundle(b);
    }

    public static final Creator<Photo> CREATOR = new ParcelFactory(23);
}
