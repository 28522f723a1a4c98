package com.mideto.android;

import static com.mideto.android.DetailTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.AppUtils;
import app.fenlenix.SearchResults;
import app.data.MapPlace;
import app.dialog.GasDialogFragment;
import app.dialog.TextInputDialogFragment;
import server.LocalRouting;
import server.LocalServer;

/** Issue 11: the trip planner, with its directions from the local Directions replacement. */
@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {
    static final LatLng SPRINGFIELD = new LatLng(39.7817, -89.6501), PEORIA = new LatLng(40.6936, -89.5890),
            BLOOMINGTON = new LatLng(40.4842, -88.9937), CHAMPAIGN = new LatLng(40.1164, -88.2434);

    ActivityController<TripPlannerActivity> controller;

    @Before
    public void servers() {
        LocalServer.start();
        LocalRouting.install();
        BillingClient.testReset();
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    /** Opens the planner as the detail page's "add to trip" does (newStop may be null). */
    TripPlannerActivity open(MapPlace newStop) {
        Bundle extras = new Bundle();
        extras.putParcelable("newStop", newStop);
        return open(new Intent(RuntimeEnvironment.getApplication(), TripPlannerActivity.class).putExtras(extras));
    }

    TripPlannerActivity open(Intent intent) {
        controller = Robolectric.buildActivity(TripPlannerActivity.class, intent).setup();
        TripPlannerActivity a = controller.get();
        await(() -> a.map != null);
        return a;
    }

    static void idle(TripPlannerActivity a) {
        await(() -> a.trip.enabled && !TripPlannerActivity.resultHandler.isTaskRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ArrayList<String> titles(TripPlannerActivity a) {
        ArrayList<String> titles = new ArrayList<>();
        for (MapPlace stop : a.trip.stops) titles.add(stop.title);
        return titles;
    }

    /** A planner with the three stops Springfield, Peoria and Bloomington. */
    TripPlannerActivity threeStops() {
        TripPlannerActivity a = open(new MapPlace(0, "Springfield", "Springfield, IL", SPRINGFIELD.latitude, SPRINGFIELD.longitude));
        a.map.longClick(PEORIA);
        idle(a);
        a.map.longClick(BLOOMINGTON);
        idle(a);
        a.trip.stops.get(1).title = "Peoria";
        a.trip.stops.get(2).title = "Bloomington";
        return a;
    }

    View row(TripPlannerActivity a, int position) {
        a.findViewById(R.id.trip_planner_tab_itinerary).performClick();
        ListView list = a.findViewById(R.id.trip_planner_itinerary);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    static void clickDialogButton(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void proUserAddsTheCampgroundOfTheDetailPage() throws Exception {
        // the planner is a premium screen: a purchase (set through the billing stand-in) shows "add to trip"
        BillingClient.testSetPurchases(OptionsTest.proPurchase());
        DetailTest.database();
        await(() -> AppUtils.getSettingsStore(RuntimeEnvironment.getApplication()).prime.isFlagSet());
        SearchResults results = new SearchResults(RuntimeEnvironment.getApplication(),
                AppUtils.getParkingDataStore(RuntimeEnvironment.getApplication()).reorderPlaces(Arrays.asList(1001)));
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class,
                DetailViewActivity.createIntent(RuntimeEnvironment.getApplication(), results)).setup().get();
        Menu menu = DetailTest.menuOf(detail);
        assertTrue(menu.findItem(R.id.details_menu_add_to_trip).isVisible());
        detail.onOptionsItemSelected(menu.findItem(R.id.details_menu_add_to_trip));

        TripPlannerActivity a = open(shadowOf(detail).getNextStartedActivity());
        assertEquals(1, a.trip.stops.size());
        assertEquals("Mile High RV Park", a.trip.stops.get(0).title);
        assertEquals("A", ((TextView) row(a, 0).findViewById(R.id.trip_planner_marker)).getText().toString());
        assertTrue(a.map.getMarkers().contains(a.trip.stops.get(0).marker));
    }

    @Test
    public void stopsComeFromLongPressAutocompleteAndSearch() {
        TripPlannerActivity a = open(new MapPlace(0, "Alpha Park", "1 Main St, Springfield, IL 62701, USA",
                SPRINGFIELD.latitude, SPRINGFIELD.longitude));
        a.autoRefresh = false;
        assertEquals("Springfield, IL 62701", a.trip.stops.get(0).address);

        a.map.longClick(PEORIA);

        a.addPlace(a.findViewById(R.id.trip_planner_add_place));
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_NAME, "Gamma Camp")
                .putExtra(PlaceAutocomplete.EXTRA_ADDRESS, "Bloomington, IL")
                .putExtra(PlaceAutocomplete.EXTRA_LATLNG, BLOOMINGTON));

        shadowOf(a).clickMenuItem(R.id.planner_menu_autocomplete);
        assertFalse(a.autocomplete);
        a.showSearchMarker(CHAMPAIGN, "Champaign");
        a.addPlace(a.findViewById(R.id.trip_planner_add_place));

        assertEquals(4, a.trip.stops.size());
        assertEquals("Alpha Park", a.trip.stops.get(0).title);
        assertEquals("", a.trip.stops.get(1).title);
        assertEquals("Gamma Camp", a.trip.stops.get(2).title);
        assertEquals("Champaign", a.trip.stops.get(3).title);
        assertEquals(CHAMPAIGN.latitude, a.trip.stops.get(3).lat, 1e-9);
        assertEquals("C", ((TextView) row(a, 2).findViewById(R.id.trip_planner_marker)).getText().toString());
        assertEquals("New Place", ((TextView) row(a, 1).findViewById(R.id.trip_planner_title)).getText().toString());
        assertEquals("D", a.trip.stops.get(3).label());
        assertEquals(4, a.trip.countLocated());
    }

    @Test
    public void stopsAreDraggedRenamedMovedAndDeleted() {
        TripPlannerActivity a = threeStops();
        a.autoRefresh = false;

        MapPlace peoria = a.trip.stops.get(1);
        a.map.dragMarker(peoria.marker, new LatLng(40.7, -89.6));
        assertEquals(40.7, peoria.lat, 1e-9);
        assertTrue(peoria.address.endsWith(" (?)"));

        row(a, 1).findViewById(R.id.trip_planner_more).performClick();
        a.trip.popup.getContentView().findViewById(R.id.trip_planner_popup_rename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextInputDialogFragment rename = (TextInputDialogFragment) a.getSupportFragmentManager().findFragmentByTag("Rename");
        assertEquals("Peoria", rename.valueInput.getText().toString());
        rename.valueInput.setText("Lake Peoria");
        clickDialogButton(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lake Peoria", peoria.title);

        row(a, 1).findViewById(R.id.trip_planner_more).performClick();
        a.trip.popup.getContentView().findViewById(R.id.trip_planner_popup_move_up).performClick();
        assertEquals("[Lake Peoria, Springfield, Bloomington]", titles(a).toString());
        assertEquals("A", peoria.label());

        row(a, 0).findViewById(R.id.trip_planner_more).performClick();
        a.trip.popup.getContentView().findViewById(R.id.trip_planner_popup_move_dn).performClick();
        assertEquals("[Springfield, Lake Peoria, Bloomington]", titles(a).toString());

        MapPlace bloomington = a.trip.stops.get(2);
        row(a, 2).findViewById(R.id.trip_planner_more).performClick();
        a.trip.popup.getContentView().findViewById(R.id.trip_planner_popup_delete).performClick();
        assertEquals("[Springfield, Lake Peoria]", titles(a).toString());
        assertFalse(a.map.getMarkers().contains(bloomington.marker));
    }

    @Test
    public void routeWithOptionsSummaryStopTimesAndGasDialog() {
        TripPlannerActivity a = threeStops();
        idle(a);
        assertTrue(a.routePlan.isOk());
        assertFalse(a.map.getPolylines().isEmpty());
        int plain = a.routePlan.getTotalDistance();
        assertTrue(plain > 150000);
        String summary = ((TextView) a.findViewById(R.id.trip_planner_dist)).getText().toString();
        assertTrue(summary, summary.matches("[\\d,]+ (miles|km) - \\d+h \\d\\dm \\(\\d+h \\d\\dm at \\d+ (mph|km/h)\\)"));
        assertTrue(a.trip.stops.get(0).distance > 0 && a.trip.stops.get(1).duration > 0);
        assertEquals(AppUtils.formatGasCost(plain, a.filters.consumption, a.filters.gasPrice),
                ((TextView) a.findViewById(R.id.trip_planner_cost)).getText().toString());

        // route options go into the request: avoiding tolls gives the longer road
        row(a, 3).findViewById(R.id.trip_planner_avoid_tolls).performClick();
        assertTrue(a.trip.avoidTolls);
        idle(a);
        assertTrue(a.routePlan.getTotalDistance() > plain);

        a.openGasDialog(a.findViewById(R.id.trip_planner_cost));
        shadowOf(Looper.getMainLooper()).idle();
        GasDialogFragment gas = (GasDialogFragment) a.getSupportFragmentManager().findFragmentByTag("GasDialog");
        gas.consumptionValue.setText("10");
        gas.priceValue.setText("5.00");
        clickDialogButton(gas, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10 / 2.352146f, a.filters.consumption, 1e-3);
        assertEquals(5 / 3.7854118f, a.filters.gasPrice, 1e-3);
        assertEquals(AppUtils.formatGasCost(a.routePlan.getTotalDistance(), a.filters.consumption, a.filters.gasPrice),
                ((TextView) a.findViewById(R.id.trip_planner_cost)).getText().toString());

        // a cleared field is not taken: the values stay
        a.openGasDialog(a.findViewById(R.id.trip_planner_cost));
        shadowOf(Looper.getMainLooper()).idle();
        gas = (GasDialogFragment) a.getSupportFragmentManager().findFragmentByTag("GasDialog");
        gas.consumptionValue.setText("");
        clickDialogButton(gas, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10 / 2.352146f, a.filters.consumption, 1e-3);
    }

    @Test
    public void optimizeProposesTheOrderAndConfirmingReordersTheStops() {
        // four stops on one parallel, the far one listed before the near one
        TripPlannerActivity a = open(new MapPlace(0, "West", "", 39.78, -89.65));
        a.autoRefresh = false;
        a.map.longClick(new LatLng(39.78, -87.0));
        a.map.longClick(new LatLng(39.78, -88.5));
        a.map.longClick(new LatLng(39.78, -86.0));
        a.trip.stops.get(1).title = "Far";
        a.trip.stops.get(2).title = "Near";
        a.trip.stops.get(3).title = "East";

        shadowOf(a).clickMenuItem(R.id.planner_menu_optimize);
        idle(a);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OptimizeYourTrip");
        assertTrue(dialog.getArguments().getString("message").contains("A  C  B  D"));
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[West, Near, Far, East]", titles(a).toString());
        assertEquals("B", a.trip.stops.get(1).label());
    }

    @Test
    public void optimizeWithoutRouteShowsTheDataError() {
        TripPlannerActivity a = open(new MapPlace(0, "Springfield", "", SPRINGFIELD.latitude, SPRINGFIELD.longitude));
        a.autoRefresh = false;
        a.map.longClick(PEORIA);
        a.map.longClick(new LatLng(48.8566, 2.3522));
        shadowOf(a).clickMenuItem(R.id.planner_menu_optimize);
        idle(a);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OptimizeYourTrip");
        assertTrue(dialog.getArguments().getString("message").contains("ZERO_RESULTS"));
        assertEquals(3, a.trip.stops.size());
    }

    @Test
    public void aValueChosenInThePlannersDrawerDialogReachesTheFilters() {
        TripPlannerActivity a = open((MapPlace) null);
        int position = -1;
        for (int i = 0; i < a.drawerAdapter.items.size() && position < 0; i++) {
            app.auth.SettingOption value = ((app.menu.PlannerRow) a.drawerAdapter.items.get(i)).option;
            if (value != null && value.choices != null) position = i;
        }
        app.auth.SettingOption value = ((app.menu.PlannerRow) a.drawerAdapter.items.get(position)).option;
        a.handleFilterClick(a.drawerList, null, position, 0);
        await(() -> a.getSupportFragmentManager().findFragmentByTag("OptionsValueDialog") != null);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OptionsValueDialog");
        await(() -> dialog.getDialog() != null);
        int last = value.choices.length - 1;
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(last);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, value.selectedIndex);
    }

    @Test
    public void itineraryAndLastRouteAreShownAgainAtTheNextOpen() {
        TripPlannerActivity a = threeStops();
        idle(a);
        assertTrue(a.routePlan.isOk());
        assertTrue(AppUtils.readTextFile(a, "response", false).contains("overview_polyline"));
        controller.pause().stop().destroy();

        TripPlannerActivity b = open((MapPlace) null);
        assertEquals("[Springfield, Peoria, Bloomington]", titles(b).toString());
        // the cached route is replayed, no request runs
        assertTrue(b.trip.enabled);
        await(() -> !b.map.getPolylines().isEmpty());
        assertTrue(b.routePlan.isOk());
        assertEquals(a.routePlan.getTotalDistance(), b.routePlan.getTotalDistance());
    }
}
