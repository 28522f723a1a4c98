/*
 * Holds the parameters of a location search and works out where the search should be centred. The
 * origin field picks the location source in resolveLocation. The instance is written to a Parcel
 * as a single Bundle, and CREATOR comes from a shared factory.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.data.AppUtils;
import app.login.ParcelFactory;

public final class SearchOptions implements Parcelable {

    public static final Creator<SearchOptions> CREATOR = new ParcelFactory(28);
    public boolean proEnabled;
    public LatLngBounds bounds;
    public LatLng searchLocation;
    public int origin;
    public int limit;
    public int appearance;
    public int pageCount;
    public int resultCount;

    public SearchOptions() {
        proEnabled = false;
        origin = 0;
        // Both constructors start with a limit of 20 results.
        limit = 20;
        appearance = -1;
    }

    public SearchOptions(boolean proEnabled, LatLngBounds bounds, LatLng searchLocation, int origin, int appearance) {
        this.proEnabled = proEnabled;
        this.bounds = bounds;
        this.searchLocation = searchLocation;
        this.origin = origin;
        limit = 20;
        this.appearance = appearance;
    }

    /**
     * Origin 0 uses the device's last known position, and 1 uses only searchLocation, which may be
     * null. Origin 2 prefers searchLocation and falls back to the last known position, and any
     * other origin yields null.
     */
    public LatLng resolveLocation(Context context) {
        switch (origin) {
            case 0:
                return AppUtils.getLastKnownLatLng(context);
            case 1:
                return searchLocation;
            case 2:
                if (searchLocation != null) {
                    return searchLocation;
                }
                return AppUtils.getLastKnownLatLng(context);
            default:
                return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int f) {
        // Only these six fields are bundled, under fixed string keys; pageCount and resultCount
        // are not written.
        Bundle bundle = new Bundle();
        bundle.putBoolean("pro", proEnabled);
        bundle.putParcelable("bounds", bounds);
        bundle.putParcelable("search", searchLocation);
        bundle.putInt("origin", origin);
        bundle.putInt("limit", limit);
        bundle.putInt("appearance", appearance);
        parcel.writeBundle(bundle);
    }

}
