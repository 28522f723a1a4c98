/*
 * Represents one place on a map: numeric type and position, title, short address, coordinates, and
 * route distance and duration. It round-trips through JSON with toJson and the JSONObject
 * constructor, and is written to a Parcel as a Bundle. After addToMap places a draggable marker,
 * refreshMarker copies the current fields onto it. lookupAddress starts a ReverseGeocodeTask that
 * later fills in the address, and the title when it is blank.
 */
package app.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.login.ParcelFactory;
import app.images.HttpTask;

public final class MapPlace implements Parcelable {

    public static final Creator<MapPlace> CREATOR = new ParcelFactory(21);

    public int position = 0;
    public int type = 0;
    public String title = "";
    public String address = "";
    public int distance = 0;
    public int duration = 0;
    public double lat = 39.8333333;
    public double lng = -98.585522;
    public Marker marker = null;
    // Transient - not persisted in JSON
    public ReverseGeocodeTask geocodeTask = null;

    public MapPlace() { }

    public MapPlace(int position, String title, String address, double lat, double lng) {
        this.position = position;
        this.type = 0;
        this.title = title;
        this.distance = 0;
        this.duration = 0;
        this.lat = lat;
        this.lng = lng;
        this.marker = null;
        this.geocodeTask = null;
        this.address = address;
        if (address != null) {
            // Keeps the third- and second-to-last comma parts, so "1 Main St, Springfield, IL
            // 62701, USA" becomes "Springfield, IL 62701". With fewer than three parts, or a null
            // address, the value is stored as given.
            String[] parts = address.split(", ");
            if (parts.length >= 3)
                this.address = String.format(Locale.US, "%s, %s", parts[parts.length - 3], parts[parts.length - 2]);
        }
    }

    public MapPlace(JSONObject obj) {
        this();
        // Keys are read in this order, and a missing or mistyped key throws. The exception is
        // swallowed, so that field and every later one keep the no-arg defaults.
        try {
            this.position = obj.getInt("position");
            this.type = obj.getInt("type");
            this.title = obj.getString("title");
            this.address = obj.getString("address");
            this.lat = obj.getDouble("lat");
            this.lng = obj.getDouble("lng");
            this.distance = obj.getInt("distance");
            this.duration = obj.getInt("duration");
        } catch (JSONException e) {
        }
    }

    // Map marker

    public void addToMap(GoogleMap map) {
        marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .draggable(true));
        refreshMarker();
    }

    public void refreshMarker() {
        // Does nothing until addToMap has created the marker.
        if (marker == null) return;
        // Azure for type 0, red for type 1, yellow for the rest
        float hue = (type == 0) ? 210 :
                    (type == 1) ? 0 : 60;
        marker.setPosition(new LatLng(lat, lng));
        // Type 0, position 2 and title "Depot" give "Depot (C)"; with type 5 the same place gives
        // "Depot (-)".
        marker.setTitle(String.format("%s (%s)",
                title.isEmpty() ? "New Place" : title, label()));
        marker.setSnippet(address.isEmpty() ? "Unknown" : address);
        // Higher positions draw above lower ones.
        marker.setZIndex(position);
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(hue));
    }

    // Address lookup

    public void lookupAddress(Context context) {
        // The previous task is cancelled because its onPostExecute checks isCancelled, so a slower
        // earlier lookup cannot overwrite a newer result.
        if (geocodeTask != null) geocodeTask.cancel();
        geocodeTask = new ReverseGeocodeTask(context, this);
        geocodeTask.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    // Helpers

    public String label() {
        // 65 is 'A', so position 3 gives "D", and any position above 25 (30, say) gives "Z".
        return isLettered() ? String.format("%c", 65 + Math.min(position, 25)) : "-";
    }

    public boolean isLettered() {
        return type == 0 || type == 1;
    }

    /**
     * Uses the same keys the JSONObject constructor reads; marker and geocodeTask are not saved.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("position", position);
            obj.put("type", type);
            obj.put("title", title);
            obj.put("address", address);
            obj.put("lat", lat);
            obj.put("lng", lng);
            obj.put("distance", distance);
            obj.put("duration", duration);
        } catch (JSONException e) {
        }
        return obj;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Bundle keys mix cases ("position" but "Title"), so any reader of this parcel must
        // use exactly these spellings.
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("type", type);
        bundle.putString("Title", title);
        bundle.putString("Address", address);
        bundle.putInt("Distance", distance);
        bundle.putInt("Duration", duration);
        bundle.putDouble("Lat", lat);
        bundle.putDouble("Lng", lng);
        dest.writeBundle(bundle);
    }
}
