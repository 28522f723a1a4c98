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
        SplashActivity preloader = this.activity;
        // i is the next step for case 0. In the default case it means "database accepted" and
        // drops to 0 on any failed check.
        int i = 1;
        switch (this.step) {
            
            case 0:
                preloader.nextScreen = AppUtils.getPlacesStore(preloader.baseContext);
                MarkerManager markerManager = AppUtils.getParkingDataStore(preloader.baseContext);
                preloader.storage = markerManager;
                // Marker state is reset: no markers, no loaded tiles, and the previous detail level
                // equal to the current one.
                markerManager.clearMarkers();
                markerManager.removeMarkers(0, 96);
                markerManager.loadedTiles.clear();
                markerManager.previousDetailLevel = markerManager.detailLevel;
                // Step 1 runs 200 ms later, on the looper of the thread running this step.
                new Handler().postDelayed(new SplashRunnable(preloader, i), 200L);
                break;
            case 1:
                preloader.checkStorageAndProceed();
                break;
            default:
                if (preloader.resumed) {
                    MarkerManager manager = preloader.storage;
                    Context context = manager.context;
                    String string = context.getString(R.string.database_version);
                    int campgroundCount = context.getResources().getInteger(R.integer.database_fenlenix);
                    try {
                        // All three checks must pass, in this order: the database opens, passes
                        // the integrity check, and its "release" property equals
                        // R.string.database_version.
                        if (manager.openDatabase() && manager.database.isDatabaseIntegrityOk() && string.equals(manager.getProperty("release"))) {
                            // The limit "1" reads at most one row, only to get the column names.
                            Cursor query = manager.database.query("fenlenix", null, null, null, null, null, null, "1");
                            String[] columnNames = query.getColumnNames();
                            query.close();

                            // The columns must equal Park.COLUMNS exactly, in order. The row count
                            // must be at least the resource count.
                            if (!Arrays.equals(columnNames, Park.COLUMNS) || manager.queryIntValue("fenlenix", "count(id)") < campgroundCount)
                                i = 0;
                        } else {
                            i = 0;
                        }
                    } catch (SQLiteException | IllegalStateException e) {
                        e.getMessage();
                        i = 0;
                    }

                    if (i != 0) {
                        // The update waits for the accepted database, which step 1 may still be rebuilding.
                        new ServerCommandTask(preloader, preloader.baseContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        Intent intent = new Intent(preloader.baseContext, MainViewActivity.class);
                        Bundle bundle = new Bundle();
                        SettingsStore settings = preloader.nextScreen;
                        CameraPosition cameraPosition = null;
                        // A zoom of 0 means no saved camera, so a null "camera" extra is passed.
                        if (settings.zoom != 0.0f) {
                            LatLng latLng = new LatLng(settings.lat, settings.lng);
                            float zoom = settings.zoom;
                            cameraPosition = new CameraPosition(latLng, zoom, 0.0f, 0.0f);
                        }
                        bundle.putParcelable("camera", cameraPosition);
                        intent.putExtras(bundle);
                        preloader.startActivity(intent);
                        preloader.overridePendingTransition(0, 0);
                        preloader.finish();
                    } else {
                        // A rejected database is deleted. It is rebuilt once, while ready is still
                        // true. A second rejection exits the process.
                        preloader.storage.deleteDatabase();
                        if (preloader.ready) {
                            preloader.ready = false;
                            preloader.checkStorageAndProceed();
                        } else {
                            System.exit(0);
                        }
                    }
                } else {
                    preloader.launchNextActivity();
                }
                break;
        }
    }
}
