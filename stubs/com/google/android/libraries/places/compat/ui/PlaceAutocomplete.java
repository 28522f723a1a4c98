// Stand-in for the Google Places compatibility library's PlaceAutocomplete (places-compat): the
// autocomplete screen is a Google service, so build() only makes the request intent, and
// getPlace() returns the place its result intent carries. A result intent carries the place as the
// extras EXTRA_NAME (String), EXTRA_ADDRESS (String) and EXTRA_LATLNG (LatLng), and an error result
// (result code 2) its message as EXTRA_STATUS (String).
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

public final class PlaceAutocomplete {
    public static final String ACTION = "com.google.android.libraries.places.compat.AUTOCOMPLETE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_BOUNDS = "bounds";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_LATLNG = "latlng";
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS),
                (LatLng) intent.getParcelableExtra(EXTRA_LATLNG));
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent.getStringExtra(EXTRA_STATUS));
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(int mode) {
            intent.putExtra(EXTRA_MODE, mode);
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            intent.putExtra(EXTRA_BOUNDS, bounds);
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(intent);
        }
    }
}
