/*
 * Base activity for a map screen that can follow the device's GPS position, warn about nearby
 * parks and show one search marker. The camera position, follow flag, dismissed-warning ids and
 * search title and position survive recreation through the instance-state bundle, which onCreate
 * reads and onSaveInstanceState writes. bindViews wires the controls to listener classes in this
 * package and requests the map asynchronously; MapReadyListener then stores the map and calls
 * onMapSetup. Permission requests go out through handleLocationRequest and come back through
 * onRequestPermissionsResult, which calls handleLocationRequest again with the returned code.
 * While following, each location fix recenters the map and updates the warning banner.
 */
package app.map;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.auth.SettingsStore;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.data.AppUtils;
import app.dialog.MessageDialogFragment;
import app.menu.LongClickHandler;

import app.images.ImageFetcher;

/**
 * Shows a map and handles location following, proximity warnings, and map/search UI
 */
public abstract class BaseMapActivity extends AppCompatActivity implements LocationListener {

    // Attributes
    public boolean following, firstStart;
    /**
     * Park ids whose warning the user closed; onLocationChanged skips these, so a dismissed park
     * is not shown again until the list is cleared.
     */
    public ArrayList viewedIds;
    public Context context;

    /**
     * Last camera target and zoom requested through this class. It is saved and restored, and
     * MapReadyListener moves the new map to it.
     */
    public CameraPosition cameraPosition;

    // UI References
    public TextView warningText, statusText;
    public SearchView searchView;
    public Marker searchMarker;
    public String searchTitle;
    public LatLng searchLatLng;
    public SupportMapFragment mapFragment;
    public GoogleMap map;
    public LinearLayout warningLayout;
    public ImageButton locationButton, warningSettingsButton, warningCloseButton;

    // Self-reference
    public final BaseMapActivity self = this;

    /**
     * Time of the last camera move in milliseconds; scheduleMapUpdate compares against it to defer
     * refreshes.
     */
    public long lastCameraTime = 0L;
    /**
     * True while a delayed retry from scheduleMapUpdate is queued, so at most one retry waits at a
     * time.
     */
    public boolean updatePending = false;
    public SettingsStore filters;
    public MarkerManager markerManager;
    public ImageFetcher imageLoader;

    // Constants
    static final int DEFAULT_ZOOM = 10, TILT_ZOOM = 14;
    /**
     * Bundle keys shared by onCreate and onSaveInstanceState; both sides must use the same key for
     * each value.
     */
    private static final String
            EXTRA_CAMERA = "camera",
            EXTRA_FOLLOW = "follow",
            EXTRA_VIEWED = "viewedIds",
            EXTRA_SEARCH_TITLE = "searchTitle",
            EXTRA_SEARCH_POSITION = "searchLatLng";
    /**
     * Codes passed to handleLocationRequest. Two of them also serve as permission request codes
     * and return through onRequestPermissionsResult.
     */
    protected static final int
            REQ_LOCATION_CENTER = 1501, REQ_LOCATION_FOLLOW = 1502, REQ_CURRENT_LOCATION = 1001,
            REQ_START_FOLLOW = 1002, STOP_FOLLOW = 1003;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        // A saved state means the activity is being recreated; otherwise the camera comes from the
        // launching intent's "camera" extra and the rest starts empty.
        if (state != null) {
            // Retrieve and set data from stored instance state
            cameraPosition = state.getParcelable(EXTRA_CAMERA);

            following = state.getBoolean(EXTRA_FOLLOW);

            viewedIds = state.getIntegerArrayList(EXTRA_VIEWED);

            searchTitle = state.getString(EXTRA_SEARCH_TITLE);

            searchLatLng = state.getParcelable(EXTRA_SEARCH_POSITION);

        } else {
            // Retrieve and set data from intent
            cameraPosition =
                    (CameraPosition) getIntent().getExtras().getParcelable(EXTRA_CAMERA);

            following = false;

            viewedIds = new ArrayList<Integer>(16);

            searchTitle = "";

            searchLatLng = new LatLng(0, 0);
        }

        // True only on a fresh start, when there was no saved state.
        firstStart = state == null;

        context = getBaseContext();

        // With no camera from either source, the start point is the last known location at zoom 8
        // or the fallback point at zoom 3.
        if (cameraPosition == null) {

            LatLng lastLocation = AppUtils.getLastKnownLatLng(context);
            float zoom;

            // assume in the Americas if west of the mid-Atlantic and north of 15 degrees latitude
            if (lastLocation != null && lastLocation.longitude < -50 && lastLocation.latitude > 15) {
                zoom = (float) 8.0;
            } else {
                lastLocation = new LatLng(39.8282, -98.5795); // geographic center of the contiguous United States
                zoom = (float) 3.0;
            }
            cameraPosition = CameraPosition.fromLatLngZoom(lastLocation, zoom);
        }
    }

    @Override
    public final void onLocationChanged(android.location.Location loc) {

        // Updates are ignored unless following is on, so a fix that arrives after follow is turned
        // off does nothing.
        if (loc != null && following) {
            LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLng(position));

            // The warning is on while following; the categories checked for alerts (follow) decide
            // which parks it looks at, and with none checked it stays hidden.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // radius is in km or miles and is converted to meters to match
            // distanceBetween. For example, 5 miles becomes 8046.7 m.
            float radius = (float) filters.radius.getSelectedValue() * (
                    filters.metric.isFlagSet() ? 1000F : 1609.34F
            );
            // The park shown before this fix, kept so the vibration below fires only when the
            // shown park changes.
            Park existing = (Park) warningLayout.getTag();
            List<Park> parks = new ArrayList<>();
            // Walks every alert category bit from 95 down to 0. Each checked category adds its
            // parks that lie within the radius, in category and list order.
            for (int i = 95; i >= 0; --i) {
                if (filters.follow.isBitSet(i)) {
                    MarkerManager manager = markerManager;
                    // indices up to maxRankedType share the ranked list, the others have their own
                    for (Park park : (List<Park>) (i <= manager.maxRankedType
                            ? manager.rankedParks : manager.markersByType.get(i))) {
                        park.updateDistance(position);
                        float[] results = new float[1];
                        Location.distanceBetween(park.getLatLng().latitude, park.getLatLng().longitude,
                                loc.getLatitude(), loc.getLongitude(), results);
                        if (results[0] < radius) {
                            parks.add(park);
                        }
                    }
                }
            }
            // Picks the first park in the collected order whose id has not been dismissed. This is
            // not a distance sort, so with two parks in range the one from the higher category
            // index wins.
            Park closest = null;
            for (Park th : parks) {
                Integer id = th.pkId;
                if (!viewedIds.contains(id)) {
                    closest = th;
                    break;
                }
            }
            if (closest != null) {

                warningLayout.setVisibility(View.VISIBLE);
                warningLayout.setTag(closest);

                LatLng parkPosition = closest.getLatLng();
                boolean metric = filters.metric.isFlagSet();
                float[] results = new float[1];
                Location.distanceBetween(parkPosition.latitude, parkPosition.longitude,
                        position.latitude, position.longitude, results);
                // Converts meters to the chosen unit with one decimal, for example 8046.7 m
                // becomes "5.0 miles" and 2500 m becomes "2.5 km".
                String distance = String.format(Locale.US, "%.1f %s",
                        results[0] * (metric ? 0.001F : 0.000621371F), metric ? "km" : "miles");
                warningText.setText(getString(R.string.combine_with_dash,
                        closest.title, distance));

                // Vibrates for 500 ms when the banner was empty or showed another park; the same
                // park on later fixes stays silent.
                if (vibrator != null && (existing == null || existing.pkId != closest.pkId)) {
                    vibrator.vibrate(500);
                }
            } else {
                // With no park left in range, the banner hides and its tag is cleared, so the next
                // match counts as new and vibrates.
                warningLayout.setVisibility(View.GONE);
                warningLayout.setTag(null);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode,
                                                   @NonNull final String permissions[],
                                                   @NonNull final int[] grantResults) {
        // Only results for fine location are handled. On a grant the my-location layer is turned
        // on, then the request code is passed on so the centering or following that waited for
        // permission goes ahead.
        final int count = permissions.length;
        for (int i = 0; i < count; ++i) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException ignored) {
                    }
                    handleLocationRequest(requestCode);
                } else {
                    // User has rejected the permission. Display a message.
                    Toast.makeText(this, getString(R.string.no_location_access_toast),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            // Checks that Google Play services is present and recent enough; if not, it shows the
            // library's error dialog and notification. Any runtime failure of the check only shows
            // a toast.
            final int code = availability.isGooglePlayServicesAvailable(context, 13400000);
            if (code != ConnectionResult.SUCCESS) {
                availability.showErrorDialogFragment(this, code, 0);
                availability.showErrorNotification(context, code);
            }
        } catch (RuntimeException e) {
            Toast.makeText(context, getString(R.string.error_service_general), Toast.LENGTH_LONG).show();
        }

        // Resumes the GPS updates that onPause stopped; the following flag itself was kept, so
        // follow mode survives going to the background.
        if (following) {
            toggleLocationUpdates(true);
        }
    }

    /**
     * Moves the camera to the last known location and keeps the current zoom. With no known
     * location it asks the user to enable location instead.
     */
    public final void centerOnLastLocation() {

        LatLng lastKnown = AppUtils.getLastKnownLatLng(context);
        if (lastKnown != null) {
            moveCameraTo(lastKnown, cameraPosition.zoom);
        } else {
            // location unknown, ask the user to enable location
            MessageDialogFragment
                    .fromArray(getResources().getStringArray(R.array.dialog_enable_location))
                    .show(getSupportFragmentManager(), "LocationSettingsRequest");
        }
    }

    /**
     * Records the shown park as dismissed, so later location fixes pass over it and may show the
     * next park in range.
     */
    public void closeWarning(View v) {
        Park will_close = (Park) warningLayout.getTag();
        viewedIds.add(will_close.pkId);
        warningLayout.setVisibility(View.GONE);
        warningLayout.setTag(null);
    }

    /**
     * Runs once the map exists. It attaches the camera, info-window and adapter listeners,
     * refreshes the markers, and then stamps lastCameraTime so a refresh asked for within 500 ms
     * is deferred.
     */
    public void onMapSetup() {
        this.map.setOnCameraChangeListener(new CameraChangeListener(this));
        this.map.setOnInfoWindowClickListener(new MarkerInfoClickListener(this));
        this.map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
        this.scheduleMapUpdate();
        this.lastCameraTime = System.currentTimeMillis();
    }

    public void moveToWarning(View v) {
        Park moveTo = (Park) warningLayout.getTag();
        // Following is stopped first, so the next fix does not pull the camera back and the zoom
        // limits of follow mode are lifted before zooming to the park.
        handleLocationRequest(STOP_FOLLOW);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(moveTo.getLatLng(), TILT_ZOOM));
    }

    public void onStatusClicked() {}

    public void openWarningSettings() {}

    @Override
    public void onPause() {
        // Only the GPS listener is removed; following stays true so onResume can restart it.
        if (following) {
            toggleLocationUpdates(false);
        }
        super.onPause();
    }

    @Override
    public final void onProviderDisabled(String provider) {}

    @Override
    public final void onProviderEnabled(String provider) {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes each value under the key that onCreate reads back.
        outState.putParcelable(EXTRA_CAMERA, cameraPosition);
        outState.putBoolean(EXTRA_FOLLOW, following);
        outState.putIntegerArrayList(EXTRA_VIEWED, viewedIds);
        outState.putString(EXTRA_SEARCH_TITLE, searchTitle);
        outState.putParcelable(EXTRA_SEARCH_POSITION, searchLatLng);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Starts/stops location updates and adjusts button or requests permission
     *
     * @param code REQ_CURRENT_LOCATION, REQ_LOCATION_CENTER, REQ_START_FOLLOW,
     *             REQ_LOCATION_FOLLOW, STOP_FOLLOW, other
     */
    public void handleLocationRequest(final int code) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Codes not listed below do nothing.
        switch (code) {
            case REQ_CURRENT_LOCATION:
                // With permission it centers at once; without it the request carries
                // REQ_LOCATION_CENTER, which onRequestPermissionsResult passes back here after a
                // grant.
                if (hasLocationPermission()) {
                    context = getBaseContext();
                    centerOnLastLocation();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQ_LOCATION_CENTER);
                }
                break;
            // Reached after a grant, so no permission check is repeated here.
            case REQ_LOCATION_CENTER:
                context = getBaseContext();
                centerOnLastLocation();
                break;

            case STOP_FOLLOW:
                following = false;
                toggleLocationUpdates(false);
                break;

            // Without permission this asks for it and stops; the grant later returns as
            // REQ_LOCATION_FOLLOW. With permission it falls through to the next case.
            case REQ_START_FOLLOW:
                if (!hasLocationPermission()) {
                    ActivityCompat.requestPermissions(this, permissions, REQ_LOCATION_FOLLOW);
                    break;
                }
                // permission granted, continue as for REQ_LOCATION_FOLLOW
            case REQ_LOCATION_FOLLOW:
                // Following is set before toggleLocationUpdates, which turns it back off if the
                // GPS request throws.
                context = getBaseContext();
                following = true;
                toggleLocationUpdates(true);
                centerOnLastLocation();
                // Centering keeps the old zoom, so this animates to zoom 10, the lower bound that
                // follow mode sets.
                map.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
                break;
        }
    }

    /**
     * Nothing happens while the map is not ready, and then the title and position are not stored
     * either.
     */
    public final void showSearchMarker(final LatLng position, final String title) {
        if (map == null) return;
        searchTitle = title;
        searchLatLng = position;
        // Only one search marker exists; later searches move and retitle it instead of adding
        // more.
        if (searchMarker == null) {
            searchMarker = map.addMarker(new MarkerOptions()
                    .position(position).title(title)
                    .icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
        } else {
            searchMarker.setTitle(title);
            searchMarker.setPosition(position);
        }
        searchMarker.showInfoWindow();
    }

    /**
     * @return true if {@link Manifest.permission#ACCESS_FINE_LOCATION} or
     * {@link Manifest.permission#ACCESS_COARSE_LOCATION} is granted
     */
    public final boolean hasLocationPermission() {
        // Either fine or coarse location counts as granted here, while toggleLocationUpdates asks
        // for the GPS provider and treats a SecurityException as not following.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts and stops getting location updates and adjusts the map and button accordingly
     */
    public final void toggleLocationUpdates(final boolean enabled) {
        // Before the map is ready this returns without starting updates or changing the button.
        if (map == null) {
            return;
        }
        boolean follow = enabled;
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (follow) {
                // Requests GPS fixes every 1000 ms with a 0.01 m minimum move, so nearly every fix
                // reaches onLocationChanged.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 0.01f, this);
            } else {
                manager.removeUpdates(this);
            }
        } catch (SecurityException ignored) {
            // A missing permission leaves the button, the map and following in the non-following state.
            follow = following = false;
        }

        // Follow mode shows a stop icon, disables panning, limits zoom to 10 through 14 and keeps
        // the screen on; leaving it restores zoom 2 through 21, panning and normal screen timeout.
        if (follow) {
            locationButton.setImageResource(R.drawable.ic_stop_black_24dp);
            locationButton.setColorFilter(ContextCompat.getColor(context, R.color.transparent_red));
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.setMinZoomPreference(DEFAULT_ZOOM);
            map.setMaxZoomPreference(14);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            locationButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            locationButton.setColorFilter(ContextCompat.getColor(context, R.color.gray));
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.setMinZoomPreference(2);
            map.setMaxZoomPreference(21);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Performs the views binding and initialization necessary for all Activities using the layout
     * Assumes appropriate IDs exist
     */
    public void bindViews() {
        // Each cast needs a view of that exact type under the given id in the layout.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_controls_map);
        locationButton =
                (ImageButton) findViewById(R.id.map_controls_my_location);
        warningLayout =  (LinearLayout) findViewById(R.id.map_controls_warning_layout);
        warningSettingsButton =
                (ImageButton) findViewById(R.id.map_controls_warning_settings);
        warningCloseButton =
                (ImageButton) findViewById(R.id.map_controls_warning_close);
        warningText = (TextView) findViewById(R.id.map_controls_warning_text);
        statusText = (TextView) findViewById(R.id.map_controls_status);
        searchView = (SearchView) findViewById(R.id.map_controls_search_bar);

        // The search bar, the buttons and the map request are wired only when the layout contains
        // the map fragment.
        if (mapFragment != null) {

            SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            searchView.setOnQueryTextListener(new SearchQueryListener(this));
            searchView.setQueryRefinementEnabled(true);
            searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
            searchView.setSearchableInfo(sm.getSearchableInfo(getComponentName()));

            searchMarker = null;
            // Restores a search marker saved in the bundle; searchTitle must not be null here,
            // which onCreate ensures.
            if (!searchTitle.isEmpty()) {
                showSearchMarker(searchLatLng, searchTitle);
            }

            MapControlsClickListener controlsClickListener = new MapControlsClickListener(this);
            locationButton.setOnClickListener(controlsClickListener);
            warningSettingsButton.setOnClickListener(controlsClickListener);
            warningCloseButton.setOnClickListener(controlsClickListener);
            warningText.setOnClickListener(controlsClickListener);
            statusText.setOnClickListener(controlsClickListener);

            // The touch listener returns false, so the click and long-click listeners set on this
            // button still receive events.
            locationButton.setOnTouchListener(new MapTouchListener(this));

            locationButton.setOnLongClickListener(new LongClickHandler(this));

            mapFragment.getMapAsync(new MapReadyListener(this));
        }
    }

    /**
     * Stores the new camera position and moves the map's camera there if the map is ready
     *
     * @param latLng a {@link LatLng} specifying the new location to display on the map
     * @param zoom   a float specifying the zoom level
     */
    public final void moveCameraTo(@NonNull final LatLng latLng,
                                   final float zoom) {
        // The position is stored even without a map, so MapReadyListener can apply it once the map
        // arrives.
        cameraPosition =
                CameraPosition.fromLatLngZoom(latLng, zoom);
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Goes through the permission check in handleLocationRequest, which asks for permission when
     * it is missing.
     */
    public void recenterMap() {
        handleLocationRequest(REQ_CURRENT_LOCATION);
    }

    public Park findCampground(Marker m) {
        return this.markerManager.findCampground(m);
    }

    public List getCandidates(Park park) {
        return this.markerManager.collectCandidates(park);
    }

    /**
     * Skipped until the map is ready.
     */
    public void refreshMap() {
        if (this.map != null) {
            this.markerManager.setMap(this.map);
        }
    }

    // Refreshes right away unless the camera moved within the last 500 ms; then retries later.
    public final void scheduleMapUpdate() {
        // A refresh runs only once 500 ms have passed since the last camera move. For example,
        // with lastCameraTime 1000 and a call at 1300, a retry is queued; at 1500 the check fails
        // again (1500 is not below 1500), and the second retry at 1700 refreshes.
        if (this.lastCameraTime + 500L < System.currentTimeMillis()) {
            this.refreshMap();
            this.updatePending = false;
        } else if (!this.updatePending) {
            this.updatePending = true;
            // The retry clears the flag first, so it can schedule again if the camera is still moving.
            (new Handler()).postDelayed(() -> {
                // The Handler is bound to the calling thread's looper, so the retry runs on the
                // same thread as the first call.
                this.updatePending = false;
                this.scheduleMapUpdate();
            }, 200L);
        }
    }
}
