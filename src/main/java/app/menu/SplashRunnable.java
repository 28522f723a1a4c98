/*
 * Drives the splash sequence on the thread that runs it. Step 0 fetches the settings and marker
 * stores, resets the marker state, and posts step 1 after 200 ms. The default step accepts the
 * database only if it opens, passes the integrity check, carries the expected release property,
 * has exactly Park.COLUMNS as its columns, and holds at least the configured row count. An
 * accepted database leads to the main view, with the saved camera passed along. A rejected one is
 * deleted; it is rebuilt through checkStorageAndProceed while activity.ready is set, and otherwise
 * the process exits.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import app.auth.SettingsStore;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import app.data.AppUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.MainViewActivity;
import com.mideto.android.R;
import com.mideto.android.SplashActivity;

import java.util.Arrays;

/**
 * Splash work, chosen by step. Step 0 loads the stores and schedules step 1. Step 1 checks
 * storage. Any other step validates the campground database, starts its update and opens the
 * main view.
 */
public final class SplashRunnable implements Runnable {

    public final SplashActivity activity;
    public final int step;

    public SplashRunnable(SplashActivity splashActivity, int i) {
        this.step = i;
        this.activity = splashActivity;
    }

    @Override
    public final void run() {
        // i serves two purposes. In step 0 it is the step posted next. In the default step it is
        // the accept flag: it starts at 1 and drops to 0 on any failed check.
        int i = 1;
        switch (this.step) {
            
            case 0:
                activity.settings = AppUtils.getSettingsStore(activity.baseContext);
                MarkerManager markerManager = AppUtils.getParkingDataStore(activity.baseContext);
                activity.storage = markerManager;
                // Marker state is reset: no markers, no loaded tiles, and the previous detail level
                // equal to the current one.
                markerManager.clearMarkers();
                markerManager.removeMarkers(0, 96);
                markerManager.loadedTiles.clear();
                markerManager.previousDetailLevel = markerManager.detailLevel;
                // A Handler with no arguments binds to the current thread's looper, so step 1 runs
                // on this same thread 200 ms later.
                new Handler().postDelayed(new SplashRunnable(activity, i), 200L);
                break;
            case 1:
                activity.checkStorageAndProceed();
                break;
            default:
                // When the activity is not resumed, nothing is checked and the next activity is
                // launched directly.
                if (activity.resumed) {
                    MarkerManager manager = activity.storage;
                    Context context = manager.context;
                    String databaseVersion = context.getString(R.string.database_version);
                    int campgroundCount = context.getResources().getInteger(R.integer.database_fenlenix);
                    try {
                        if (manager.openDatabase() && manager.database.isDatabaseIntegrityOk() && databaseVersion.equals(manager.getProperty("release"))) {
                            // A query limited to one row is enough to read the column names; the
                            // cursor is closed right after.
                            Cursor cursor = manager.database.query("fenlenix", null, null, null, null, null, null, "1");
                            String[] columnNames = cursor.getColumnNames();
                            cursor.close();

                            // Arrays.equals demands the same names in the same order. count(id)
                            // must then reach the row count configured in resources.
                            if (!Arrays.equals(columnNames, Park.COLUMNS) || manager.queryIntValue("fenlenix", "count(id)") < campgroundCount)
                                i = 0;
                        } else {
                            i = 0;
                        }
                    } catch (SQLiteException | IllegalStateException e) {
                        // A database that throws while being opened or queried counts as rejected.
                        i = 0;
                    }

                    if (i != 0) {
                        // The update waits for the accepted database, which step 1 may still be rebuilding.
                        new ServerCommandTask(activity, activity.baseContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        Intent intent = new Intent(activity.baseContext, MainViewActivity.class);
                        Bundle bundle = new Bundle();
                        SettingsStore settings = activity.settings;
                        CameraPosition cameraPosition = null;
                        // A saved zoom of 0 means no saved camera, so the "camera" extra holds
                        // null.
                        if (settings.zoom != 0.0f) {
                            LatLng latLng = new LatLng(settings.lat, settings.lng);
                            float zoom = settings.zoom;
                            cameraPosition = new CameraPosition(latLng, zoom, 0.0f, 0.0f);
                        }
                        bundle.putParcelable("camera", cameraPosition);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        // 0 for both animations turns off the transition between the two screens.
                        activity.overridePendingTransition(0, 0);
                        activity.finish();
                    } else {
                        activity.storage.deleteDatabase();
                        // ready allows a single rebuild: it is cleared before retrying. If it is
                        // already false, the process exits instead.
                        if (activity.ready) {
                            activity.ready = false;
                            activity.checkStorageAndProceed();
                        } else {
                            System.exit(0);
                        }
                    }
                } else {
                    activity.launchNextActivity();
                }
                break;
        }
    }
}
