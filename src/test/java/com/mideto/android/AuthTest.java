/*
 * Exercises sign-in, profile screens, imports and sign-out through Robolectric against the local
 * server, a reset ApiServer, and the settings store returned by AppUtils. setUp clears the billing
 * state, the signed-in user and the devices node. It then runs the splash screen and keeps the
 * intent the splash starts, which one test uses to open the main map. The helpers answer the
 * KickoffActivity that a screen started for a result, sign in directly, post reviews synchronously
 * through ServerRequestTask, and lay out a RecyclerView so rows can be found by view id and text.
 */
package com.mideto.android;

import static com.mideto.android.StartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.api.model.BaseResponse;
import app.api.model.PlaceMeta;
import app.api.model.Review;
import app.auth.SettingsStore;
import app.content.ContentItem;
import app.data.AppUtils;
import app.favorites.FavoritesStore;
import app.fenlenix.SearchResults;
import app.menu.PlannerRow;
import app.menu.ServerRequestTask;
import app.net.request.ExecutorTask;
import server.ApiServer;
import server.LocalRouting;
import server.LocalServer;

/** Issue 10: sign-in through the stand-in, the own and another user's profile, imports, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    Context context;
    Intent mainIntent;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        // Clears billing state left by earlier tests, such as a purchase, so each test starts as a
        // standard user.
        BillingClient.testReset();
        FirebaseAuth.getInstance().signOut();
        // Removes the devices node so no device-linked data survives from an earlier test.
        FirebaseDatabase.getInstance().getReference("devices").removeValue();
        ApiServer.reset();
        context = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash finishes by starting the main screen; that intent is kept and the splash is
        // torn down so it is not left resumed.
        await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        mainIntent = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
    }

    SettingsStore session() {
        return AppUtils.getSettingsStore(context);
    }

    /** Answers the sign-in screen the host started: confirms as name/email, or cancels (name null). */
    static void answerSignIn(Activity host, String name, String email) {
        // Must follow the click that started sign-in; the assertion fails if that start was not
        // KickoffActivity.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(KickoffActivity.class.getName(), started.intent.getComponent().getClassName());
        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, started.intent).setup().get();
        if (name != null) kickoff.confirm(name, email); else kickoff.cancel();
        assertTrue(kickoff.isFinishing());
        shadowOf(host).getNextStartedActivity(); // the same start, as the plain list records it
        // The kickoff's result code and intent go back to the host under the intent it started,
        // which triggers the host's sign-in handling.
        shadowOf(host).receiveResult(started.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());
    }

    /** Signs in directly at the stand-in and lets the app read the user, as after a sign-in. */
    void signedIn(String name) {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-" + name, name, name + "@example.com"));
        // initUser is called here because no sign-in result arrives in this path.
        session().initUser(null);
    }

    ProfileActivity openProfile(int profile) {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(context, profile, 0)).setup().visible().get();
        // Waits for both the data and the interactive flag, because a profile can show cached data
        // before it becomes interactive.
        await(() -> a.interactive && a.profileData != null);
        return a;
    }

    /** Posts a review the way the review screen does. */
    static void postReview(Context context, String userId, int placeId, String title) {
        // Runs the request on the test thread; if it fails, the assertion message carries the
        // server's status.
        BaseResponse response = new ServerRequestTask(context, userId, placeId,
                new Review(4f, "me", "30", title, "A review of " + title)).performRequest();
        assertTrue(response.status, response.isOk());
    }

    static View find(RecyclerView recycler, int id, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out at a fixed 1080 by 4000 binds rows as children; rows below that
        // height are not searched.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView v = recycler.getChildAt(i).findViewById(id);
            // A null text matches the first view with that id.
            if (v != null && (text == null || text.contentEquals(v.getText()))) return v;
        }
        return null;
    }

    static int count(ProfileActivity a, int layout) {
        int n = 0;
        // Adapter items carry their layout id as their type, so counting by layout counts one kind
        // of row.
        for (Object o : a.adapter.items) if (((ContentItem) o).type == layout) n++;
        return n;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void signInFromTheProfileScreenThroughTheStandIn() {
        // Profile 0 is the own profile; with no user it shows the sign button and the sign-in
        // label.
        ProfileActivity a = openProfile(0);
        assertFalse(session().isSignedIn());
        assertEquals(View.VISIBLE, a.signButton.getVisibility());
        assertEquals(context.getString(R.string.profile_sign_in), a.nameView.getText().toString());

        a.signButton.performClick();
        answerSignIn(a, "Ann Walker", "ann@example.com");
        await(() -> a.interactive && "Ann Walker".equals(a.profileData.name));
        assertTrue(session().isSignedIn());
        assertEquals("Ann Walker", a.nameView.getText().toString());
        assertEquals(View.GONE, a.signButton.getVisibility());
    }

    @Test
    public void signInFromTheDrawerRowOpensTheProfileAndCancelLeavesSignedOut() {
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, mainIntent).setup().visible().get();
        // Calls the drawer handler directly with null parent and view, so only the id chooses the
        // action.
        main.onItemClick(null, null, 0, R.id.button_profile);
        // A cancelled sign-in leaves no user and starts nothing further.
        answerSignIn(main, null, null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(main.filters.isSignedIn());
        assertNull(shadowOf(main).peekNextStartedActivity());

        main.onItemClick(null, null, 0, R.id.button_profile);
        answerSignIn(main, "Bo", "bo@example.com");
        assertTrue(main.filters.isSignedIn());
        // After a confirmed sign-in the map opens the own profile, marked by profile extra 0.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(0, profile.getIntExtra("profile", -1));
        // back on the map, the drawer's profile row shows the user's name
        main.onPause();
        // Pausing and resuming makes the map rebuild its drawer rows, so the first row now shows
        // the user's name.
        main.onResume();
        assertEquals("Bo", ((PlannerRow) main.drawerAdapter.items.get(0)).label);
    }

    @Test
    public void ownProfileShowsCountersAndReviewsAndIsCachedForTheNextOpen() {
        signedIn("Cara");
        // Posted before opening, so the first fetch already counts one review.
        postReview(context, session().userId, 1001, "Cara at Mile High");
        ProfileActivity a = openProfile(0);
        assertEquals(1, a.profileData.reviewCount);
        // The own profile is expected to show three square counter rows.
        assertEquals(3, count(a, R.layout.user_content_square));
        RecyclerView list = a.findViewById(R.id.profile_content);
        // The counter showing 1 is the reviews counter, and clicking it moves to tab 1.
        find(list, R.id.user_content_value, "1").performClick(); // the reviews counter opens the reviews tab
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
        assertEquals(1, count(a, R.layout.user_content_review));
        // The fetched profile is written to the file profile-0 with a time field, and the next
        // open reads it from there.
        String cached = AppUtils.readTextFile(context, "profile-0", false);
        assertTrue(cached, cached.contains("Cara at Mile High") && cached.contains("\"time\""));

        // pull-to-refresh fetches again
        postReview(context, session().userId, 1003, "Cara at Cherry Creek");
        // The spinner is set first as a real pull would set it, then the refresh listener is
        // called directly.
        a.swipeRefresh.setRefreshing(true);
        new app.menu.RefreshListener(a).onRefresh();
        await(() -> a.interactive && a.profileData.reviewCount == 2);

        // the next open, while an earlier fetch is still running (as after a rotation), shows the
        // cached profile
        postReview(context, session().userId, 1004, "Cara at Moraine");
        // A task that blocks on this latch is put on ProfileActivity.RESULTS to represent a fetch
        // still in flight when the next screen opens.
        CountDownLatch release = new CountDownLatch(1);
        ProfileActivity.RESULTS.executeTask(new ExecutorTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // cancelled
                }
                return null;
            }
        }, 0);
        a.finish();
        ProfileActivity b = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(context, 0, 0)).setup().get();
        await(() -> b.profileData != null);
        // The cached copy holds 2 reviews while the server already has 3, and interactive stays
        // false until a fresh fetch completes.
        assertEquals(2, b.profileData.reviewCount);
        assertFalse(b.interactive);
        // Releasing the latch and choosing Refresh lets a new fetch run and bring the count to 3.
        release.countDown();
        b.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_refresh));
        await(() -> b.interactive && b.profileData.reviewCount == 3);
    }

    @Test
    public void ownProfilePictureOpensThePhotosScreen() throws Exception {
        signedIn("Hal");
        File file = new File(context.getCacheDir(), "upload.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG is enough for the upload request.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Uploads the picture as a photo of place 1004, so the photos tab lists that place.
        assertTrue(new ServerRequestTask(context, session().userId, 1004).performRequest(file.getPath()).isOk());
        ProfileActivity a = openProfile(0);
        // Tab 2 is the photos tab.
        a.tabLayout.getTabAt(2).select();
        RecyclerView list = a.findViewById(R.id.profile_content);
        find(list, R.id.user_content_title, "Moraine Park Campground"); // lays the rows out
        ((View) list.findViewById(R.id.user_content_image)).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotosViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Moraine Park Campground", intent.getStringExtra("title"));
        assertEquals(0, intent.getIntExtra("mode", -1));
        PlaceMeta photos = intent.getParcelableExtra("photos");
        assertEquals("aa", photos.codes);
        assertEquals(1004, photos.placeId);
        assertEquals(0, photos.position);
    }

    @Test
    public void aRefusedProfileShowsTheServersMessageInTheStatusBar() {
        signedIn("Ida");
        // a well-formed answer whose status is not OK
        byte[] refusal = ("{\"status\":\"DENIED\",\"message\":\"This profile is closed.\",\"user\":{\"total\":"
                + "{\"name\":\"Ida\",\"reviews\":0,\"photos\":0,\"suggestions\":0}}}").getBytes();
        // The refusal is sent with HTTP 200, so the transport succeeds and only the JSON status
        // marks it as refused.
        LocalServer.register("/api/get/profile", exchange -> {
            exchange.sendResponseHeaders(200, refusal.length);
            exchange.getResponseBody().write(refusal);
        });
        // The finally block unregisters the override even when an assertion fails, so later tests
        // see the normal route.
        try {
            ProfileActivity a = openProfile(0);
            assertEquals("This profile is closed.", a.statusTitle.getText().toString());
            assertEquals(View.VISIBLE, a.statusBar.getVisibility());
        } finally {
            LocalServer.unregister("/api/get/profile");
        }
    }

    @Test
    public void anotherUsersProfileOpensFromAReviewWithoutSettings() {
        // Place 1003 has a seeded review whose author name opens that user's profile.
        SearchResults results = new SearchResults(context,
                AppUtils.getParkingDataStore(context).reorderPlaces(Arrays.asList(1003)));
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class,
                DetailViewActivity.createIntent(context, results)).setup().visible().get();
        // Waits until the place is loaded and its review task has finished, so the review rows
        // exist before one is looked up.
        await(() -> detail.getVisibleFragment() != null && detail.getVisibleFragment().place.loaded
                && detail.getVisibleFragment().place.reviewTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = detail.findViewById(R.id.detail_view_recycler);
        find(recycler, R.id.user_content_user, null).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());

        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible().get();
        await(() -> a.interactive && a.profileData != null);
        assertEquals("Priya", a.profileData.name);
        // Another user's profile has three tabs and no sign button; the own profile has a fourth
        // tab, index 3, used for imports.
        assertEquals(3, a.tabLayout.getTabCount());
        assertEquals(View.GONE, a.signButton.getVisibility());
        // The title is the generic profile string and the user's name becomes the subtitle.
        assertEquals(context.getString(R.string.profile), a.getSupportActionBar().getTitle().toString());
        assertEquals("Priya", a.getSupportActionBar().getSubtitle().toString());
        a.tabLayout.getTabAt(1).select();
        assertEquals(1, count(a, R.layout.user_content_review));
    }

    @Test
    public void settingsImportsTheDeviceFavoritesAndReviews() {
        // used on this device before signing in
        String deviceId = session().deviceId;
        // While signed out the session's user id is the device id, so data made now belongs to the
        // device.
        session().userCache.addFavorite(1006);
        postReview(context, deviceId, 1002, "Before signing in");
        signedIn("Dee");
        // After sign-in the device favorites show up in fallbackCache, which is where the import
        // reads them.
        await(() -> session().fallbackCache.favoriteIds.contains(1006));

        ProfileActivity a = openProfile(0);
        assertEquals(0, a.profileData.reviewCount);
        // Tab 3 holds the import rows.
        a.tabLayout.getTabAt(3).select();
        RecyclerView list = a.findViewById(R.id.profile_content);
        View favorites = find(list, R.id.user_content_title, context.getString(R.string.profile_import_favorites_title));
        // The import row is enabled only while there is something to import; clicking it moves the
        // favorite into the user cache and empties the fallback.
        assertTrue(favorites.isEnabled());
        favorites.performClick();
        assertTrue(session().userCache.favoriteIds.contains(1006));
        assertTrue(session().fallbackCache.favoriteIds.isEmpty());
        // Fresh FavoritesStore objects read the stored lists back once the looper has run their
        // loads: the device list is empty and the user list holds only the moved id.
        FavoritesStore device = new FavoritesStore(deviceId, null);
        FavoritesStore user = new FavoritesStore(session().userId, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.favoriteIds.isEmpty());
        assertEquals(Arrays.asList(1006), user.favoriteIds);

        // Importing reviews shows the server's response dialog, and the profile fetched again
        // counts the imported review.
        find(list, R.id.user_content_title, context.getString(R.string.profile_import_reviews_title)).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("ServerResponse") != null
                && a.interactive && a.profileData.reviewCount == 1);
    }

    @Test
    public void signOutLeavesTheProfileAndDrawerSignedOut() {
        signedIn("Eve");
        ProfileActivity a = openProfile(0);
        assertEquals("Eve", a.nameView.getText().toString());
        // Cleared first, so the final assertion shows that sign-out set it.
        session().pendingSignIn = false;
        // With a user signed in, the sign-in menu item signs out.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_sign_in));
        await(() -> a.interactive && !session().isSignedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Once signed out, the session falls back to the device id as its user id.
        assertEquals(session().deviceId, session().userId);
        assertEquals(View.VISIBLE, a.signButton.getVisibility());
        assertEquals(context.getString(R.string.profile_sign_in), a.nameView.getText().toString());
        assertTrue(session().pendingSignIn); // the map rebuilds its drawer on return
    }
}
