/*
 * Reverse-geocodes a MapPlace's coordinates to one Address in doInBackground. onPostExecute then
 * writes the locality and admin area into the place's address, and into its title when that is
 * blank.
 */
package app.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.images.HttpTask;

public final class ReverseGeocodeTask extends HttpTask<Void, Void, Address> {

    public final Context context;
    public final MapPlace place;

    public ReverseGeocodeTask(Context context, MapPlace place) {
        this.context = context;
        this.place = place;
    }

    @Override
    public final Address doInBackground(Void[] params) {
        try {
            // The coordinates are read when the task runs. Any exception, or an empty result list,
            // yields null and no update.
            List<Address> list = new Geocoder(context, Locale.US).getFromLocation(place.lat, place.lng, 1);
            if (list.size() > 0)
                return list.get(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public final void onPostExecute(Address result) {
        if (result != null && !isCancelled()) {
            ArrayList<String> components = new ArrayList<>(2);
            if (result.getLocality() != null)
                components.add(result.getLocality());
            if (result.getAdminArea() != null)
                components.add(result.getAdminArea());
            // The locality is preferred, and the admin area is used when there is no locality.
            if (place.title.isEmpty() && !components.isEmpty())
                place.title = components.get(0);
            // Locality Boulder and admin area Colorado give "Boulder, Colorado"; if neither is
            // present, the address becomes empty.
            place.address = TextUtils.join(", ", components);
        }
    }
}
