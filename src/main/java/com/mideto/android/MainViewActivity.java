/*
 * The main map screen with a side drawer, driven by state inherited from DrawerMapActivity (map,
 * filters, markerManager, drawerAdapter, context). rebuildDrawer fills the drawer from the
 * settings held in filters. onItemClick sends each drawer tap to another screen, and
 * onActivityResult handles the results of those screens by request code. onResume checks free
 * storage and, on a new calendar day, counts the day and may show one alert read from the JSON in
 * filters.configs. onPause writes the camera position back into filters, and the settings are
 * saved with saveOptions.
 */
package com.mideto.android;

import app.map.DrawerMapActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.AuthHelper;

import app.fenlenix.Park;
import app.fenlenix.SearchResults;

import app.data.AppUtils;
import app.data.ParkCatalog;

import app.dialog.ActionCallbacks;
import app.dialog.MessageDialogFragment;
import app.dialog.StringListener;

import app.menu.ServerCommandTask;
import app.menu.LongClickHandler;
import app.menu.PlannerRow;

import app.weather.ForecastRequest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseUser;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewActivity extends DrawerMapActivity implements StringListener, ActionCallbacks {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Set in onCreate from the layout and given the same long-click handler as the list button.
     */
    public Button optionsButton;
    public Button terrainButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the layout cannot be set, a toast is shown and the activity finishes before any store
        // is read, which is why onDestroy checks markerManager for null.
        try {
            setContentView(R.layout.main_view_activity);
        } catch (SecurityException x) {
            Toast.makeText(this, getString(R.string.error_service_general), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        terrainButton = (Button) findViewById(R.id.main_view_terrain);
        optionsButton = (Button) findViewById(R.id.main_view_options);

        Button listButton = (Button) findViewById(R.id.main_view_listing);


        // One LongClickHandler instance, built with this activity, serves all three buttons.
        View.OnLongClickListener longClickListener = new LongClickHandler(this);

        listButton.setOnLongClickListener(longClickListener);
        terrainButton.setOnLongClickListener(longClickListener);
        optionsButton.setOnLongClickListener(longClickListener);

        // The image loader and both stores are read before bindViews runs.
        imageLoader = AppUtils.getImageLoader(this);
        markerManager = AppUtils.getParkingDataStore(context);
        filters = AppUtils.getSettingsStore(context);

        bindViews();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handler sees every result, including cancelled ones; only RESULT_OK results go
        // on to the request-code switch below.
        handleActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // Result of the options screen started by button_options; runs the same refresh
            // sequence as onDataChanged, without the search step.
            case 5002:
                updateSplitLayout();
                updateFilters();

                rebuildDrawer();
                reloadResultList();
                break;
            // Result of AddPlaceActivity, which is chained from case 5004; when a Park comes back
            // under "item", the camera moves to it at zoom 15, and the server task runs either
            // way.
            case 5003: {
                Park place = (Park) data.getExtras().getParcelable("item");

                if (place != null)
                    moveCameraTo(place.getLatLng(), 15f);

                new ServerCommandTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            // Result of CoordinatesActivity, which button_add_place opens with the camera target;
            // the chosen point comes back as "lat" and "lng" doubles.
            case 5004: {
                Bundle bundle = data.getExtras();

                LatLng placeLatLng = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));

                // Coordinates are stored as integer micro-degrees.
                Park place = new Park();
                // The cast truncates toward zero rather than rounding; for example, 12.5 degrees
                // becomes 12500000.
                place.lat = (int) (placeLatLng.latitude * 1E06);
                place.lng = (int) (placeLatLng.longitude * 1E06);

                // Requesting 5003 sends the add-place result back to the case above; the zero
                // transitions turn off the animation between screens.
                startActivityForResult(AddPlaceActivity.createIntent(context, place), 5003);
                overridePendingTransition(0, 0);

                new ServerCommandTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            // Result of the sign-in flow that AuthHelper.startSignIn starts with 5005, from the
            // profile row or the "sign-in" text command; after initUser(null) the profile screen
            // opens.
            case 5005:
                filters.initUser(null);
                startActivity(ProfileActivity.createIntent(self, 0, 0));
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open drawer; otherwise the whole task goes to the background
        // instead of finishing this activity.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START, true);
                return;
            }
        }
        moveTaskToBack(true);
    }

    @Override
    public final void onDestroy() {
        // Clears the update flag and camera timestamp so that no later work on them sees values
        // from this instance.
        updatePending = false;
        lastCameraTime = 0L;

        // A screen finished in onCreate before the stores were read has no markers to clear.
        if (markerManager != null) {
            markerManager.clearMarkers();
            markerManager.removeMarkers(0, 96);
            markerManager.loadedTiles.clear();
        }

        super.onDestroy();
    }

    /**
     * Without the prime flag and without sign-in, a sign-in prompt is shown. With saved favorites,
     * the list screen opens with "favorites" set to true. With no favorites, a dialog appears only
     * when verifyEmpty is true; otherwise nothing happens. The drawer's favorites row passes true.
     */
    public final void showFavorites(boolean verifyEmpty) {
        if (filters.prime.isFlagSet() || filters.isSignedIn()) {
            if (!filters.userCache.favoriteIds.isEmpty()) {
                SearchResults results = new SearchResults(context,
                        markerManager.reorderPlaces(filters.userCache.favoriteIds),
                        markerManager.buildRequest(filters, searchMarker));

                results.sortMode = -1;

                Intent intent = new Intent(context, ListViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("items", results);
                bundle.putBoolean("favorites", true);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else if (verifyEmpty) {
                MessageDialogFragment.fromArray(getResources().getStringArray(R.array.dialog_empty_favorites))
                        .show(getSupportFragmentManager(), "EmptyFavorites");
            }
        } else {
            MessageDialogFragment.fromArray(getResources().getStringArray(R.array.dialog_ask_to_sign_in))
                    .show(getSupportFragmentManager(), "AskToSignIn");
        }
    }

    public void OpenNavDrawer(View view) {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public final void onDataChanged() {
        searchFenlenix();

        updateSplitLayout();
        updateFilters();

        rebuildDrawer();
        reloadResultList();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case R.id.button_add_place:
                if (map != null && map.getCameraPosition() != null) {
                    closeDrawerIfOpen(false);

                    String title = getString(R.string.add_place_coordinates);
                    // The current camera target is the starting point offered on the coordinates
                    // screen.
                    final LatLng target = map.getCameraPosition().target;

                    startActivityForResult(CoordinatesActivity.createIntent(context, title, target, false), 5004);
                    break;
                }
                return;
            case R.id.button_faq: {
                String title = getString(R.string.faq);
                // The FAQ address is filled in with the device type and the display value of the
                // prime setting.
                String url = getString(R.string.url_faq, AppUtils.getDeviceType(this), filters.prime.getDisplayValue());

                startActivity(WebpageActivity.createIntent(context, title, url));
                return;
            }
            case R.id.button_favorites:
                showFavorites(true);
                return;
            case R.id.button_feedback: {
                // ACTION_SENDTO with a mailto Uri limits the choice to mail apps; the subject
                // comes from resources and the body starts empty.
                Intent startIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@feedback.example"));

                String subject = getString(R.string.email_feedback);
                startIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                startIntent.putExtra(Intent.EXTRA_TEXT, "");

                startActivity(Intent.createChooser(startIntent, null));
                return;
            }
            case R.id.button_options: {
                // The options screen receives 1 when the prime flag is clear and 2 when it is set.
                int profileType = !filters.prime.isFlagSet() ? 1 : 2;
                Intent optionsIntent = OptionsActivity.newIntent(context, profileType);
                startActivityForResult(optionsIntent, 5002);
                return;
            }
            case R.id.button_overnight:
                if (map != null) {
                    closeDrawerIfOpen(false);

                    // A quick search starts at the current camera position; the flag and the int
                    // array are handed to QuickSearchActivity as they are.
                    Intent searchIntent = QuickSearchActivity.createIntent(context, getString(R.string.overnight_parking),
                            map.getCameraPosition(), 1L, new int[]{0, Integer.MAX_VALUE, Integer.MAX_VALUE});
                    startActivity(searchIntent);
                    break;
                }
                return;
            case R.id.button_planner: {
                Intent plannerIntent = new Intent(context, TripPlannerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("newStop", null);
                plannerIntent.putExtras(bundle);
                // CLEAR_TOP brings an existing planner instance to the front instead of stacking a
                // second one; "newStop" is passed explicitly as null.
                plannerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                // Code 5001 has no case in the switch of onActivityResult, so only
                // handleActivityResult receives this result.
                startActivityForResult(plannerIntent, 5001);
                break;
            }
            case R.id.button_pro: {
                String title = getString(R.string.pro);
                String url = getString(R.string.url_pro, AppUtils.getDeviceType(this), filters.prime.getDisplayValue());

                Intent proIntent = new Intent(context, ProVersionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("url", url);
                proIntent.putExtras(bundle);
                startActivity(proIntent);
                return;
            }
            case R.id.button_profile:
                // A signed-in user goes straight to the profile; otherwise sign-in starts with
                // 5005, whose OK result opens the profile from onActivityResult.
                if (filters.isSignedIn()) {
                    Intent intent = ProfileActivity.createIntent(self, 0, 0);
                    startActivity(intent);
                    return;
                }
                AuthHelper.startSignIn(this, 5005);
                return;
            case R.id.button_rate_app:
                // The store link resource is formatted with this app's package name.
                AppUtils.openUri(self, Intent.ACTION_VIEW, getString(R.string.appstore_link, getPackageName()));
                return;
            case R.id.button_rvdump:
                if (map != null) {
                    closeDrawerIfOpen(false);

                    Intent searchIntent = QuickSearchActivity.createIntent(context, getString(R.string.dump_station),
                            map.getCameraPosition(), 16384L, new int[]{0, 0, Integer.MAX_VALUE});
                    startActivity(searchIntent);
                    break;
                }
                return;
            case R.id.button_tell_friends: {
                String chooserTitle = getString(R.string.tell_friends);
                String subject = getString(R.string.share_subject);
                String text = getString(R.string.share_text);

                startActivity(AppUtils.createShareIntent(chooserTitle, subject, text));
                return;
            }
            case R.id.button_traffic:
                if (map != null) {
                    int toastId;

                    // Flips the traffic layer, and the toast names the new state; the drawer is
                    // closed afterwards with the argument true, unlike the other rows, which pass
                    // false.
                    if (map.isTrafficEnabled()) {
                        map.setTrafficEnabled(false);
                        toastId = R.string.traffic_off_toast;
                    } else {
                        map.setTrafficEnabled(true);
                        toastId = R.string.traffic_on_toast;
                    }

                    Toast.makeText(self, getString(toastId), Toast.LENGTH_SHORT).show();

                    closeDrawerIfOpen(true);
                }
                return;
            case R.id.button_weather:
                // Weather goes through handleLocationRequest so that the location permission is
                // checked first.
                handleLocationRequest(5010);
                return;
            default:
                // Any id not listed here is left to the base class.
                super.onItemClick(parent, view, position, id);
                return;
        }

        overridePendingTransition(0, 0);
    }

    @Override
    public final void onResume() {
        // Free bytes are the available block count times the block size; the cast to long before
        // multiplying keeps the product from overflowing int. Example: 2000 blocks of 4096 bytes
        // give 8192000 bytes, so missingSpace is 10485760 - 8192000 = 2293760 and the dialog shows
        // that size.
        File dataDirectory = Environment.getDataDirectory();
        StatFs fs = new StatFs(dataDirectory.getPath());
        // Bytes still missing to reach 10 MB of free storage.
        long missingSpace = 10485760L - (long) fs.getAvailableBlocks() * fs.getBlockSize();

        // While the low-space dialog is shown on a first start, the daily check below is skipped
        // for this resume.
        if (firstStart && (missingSpace > 0L)) {
            MessageDialogFragment.fromFormat(getResources().getStringArray(R.array.dialog_low_disk_space), AppUtils.formatFileSize(missingSpace))
                    .show(getSupportFragmentManager(), "LowDiskSpace");
        } else {
            // Locale.US keeps the digits ASCII, so the stored string compares equal on later days
            // in any device locale.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

            // On the very first run the date is recorded and the day counter starts at 0, with no
            // alert checked.
            if (filters.date.isEmpty()) {
                filters.date = today;
                filters.days = 0;
                filters.saveOptions();

                new ServerCommandTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (!filters.date.equals(today)) {
                filters.date = today;
                // The counter goes up by one for each resume on a new date, not by the number of
                // days elapsed, so a gap of several days still adds only 1.
                filters.days += 1;

                int days = filters.days;
                String json = filters.configs;
                // Now in seconds, rounded to the nearest; for example, 12345678 ms gives 12346,
                // which is compared with the alert's "start" and "expire" values.
                long now = Math.round(System.currentTimeMillis() * 0.001);

                // Pick the first active alert from the stored configuration.
                Bundle bundle = null;
                // Any JSONException, such as a bad configs string, a missing "alerts" array or a
                // field of the wrong type, ends the scan with bundle still null, so no dialog is
                // shown, but the options are still saved and the server task still runs.
                try {
                    JSONObject config = new JSONObject(json);
                    JSONArray alerts = config.getJSONArray("alerts");

                    // The first alert that passes every check below is used, and the loop breaks;
                    // later alerts wait for another day.
                    for (int index = 0; index < alerts.length(); index++) {
                        JSONObject alert = alerts.getJSONObject(index);

                        if (!alert.has("id")) {
                            continue;
                        }
                        String alertId = alert.getString("id");

                        // An alert without the fields its dialog reads is skipped, as one without
                        // an id is, so the scan goes on to the next.
                        if (!alert.has("buttons") || !alert.has("actions") || !alert.has("title") || !alert.has("message")) {
                            continue;
                        }

                        long expiredFor;
                        // An alert is skipped only once now is past "expire"; for example, expire
                        // 1000 and now 1001 give expiredFor 1, so it is skipped, while now 1000
                        // still shows it.
                        if (alert.has("expire") && (expiredFor = now - alert.getLong("expire")) > 0L) {
                            continue;
                        }

                        long startsIn;
                        // Likewise, the alert is shown from the second "start" is reached onward.
                        if (alert.has("start") && (startsIn = alert.getLong("start") - now) > 0L) {
                            continue;
                        }

                        if (alert.has("condition")) {
                            // The condition is a list of key=value pairs joined by "&". Pairs
                            // without "=" and keys other than maxbuild and every are ignored, and
                            // every known key must hold. Example: with "maxbuild=120&every=2",
                            // build 118 on day 3 gives 118 <= 120, and 3 % 2 equals 1 % 2, so the
                            // alert matches.
                            String[] conditions = alert.getString("condition").split("&");
                            boolean matches = true;

                            for (String condition : conditions) {
                                int separator = condition.indexOf("=");
                                if (separator == -1) {
                                    continue;
                                }

                                String key = condition.substring(0, separator);
                                String value = condition.substring(separator + 1);

                                int number = 0;
                                try {
                                    number = Integer.parseInt(value);
                                } catch (NumberFormatException ignored) {
                                }

                                if ("maxbuild".equals(key)) {
                                    // A non-numeric maxbuild parses to 0 and then passes only when
                                    // appVersionCode is 0 or less.
                                    matches = matches && filters.appVersionCode <= number;
                                } else if ("every".equals(key)) {
                                    // Example: with every=3 the condition holds on days 1, 4, 7
                                    // and so on, and with every=1 on every day. A missing or
                                    // non-numeric value parses to 0 and always fails this test.
                                    matches = matches && number > 0 && days % number == 1 % number;
                                }
                            }

                            if (!matches) {
                                continue;
                            }
                        }

                        // The remaining count is kept in the top-level config under the alert id
                        // plus ".COUNT" and is seeded from the alert's own "count" the first time.
                        // With count 3 the alert can appear on three qualifying days, storing 2, 1
                        // and 0, and is then skipped.
                        if (alert.has("count")) {
                            String countKey = alertId + ".COUNT";
                            int count;
                            if (config.has(countKey)) {
                                count = config.getInt(countKey);
                            } else {
                                count = alert.getInt("count");
                            }
                            if (count <= 0) {
                                continue;
                            }
                            config.put(countKey, count - 1);
                        }

                        ArrayList<String> buttons = new ArrayList<>(8);
                        ArrayList<String> actions = new ArrayList<>(8);
                        JSONArray buttonArray = alert.getJSONArray("buttons");
                        JSONArray actionArray = alert.getJSONArray("actions");
                        // Buttons and actions are paired up to the shorter array; for example, 3
                        // buttons and 2 actions give 2 pairs, and the extra button is dropped.
                        int size = Math.min(buttonArray.length(), actionArray.length());

                        for (int i = 0; i < size; i++) {
                            buttons.add(buttonArray.getString(i));
                            actions.add(actionArray.getString(i));
                        }

                        Bundle args = new Bundle();
                        args.putString("title", alert.getString("title"));
                        args.putString("message", alert.getString("message"));
                        args.putStringArray("buttons", buttons.toArray(new String[buttons.size()]));
                        args.putStringArray("actions", actions.toArray(new String[actions.size()]));
                        // The whole config, including the lowered count, travels with the dialog
                        // so it can be saved below.
                        args.putString("json", config.toString());
                        bundle = args;
                        break;
                    }
                } catch (JSONException e) {
                }

                MessageDialogFragment dialog;
                if (bundle != null) {
                    dialog = new MessageDialogFragment();
                    dialog.setArguments(bundle);
                } else {
                    dialog = null;
                }

                if (dialog != null) {
                    // Writing the updated JSON back before saveOptions makes the count decrement
                    // persist; if no alert was chosen, configs is left as it was.
                    filters.configs = dialog.getArguments().getString("json");
                    dialog.show(getSupportFragmentManager(), "myDialog");
                }

                filters.saveOptions();

                new ServerCommandTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // The storage and daily checks run before the superclass resume.
        super.onResume();

        // A pending sign-in is handled once: the flag is cleared and the drawer is rebuilt so the
        // profile row shows the user's name.
        if (filters.pendingSignIn) {
            filters.pendingSignIn = false;
            rebuildDrawer();
        }
    }

    public void openListMode(View view) {
        // Candidates are collected with a null argument and paired with a request built from the
        // current filters; the list screen opens only when there is at least one item, and
        // otherwise the tap does nothing.
        SearchResults results = new SearchResults(context, markerManager.collectCandidates(null),
                markerManager.buildRequest(filters, searchMarker));

        if (!results.items.isEmpty()) {
            Intent intent = new Intent(this, ListViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("items", results);

            bundle.putBoolean("favorites", false);
            intent.putExtras(bundle);
            startActivity(intent);

            overridePendingTransition(0, 0);
        }
    }

    @Override
    public final void handleLocationRequest(int requestCode) {
        LatLng latLng;

        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};

        switch (requestCode) {
            case 5010:
                if (!hasLocationPermission()) {
                    ActivityCompat.requestPermissions(this, permissions, 5510);
                    return;
                }
                // Permission already granted: continue as after the permission request.
            case 5510:
                // As a side effect, this assignment points the shared context field at the base
                // context.
                latLng = AppUtils.getLastKnownLatLng(context = getBaseContext());

                // With no last known location, a dialog asking to enable location is shown instead
                // of the forecast.
                if (latLng != null) {
                    Intent intent = WeatherForecastActivity.newIntent(context, context.getString(R.string.current_location), new ForecastRequest(latLng));
                    startActivity(intent);

                    overridePendingTransition(0, 0);
                } else {
                    MessageDialogFragment.fromArray(getResources().getStringArray(R.array.dialog_enable_location))
                            .display(getSupportFragmentManager(), "LocationSettingsRequest");
                }
                break;
            default:
                super.handleLocationRequest(requestCode);
                break;
        }
    }

    public void changeMapType(View view) {
        // Only normal and hybrid alternate; any other type, such as satellite, becomes normal on
        // the next tap.
        if (map != null)
            map.setMapType(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public final void onTextEntered(String text) {
        // Only "update" and "sign-in" are acted on; any other text is ignored.
        switch (text) {
            case "update":
                new ServerCommandTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "sign-in":
                AuthHelper.startSignIn(this, 5005);
                break;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // The camera position inherited from the base class is copied into filters and saved, so
        // the map can reopen at the same target and zoom.
        CameraPosition position = cameraPosition;
        LatLng target = position.target;
        filters.lat = target.latitude;
        filters.lng = target.longitude;
        filters.zoom = position.zoom;
        filters.saveOptions();
    }

    @Override
    public final void rebuildDrawer() {
        String userName;

        if (filters.isSignedIn()) {
            FirebaseUser currentUser = filters.currentUser;
            // When signed in but no FirebaseUser is present, the profile row shows an empty name.
            userName = currentUser != null ? currentUser.getDisplayName() : "";
        } else {
            userName = getString(R.string.profile_sign_in);
        }

        drawerAdapter.items.clear();

        drawerAdapter.addTextRow(R.drawable.ic_account_box_white_48dp, R.id.button_profile, userName);

        if (filters.prime.isFlagSet()) {
            drawerAdapter.addHeaderRow(R.string.control_pro);
            drawerAdapter.addIconRow(R.string.planner, R.drawable.ic_terrain_white_18dp, R.id.button_planner);
            drawerAdapter.addIconRow(R.string.weather, R.drawable.ic_wb_sunny_white_18dp, R.id.button_weather);
            drawerAdapter.addIconRow(R.string.favorites, R.drawable.ic_star_white_18dp, R.id.button_favorites);
            drawerAdapter.addIconRow(R.string.traffic, R.drawable.ic_time_to_leave_white_18dp, R.id.button_traffic);

            drawerAdapter.addHeaderRow(R.string.finder);
            drawerAdapter.addIconRow(R.string.overnight_parking, R.drawable.ic_airline_seat_individual_suite_white_18dp, R.id.button_overnight);
            drawerAdapter.addIconRow(R.string.rvdump, R.drawable.ic_move_to_inbox_white_18dp, R.id.button_rvdump);

            drawerAdapter.addHeaderRow(R.string.settings);
            drawerAdapter.addIconRow(R.string.add_place, R.drawable.ic_add_location_white_18dp, R.id.button_add_place);
            drawerAdapter.addIconRow(R.string.tell_friends, R.drawable.ic_person_white_18dp, R.id.button_tell_friends);
            drawerAdapter.addIconRow(R.string.feedback, R.drawable.ic_info_white_18dp, R.id.button_feedback);
            drawerAdapter.addIconRow(R.string.options, R.drawable.ic_tune_white_18dp, R.id.button_options);

            drawerAdapter.addHeaderRow(R.string.filters);

            // The filter controls are added only in the prime set, each bound to its current value
            // in filters.
            drawerAdapter.addSeekerRow(filters.length);
            drawerAdapter.addRateRow(filters.rateLow);
            drawerAdapter.addRatingRow(filters.rating);
            drawerAdapter.addAmenitiesRow(R.id.button_amenities, filters.amenities);
            drawerAdapter.addClickableRow(R.string.button_clear, R.id.button_clear);
        } else {
            drawerAdapter.addHeaderRow(R.string.control_std);
            drawerAdapter.addIconRow(R.string.weather, R.drawable.ic_wb_sunny_white_18dp, R.id.button_weather);
            drawerAdapter.addIconRow(R.string.favorites, R.drawable.ic_star_white_18dp, R.id.button_favorites);
            drawerAdapter.addIconRow(R.string.traffic, R.drawable.ic_time_to_leave_white_18dp, R.id.button_traffic);

            drawerAdapter.addHeaderRow(R.string.options);
            drawerAdapter.addIconRow(R.string.add_place, R.drawable.ic_add_location_white_18dp, R.id.button_add_place);
            drawerAdapter.addIconRow(R.string.tell_friends, R.drawable.ic_person_white_18dp, R.id.button_tell_friends);
            drawerAdapter.addIconRow(R.string.pro, R.drawable.ic_thumb_up_white_18dp, R.id.button_pro);
            drawerAdapter.addIconRow(R.string.options, R.drawable.ic_tune_white_18dp, R.id.button_options);
        }

        drawerAdapter.addHeaderRow(R.string.options_advanced_title);
        drawerAdapter.addValueRow(filters.appearance);

        // The pages row appears only while the appearance setting has a selected value of 0 or
        // more.
        if (filters.appearance.getSelectedValue() >= 0)
            drawerAdapter.addValueRow(filters.pages);

        // Rows with -1 in the first column are section headers.
        int[][] typeTable = ParkCatalog.typeTable;
        // Reads the first 43 rows of the table. A row with value -1 adds a header from its second
        // column; any other row is added only if its value is a set bit in filters.custom, with
        // the label from row[1] and row[2] and row[0] passed to PlannerRow.
        for (int type = 0; type < 43; type++) {
            int[] row = typeTable[type];
            int value = row[0];

            if (value == -1) {
                drawerAdapter.addHeaderRow(row[1]);
            } else if (filters.custom.isBitSet(value)) {
                drawerAdapter.items.add(new PlannerRow(1, drawerAdapter.context.getString(row[1]), row[2], row[0], filters.search));
            }
        }

        // Runs after the type loop so that it sees every header that loop added.
        drawerAdapter.removeEmptyHeaders();
        drawerAdapter.addClickableRow(R.string.button_edit1, R.id.button_type_edit);

        // A single notify after all the changes redraws the list once.
        drawerAdapter.notifyDataSetChanged();
    }
}
