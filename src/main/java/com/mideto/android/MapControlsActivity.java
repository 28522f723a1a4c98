/*
 * Base map screen that hosts a Google map with address search, a my-location button, a GPS follow
 * mode and a warning panel. onCreate restores the camera, the follow flag, the viewed warning ids
 * and the search marker's title and position, either from the saved bundle or from the intent
 * extras, and then checks that Play Services is available. initMapView uses the views that
 * findMapViews looks up, so findMapViews has to run first; initMapView wires the listeners and
 * requests the map asynchronously. onMapReadyCallback then sets Map, positions the camera,
 * restores the search marker and follow mode, and finally calls onMapReadyEvent for subclasses.
 * Map stays null until that callback runs, and most methods only guard against that.
 */
package com.mideto.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.database.itemdata;
import com.mideto.android.dialogs.CommonDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapControlsActivity extends AppCompatActivity
        implements LocationListener {
    protected static final String TAG = "MapControls";
    /**
     * Kept so the inner classes, such as GeoDecoding, can check whether the activity is finishing
     * and use it as the toast context.
     */
    protected AppCompatActivity activity = this;
    // Primary UI Elements
    protected SupportMapFragment mapFragment;
    protected GoogleMap Map;
    protected ImageButton myLocationButton;
    // Warning Panel Elements
    protected LinearLayout warningLayout;
    protected ImageButton warningSettings;
    protected ImageButton warningClose;
    protected TextView warningText;
    // Status Panel Elements
    protected TextView statusText;
    // Search Elements
    protected SearchView searchBar;
    // Special Control Variables
    protected Context context;   // require context for SearchView backgrounds
    /**
     * True while follow mode is on; onPause stops the GPS updates without clearing it, so onResume
     * or onMapReady can turn following back on.
     */
    protected boolean follow;
    /**
     * Holds the PkId of each warning the user closed through closeWarning, and is kept across
     * recreation through the saved state.
     */
    protected ArrayList<Integer> viewedIds; // list of viewed warnings
    // Other Variables
    protected CameraPosition camera;
    /**
     * An empty title means there is no search marker, and searchLatLng is then ignored.
     */
    protected String searchTitle;
    protected LatLng searchLatLng;
    /**
     * Null until addSearchMarker runs with a ready map; on recreation it is rebuilt from
     * searchTitle and searchLatLng.
     */
    protected Marker searchMarker;    // Address marker
    /**
     * The Play Services error dialog, if one was built; onDestroy dismisses it.
     */
    protected Dialog dialog;
    protected boolean afterSplash;  // toast service errors on a fresh start

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // These keys must match the ones read back in onCreate; camera holds the last position
        // captured in onPause or the one passed in at start.
        outState.putParcelable("camera", camera);
        outState.putBoolean("follow", follow);
        outState.putIntegerArrayList("viewedIds", viewedIds);
        outState.putString("searchTitle", searchTitle);
        outState.putParcelable("searchLatLng", searchLatLng);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle means the activity is being recreated, for example after a rotation, so
        // the state from before replaces the defaults.
        if (null != savedInstanceState) {
            camera = savedInstanceState.getParcelable("camera");
            follow = savedInstanceState.getBoolean("follow");
            viewedIds = savedInstanceState.getIntegerArrayList("viewedIds");
            searchTitle = savedInstanceState.getString("searchTitle");
            searchLatLng = savedInstanceState.getParcelable("searchLatLng");
        } else {
            // A fresh start requires the intent to carry an extras bundle; if the "camera" entry
            // is missing, camera is null and onMapReady centres on the last known location
            // instead.
            camera = getIntent().getExtras().getParcelable("camera");
            follow = false;
            viewedIds = new ArrayList<>(16);
            searchTitle = "";
            // searchTitle is empty, so this position is never drawn until a search sets it.
            searchLatLng = new LatLng(0, 0);
        }
        // On recreation only the dialog is shown again, not the toast.
        afterSplash = (null == savedInstanceState);
        context = getBaseContext();
        // Returns null when the services are available, so nothing is shown in that case.
        dialog = getServicesAvailabilityDialog(afterSplash);
        if (null != dialog) dialog.show();
    }

    /**
     * Generate a dialog if Google Play Services is not available.
     * @param toast boolean toast while generating dialog.
     * @return Dialog which should be shown if not null.
     */
    private Dialog getServicesAvailabilityDialog(boolean toast) {
        // Stays null on success and when the check itself throws, so the caller shows no dialog in
        // those cases.
        Dialog dialog = null;
        int error;
        String status;

        try {
            error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (error != ConnectionResult.SUCCESS) {
                // The fallback text is the error_service_code string followed by the numeric code;
                // the four named cases replace it, and the default case appends the general
                // message to it.
                status = getString(R.string.error_service_code) + String.valueOf(error);

                // Choose more descriptive message, where possible.
                switch (error) {
                    case ConnectionResult.SERVICE_DISABLED:
                        status = getString(R.string.error_service_disabled);
                        break;
                    case ConnectionResult.SERVICE_INVALID:
                        status = getString(R.string.error_service_invalid);
                        break;
                    case ConnectionResult.SERVICE_MISSING:
                        status = getString(R.string.error_service_missing);
                        break;
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        status = getString(R.string.error_service_version);
                        break;
                    default:
                        status += " " + getString(R.string.error_service_general);
                }
                if (toast) Toast.makeText(this, status, Toast.LENGTH_LONG).show();

                // Request code 1 is passed to the library dialog; when the library offers no
                // dialog for this code, a plain alert with the same status text and an OK button
                // is built instead.
                dialog = GooglePlayServicesUtil.getErrorDialog(error, this, 1);
                if (null == dialog) {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                    mBuilder.setTitle(getString(R.string.error_service_title));
                    mBuilder.setMessage(status);
                    mBuilder.setPositiveButton(getString(R.string.okay_button), null);
                    dialog = mBuilder.create();
                }
                // Back and touches outside the dialog do not close it; the fallback alert's OK
                // button, which has no listener, still dismisses it.
                dialog.setCancelable(false);
            }
        } catch (RuntimeException ignore) {
            // The availability check itself failed.
            status = getString(R.string.error_service_general);
            // This toast is shown even on recreation, because the toast flag is not consulted
            // here.
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
        }
        return dialog;
    }// getServicesAvailabilityDialog

    /**
     * This should be overloaded with additional find views.
     * <code>super.findMapViews();</code>
     */
    public void findMapViews() {
        // Looks views up in the current content view, so the layout with these ids has to be set
        // before this runs, or the fields stay null.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_controls_map);
        myLocationButton = (ImageButton) findViewById(R.id.map_controls_my_location);

        warningLayout = (LinearLayout) findViewById(R.id.map_controls_warning_layout);
        warningSettings = (ImageButton) findViewById(R.id.map_controls_warning_settings);
        warningClose = (ImageButton) findViewById(R.id.map_controls_warning_close);
        warningText = (TextView) findViewById(R.id.map_controls_warning_text);
        statusText = (TextView) findViewById(R.id.map_controls_status);

        // Below Ice Cream Sandwich searchBar stays null; initMapView and mapLoadedCallback repeat
        // the same version check before they use it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            searchBar = (SearchView) findViewById(R.id.map_controls_search_bar);
    }

    /**
     * <p>This preforms a standard initialization of map view controls,
     *  listeners and loading map fragment</p>
     */
    public void initMapView() {
        android.view.View.OnClickListener onClick;
        android.app.SearchManager searchManager;

        // Without the map fragment nothing is wired and the map is never requested, so Map stays
        // null and the map-dependent methods do nothing.
        if (null != mapFragment) {    // Sanity check
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                searchManager = (android.app.SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
                searchBar.setOnQueryTextListener(new onQueryTextListener());
                searchBar.setQueryRefinementEnabled(true);
                searchBar.setOnQueryTextFocusChangeListener(new onQueryTextFocusChangeListener());
                // Takes the search configuration registered for this activity's own component.
                searchBar.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
            searchMarker = null;
            // Map is normally still null at this point, so this call does nothing and onMapReady
            // repeats it once the map exists.
            if (!searchTitle.isEmpty()) addSearchMarker(searchLatLng, searchTitle);
            // A single listener serves all five views and dispatches on the view id.
            onClick = new onClickListener();
            myLocationButton.setOnClickListener(onClick);
            warningSettings.setOnClickListener(onClick);
            warningClose.setOnClickListener(onClick);
            warningText.setOnClickListener(onClick);
            statusText.setOnClickListener(onClick);
            // The touch listener returns false, so the click and long-click listeners on the same
            // button still receive the gesture.
            myLocationButton.setOnTouchListener(new myLocationOnTouchListener());
            myLocationButton.setOnLongClickListener(new myLocationLongClickListener());
            // The map arrives later on onMapReadyCallback; until then Map is null.
            mapFragment.getMapAsync(new onMapReadyCallback());
        }
    }

    /**
     * <b>This should be overloaded in place of onMapReady!!</b>
     * Map has been loaded and initial controls have been setup.
     * <p>Add map listeners, set more control settings. </p>
     */
    protected void onMapReadyEvent() {
        // override with any additional set up.
    }

    /**
     * Returns null when no search has placed a marker or after delSearchMarker.
     */
    public LatLng getSearchLocation(){
        return (searchMarker != null) ? searchMarker.getPosition() : null;
    }

    /**
     * Before the map is ready this does nothing at all, not even storing the title and position;
     * later calls move and rename the one existing marker instead of adding another.
     */
    public void addSearchMarker(LatLng mLatLng, String mTitle){
        if (null != Map) {
            searchTitle = mTitle;
            searchLatLng = mLatLng;
            if (searchMarker == null) {
                searchMarker = Map.addMarker(new MarkerOptions()
                        .position(mLatLng)
                        .title(mTitle) // Address
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

                searchMarker.showInfoWindow();
            } else {
                searchMarker.setTitle(mTitle);
                searchMarker.setPosition(mLatLng);
                searchMarker.showInfoWindow();
            }
        }
    }

    /**
     * Clearing the title is what stops the marker being restored after recreation; the stale
     * position is kept but ignored.
     */
    public void delSearchMarker(){
        if (null != Map && null != searchMarker) {
            searchTitle = "";
            searchMarker.remove();
            searchMarker = null;
        }
    }

    /**
     * Get current user GPS location
     * @return LatLng Location OR null if no location available.
     */
    public LatLng getMyLocation() {
        // Asks for the best provider at coarse accuracy, including disabled ones (enabledOnly is
        // false), and returns only its cached last fix; it does not wait for a new one.
        Criteria crit;
        LocationManager locationManager;
        String provider;
        Location Location = null;

        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        if (null != locationManager) {
            try {
                crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_COARSE);
                provider = locationManager.getBestProvider(crit, false);
                Location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) { }
        }
        return (Location != null) ? new LatLng(Location.getLatitude(), Location.getLongitude()) : null;
    }// getMyLocation

    protected void onSettingsClick(android.view.View view) { // override with code if/when needed...
    }

    protected void onStatusClick(android.view.View view) { // override with code if/when needed...
    }

    /**
     * If a location is found, Map has to be non-null; otherwise a CommonDialog is shown that asks
     * the user to enable location.
     */
    protected void moveToMyLocation() {
        LatLng latlng;

        latlng = getMyLocation();
        if (null != latlng) {
            Map.moveCamera(CameraUpdateFactory.newLatLng(latlng));
        }
        else {  // Send to system settings dialog
            CommonDialog mdiag;
            mdiag = CommonDialog.newInstance(
                    getResources().getStringArray(R.array.dialog_enable_location),
                    0, CommonDialog.ACTION_ENABLE_LOCATION, DialogInterface.BUTTON_POSITIVE);
            mdiag.show(getSupportFragmentManager(), "LocationSettingsRequest");
        }
    }// moveToMyLocation

    /**
     * Call just after follow var is changed to enable following in onResume
     * @param followMe boolean is follow mode on?
     */
    private void followMyLocation(boolean followMe){
        // Turning follow on registers this activity for GPS updates every 1000 ms or every 0.01 m
        // of movement, locks scrolling and clamps the zoom to the range 10 to 14. Turning it off
        // removes the updates and restores scrolling and the zoom range 2 to 21. Map and
        // myLocationButton must already be set.
        LocationManager mLocationManager;

        mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        if (followMe) {
            mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                    1000, (float) 0.01, this);
            myLocationButton.setImageResource(R.drawable.ic_stop_black_24dp);
            myLocationButton.setColorFilter(ContextCompat.getColor(context, R.color.transparent_red));
            Map.getUiSettings().setScrollGesturesEnabled(false);
            Map.setMinZoomPreference(10);
            Map.setMaxZoomPreference(14);
        }else{
            mLocationManager.removeUpdates(this);
            myLocationButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            myLocationButton.setColorFilter(ContextCompat.getColor(context, R.color.gray));
            Map.getUiSettings().setScrollGesturesEnabled(true);
            Map.setMinZoomPreference(2);
            Map.setMaxZoomPreference(21);
        }
    }// followMyLocation

    /**
     * <code>onFollowingLocationChangedEvent(LatLng latlng)</code>
     * <br/> This is called in onLocationChanged
     * @param  latlng LatLng
     */
    protected void onFollowingLocationChangedEvent(LatLng latlng) {
        // override with any additional follow mode changed actions.
    }

    /**
     * The panel's tag must hold the itemdata of the shown warning. Follow mode is switched off
     * first, because it locks scrolling and would pull the camera back to the user.
     */
    public void moveToWarning(android.view.View view){
        itemdata warn;

        warn = (itemdata) warningLayout.getTag();
        follow = false;
        followMyLocation(false);
        Map.animateCamera(CameraUpdateFactory.newLatLngZoom(warn.getLatLng(), 14));
    }//moveToWarning

    /**
     * Expects the panel's tag to hold the shown warning; the tag is cleared afterwards, so a
     * second call before a new warning is set would find no item.
     */
    public void closeWarning(android.view.View view){
        itemdata warn;

        warn = (itemdata) warningLayout.getTag();
        viewedIds.add(warn.PkId);
        warningLayout.setVisibility(android.view.View.GONE);
        warningLayout.setTag(null);
    }

    /**
     * Handles location updates while in follow mode.
     * <p><i>Manifest.permission.ACCESS_FINE_LOCATION or Manifest.permission.ACCESS_COARSE_LOCATION</i></p>
     */
    @Override
    public void onLocationChanged(Location location) {
        // Updates that arrive after follow has been cleared are ignored, even if the listener is
        // still registered.
        if (follow && null != location) {
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            Map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            onFollowingLocationChangedEvent(latlng);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    /**
     * end LocationListener Interface
     */

    @Override
    public void onPause() {
        // Saving the camera here lets onMapReady and the saved state bring the view back to where
        // the user left it.
        CameraPosition cpos = null;

        if (null != Map)
            cpos = Map.getCameraPosition();
        if (cpos != null) camera = cpos;
        // Only the GPS updates stop; follow stays true, so onResume starts following again.
        if (follow && null != Map) followMyLocation(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the map is ready, onMapReady starts following instead.
        if (follow && null != Map) followMyLocation(true);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (null != dialog) dialog.dismiss();
        super.onDestroy();
    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class onQueryTextListener implements android.widget.SearchView.OnQueryTextListener {
        /**
         * Clearing the query text also removes the search marker.
         */
        public boolean onQueryTextChange(String search){
            if (search.isEmpty())
                delSearchMarker();
            return true;
        }
        public boolean onQueryTextSubmit(String search){
            // Each submit starts a new geocoding task off the UI thread, and the result is handled
            // in onPostExecute.
            new GeoDecoding().execute(search);
            return true;
        }
    }// onQueryTextListener

    /**
     * Show Map on Map Loaded / Ready
     */
    private class mapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
        @Override
        public void onMapLoaded() {
            // The search bar is shown only once the map has finished loading.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                if (null != searchBar) searchBar.setVisibility(View.VISIBLE);
        }
    }// mapLoadedCallback

    private class onQueryTextFocusChangeListener implements android.view.View.OnFocusChangeListener {
        @Override
        public void onFocusChange(android.view.View view, boolean b) {
            // The background is more opaque while the search field has focus and lighter when it
            // loses focus.
            int id = b ? R.color.transparent_white : R.color.transparent_light_white;
            searchBar.setBackgroundColor(ContextCompat.getColor(context, id));
        }
    }// onQueryTextFocusChangeListener

    /**
     * Sets up the map controls and initial camera once the map is ready.
     */
    private class onMapReadyCallback implements OnMapReadyCallback {
        public void onMapReady(GoogleMap googleMap) {
            // The first point where Map is set; every other guard on Map depends on this
            // assignment.
            Map = googleMap;
            if (null != Map) {
                Map.setMyLocationEnabled(true);
                Map.setOnMapLoadedCallback(new mapLoadedCallback());
                Map.getUiSettings().setZoomControlsEnabled(true);
                Map.getUiSettings().setMyLocationButtonEnabled(false);
                Map.getUiSettings().setRotateGesturesEnabled(false);
                // A restored camera keeps its target and zoom but not its tilt or bearing; without
                // one, the last known location is used at zoom 10, and with neither the map keeps
                // its default camera.
                if (null != camera) {
                    Map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom));
                } else { // Location preferences
                    LatLng latlng = getMyLocation();
                    if (null != latlng) {
                        Map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10));
                    }
                }
                // A search marker or follow mode restored with the instance state needs Map.
                if (!searchTitle.isEmpty()) addSearchMarker(searchLatLng, searchTitle);
                if (follow) followMyLocation(true);
                onMapReadyEvent();  // Finally, tell children classes that Map is ready.
            }
        }
    }// onMapReadyCallback

    private class GeoDecoding extends AsyncTask<String, Integer, List<Address>> {
        @Override
        protected List<Address> doInBackground(String... search) {
            Geocoder geo;
            List<Address> addresses = null;

            // Results are requested in the US locale, with at most one match.
            geo = new Geocoder(getBaseContext(), Locale.US);
            try {
                addresses = geo.getFromLocationName(search[0], 1);
            }catch(IOException e) {}
            return addresses;
        }// doInBackground

        @Override
        protected void onPostExecute(List<Address> addresses){
            super.onPostExecute(addresses);
            Address address;
            LatLng latlng;
            String title;

            // The result can arrive after the user has left the screen, and in that case it is
            // dropped.
            if (null != activity && !activity.isFinishing()) {
                if (null != addresses) {
                    // An empty list means the lookup worked but found no match, which is reported
                    // differently from a null result.
                    if (addresses.size() == 0) {            //success but no list
                        Toast.makeText(activity, "Not found", Toast.LENGTH_SHORT).show();
                    } else {            //success with list
                        address = addresses.get(0);
                        latlng = new LatLng(address.getLatitude(), address.getLongitude());
                        // An index of -1 means the address has no lines.
                        title = (address.getMaxAddressLineIndex() == -1) ?
                                "Unknown address!" : address.getAddressLine(0);
                        addSearchMarker(latlng, title);
                        // If the map is not ready, the marker is not placed and the camera is not
                        // moved, but the found toast is still shown.
                        if (null != Map) {
                            Map.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                            searchBar.clearFocus();
                        }
                        Toast.makeText(activity, "Found: " + title, Toast.LENGTH_LONG).show();
                    }
                } else {    // Network error
                    Toast.makeText(activity, getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }// GeoDecoding

    /**
     * Follow Location Long Click Listener
     */
    private class myLocationLongClickListener implements android.view.View.OnLongClickListener {
        @Override
        public boolean onLongClick(android.view.View view) {
            // A long press toggles follow mode. Turning it on first jumps to the last known
            // location at zoom 10, which lies inside the 10 to 14 range that followMyLocation then
            // sets. Returning true consumes the press, so no click follows it.
            follow = !follow;
            if (follow) {
                moveToMyLocation();
                Map.animateCamera(CameraUpdateFactory.zoomTo(10));
            }
            followMyLocation(follow);
            return true;
        }
    }// myLocationLongClickListener

    /**
     * Primary onClick Listener
     */
    private class onClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(android.view.View view) {
            int id = view.getId();
            switch (id){
                case R.id.map_controls_warning_settings:
                    onSettingsClick(view);
                    break;
                case R.id.map_controls_warning_text:
                    moveToWarning(view);
                    break;
                case R.id.map_controls_warning_close:
                    closeWarning(view);
                    break;
                case R.id.map_controls_my_location:
                    // A short tap while following turns following off; otherwise it moves the
                    // camera to the last known location once.
                    if (follow){
                        follow = false;
                        followMyLocation(follow);
                    }else moveToMyLocation();
                    break;
                case R.id.map_controls_status:
                    onStatusClick(view);
                    break;
            }// end switch view id
        }
    }// onClickListener

    /**
     * Follow Location Touch Listener
     */
    private class myLocationOnTouchListener implements android.view.View.OnTouchListener {
        @Override
        public boolean onTouch(android.view.View view, MotionEvent motionEvent) {
            // Gives pressed feedback by changing the background colour on press and on release;
            // returning false leaves the event for the click handlers.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_gray));
                    break;
                case MotionEvent.ACTION_UP:
                    view.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.transparent_white));
                    break;
            } //end switch e.action
            return false;
        }
    }// myLocationOnTouchListener
}// MapControlsActivity
