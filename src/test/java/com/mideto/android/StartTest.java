/*
 * Tests the launch path: the splash builds the database from its asset, checks free space and
 * hands over to the main map, which loads campground markers in the background. setUp starts the
 * local server and routing and registers enough free space. await polls the main looper because
 * the background work posts its results there. start() runs the whole launch and stores the main
 * activity's controller, and titles() maps the map's markers back to campgrounds. StartApp reuses
 * these helpers.
 */
package com.mideto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import app.fenlenix.Park;
import server.LocalRouting;
import server.LocalServer;

/** Issue 2 (points 6, 8, 9): the splash builds the database and opens the main map with the sample campgrounds. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Static, so it outlives a single call of start() and holds the controller of the latest main
     * activity.
     */
    static ActivityController<MainViewActivity> mainController;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        // 400 MB free, so neither the splash nor the main map warns about disk space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    static void await(BooleanSupplier done) {
        // The loop runs at most 400 rounds, each advancing the looper clock by 100 ms and sleeping
        // 10 ms of real time so that background threads can make progress.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more after the loop, so a timeout fails here with "timed out" instead of
        // letting the caller go on.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The launcher start: SplashActivity to MainViewActivity, whose map holds the sample campgrounds. */
    static MainViewActivity start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // visible() attaches the window so that the map can lay itself out.
        mainController = Robolectric.buildActivity(MainViewActivity.class, next).setup().visible();
        MainViewActivity main = mainController.get();
        await(() -> main.map != null && !main.map.getMarkers().isEmpty());
        return main;
    }

    static List<String> titles(MainViewActivity main) {
        List<String> titles = new ArrayList<>();
        for (Marker m : main.map.getMarkers()) {
            // A marker that is not a campground gives null and is left out.
            Park park = main.markerManager.findCampground(m);
            if (park != null) titles.add(park.title);
        }
        return titles;
    }

    @Test
    public void splashBuildsDatabaseAndMainMapShowsCampgrounds() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ProgressBar bar = splash.get().findViewById(R.id.splash_progress);
        // Accepts a splash that has already finished, so a fast build does not time out waiting
        // for the bar to appear.
        await(() -> bar.getVisibility() == View.VISIBLE || shadowOf(splash.get()).peekNextStartedActivity() != null);
        await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // Once the splash has finished, the bar reads 100 and is hidden.
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        // The database built from the asset holds 15 rows in the "fenlenix" table.
        assertEquals(15, splash.get().storage.queryIntValue("fenlenix", "count(id)"));

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, next).setup().visible().get();
        await(() -> main.map != null && !main.map.getMarkers().isEmpty());
        // The first start shows the whole country: the ranked RV parks of the sample area.
        assertTrue(titles(main).toString(), titles(main).contains("Mile High RV Park"));
        assertTrue(titles(main).contains("Garden of the Gods RV Resort"));
    }

    @Test
    public void zoomingInShowsTheCampgroundsOfTheView() {
        MainViewActivity main = start();
        // Zoom 9 centred near Denver.
        main.moveCameraTo(new com.google.android.gms.maps.model.LatLng(39.6, -104.9), 9f);
        await(() -> titles(main).contains("Cherry Creek State Park"));
        List<String> titles = titles(main);
        assertTrue(titles.toString(), titles.contains("Mile High RV Park"));
        // Whole one-degree tiles are loaded, so the view's cells decide: Colorado Springs is south of them.
        assertFalse(titles.contains("Garden of the Gods RV Resort"));

        // panned to another state: its campgrounds replace those left behind
        main.moveCameraTo(new com.google.android.gms.maps.model.LatLng(38.55, -109.62), 9f);
        await(() -> titles(main).contains("Dead Horse Point State Park"));
        assertTrue(titles(main).contains("Devils Garden Campground"));
        assertFalse(titles(main).contains("Cherry Creek State Park"));
    }

    @Test
    public void aRejectedDatabaseIsRebuiltOnce() throws Exception {
        // An old file that fails the splash's checks (no "release", no columns) is replaced by the asset's.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "database.sqlite");
        // Only a properties table is created, with no rows.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE properties (key TEXT, value TEXT)");
        old.close();
        MainViewActivity main = start();
        // After the rebuild, the release is the asset's value.
        assertEquals("sample-2026.12", main.markerManager.getProperty("release"));
    }

    @Test
    public void withoutFreeSpaceTheSplashOnlyWarns() {
        // Removing the registered stats leaves no free space to report.
        ShadowStatFs.reset();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> splash.get().getSupportFragmentManager().findFragmentByTag("LowDiskSpace") != null);
        // Nothing was written, and no next activity was started.
        assertFalse(new java.io.File(splash.get().storage.databasePath).exists());
        assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());
    }
}
