/*
 * Promotional banner item read from JSON with one-letter keys. Both constructors set defaults,
 * then parseJson overwrites only the keys that are present. They differ in the default background
 * color and in loadedAt, which is 0 for the string form and the caller's pull time for the object
 * form.
 */
package app.api.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public final class Deal {
    public String image;
    public int id;
    public String title;
    public int textColor = Color.WHITE;
    public int backgroundColor;
    public long startTime;
    public long endTime;
    public long loadedAt;

    public Deal(String json) throws JSONException {
        this.backgroundColor = 0xFFF0D040;
        // These extreme defaults leave the widest possible window when "s" or "e" is missing.
        this.startTime = Long.MIN_VALUE;
        this.endTime = Long.MAX_VALUE;
        this.parseJson(new JSONObject(json));
        this.loadedAt = 0;
    }

    public Deal(JSONObject object, long pulledAt) throws JSONException {
        this.backgroundColor = 0xF030C000;
        this.startTime = Long.MIN_VALUE;
        this.endTime = Long.MAX_VALUE;
        this.parseJson(object);
        this.loadedAt = pulledAt;
    }

    public final void parseJson(JSONObject json) throws JSONException {
        if (json.has("id"))
            this.id = json.getInt("id");
        if (json.has("i"))
            this.image = json.getString("i");
        if (json.has("t"))
            this.title = json.getString("t");
        // Color.parseColor throws IllegalArgumentException on a bad string, which ends the whole
        // parse.
        if (json.has("c"))
            this.textColor = Color.parseColor(json.getString("c"));
        if (json.has("b"))
            this.backgroundColor = Color.parseColor(json.getString("b"));
        if (json.has("s"))
            this.startTime = json.getLong("s");
        if (json.has("e"))
            this.endTime = json.getLong("e");
    }
}
