/*
 * An AsyncTask with two roles, set by step. In the step 0 role, started from the splash screen, it
 * rebuilds the marker database. It deletes the old one, copies it from assets, opens it, and adds
 * a data column. For each of seven detail levels it then adds a tile column, fills it and indexes
 * it. Finally it hides the splash progress bar and launches the next activity. In the other role,
 * started from a map screen, it geocodes the first string to one address. If the screen is still
 * alive, it shows a search marker, moves the camera and toasts the result.
 */
package app.menu;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fenlenix.MarkerManager;
import app.fenlenix.ProgressListener;
import app.map.BaseMapActivity;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.R;
import com.mideto.android.SplashActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class SplashLoadTask extends AsyncTask implements ProgressListener {

    public final AppCompatActivity host;
    /**
     * 0 selects the database build role; any other value selects the geocoding role in all three
     * callbacks.
     */
    public int step;

    public SplashLoadTask(SplashActivity splashActivity) {
        this.step = 0;
        this.host = splashActivity;
        // The task becomes the storage's progress listener, so the storage can report progress
        // through it.
        splashActivity.storage.progressListener = this;
    }

    public SplashLoadTask(BaseMapActivity baseMapActivity) {
        this.step = 1;
        this.host = baseMapActivity;
    }

    public SplashLoadTask(BaseMapActivity baseMapActivity, int i) {
        this(baseMapActivity);
        this.step = 1;
    }

    public final void reportProgress(int i) {
        // publishProgress hands the value to onProgressUpdate on the main thread, where step 0
        // sets it as the splash bar's progress.
        publishProgress(new Integer[]{i});
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        List<Address> list = null;
        switch (step) {
            case 0:
                MarkerManager markerManager = ((SplashActivity)host).storage;
                // The old database file is removed first, so the copy from assets starts fresh.
                markerManager.deleteDatabase();
                try {
                    // reportProgress values rise from 0 through 0.75 and 1.0, then i+1.33, i+1.66 and
                    // i+1.99 per level, ending at 7.99 for i = 6.
                    markerManager.reportProgress(0.0f);
                    markerManager.copyDatabaseFromAssets();
                    if(markerManager.openDatabase()){
                        markerManager.reportProgress(0.75f);

                        String add_data = String.format(Locale.US, "ALTER TABLE %s ADD data TEXT DEFAULT NULL;",
                                new Object[] {"fenlenix"});
                        markerManager.database.execSQL(add_data);
                        markerManager.reportProgress(1.0f);
                        // There are seven levels, i = 0 to 6, each with its own tileN column and
                        // index on tile, type and rank0.
                        for(int i = 0; i <= 6; i++){
                            String add_tile = String.format(Locale.US, "ALTER TABLE %s ADD tile%d INTEGER;",
                                    new Object[] {"fenlenix", i});
                            markerManager.database.execSQL(add_tile);
                            markerManager.reportProgress(1.33f + i);
                            // The cell size doubles per level: 1, 2, 4 and so on up to 64 degrees.
                            // Stored coordinates are divided by 1E6 and shifted to positive
                            // ranges. For example, with i = 2 (cell 4), stored lat 40500000 and
                            // lng -74000000 give 130.5/4 → 32 and 106/4 → 26, so tile2 = 32 +
                            // 26*256 = 6688.
                            int tile = 1 << i;
                            String update_tile = String.format(Locale.US, "UPDATE %s SET tile%d=(CAST((lat/1E6+90)/%d AS INTEGER) + CAST((lng/1E6+180)/%d AS INTEGER)*256);",
                                    new Object[] {"fenlenix", i, tile, tile});
                            markerManager.database.execSQL(update_tile);
                            markerManager.reportProgress(1.66f + i);
                            String create_index = String.format(Locale.US, "CREATE INDEX tile%d_index ON %s (tile%d,type,rank0);",
                                    new Object[] {i, "fenlenix", i});
                            markerManager.database.execSQL(create_index);
                            markerManager.reportProgress(i + 1.99f);
                        }
                    }

                } catch (IOException | SecurityException | SQLiteException e){
                    // A failure at any step deletes the partly built database. The task still
                    // returns null, so onPostExecute still hides the bar and launches the next
                    // activity.
                    markerManager.deleteDatabase();
                }

                return null;

            default:
                String[] strings = (String[])objArr;
                // The geocoder uses the US locale and asks for at most one match for the first
                // string.
                Geocoder geocoder = new Geocoder(((BaseMapActivity)host).getBaseContext(), Locale.US);
                try {
                    list = geocoder.getFromLocationName(strings[0], 1);
                } catch (IOException e) {
                    // treated as no network connection
                }
                // null means the lookup threw IOException, and an empty list means nothing
                // matched; onPostExecute shows a different toast for each case.
                return list;
        }
    }

    @Override
    public void onPostExecute(Object object) {
        switch(step){
            case 0:
                SplashActivity splashActivity = (SplashActivity)host;
                splashActivity.progressBar.setVisibility(View.GONE);
                splashActivity.launchNextActivity();
                break;
            
            default:
                List list = (List)object;
                super.onPostExecute(list);
                BaseMapActivity baseMapActivity = (BaseMapActivity)host;
                Activity activity = baseMapActivity.self;
                // When the activity is gone or finishing, no marker, camera move or toast happens.
                if(activity == null || activity.isFinishing())
                    break;
                else {
                    Toast toast = null;
                    if(list != null){
                        if(list.size() == 0){
                            toast = Toast.makeText(activity, "Not found", Toast.LENGTH_SHORT);
                        } else {

                            Address address = (Address)list.get(0);
                            String addressText = null;
                            LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                            if(address.getMaxAddressLineIndex() == -1){
                                addressText = "Unknown address!";
                            } else {
                                addressText = address.getAddressLine(0);
                            }

                            baseMapActivity.showSearchMarker(position, addressText);
                            // The camera keeps its current zoom and only moves to the found
                            // position.
                            baseMapActivity.moveCameraTo(position, baseMapActivity.cameraPosition.zoom);
                            baseMapActivity.searchView.clearFocus();
                            toast = Toast.makeText(activity, "Found: "+addressText, Toast.LENGTH_LONG);
                        }
                    } else {
                        toast = Toast.makeText(activity, baseMapActivity.getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            }
        }

    @Override
    public void onProgressUpdate(Object[] objArr) {
        switch(this.step){
            case 0:
                ((SplashActivity)this.host).progressBar.setProgress(((Integer[])objArr)[0].intValue());
                break;
            default:
                super.onProgressUpdate(objArr);
        }
    }
}
