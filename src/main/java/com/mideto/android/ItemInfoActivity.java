/*
 * Shows a park's coordinates, elevation, time zone and current local time, using the "item" and
 * "metric" intent extras. formatGmtOffset builds both zone labels, and the same
 * offset-plus-daylight sum sets the clock's time zone. Back and Home both close the screen with
 * RESULT_OK.
 */
package com.mideto.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.fenlenix.Park;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


public class ItemInfoActivity extends AppCompatActivity {

    /**
     * Builds "GMT" plus the signed sum of offset and daylight; for offsets -9 to -5 it appends an
     * abbreviation picked at index offset + 9 from the standard or daylight list. Example: offset
     * -8, daylight 1 gives "GMT-7:00 PDT"; offset 1 gives just "GMT+1:00".
     */
    public static String formatGmtOffset(int offset, int daylight) {
        String[] zones = {"AKST", "PST", "MST", "CST", "EST"};
        String[] daylightZones = {"AKDT", "PDT", "MDT", "CDT", "EDT"};
        String format = String.format(Locale.US, "GMT%+d:00", new Object[]{Integer.valueOf(offset + daylight)});
        if (offset >= -9 && offset <= -5) {
            StringBuilder builder = new StringBuilder(format).append(" ");
            if (daylight != 0) {
                zones = daylightZones;
            }
            format = builder.append(zones[offset + 9]).toString();
        }
        return format;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.item_info_activity);
        Bundle extras = getIntent().getExtras();
        Park park = (Park) extras.getParcelable("item");
        boolean metric = extras.getBoolean("metric");
        TextView elevationText = (TextView) findViewById(R.id.item_info_elev_value);
        TextView dmsText = (TextView) findViewById(R.id.item_info_dms_value);
        TextView decimalText = (TextView) findViewById(R.id.item_info_dec_value);
        TextView timezoneText = (TextView) findViewById(R.id.item_info_timezone_value);
        TextView daylightText = (TextView) findViewById(R.id.item_info_daylight_value);
        TextView localTimeText = (TextView) findViewById(R.id.item_info_localtime_value);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(park != null ? park.title : null);
        }
        // A null park leaves every field empty and the title null.
        if (park != null) {
            if (dmsText != null && decimalText != null) {
                // Latitude sits above longitude, padded to 12 characters in degree form and 9 in
                // decimal form.
                dmsText.setText(String.format(Locale.US, "%12s\n%12s", new Object[]{park.formatLatitude(true), park.formatLongitude(true)}));
                decimalText.setText(String.format(Locale.US, "%9s\n%9s", new Object[]{park.formatLatitude(false), park.formatLongitude(false)}));
            }
            // A timeZone of 0 skips this whole block, including the elevation.
            if (!(elevationText == null || timezoneText == null || daylightText == null || localTimeText == null || park.timeZone == 0)) {
                // Metric picks the 24-hour format; otherwise a 12-hour clock with AM/PM.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(metric ? "H:mm" : "h:mm a", Locale.US);
                // The zone uses standard offset plus daylight, so the clock shows the park's
                // current local time.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d:00", new Object[]{Integer.valueOf(park.timeZone + park.daylight)})));
                // The time zone row shows the standard offset only, while the daylight row adds
                // the daylight shift.
                timezoneText.setText(formatGmtOffset(park.timeZone, 0));
                daylightText.setText(formatGmtOffset(park.timeZone, park.daylight));
                // The time is taken once, when the screen is created, and does not update.
                localTimeText.setText(simpleDateFormat.format(new Date()));
                elevationText.setText(park.formatElevation(metric));
            }
        }
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }
}
