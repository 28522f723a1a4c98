/*
 * Reply for one place's details. parseBody, called from parseResponse, passes the "core", "mods"
 * and "data" sections to the Park, turns the "info" object into KeyValue pairs, and reads reviews
 * and an optional deal. A reply without "time" has its rawJson rewritten to a trimmed copy stamped
 * with the pull time. Parsing that copy again therefore takes the "time" branch and reports an OK
 * status with updatedAt.
 */
package app.api.model;

import com.mideto.android.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fenlenix.Park;

public final class PlaceDetailsResponse extends BaseResponse {
    public KeyValue[] infos;
    public boolean flagged;
    public Deal deal;
    public Review[] reviews;
    public final Park park;

    /**
     * The implicit super() sets state 0. park must be assigned before parseResponse because
     * parseBody reads it.
     */
    public PlaceDetailsResponse(String json, Park park) {
        this.messageResIds = new int[]{
            R.string.space, R.string.reviews_loading,
            R.string.reviews_no_data, R.string.reviews_invalid
        };
        this.park = park; // the park takes the incoming data
        this.flagged = false;
        this.parseResponse(json);
    }

    @Override
    public final void parseBody(JSONObject json) throws JSONException {
        // Parse deal, reviews, info
        KeyValue[] infos = new KeyValue[0];

        final long pulledAt = Calendar.getInstance().getTimeInMillis();
        // Sections reach the park in the order core, mods, data.
        if (this.park != null && json.has("core"))
            this.park.readJson(json.getJSONObject("core"));
        if (this.park != null && json.has("mods"))
            this.park.readJson(json.getJSONObject("mods"));
        if (this.park != null && json.has("data"))
            this.park.readJson(json.getJSONObject("data"));
        if (json.has("info")) {
            final JSONObject info = json.getJSONObject("info");
            // names() gives null for an empty object, which leaves infos as the empty array.
            final JSONArray keys = info.names();

            if (keys != null) {
                final KeyValue[] array = new KeyValue[keys.length()];

                for (int i = 0; i < array.length; ++i) {
                    final String key = keys.getString(i);
                    array[i] = new KeyValue(key, info.getString(key));
                }

                infos = array;
            }
        }
        this.infos = infos;
        this.reviews = Review.parseList(json);
        this.deal = json.has("deal") ? new Deal(json.getJSONObject("deal"), pulledAt) : null;

        if (json.has("time")) {
            this.updatedAt = json.getLong("time");
            this.state = 0;
            this.status = "OK";
            this.message = null;
        }
        else {
            // The copy keeps only data, info, reviews and locations, so core, mods, deal, status
            // and message are absent when it is parsed again; the park then receives only the data
            // section.
            json = new JSONObject(json, new String[]{"data", "info", "reviews", "locations"});
            json.put("time", pulledAt);
            this.rawJson = json.toString();
        }
    }
}
