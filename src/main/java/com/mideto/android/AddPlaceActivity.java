/*
 * Hosts the form used both to add a new park place and to suggest edits to an existing one,
 * keeping an untouched original and a working copy of the place. Form fields are read into the
 * copy by readFormIntoPlace and written back in onResume, while refreshViews redraws the map,
 * type, amenities and section visibility from the copy. Coordinates, type and amenities are picked
 * in child activities whose results arrive in onActivityResult under request codes 5001 to 5003.
 * Submissions run through a static task runner that is attached to the current activity instance,
 * and the form stays disabled while a task is running.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.auth.SettingOption;
import app.auth.SettingsStore;

import app.fenlenix.MarkerManager;
import app.fenlenix.Park;

import app.customtabs.ResultHandler;

import app.data.AppUtils;
import app.data.ParkCatalog;

import app.dialog.MessageDialogFragment;
import app.dialog.StringListener;

import app.menu.AddPlaceMapCallback;
import app.menu.BackgroundTask;
import app.menu.CheckChangeHandler;
import app.menu.RadioButtonValues;
import app.menu.SubmitPlaceTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

public class AddPlaceActivity extends AppCompatActivity
        implements StringListener {
    //
    // Constants
    //

    public static final RadioButtonValues radioStatusArray = new RadioButtonValues();

    //
    // Variables
    //

    // General
    public static final ResultHandler taskRunner = new ResultHandler(2);
    public SettingsStore authSession;
    public Context context;
    public MarkerManager markerManager;
    /**
     * Kept for comparison with the edited copy when building an edit suggestion and when deciding
     * what status to report.
     */
    public Park originalPlace;
    /**
     * Working copy that the form reads into and writes from; it is the object saved in the
     * instance state.
     */
    public Park place;
    /**
     * True when the place already has a positive pkId, which selects the edit flow over the add
     * flow.
     */
    public boolean editing;

    // Views
    public GoogleMap map;
    public Marker marker;
    public LinearLayout formMain, formStatus, formMarker;
    public Button submitButton, typeButton, amenitiesButton;
    public CheckBox locationCheckBox;
    public TextView coordinatesText;
    public EditText titleField, phoneField, rateField, websiteField, streetField, cityField, stateField, commentField;
    public Switch closedSwitch;
    public RadioGroup statusGroup;
    public ProgressBar progressBar;

    /**
     * Disables every input while a task runs; submitButton's enabled state is also what back and
     * home navigation check to tell whether the form is busy.
     */
    public final void setFormEnabled(boolean enabled) {
        closedSwitch.setEnabled(enabled);
        typeButton.setEnabled(enabled);
        amenitiesButton.setEnabled(enabled);
        titleField.setEnabled(enabled);
        phoneField.setEnabled(enabled);
        rateField.setEnabled(enabled);
        websiteField.setEnabled(enabled);
        streetField.setEnabled(enabled);
        cityField.setEnabled(enabled);
        stateField.setEnabled(enabled);
        locationCheckBox.setEnabled(enabled);
        commentField.setEnabled(enabled);
        submitButton.setEnabled(enabled);
        // The progress bar is shown exactly when the form is disabled.
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // Apply the state to every button of the radio group.
        for (int i = statusGroup.getChildCount() - 1; i >= 0; --i) {
            statusGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_place_activity);

        context = getBaseContext();

        // Cache the view handlers
        formMain = (LinearLayout) findViewById(R.id.add_place_form_main);
        formStatus = (LinearLayout) findViewById(R.id.add_place_form_status);
        formMarker = (LinearLayout) findViewById(R.id.add_place_form_marker);
        coordinatesText = (TextView) findViewById(R.id.add_place_coordinates);
        closedSwitch = (Switch) findViewById(R.id.add_place_closed);
        statusGroup = (RadioGroup) findViewById(R.id.add_place_radio_group);
        typeButton = (Button) findViewById(R.id.add_place_type);
        amenitiesButton = (Button) findViewById(R.id.add_place_amenities);
        titleField = (EditText) findViewById(R.id.add_place_title);
        phoneField = (EditText) findViewById(R.id.add_place_phone);
        rateField = (EditText) findViewById(R.id.add_place_rate);
        websiteField = (EditText) findViewById(R.id.add_place_website);
        streetField = (EditText) findViewById(R.id.add_place_street);
        cityField = (EditText) findViewById(R.id.add_place_city);
        stateField = (EditText) findViewById(R.id.add_place_state);
        locationCheckBox = (CheckBox) findViewById(R.id.add_place_location);
        commentField = (EditText) findViewById(R.id.add_place_comment);
        submitButton = (Button) findViewById(R.id.add_place_submit);
        progressBar = (ProgressBar) findViewById(R.id.add_place_progress);

        // Retrieve the place from the bundle and work on a copy of it.
        originalPlace = getIntent().getExtras().getParcelable("item");
        // Edits go to this copy so originalPlace keeps the values needed to detect changes.
        place = new Park(originalPlace);

        // Handle null values.
        if (originalPlace.website == null) {
            originalPlace.website = "";
        }

        // After recreation the saved working copy replaces the fresh copy, keeping unsaved edits.
        if (savedInstanceState != null) {
            // Restore saved form values.
            place = savedInstanceState.getParcelable("item");
        } else if (place.pkId == 0) {
            place.type = -1;
            place.amenities = 0;
            taskRunner.executeTask(new BackgroundTask(context, place.getLatLng()), 1);
        }

        // Check if this is an existing place.
        editing = place.pkId > 0;

        // Attaching before checking isTaskRunning lets a recreated activity pick up a task started
        // by a previous instance and keep the form disabled.
        taskRunner.attachOwner(this);
        setFormEnabled(!taskRunner.isTaskRunning());

        authSession = AppUtils.getSettingsStore(this);

        // Prepare the marker manager
        markerManager = new MarkerManager(context);
        markerManager.setOptions(0, 11, -1, true);
        markerManager.applyPendingChanges();

        // Set up form event listeners.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The closed switch changes which sections are shown, so its changes go through a handler
        // bound to this activity.
        closedSwitch.setOnCheckedChangeListener(new CheckChangeHandler(this, 0));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(editing ? R.string.menu_suggest_edit : R.string.add_place));
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.add_place_map);
        mapFragment.getMapAsync(new AddPlaceMapCallback(this));
    }

    @Override
    public final void onBackPressed() {
        // While the form is disabled, back presses are ignored; otherwise confirmDiscard decides
        // whether to ask first or finish.
        if (submitButton.isEnabled()) {
            confirmDiscard();
        }
    }

    @Override
    public final void onDestroy() {
        taskRunner.detachOwner();
        super.onDestroy();
    }

    /**
     * Handles the result of a dialog; "repeat" submits the form again.
     *
     * @param target The value returned by the dialog.
     */
    @Override
    public final void onTextEntered(String target) {
        if ("repeat".equals(target)) {
            // submit does not use its view argument, so null is passed here.
            submit(null);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation follows the same rule as back and is always reported as handled.
                if (submitButton.isEnabled()) {
                    confirmDiscard();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Reading the fields first makes the saved copy reflect what the user typed, which
        // onCreate then restores.
        readFormIntoPlace();
        outState.putParcelable("item", place);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        // Always replace the fields from the place object.
        titleField.setText(place.title);
        phoneField.setText(place.phone);
        websiteField.setText(place.website);
        streetField.setText(place.street);
        cityField.setText(place.city);
        stateField.setText(place.state);
        // A rate of -1 marks no rate, so it is shown as an empty field.
        rateField.setText(place.rate >= 0 ? String.valueOf(place.rate) : "");

        int s = place.status;
        // A negative status means the place is reported closed, so the switch is turned on and the
        // matching radio button is checked.
        if (s < 0) {
            int statusIndex = radioStatusArray.indexOfValue(s);
            // Keys of radioStatusArray are button ids; 0 is used when no key maps to this status,
            // and a lookup that finds no button leaves the group cleared.
            int buttonId = statusIndex != -1 ? radioStatusArray.keyAt(statusIndex) : 0;
            RadioButton status = (RadioButton) statusGroup.findViewById(buttonId);
            closedSwitch.setChecked(true);
            if (status != null) {
                status.setChecked(true);
            } else {
                statusGroup.clearCheck();
            }
        } else {
            // A status of zero or above means open, so the switch is turned off and no closure
            // reason is selected.
            closedSwitch.setChecked(false);
            statusGroup.clearCheck();
        }

        super.onResume();
    }

    /**
     * Refreshes the views from the place object.
     */
    public final void refreshViews() {
        //Refresh amenities data
        long amenities = ParkCatalog.getAmenityBits(place.type);

        //Refresh the map location
        if (map != null) {
            // Recentres the map at zoom 16 on the current coordinates once the map is ready.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16f));
        }

        if (marker != null) {
            marker.setPosition(place.getLatLng());
        }

        //Refresh the coordinate text
        coordinatesText.setText(getString(R.string.label_add_place_latlng, (double) place.lat * 1E-6, (double) place.lng * 1E-6));

        //Refresh the values of type and amenities fields
        int markerIcon, typeNameId;
        // -1 means no type chosen; any other value must index ParkCatalog.markerIconIds and
        // typeNameIds (the type names).
        if (place.type == -1) {
            markerIcon = R.drawable.marker_bluepin;
            typeNameId = R.string.label_add_place_type;
        } else {
            markerIcon = ParkCatalog.markerIconIds[place.type];
            typeNameId = ParkCatalog.typeNameIds[place.type];
        }

        typeButton.setCompoundDrawablesWithIntrinsicBounds(markerIcon, 0, 0, 0);
        typeButton.setText(getString(typeNameId));

        // The amenities button appears only once a type is chosen and that type allows at least
        // one amenity bit.
        amenitiesButton.setVisibility(place.type != -1 && amenities != 0 ? View.VISIBLE : View.GONE);
        amenitiesButton.setText(ParkCatalog.describeAmenities(context, place.amenities, getString(R.string.label_add_place_amenities)));

        // A new place shows only the main form; switch, status and marker sections stay hidden,
        // the marker section through the line after this block.
        if (!editing) {
            //Show/hide relevant fields for new submissions
            closedSwitch.setVisibility(View.GONE);
            formMain.setVisibility(View.VISIBLE);
            formStatus.setVisibility(View.GONE);
        } else if (closedSwitch.isChecked()) {
            //Show the relevant fields to report a closure
            closedSwitch.setVisibility(View.VISIBLE);
            formMain.setVisibility(View.GONE);
            formStatus.setVisibility(View.VISIBLE);
            formMarker.setVisibility(View.GONE);
            return;
        } else {
            //Hide the report closure fields
            statusGroup.clearCheck();
            closedSwitch.setVisibility(View.VISIBLE);
            formMain.setVisibility(View.VISIBLE);
            formStatus.setVisibility(View.GONE);
            formMarker.setVisibility(View.VISIBLE);
            return;
        }

        formMarker.setVisibility(View.GONE);
    }

    /**
     * Read the field contents into the place object.
     * - Runs of whitespace are reduced to a single space.
     * - Does not read the type, amenities, lat and lng.
     */
    public final void readFormIntoPlace() {

        // Each text field has whitespace runs collapsed and ends trimmed, so "  Main \n St "
        // becomes "Main St".
        place.title = titleField.getText().toString().replaceAll("\\s+", " ").trim();
        place.phone = phoneField.getText().toString().replaceAll("\\s+", " ").trim();
        place.website = websiteField.getText().toString().replaceAll("\\s+", " ").trim();
        place.street = streetField.getText().toString().replaceAll("\\s+", " ").trim();
        place.city = cityField.getText().toString().replaceAll("\\s+", " ").trim();
        place.state = stateField.getText().toString().replaceAll("\\s+", " ").trim();
        try {
            // An empty or non-numeric rate becomes -1, the same no-rate marker that onResume shows
            // as an empty field.
            place.rate = Integer.parseInt(rateField.getText().toString());
        } catch (NumberFormatException ignored) {
            place.rate = -1;
        }

        if (closedSwitch.isChecked()) {
            // With no button checked, or an id with no mapping, status becomes Integer.MIN_VALUE,
            // which submit treats as a missing closure reason.
            place.status = radioStatusArray.get(statusGroup.getCheckedRadioButtonId(), Integer.MIN_VALUE);
        } else if (originalPlace.status < 0) {
            // Turning the switch off on a place that was closed reports it open again with status
            // 1; otherwise the original status is kept.
            place.status = 1;
        } else {
            place.status = originalPlace.status;
        }
    }

    /**
     * Validates the form and submits it, or shows a dialog explaining what is missing.
     */
    public void submit(View view) {

        readFormIntoPlace();

        if (editing) {
            DialogFragment dialog;
            // For an edit, a closure without a chosen reason is rejected first; otherwise
            // trySubmit both checks for changes and starts the task.
            if (closedSwitch.isChecked() && place.status == Integer.MIN_VALUE) {
                String[] messages = getResources().getStringArray(R.array.dialog_empty_status);
                dialog = MessageDialogFragment.fromArray(messages);
            } else if (trySubmit(true)) {
                return;
            } else {
                String[] messages = getResources().getStringArray(R.array.dialog_no_changes);
                dialog = MessageDialogFragment.fromArray(messages);
            }

            dialog.show(getSupportFragmentManager(), "AddPlaceErrorDialog");
            return;
        }

        int dialogStringId;
        // Checks run in order and the first failure picks the dialog: no type, title under 4
        // characters, types below 32 without phone or website, then empty city or state. A title
        // "Bar" of length 3 therefore shows the title dialog even if the city is empty.
        if (place.type < 0) {
            dialogStringId = R.array.dialog_empty_type;
        } else if (place.title.length() < 4) {
            dialogStringId = R.array.dialog_empty_title;
        } else if (place.type < 32 && place.phone.length() + place.website.length() == 0) {
            dialogStringId = R.array.dialog_empty_phone;
        } else if (place.city.length() == 0) {
            dialogStringId = R.array.dialog_empty_city;
        } else if (place.state.length() == 0) {
            dialogStringId = R.array.dialog_empty_state;
        } else {
            // Disabling the form before starting the task is what makes back, home and a recreated
            // activity see the form as busy.
            setFormEnabled(false);

            SubmitPlaceTask addTask = new SubmitPlaceTask(
                    context,
                    authSession.userId,
                    markerManager.queryMaxId("fenlenix"),
                    authSession.userCache.username,
                    place,
                    commentField.getText().toString());

            // Task id 0 is used for submissions, while id 1 is used for the location background
            // task.
            taskRunner.executeTask(addTask, 0, new String[0]);
            return;
        }

        String[] messages = getResources().getStringArray(dialogStringId);
        DialogFragment dialog = MessageDialogFragment.fromArray(messages);
        dialog.show(getSupportFragmentManager(), "AddPlaceErrorDialog");
    }

    /**
     * Builds the edit suggestion and, if requested, submits it.
     *
     * @return True if the place has changes.
     */
    public final boolean trySubmit(boolean submit) {

        String comment = commentField.getText().toString();
        // The task compares the working copy with originalPlace as it is built, and changeCount
        // reports how many differences it found.
        SubmitPlaceTask updateTask = new SubmitPlaceTask(
                context,
                authSession.userId,
                place.pkId,
                authSession.userCache.username,
                place,
                originalPlace,
                comment);

        // With no differences, nothing is started and the caller shows a message or finishes
        // instead.
        if (updateTask.changeCount == 0) {
            return false;
        }

        // confirmDiscard calls this with submit false only to learn whether there are unsaved
        // edits.
        if (submit) {
            setFormEnabled(false);
            taskRunner.executeTask(updateTask, 0);
        }

        return true;
    }

    public final void confirmDiscard() {

        // The fields are read first so the checks below see what is currently typed.
        readFormIntoPlace();

        boolean confirm;

        if (editing) {
            confirm = trySubmit(false);
        } else if (place.lat != 0 || place.lng != 0) {
            confirm = true;
        } else {
            int chars = 0;
            chars += place.title.length();
            chars += place.phone.length();
            chars += place.street.length();
            confirm = chars > 10;
        }

        if (confirm) {
            String[] messages = getResources().getStringArray(R.array.dialog_discard_place);
            DialogFragment dialog = MessageDialogFragment.fromArray(messages);
            dialog.show(getSupportFragmentManager(), "AddPlaceErrorDialog");
        } else {
            // Nothing worth keeping, so the activity closes and reports a cancelled result.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 5001:
                if (resultCode != RESULT_OK) {
                    break;
                }
                Bundle bundle = data.getExtras();
                // Degrees are scaled back to microdegrees and the cast truncates toward zero, so
                // 45.1234567 becomes 45123456.
                place.lat = (int) (bundle.getDouble("lat") * 1E6);
                place.lng = (int) (bundle.getDouble("lng") * 1E6);
                refreshViews();

                // For a new place the location background task is rerun for the newly chosen
                // coordinates.
                if (!editing) {
                    BackgroundTask task = new BackgroundTask(context, place.getLatLng());
                    taskRunner.executeTask(task, 1, new String[0]);
                }
                break;
            case 5002:
                if (resultCode != RESULT_OK) {
                    break;
                }
                bundle = data.getExtras();
                // The picker returns the type as a long under "value", narrowed here to the int
                // index used by refreshViews.
                place.type = (int) bundle.getLong("value");
                refreshViews();
                break;
            case 5003:
                if (resultCode != RESULT_OK) {
                    break;
                }
                bundle = data.getExtras();
                // Only the bits allowed for the current type are replaced. With allowed 0b0110,
                // current 0b1001 and returned 0b0111, the kept bits are 0b1001 and the added bits
                // 0b0110, giving 0b1111.
                long allowedBits = ParkCatalog.getAmenityBits(place.type);
                place.amenities &= ~allowedBits;
                place.amenities |= bundle.getLong("value") & allowedBits;
                refreshViews();
                break;
        }
    }

    public void selectAmenities(View v) {
        long amenities = place.amenities;
        // The allowed amenity mask for the current type travels in "config" so the picker can
        // limit its choices.
        SettingOption option = new SettingOption(null, ParkCatalog.getAmenityBits(place.type));

        Intent intent = new Intent(context, SelectTypeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.label_add_place_amenities));
        // "choice" is true here for a multi-value amenity pick, and the result returns under
        // request code 5003.
        bundle.putBoolean("choice", true);
        bundle.putInt("select", 1);
        bundle.putParcelable("config", option);
        bundle.putLong("value", amenities);
        intent.putExtras(bundle);
        startActivityForResult(intent, 5003);
        overridePendingTransition(0, 0);
    }

    public void selectType(View v) {
        long type = place.type;

        Intent intent = new Intent(context, SelectTypeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.label_add_place_type));
        // Single choice with no config, so the picker returns one type value under request code
        // 5002.
        bundle.putBoolean("choice", false);
        bundle.putInt("select", 0);
        bundle.putParcelable("config", null);
        bundle.putLong("value", type);
        intent.putExtras(bundle);
        startActivityForResult(intent, 5002);
        overridePendingTransition(0, 0);
    }

    public void defineCoordinates(View v) {
        Intent intent;
        // Only the title differs between the edit and add flows; the result comes back under
        // request code 5001.
        if (editing) {
            intent = CoordinatesActivity.createIntent(this, getString(R.string.suggest_edit_coordinates), place.getLatLng(), true);
        } else {
            intent = CoordinatesActivity.createIntent(this, getString(R.string.add_place_coordinates), place.getLatLng(), true);
        }
        startActivityForResult(intent, 5001);
        overridePendingTransition(0, 0);
    }

    public static Intent createIntent(Context packageContext, Park place) {
        Intent intent = new Intent(packageContext, AddPlaceActivity.class);
        Bundle bundle = new Bundle();
        // onCreate reads the place back from this "item" extra, so callers must supply a non-null
        // place.
        bundle.putParcelable("item", place);
        intent.putExtras(bundle);
        return intent;
    }
}
