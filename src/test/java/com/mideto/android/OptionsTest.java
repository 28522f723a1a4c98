/*
 * Robolectric tests of the options screen and its SettingsStore: values picked through the
 * single-choice dialog, the type, warning and amenity switches and how they change the main map,
 * saving to the "options" file, where premium values go only with a purchase, metric and fuel
 * conversions, the rating range buttons, and refusal of page numbers outside one to five. Helpers
 * open the activity for a page, find a row by its SettingOption, build that row's view from the
 * adapter, and idle the main looper after each tap, so dialogs and billing callbacks have run
 * before anything is asserted.
 */
package com.mideto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.auth.SettingOption;
import app.auth.SettingsStore;
import app.data.AppUtils;
import app.data.ParkCatalog;
import app.fenlenix.Park;
import app.menu.PlannerRow;

/** Issue 8: the options screen, its five pages and the "options" file. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    Context context;

    @Before
    public void setUp() {
        // Purchases are reset before StartTest's setUp, so every test here starts as a standard
        // user unless it sets a purchase itself.
        BillingClient.testReset();
        context = RuntimeEnvironment.getApplication();
        new StartTest().setUp();
    }

    static Purchase proPurchase() throws Exception {
        // A pro purchase built from JSON, used with BillingClient.testSetPurchases both here and
        // in MainMapTest.
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", "pro").put("purchaseState", 0)
                .put("purchaseToken", "token-1").put("purchaseTime", 1700000000000L).put("acknowledged", false).toString(), "sig");
    }

    static void idle() {
        // Runs every task queued on the main looper, such as billing answers and dialog creation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings as a start makes them, after billing answered. */
    static SettingsStore store() {
        // The looper is idled after getting the store so the billing answer has been applied
        // before it is returned.
        SettingsStore store = AppUtils.getSettingsStore(RuntimeEnvironment.getApplication());
        idle();
        return store;
    }

    static OptionsActivity open(int page) {
        ActivityController<OptionsActivity> c = Robolectric.buildActivity(OptionsActivity.class,
                OptionsActivity.newIntent(RuntimeEnvironment.getApplication(), page)).setup();
        return c.get();
    }

    static int rowOf(OptionsActivity a, SettingOption option) {
        for (int i = 0; i < a.adapter.getCount(); i++)
            if (((PlannerRow) a.adapter.getItem(i)).option == option) return i;
        // fail throws, so the -1 below is never returned.
        fail("no row");
        return -1;
    }

    static View view(OptionsActivity a, int row) {
        ListView list = a.findViewById(R.id.options_list);
        return a.adapter.getView(row, null, list);
    }

    /** Taps a value row and picks the choice with the given index in its dialog. */
    static void choose(OptionsActivity a, SettingOption option, int index) {
        ListView list = a.findViewById(R.id.options_list);
        int row = rowOf(a, option);
        // A tap on the row opens its single-choice dialog; idling lets the fragment show before it
        // is looked up by tag.
        list.performItemClick(null, row, a.adapter.getItemId(row));
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OptionsValueDialog");
        shadowOf((android.app.AlertDialog) dialog.getDialog()).clickOnItem(index);
        idle();
    }

    static String allTexts(OptionsActivity a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            TextView t = view(a, i).findViewById(R.id.item_title);
            b.append(t.getText()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void standardAndProPagesChooseValuesAndShowTheVersion() {
        SettingsStore s = store();
        OptionsActivity a = open(1);
        assertEquals("Options", a.getSupportActionBar().getTitle());
        // Dialog indexes map to stored values: index 2 of pages stores 4, and index 3 (in a later
        // test) stores 5.
        choose(a, s.pages, 2);
        assertEquals(4, s.pages.getSelectedValue());
        TextView value = view(a, rowOf(a, s.pages)).findViewById(R.id.item_value);
        assertEquals(s.pages.choices[2], value.getText().toString());
        assertTrue(allTexts(a).contains("Version 4.4.9\n"));

        a = open(2);
        assertEquals("Pro options", a.getSupportActionBar().getTitle());
        // Index 4 of the speed dialog stores 70.
        choose(a, s.speed, 4);
        assertEquals(70, s.speed.getSelectedValue());
        assertTrue(rowOf(a, s.callButton) > 0);
    }

    @Test
    public void warningTypeAndAmenityPagesChangeWhatTheMapShows() {
        MainViewActivity main = StartTest.start();
        SettingsStore s = main.filters;
        main.moveCameraTo(MainMapTest.DENVER, 9f);
        StartTest.await(() -> StartTest.titles(main).contains("Cherry Creek State Park"));
        Park park = null;
        for (com.google.android.gms.maps.model.Marker m : main.map.getMarkers()) {
            Park p = main.markerManager.findCampground(m);
            if (p != null && p.title.equals("Cherry Creek State Park")) park = p;
        }

        // page 4 (the drawer's "edit" row): the park's type off the menu takes it off the map
        MainMapTest.click(main, R.id.button_type_edit);
        // The intent the drawer's edit row started is reused both to build the options screen and
        // as the request whose result the main activity receives.
        Intent request = MainMapTest.next(main);
        OptionsActivity a = Robolectric.buildActivity(OptionsActivity.class, request).setup().get();
        ((CompoundButton) switchFor(a, s.custom, park.type)).setChecked(false);
        assertFalse(s.search.isBitSet(park.type));
        assertEquals(0x7fff, SettingsStore.itemsToShow[0]);
        a.onBackPressed();
        // Handing the options result back to the main activity is what makes it reload its markers
        // with the new filters.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        StartTest.await(() -> !StartTest.titles(main).contains("Cherry Creek State Park"));
        ((CompoundButton) switchFor(Robolectric.buildActivity(OptionsActivity.class, request).setup().get(), s.custom, park.type)).setChecked(true);
        assertTrue(s.search.isBitSet(park.type));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        StartTest.await(() -> StartTest.titles(main).contains("Cherry Creek State Park"));

        // page 5 (the amenities filter): an amenity the park lacks hides it
        int amenity = -1;
        // Picks the first amenity of the catalog table with a bit between 2 and 24 that the park
        // lacks; amenity stays -1 if there is none.
        for (int[] e : ParkCatalog.amenityTable)
            if (e[0] >= 2 && e[0] <= 24 && (park.amenities >> e[0] & 1) == 0) { amenity = e[0]; break; }
        a = open(5);
        ((CompoundButton) switchFor(a, s.amenities, amenity)).setChecked(true);
        // The amenity filter holds one bit per amenity, so the single switch sets the mask to 1L
        // << amenity.
        assertEquals(1L << amenity, s.amenities.getLongValue());
        a.onBackPressed();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        StartTest.await(() -> !StartTest.titles(main).contains("Cherry Creek State Park"));
        // its "clear" row takes the filter off again
        a = open(5);
        for (int i = 0; i < a.adapter.getCount(); i++)
            if (a.adapter.getItemId(i) == R.id.button_clear)
                view(a, i).findViewById(R.id.item_title).performClick();
        assertEquals(0L, s.amenities.getLongValue());

        // page 3 (warnings): the types the proximity warning watches
        a = open(3);
        // The warning switch is flipped from whatever its current state is, so the check holds
        // either way.
        boolean before = s.follow.isBitSet(park.type);
        ((CompoundButton) switchFor(a, s.follow, park.type)).setChecked(!before);
        assertEquals(!before, s.follow.isBitSet(park.type));
    }

    static View switchFor(OptionsActivity a, SettingOption option, int bit) {
        for (int i = 0; i < a.adapter.getCount(); i++) {
            PlannerRow row = (PlannerRow) a.adapter.getItem(i);
            // Switch rows are those with key 1; kind holds the bit the switch stands for.
            if (row.key == 1 && row.option == option && row.kind == bit)
                return view(a, i).findViewById(R.id.item_switch);
        }
        fail("no switch");
        return null;
    }

    @Test
    public void optionsAreSavedOnCloseAndPremiumOnesOnlyWithPremium() throws Exception {
        SettingsStore s = store();
        OptionsActivity a = open(2);
        // On page 2, pages index 3 stores 5 and speed index 5 stores a premium value; closing the
        // screen writes the file.
        choose(a, s.pages, 3);
        choose(a, s.speed, 5);
        a.onBackPressed();
        JSONObject file = new JSONObject(AppUtils.readTextFile(context, "options", false));
        assertEquals(5, file.getInt("pages"));
        // Without a purchase the premium speed is left out of the file, so a new store reads its
        // default of 50.
        assertFalse(file.has("speed"));

        SettingsStore next = new SettingsStore(context);
        idle();
        assertEquals(5, next.pages.getSelectedValue());
        assertEquals(50, next.speed.getSelectedValue());

        // with a purchase the premium options are written and read back
        BillingClient.testSetPurchases(proPurchase());
        next = new SettingsStore(context);
        idle();
        assertTrue(next.prime.isFlagSet());
        // With the prime flag set, saveOptions writes speed, and a third store reads back 75.
        next.speed.setSelectedValue(75);
        next.saveOptions();
        SettingsStore third = new SettingsStore(context);
        idle();
        assertEquals(75, third.speed.getSelectedValue());
    }

    @Test
    public void metricUnitsAndFuelCostsConvert() {
        SettingsStore s = store();
        // US values are converted on the way in: 10 / 2.352146 ≈ 4.2514 for consumption, and 3 /
        // 3.7854118 (liters per US gallon) ≈ 0.7925 for the price.
        s.setFuelCosts(10f, 3f);
        assertEquals(10f / 2.352146f, s.consumption, 1e-5);
        assertEquals(3f / 3.7854118f, s.gasPrice, 1e-5);

        s.speed.setSelectedValue(65);
        OptionsActivity a = open(1);
        choose(a, s.metric, 1);
        assertTrue(s.metric.isFlagSet());
        // Switching to metric converts the speed: 65 becomes 110, and the distance choices switch
        // to the kilometer list.
        assertEquals(110, s.speed.getSelectedValue());
        assertEquals(context.getResources().getStringArray(R.array.options_distance_list_km_choice)[0], s.distance1.choices[0]);
        s.setFuelCosts(8f, 1.5f);
        // In metric the fuel values are stored as given, with no conversion.
        assertEquals(8f, s.consumption, 0f);
        assertEquals(1.5f, s.gasPrice, 0f);
    }

    @Test
    public void rateButtonsOfTheFilterPageSetARange() {
        SettingsStore s = store();
        OptionsActivity a = open(5);
        int row = rowOf(a, s.rateLow);
        // Two rate buttons set the range's ends, here 2 to 4; a lower button pressed after them
        // moves only the low end, to 1.
        view(a, row).findViewById(R.id.item_rate2).performClick();
        view(a, row).findViewById(R.id.item_rate4).performClick();
        assertEquals(2, s.rateLow.getSelectedValue());
        assertEquals(4, s.rateHigh.getSelectedValue());
        view(a, row).findViewById(R.id.item_rate1).performClick();
        assertEquals(1, s.rateLow.getSelectedValue());
        assertEquals(4, s.rateHigh.getSelectedValue());
        // the amenity words read back as one long, the low word unsigned
        assertEquals(0x180000000L, new SettingOption("amenities", 0x180000000L).getLongValue());
    }

    @Test
    public void anOptionsValueOutsideOneToFiveIsRefused() {
        store();
        // Both sides just outside the valid pages 1 to 5 must throw IllegalArgumentException with
        // the message "Invalid code!".
        for (int page : new int[] {0, 6}) {
            try {
                open(page);
                fail("page " + page);
            } catch (IllegalArgumentException e) {
                assertEquals("Invalid code!", e.getMessage());
            }
        }
    }
}
