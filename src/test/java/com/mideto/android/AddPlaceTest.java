/*
 * Drives the add-place flow end to end through Robolectric against the local server and routing
 * installed in setUp: the coordinates picker, the type and amenity picker, submission, and the
 * marker database that the server's answer updates. The helpers share one pattern. AsyncTask work
 * is held until the Geocoder answer is seeded, results are passed between activities with
 * receiveResult, and the main looper is polled with DetailTest.await. The static task array in
 * AddPlaceActivity.taskRunner is read by index: slot 0 holds the submit task and slot 1 holds the
 * address lookup.
 */
package com.mideto.android;

import static com.mideto.android.DetailTest.await;
import static com.mideto.android.DetailTest.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import app.data.AppUtils;
import app.data.ParkCatalog;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import app.fenlenix.SearchResults;
import app.menu.BackgroundTask;
import app.menu.SubmitPlaceTask;
import app.net.request.ExecutorTask;
import server.LocalRouting;
import server.LocalServer;

/** Issue 7: adding a place, suggesting an edit or a closure, through the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class AddPlaceTest {
    /**
     * Serves both as the camera target and as the expected stored position, which is kept as
     * integer microdegrees.
     */
    static final LatLng NEW_PLACE = new LatLng(39.5, -105.05);
    Context context;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        context = RuntimeEnvironment.getApplication();
        // Registers 100000-block totals for the data directory, so StatFs queries made there
        // return values.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Restores the default AsyncTask executor even if a test failed inside openForm before
        // openForm could reset it.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    MarkerManager markers() {
        return AppUtils.getParkingDataStore(context);
    }

    /** Opens the form; the address lookup of a new place answers with the given city and state. */
    AddPlaceActivity openForm(Intent intent, String city, String state) {
        List<Runnable> queued = new ArrayList<>();
        // Holding the tasks instead of running them lets the Geocoder answer be set before the
        // lookup task reads it.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        AddPlaceActivity a = Robolectric.buildActivity(AddPlaceActivity.class, intent).setup().get();
        // The lookup is seeded only when it is a BackgroundTask and a city was given; the edit
        // tests pass null and skip seeding.
        ExecutorTask lookup = ((ExecutorTask[]) AddPlaceActivity.taskRunner.value)[1];
        if (lookup instanceof BackgroundTask && city != null) {
            Address address = new Address(Locale.US);
            address.setLocality(city);
            address.setAdminArea(state);
            shadowOf((Geocoder) ((BackgroundTask) lookup).extra).setFromLocation(Collections.singletonList(address));
        }
        // The executor is reset before the held tasks run, so any work they start in turn runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the held tasks, then waits for the map, which arrives asynchronously.
        queued.forEach(Runnable::run);
        await(() -> a.map != null);
        return a;
    }

    /** Runs the picker the form started for a result and hands its answer back to the form. */
    static void pick(AddPlaceActivity a, String label, boolean back) {
        // Reads the picker intent that the form started for a result, so this must run right after
        // selectType or selectAmenities.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectTypeActivity picker = Robolectric.buildActivity(SelectTypeActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.select_type_list);
        // populateItems creates the list's child views so getChildAt can find the row titles; a
        // position with no child is skipped.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            android.widget.TextView title = list.getChildAt(i) == null ? null : list.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && label.equals(title.getText().toString())) {
                // The click passes the adapter item id, which the picker either returns or uses to
                // toggle an amenity switch.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                break;
            }
        }
        // Amenity mode stays open after toggles, so back is pressed to finish it with the choices
        // made so far.
        if (back) picker.onBackPressed();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to the form the way the framework would.
        shadowOf(a).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static void submit(AddPlaceActivity a) {
        a.findViewById(R.id.add_place_submit).performClick();
    }

    static String dialogMessage(AddPlaceActivity a, String tag) {
        // Idles first so that a dialog shown through a fragment commit is attached before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        String message = dialog.getArguments().getString("message");
        // Dismissing and idling leaves the tag free, so the next submit can show a fresh dialog
        // under the same tag.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    static SubmitPlaceTask runningSubmit() {
        // Slot 0 of the shared task array is the submit task; the tests read its params right
        // after the click.
        return (SubmitPlaceTask) ((ExecutorTask[]) AddPlaceActivity.taskRunner.value)[0];
    }

    @Test
    public void addPlaceFromTheMainDrawer() {
        MainViewActivity main = StartTest.start();
        MainMapTest.click(main, R.id.button_add_place);
        Intent coordinates = shadowOf(main).getNextStartedActivityForResult().intent;
        CoordinatesActivity picker = Robolectric.buildActivity(CoordinatesActivity.class, coordinates).setup().get();
        await(() -> picker.map != null);

        // the point must be placed at zoom 15 or closer
        picker.map.moveCamera(CameraUpdateFactory.newLatLngZoom(NEW_PLACE, 12));
        // At zoom 12, continuing shows the LowAccuracy dialog and the picker stays open; after
        // moving to zoom 16, continuing finishes it.
        picker.coordinatesCenter(null);
        picker.coordinatesContinue(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("LowAccuracy"));
        assertFalse(picker.isFinishing());
        picker.map.moveCamera(CameraUpdateFactory.newLatLngZoom(NEW_PLACE, 16));
        picker.coordinatesCenter(null);
        picker.coordinatesContinue(null);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(coordinates, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        AddPlaceActivity a = openForm(form, "Littleton", "Colorado");
        assertEquals("Littleton", a.cityField.getText().toString());
        assertEquals("Colorado", a.stateField.getText().toString());

        a.selectType(a.typeButton);
        pick(a, context.getString(ParkCatalog.typeNameIds[0]), false);
        assertEquals(0, a.place.type);
        int[] amenity = null;
        for (int[] row : ParkCatalog.amenityTable) {
            // Picks the first amenity row with a non-negative bit index whose bit is set in the
            // mask of type 0; for example, a row {3, titleId} qualifies when bit 3 (value 8) of
            // getAmenityBits(0) is set.
            if (amenity == null && row[0] >= 0 && (ParkCatalog.getAmenityBits(0) & (1L << row[0])) != 0) amenity = row;
        }
        a.selectAmenities(a.amenitiesButton);
        pick(a, context.getString(amenity[1]), true);
        // One toggled amenity gives a mask with only that bit, 1L shifted left by the row's first
        // entry.
        assertEquals(1L << amenity[0], a.place.amenities);

        a.titleField.setText("Chatfield Test Camp");
        a.phoneField.setText("303-555-0100");
        a.streetField.setText("1 Lake Rd");
        submit(a);
        await(a::isFinishing);
        Park added = shadowOf(a).getResultIntent().getParcelableExtra("item");
        // The new place is taken to be the highest id in the fenlenix table, since nothing else is
        // added during this test.
        int id = markers().queryMaxId("fenlenix");
        Park stored = markers().findById(id);
        assertEquals("Chatfield Test Camp", stored.title);
        assertEquals("Littleton", stored.city);
        assertEquals(0, stored.type);
        // Latitude is stored as int microdegrees, so 39.5 becomes 39500000.
        assertEquals((int) (NEW_PLACE.latitude * 1e6), stored.lat);
        assertEquals(2, stored.status); // pending review

        // Passing the form's result to the map moves the camera onto the new place at zoom 15.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals(added.getLatLng().latitude, main.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15f, main.map.getCameraPosition().zoom, 0.01f);
        // the new place is on the main map
        await(() -> {
            // Each round advances the clock by 200 ms so that delayed marker updates can run
            // before the titles are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return StartTest.titles(main).contains("Chatfield Test Camp");
        });
        // the added place's row draws in the result list
        Intent listIntent = new Intent(context, ListViewActivity.class).putExtra("favorites", false)
                .putExtra("items", new SearchResults(context, markers().reorderPlaces(Arrays.asList(1001, id))));
        // Only drawing is exercised: getView must finish without an exception for every row,
        // including the new place's row.
        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, listIntent).setup().get();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            list.adapter.getView(i, null, list.findViewById(R.id.list_view_list));
        }
    }

    @Test
    public void suggestEditSendsOnlyTheChangedFieldsAndMergesTheUpdate() {
        // Builds the seeded park database through the splash screen before id 1001 is read.
        database();
        Park park = markers().findById(1001);
        // A null city leaves the Geocoder unseeded for the edit form.
        AddPlaceActivity a = openForm(AddPlaceActivity.createIntent(context, park), null, null);
        assertTrue(a.editing);
        a.phoneField.setText("719-555-0199");
        submit(a);
        // The submit task is read straight after the click, before waiting, so its params can be
        // inspected while it runs.
        SubmitPlaceTask task = runningSubmit();
        assertEquals("add/suggestion", task.params.get("command"));
        assertTrue(task.params.containsKey("phone"));
        assertFalse(task.params.containsKey("title"));
        // Only the phone differs from the stored park, so exactly one change is counted and the
        // title stays out of the params.
        assertEquals(1, task.changeCount);
        await(a::isFinishing);
        // Once the answer is applied, the local record of 1001 carries the new phone and keeps its
        // old title.
        assertEquals("719-555-0199", markers().findById(1001).phone);
        assertEquals(park.title, markers().findById(1001).title);
    }

    @Test
    public void suggestClosureWithEachReason() {
        database();
        int[] buttons = {R.id.add_place_radio_button_closed, R.id.add_place_radio_button_not_exist,
                R.id.add_place_radio_button_spam, R.id.add_place_radio_button_private,
                R.id.add_place_radio_button_moved, R.id.add_place_radio_button_duplicate};
        // Each reason gets a fresh form on 1002; the button at index i must send status -1 - i, so
        // the first button gives -1 and the sixth gives -6.
        for (int i = 0; i < buttons.length; i++) {
            AddPlaceActivity a = openForm(AddPlaceActivity.createIntent(context, markers().findById(1002)), null, null);
            a.closedSwitch.setChecked(true);
            // Checking the closed switch reveals the reason group, and only then can a reason be
            // clicked.
            assertTrue(a.formStatus.isShown());
            a.findViewById(buttons[i]).performClick();
            submit(a);
            assertEquals(String.valueOf(-1 - i), runningSubmit().params.get("status"));
            await(a::isFinishing);
            assertEquals(-1 - i, markers().findById(1002).status);
        }
    }

    @Test
    public void checksRefuseAnIncompleteFormAndRepeatRetriesAFailedSubmit() {
        database();
        Park place = new Park();
        // A Park with only coordinates set opens the form as a new place rather than as an edit.
        place.lat = (int) (NEW_PLACE.latitude * 1e6);
        place.lng = (int) (NEW_PLACE.longitude * 1e6);
        AddPlaceActivity a = openForm(AddPlaceActivity.createIntent(context, place), "Littleton", "Colorado");
        submit(a);
        assertEquals("Choose the type of the place.", dialogMessage(a, "AddPlaceErrorDialog"));
        // Setting the type directly bypasses the picker; the three-character name then fails the
        // minimum length of four.
        a.place.type = 0;
        a.titleField.setText("Abc");
        submit(a);
        assertEquals("Enter a name of at least 4 characters.", dialogMessage(a, "AddPlaceErrorDialog"));

        // the server cannot be reached: the error offers to repeat, and repeating submits again
        LocalServer.register("/api/add/place", exchange -> LocalServer.send(exchange, 503, "text/plain", ""));
        // With the add endpoint answering 503 the submit fails; the button becoming enabled again
        // marks the end of the task.
        a.titleField.setText("Abcd Camp");
        a.phoneField.setText("303-555-0101");
        submit(a);
        await(() -> a.submitButton.isEnabled());
        DialogFragment failure = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("UpdatePlaceFailure");
        assertNotNull(failure);
        assertFalse(a.isFinishing());
        // The override is removed before Repeat is pressed, so the retry reaches the normal route
        // and succeeds.
        LocalServer.unregister("/api/add/place");
        ((AlertDialog) failure.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertEquals("Abcd Camp", markers().findById(markers().queryMaxId("fenlenix")).title);

        // an edit that changes nothing is refused
        AddPlaceActivity edit = openForm(AddPlaceActivity.createIntent(context, markers().findById(1003)), null, null);
        // The form for 1003 is submitted with no edits and is refused locally with a dialog.
        submit(edit);
        assertEquals("Nothing was changed.", dialogMessage(edit, "AddPlaceErrorDialog"));
    }
}
