/*
 * Robolectric tests that drive the main map activity as a user would: camera moves and filters,
 * marker taps, the search field, the location button, the map-type and options buttons, the drawer
 * rows of standard and pro users, the docked list, the saved camera and the quick search screen.
 * Each test starts the activity with StartTest.start against the local server and routing that
 * setUp installs, then polls with await until the asynchronous marker loading shows the expected
 * titles. A shadow geocoder, registered through the class's Config, answers the search field with
 * whatever a test puts into its static answer. Drawer helpers find rows by kind or option and fake
 * taps through onItemClick, so no laid-out list is needed.
 */
package com.mideto.android;

import static com.mideto.android.StartTest.await;
import static com.mideto.android.StartTest.start;
import static com.mideto.android.StartTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.fenlenix.Park;
import app.fenlenix.SearchResults;
import app.menu.PlannerRow;
import server.ApiServer;
import server.LocalRouting;
import server.LocalServer;

/** Issue 4: the main map and the quick searches, each job as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMapTest.TestGeocoder.class)
public class MainMapTest {
    /**
     * The camera target for the sample parks of the local server; OptionsTest uses it too, always
     * at zoom 9.
     */
    static final LatLng DENVER = new LatLng(39.74, -104.99);

    /** The device's geocoding service: answers the addresses a test sets, or fails as offline. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        /**
         * Static state shared by the shadow and the tests: null makes getFromLocationName throw an
         * IOException as if offline, an empty list means nothing was found, and any other list is
         * returned as it stands. setUp resets it to null, so one test's answer never reaches the
         * next.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws java.io.IOException {
            if (answer == null) throw new java.io.IOException("offline");
            return answer;
        }
    }

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        // Registers the data directory with 100000 total, free and available blocks, so storage
        // queries on it return non-zero counts during the tests.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        TestGeocoder.answer = null;
    }

    @After
    public void tearDown() {
        // Clears purchases that a test such as drawerRowsOfProUser set, so the next test starts as
        // a standard user.
        BillingClient.testReset();
    }

    /**
     * Returns the first drawer row whose kind equals id, or null when the drawer has none; tests
     * use that null to check rows hidden from a standard user. Every item is cast to PlannerRow,
     * so an item of another type would throw ClassCastException.
     */
    static PlannerRow row(MainViewActivity main, int id) {
        for (Object o : main.drawerAdapter.items) {
            PlannerRow r = (PlannerRow) o;
            if (r.kind == id) return r;
        }
        return null;
    }

    /** A tap on the drawer row with that id. */
    static void click(MainViewActivity main, int id) {
        // Passes the row's index in the adapter as the position and the id as the item id; a
        // missing row gives indexOf -1, which then reaches onItemClick as the position.
        main.onItemClick(main.drawerList, null, main.drawerAdapter.items.indexOf(row(main, id)), id);
    }

    /**
     * Matches by identity, so the option must be the very object held by main.filters, not an
     * equal copy.
     */
    static PlannerRow valueRow(MainViewActivity main, app.auth.SettingOption option) {
        for (Object o : main.drawerAdapter.items) {
            if (((PlannerRow) o).option == option) return (PlannerRow) o;
        }
        return null;
    }

    /** One animation step of the drawer (nothing draws here, so the slide is stepped by hand). */
    static boolean settled(MainViewActivity main) {
        // Always returns true so it can lead an && inside an await condition, stepping the
        // drawer's scroll once per poll.
        main.drawerLayout.computeScroll();
        return true;
    }

    static Intent next(MainViewActivity main) {
        // getNextStartedActivity removes the intent it returns, so calls in a row yield launches
        // in order, and null once none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void markersFollowCameraAndFilters() {
        MainViewActivity main = start();
        main.moveCameraTo(DENVER, 9f);
        await(() -> titles(main).contains("Cherry Creek State Park"));
        // Level 1 (zoom 9) shows campgrounds only; at zoom 11 the stores of the area come in.
        assertFalse(titles(main).contains("Walmart Supercenter"));
        main.moveCameraTo(new LatLng(39.72, -104.92), 11f);
        await(() -> titles(main).contains("Walmart Supercenter"));

        main.moveCameraTo(DENVER, 9f);
        await(() -> titles(main).contains("Mile High RV Park"));
        // The rating option holds tenths of a star: 45 shows up below in the status text as
        // "★4.5+".
        main.filters.rating.setSelectedValue(45);
        main.updateFilters();
        await(() -> !titles(main).contains("Mile High RV Park"));
        assertTrue(titles(main).contains("Cherry Creek State Park"));
        assertEquals(View.VISIBLE, main.statusText.getVisibility());
        assertTrue(main.statusText.getText().toString(), main.statusText.getText().toString().contains("★4.5+"));

        // Nothing passes: the docked list (shown on a wide screen) says so.
        main.filters.rating.setSelectedValue(45);
        // Together with the 4.5-star minimum still set, a rateLow of 5 leaves no park on the map.
        main.filters.rateLow.setSelectedValue(5);
        main.updateFilters();
        await(() -> titles(main).isEmpty());
        // The default test screen is narrow, so the docked list is made visible by hand before
        // reloadResultList runs; the list adapter then holds the not-found text as its empty
        // message.
        main.splitViewList.setVisibility(View.VISIBLE);
        main.reloadResultList();
        assertEquals(main.getString(R.string.fenlenix_not_found), main.listAdapter.emptyMessage);
    }

    @Test
    public void listSortedByRankOrRatingPutsTheBestFirst() {
        MainViewActivity main = start();
        main.moveCameraTo(DENVER, 9f);
        await(() -> titles(main).contains("Mile High RV Park"));
        // Builds the same result set the list screen gets: the marker candidates (with a null
        // argument) plus a request made from the current filters and search marker.
        SearchResults items = new SearchResults(main, main.markerManager.collectCandidates(null),
                main.markerManager.buildRequest(main.filters, main.searchMarker));
        items.sort(SearchResults.SORT_RANK);
        // Mile High RV Park has the highest rank0 of the sample parks.
        assertEquals("Mile High RV Park", ((Park) items.items.get(0)).title);

        // by rating, a tenth of a star more outweighs any number of votes
        Park best = (Park) items.items.get(0), popular = (Park) items.items.get(1);
        // Worked case: 47 against 46 tenths of a star, 1 vote against 2000; after SORT_RATING the
        // 4.7-star park with one vote is still first.
        best.stars = 47;
        best.votes = 1;
        popular.stars = 46;
        popular.votes = 2000;
        items.sort(SearchResults.SORT_RATING);
        assertEquals(best, items.items.get(0));
    }

    @Test
    public void infoWindowAndItsClickOpenDetails() {
        MainViewActivity main = start();
        main.moveCameraTo(DENVER, 9f);
        await(() -> titles(main).contains("Cherry Creek State Park"));
        Marker marker = null;
        // Markers are mapped back to parks through markerManager.findCampground; markers that give
        // null are skipped, and the last match wins.
        for (Marker m : main.map.getMarkers()) {
            Park p = main.markerManager.findCampground(m);
            if (p != null && p.title.equals("Cherry Creek State Park")) marker = m;
        }
        // The shadow map's clickMarker returns the inflated info window, so its title and address
        // views can be read directly.
        View window = main.map.clickMarker(marker);
        assertTrue(marker.isInfoWindowShown());
        assertEquals("Cherry Creek State Park", ((TextView) window.findViewById(R.id.info_window_title)).getText().toString());
        assertTrue(((TextView) window.findViewById(R.id.info_window_address)).getText().toString().startsWith("Aurora, CO"));

        main.map.clickInfoWindow(marker);
        Intent intent = next(main);
        assertEquals(DetailViewActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen gets the whole result set under "items", with position pointing at the
        // tapped park; the size check shows the other parks travel along with it.
        SearchResults items = intent.getExtras().getParcelable("items");
        assertEquals("Cherry Creek State Park", ((Park) items.items.get(items.position)).title);
        assertTrue(items.items.size() > 1);
    }

    @Test
    public void searchFieldGeocodesTheAddress() {
        MainViewActivity main = start();
        Address denver = new Address(Locale.US);
        denver.setLatitude(39.7392);
        denver.setLongitude(-104.9903);
        denver.setAddressLine(0, "Denver, CO, USA");
        // Wrapped in an ArrayList so the list handed to the app is mutable, unlike the one List.of
        // returns.
        TestGeocoder.answer = new ArrayList<>(List.of(denver));
        main.searchView.setQuery("Denver", true);
        await(() -> main.searchMarker != null);
        assertEquals("Denver, CO, USA", main.searchMarker.getTitle());
        assertEquals(39.7392, main.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("Found: Denver, CO, USA", ShadowToast.getTextOfLatestToast());

        // The three geocoder outcomes in turn: an empty answer gives "Not found", a null answer
        // (IOException) gives the no-network toast.
        TestGeocoder.answer = new ArrayList<>();
        main.searchView.setQuery("Nowhere", true);
        await(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()));
        TestGeocoder.answer = null;
        main.searchView.setQuery("Offline", true);
        await(() -> main.getString(R.string.no_network_connection_toast).equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the query without submitting it removes the search marker.
        main.searchView.setQuery("", false);
        assertNull(main.searchMarker);
    }

    @Test
    public void locationButtonCentersFollowsAndWarns() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and last known location are set before start, so the activity already finds
        // them when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.36);
        here.setLongitude(-104.86);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainViewActivity main = start();

        // A click centers the camera on the last known location without turning following on; a
        // long click turns following on and zooms to 10.
        main.locationButton.performClick();
        assertEquals(39.36, main.cameraPosition.target.latitude, 1e-6);
        assertFalse(main.following);

        main.locationButton.performLongClick();
        assertTrue(main.following);
        await(() -> main.map.getCameraPosition().zoom == 10f);
        await(() -> titles(main).contains("Larkspur Rest Area"));
        // The rest area (an alert type by default) is 1.4 miles away: the warning bar opens.
        main.onLocationChanged(here);
        assertEquals(View.VISIBLE, main.warningLayout.getVisibility());
        assertTrue(main.warningText.getText().toString().startsWith("Larkspur Rest Area"));

        // Tapping the warning ends following and shows the warned place at zoom 14, centered on
        // its latitude 39.3407.
        main.warningText.performClick();
        assertFalse(main.following);
        assertEquals(14f, main.map.getCameraPosition().zoom, 0f);
        assertEquals(39.3407, main.map.getCameraPosition().target.latitude, 1e-6);

        main.locationButton.performLongClick();
        main.onLocationChanged(here);
        // Once the bar is closed it stays hidden on later location updates, even while following
        // is on.
        main.warningCloseButton.performClick();
        assertEquals(View.GONE, main.warningLayout.getVisibility());
        main.onLocationChanged(here);
        assertEquals(View.GONE, main.warningLayout.getVisibility());
        // The long click toggles: this third one turns following off again.
        main.locationButton.performLongClick();
        assertFalse(main.following);
    }

    @Test
    public void buttonsSwitchMapTypeOpenDrawerListAndOptions() {
        MainViewActivity main = start();
        // A click toggles between hybrid and normal, a long click between terrain and normal; each
        // pair returns to normal.
        main.terrainButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.map.getMapType());
        main.terrainButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.map.getMapType());
        main.terrainButton.performLongClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, main.map.getMapType());
        main.terrainButton.performLongClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.map.getMapType());

        main.optionsButton.performClick();
        // The drawer slide is stepped by settled on every poll until it is fully open, and again
        // until fully closed after back.
        await(() -> settled(main) && main.drawerLayout.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        await(() -> settled(main) && !main.drawerLayout.isDrawerOpen(GravityCompat.START));
        main.optionsButton.performLongClick();
        Intent options = next(main);
        assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());

        main.findViewById(R.id.main_view_listing).performClick();
        Intent list = next(main);
        assertEquals(ListViewActivity.class.getName(), list.getComponent().getClassName());
        // The default true means a missing extra would fail the check; a click opens the full
        // list, not the favorites.
        assertFalse(list.getBooleanExtra("favorites", true));
        // A standard user who is not signed in is asked to sign in for the favorites.
        main.findViewById(R.id.main_view_listing).performLongClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AskToSignIn") != null);
    }

    @Test
    public void drawerRowsOfStandardUser() {
        MainViewActivity main = start();
        // A standard user sees the pro row but neither the planner nor the amenities row.
        assertNotNull(row(main, R.id.button_pro));
        assertNull(row(main, R.id.button_planner));
        assertNull(row(main, R.id.button_amenities));

        click(main, R.id.button_traffic);
        assertTrue(main.map.isTrafficEnabled());
        assertEquals(main.getString(R.string.traffic_on_toast), ShadowToast.getTextOfLatestToast());
        click(main, R.id.button_pro);
        assertEquals(ProVersionActivity.class.getName(), next(main).getComponent().getClassName());
        click(main, R.id.button_options);
        // The options row opens the options screen at page 1 for a standard user; a pro user gets
        // page 2.
        assertEquals(1, next(main).getIntExtra("options", 0));
        click(main, R.id.button_add_place);
        assertEquals(CoordinatesActivity.class.getName(), next(main).getComponent().getClassName());
        click(main, R.id.button_tell_friends);
        assertEquals(Intent.ACTION_CHOOSER, next(main).getAction());
        click(main, R.id.button_profile);
        assertNotNull(next(main)); // the sign-in screen
        click(main, R.id.button_weather);
        // With no location permission granted in this test, the weather row asks for it with
        // request code 5510 rather than opening a screen.
        assertEquals(5510, shadowOf(main).getLastRequestedPermission().requestCode);

        // A value row opens its single-choice dialog; "none" as the appearance drops the pages row.
        assertNotNull(valueRow(main, main.filters.pages));
        int appearance = main.drawerAdapter.items.indexOf(valueRow(main, main.filters.appearance));
        main.onItemClick(main.drawerList, null, appearance, 0);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("OptionsValueDialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OptionsValueDialog");
        await(() -> dialog.getDialog() != null);
        // Index 2 of the appearance dialog stores -1, and with that value the drawer no longer has
        // a pages row.
        shadowOf((android.app.AlertDialog) dialog.getDialog()).clickOnItem(2);
        assertEquals(-1, main.filters.appearance.getSelectedValue());
        assertNull(valueRow(main, main.filters.pages));

        // Switching off the "state parks" type row removes their markers.
        main.moveCameraTo(DENVER, 9f);
        await(() -> titles(main).contains("Cherry Creek State Park"));
        int stateParks = main.drawerAdapter.items.indexOf(row(main, 5));
        // The switch exists only in a view built by the adapter, so getView builds one for the row
        // of kind 5 and its switch is toggled there.
        View switchRow = main.drawerAdapter.getView(stateParks, null, main.drawerList);
        ((android.widget.CompoundButton) switchRow.findViewById(R.id.item_switch)).setChecked(false);
        await(() -> !titles(main).contains("Cherry Creek State Park"));
        click(main, R.id.button_type_edit);
        // The edit row opens the options screen at page 4.
        assertEquals(4, next(main).getIntExtra("options", 0));
    }

    @Test
    public void drawerRowsOfProUser() throws Exception {
        // The purchase is set before start, so the billing query made while starting finds it.
        BillingClient.testSetPurchases(OptionsTest.proPurchase());
        MainViewActivity main = start();
        await(() -> main.filters.prime.isFlagSet());
        // The drawer is rebuilt after the prime flag is set, so its rows follow the pro state.
        main.rebuildDrawer();
        assertNull(row(main, R.id.button_pro));
        assertNotNull(row(main, R.id.button_amenities));

        click(main, R.id.button_planner);
        assertEquals(TripPlannerActivity.class.getName(), next(main).getComponent().getClassName());
        click(main, R.id.button_overnight);
        Intent overnight = next(main);
        assertEquals(QuickSearchActivity.class.getName(), overnight.getComponent().getClassName());
        // Each quick-search row passes its own amenity mask: 1 for overnight, 16384 (1 << 14) for
        // the dump row.
        assertEquals(1L, overnight.getLongExtra("amenities", 0));
        click(main, R.id.button_rvdump);
        assertEquals(16384L, next(main).getLongExtra("amenities", 0));
        click(main, R.id.button_feedback);
        assertEquals(Intent.ACTION_CHOOSER, next(main).getAction());
        click(main, R.id.button_options);
        assertEquals(2, next(main).getIntExtra("options", 0));
        click(main, R.id.button_amenities);
        // The amenities row opens page 5 of the options screen.
        assertEquals(5, next(main).getIntExtra("options", 0));
        click(main, R.id.button_favorites);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("EmptyFavorites") != null);

        main.filters.rating.setSelectedValue(45);
        main.updateFilters();
        // The clear row resets the rating filter set just before back to 0.
        click(main, R.id.button_clear);
        assertEquals(0, main.filters.rating.getSelectedValue());
    }

    @Test
    @Config(qualifiers = "w1024dp-h700dp-land")
    public void dockedListOnWideScreenOpensDetails() {
        MainViewActivity main = start();
        // With landscape set to 1 on this wide screen, updateSplitLayout shows the docked list, as
        // the visibility check confirms.
        main.filters.landscape.setSelectedValue(1);
        main.moveCameraTo(DENVER, 9f);
        await(() -> titles(main).contains("Cherry Creek State Park"));
        main.updateSplitLayout();
        main.reloadResultList();
        assertEquals(View.VISIBLE, main.splitViewList.getVisibility());
        int row = -1;
        // Finds the first list row that holds a place, skipping rows whose place is null.
        for (int i = 0; i < main.listAdapter.rows.size() && row < 0; i++) {
            if (((app.menu.ListItemData) main.listAdapter.rows.get(i)).place != null) row = i;
        }
        main.onItemClick(main.splitViewList, null, row, 0);
        Intent intent = next(main);
        assertEquals(DetailViewActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void cameraIsKeptForTheNextStart() {
        MainViewActivity main = start();
        main.moveCameraTo(new LatLng(38.84, -104.82), 9f);
        // Pausing the main activity is what stores its camera; the splash started next reads it
        // back.
        StartTest.mainController.pause();
        // The next start reads the saved camera back and passes it to the main map.
        org.robolectric.android.controller.ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash forwards the camera under "camera" in the intent of the activity it starts.
        await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        com.google.android.gms.maps.model.CameraPosition camera =
                shadowOf(splash.get()).getNextStartedActivity().getExtras().getParcelable("camera");
        assertEquals(38.84, camera.target.latitude, 1e-6);
        assertEquals(9f, camera.zoom, 0f);
    }

    @Test
    public void dailyAlertRunsWithoutConfigsAndFetchesUpdates() {
        // Clears the server's log of requests so the check below sees only this start's requests.
        ApiServer.received.clear();
        MainViewActivity main = start();
        assertFalse(main.filters.date.isEmpty());
        await(() -> ApiServer.received.contains("get/updates"));
        // A new day: the alert scan finds no configs and shows nothing.
        main.filters.date = "2000-01-01";
        StartTest.mainController.pause().resume();
        assertEquals(1, main.filters.days);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("myDialog"));
    }

    @Test
    public void quickSearchShowsOnlyOvernightParking() {
        MainViewActivity main = start();
        // Amenity mask 1, the same one the overnight drawer row passes, with the given camera; the
        // int array is passed as it stands.
        Intent intent = QuickSearchActivity.createIntent(main, "Overnight parking",
                com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(new LatLng(39.6, -104.9), 9f),
                1L, new int[]{0, Integer.MAX_VALUE, Integer.MAX_VALUE});
        QuickSearchActivity quick = Robolectric.buildActivity(QuickSearchActivity.class, intent).setup().get();
        await(() -> quick.map != null && !quick.map.getMarkers().isEmpty());
        List<String> found = new ArrayList<>();
        for (Marker m : quick.map.getMarkers()) {
            Park p = quick.markerManager.findCampground(m);
            if (p != null) found.add(p.title);
        }
        assertTrue(found.toString(), found.contains("Walmart Supercenter"));
        assertTrue(found.contains("Larkspur Rest Area"));
        // Places without the overnight amenity, such as the dump station and the RV park, stay off
        // this map.
        assertFalse(found.contains("Commerce City RV Dump"));
        assertFalse(found.contains("Mile High RV Park"));
        assertEquals("Overnight parking", quick.getSupportActionBar().getTitle());
        assertNotNull(quick.findViewById(R.id.map_controls_my_location));
    }
}
