package com.mideto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;


import app.api.model.AppUpdateResponse;
import app.api.model.BaseResponse;
import app.api.model.PlaceDetailsResponse;
import app.api.model.Review;
import app.api.model.UserProfileResponse;
import app.common.ErrorMessages;
import app.data.AppUtils;
import app.fenlenix.ChatMessage;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import app.images.ActivityHelper;
import app.images.BitmapCache;
import app.images.HttpTask;
import app.images.ImageCacheConfig;
import app.menu.FetchAlertsTask;
import app.menu.ServerRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.ApiServer;
import server.LocalRouting;
import server.LocalServer;

/** Issue 3: the app's requests, through RequestBuilder's tasks and the HTTP helper, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    Context context;
    String userId;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        ApiServer.reset();
        context = RuntimeEnvironment.getApplication();
        userId = AppUtils.getPlacesStore(context).userId;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Sends a command with FetchAlertsTask as the app does, and returns the answer its listener gets. */
    String post(String uid, int pid, String command, Object... pairs) throws InterruptedException {
        FetchAlertsTask task = new FetchAlertsTask(context, command, false);
        task.addCredentialsWithCode(pid, uid);
        for (int i = 0; i < pairs.length; i += 2) task.putParam(pairs[i + 1], (String) pairs[i]);
        String[] answer = new String[1];
        task.listener = msg -> answer[0] = msg;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        await(() -> answer[0] != null);
        return answer[0];
    }

    BaseResponse postReview(String uid, int pid, float stars, String title) {
        Review review = new Review(stars, "Sam", "30", title, "Nice and quiet");
        return new ServerRequestTask(context, uid, pid, review).performRequest();
    }

    @Test
    public void splashUpdateBringsPlacesAddedOnTheServerIntoTheDatabase() throws Exception {
        int newId = new AppUpdateResponse(post("someone", 1012, "add/place", "title", "New Camp", "lat", 39700000, "lng", -105000000, "type", 0)).places[0].pkId;
        MarkerManager manager = AppUtils.getParkingDataStore(context);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // the first start builds the database from the asset, the next one finds it and updates it
        for (int start = 0; start < 2; start++) {
            ApiServer.received.clear();
            Robolectric.buildActivity(SplashActivity.class).setup();
            await(() -> ApiServer.received.contains("get/updates") && manager.getPropertyIfOpen("release") != null);
        }
        await(() -> "2".equals(manager.getPropertyIfOpen("version")));
        assertEquals("New Camp", manager.loadByIds(Collections.singletonList(newId))[0].title);
    }

    @Test
    public void detailPageReviewsComeFromTheServer() throws InterruptedException {
        Park park = new Park();
        park.pkId = 1001;
        park.loadReviews(context, userId, null, null);
        await(() -> park.loaded);
        PlaceDetailsResponse details = new PlaceDetailsResponse(park.data, new Park());
        assertTrue(details.isOk());
        assertEquals(2, details.reviews.length);
        assertEquals("Dana", details.reviews[0].user);
    }

    @Test
    public void postedReviewIsStoredAndEditedOnRepost() throws Exception {
        BaseResponse first = postReview(userId, 1003, 4.5f, "Good");
        assertTrue(first.isOk());
        BaseResponse second = postReview(userId, 1003, 2f, "Changed my mind");
        PlaceDetailsResponse details = new PlaceDetailsResponse(second.rawJson, new Park());
        assertEquals(2, details.reviews.length);
        Review mine = details.reviews[1];
        assertEquals("Changed my mind", mine.title);
        assertEquals(20, mine.rating);
        assertTrue(mine.edited);
        assertEquals(33, new JSONObject(second.rawJson).getJSONObject("data").getInt("stars"));
    }

    @Test
    public void wrongSignatureIsDenied() {
        FetchAlertsTask task = new FetchAlertsTask(context, "get/reviews", false);
        task.addCredentialsWithCode(1001, userId);
        HashMap<String, String> params = new HashMap<>(task.params);
        params.put("pid", "1002");
        assertEquals("DENIED", new BaseResponse(ErrorMessages.sendRequest(task.url, null, params, null, "POST")).status);
        assertTrue(new BaseResponse(task.sendPost()).isOk());
    }

    @Test
    public void uploadedPhotoIsServedAndShownByTheImageLoader() throws Exception {
        File file = new File(context.getCacheDir(), "upload.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(new ServerRequestTask(context, userId, 1004).performRequest(file.getPath()).isOk());
        Park park = new Park();
        park.pkId = 1004;
        park.loadReviews(context, userId, null, null);
        await(() -> park.loaded);
        assertEquals("aa", park.pictures);

        ActivityHelper loader = new ActivityHelper(context, 100);
        loader.cache = new BitmapCache(new ImageCacheConfig(context));
        ImageView view = new ImageView(context);
        loader.loadImage(park.getImageUrl(context), view);
        await(() -> view.getDrawable() instanceof BitmapDrawable);
        ImageView again = new ImageView(context);
        loader.loadImage(park.getImageUrl(context), again);
        assertTrue("second load comes from the memory cache", again.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void votesAreCountedOncePerUserAndSpamHidesTheReview() throws Exception {
        int id = new PlaceDetailsResponse(postReview("author", 1005, 3f, "Ok").rawJson, new Park()).reviews[0].id;
        post("a", 1005, "add/review/helpfulness", "id", id, "value", 1);
        post("a", 1005, "add/review/helpfulness", "id", id, "value", 1);
        Review review = new PlaceDetailsResponse(post("b", 1005, "get/reviews"), new Park()).reviews[0];
        assertEquals(1, review.helpfulCount);
        post("b", 1005, "add/review/helpfulness", "id", id, "value", -1);
        post("c", 1005, "add/review/helpfulness", "id", id, "value", -1);
        assertEquals(-1, new PlaceDetailsResponse(post("b", 1005, "get/reviews"), new Park()).reviews[0].status);
    }

    @Test
    public void profileIsBuiltFromWhatTheUserPostedAndImportMovesDeviceContent() throws Exception {
        postReview("device-1", 1001, 5f, "From the device");
        UserProfileResponse profile = new UserProfileResponse(post("user-1", 0, "get/profile", "did", "device-1", "profile", 0, "name", "Sam"));
        assertEquals("Sam", profile.name);
        assertEquals(0, profile.reviewCount);
        assertTrue(profile.importEnabled);
        assertEquals(1, profile.deviceReviews.length);
        assertTrue(new ServerRequestTask(context, "user-1", "device-1").performRequest().isOk());
        profile = new UserProfileResponse(post("user-1", 0, "get/profile", "did", "device-1", "profile", 0, "name", "Sam"));
        assertEquals(1, profile.reviewCount);
        assertEquals("From the device", profile.reviews[0].title);
    }

    @Test
    public void newPlaceReachesTheStartUpUpdateOnce() throws Exception {
        AppUpdateResponse added = new AppUpdateResponse(post(userId, 1012, "add/place", "title", "New Camp", "lat", 39700000, "lng", -105000000, "type", 0));
        assertTrue(added.isOk());
        int newId = added.places[0].pkId;
        assertTrue(newId > 1012);

        Activity splash = Robolectric.buildActivity(Activity.class).get();
        FetchAlertsTask update = new FetchAlertsTask(splash, context);
        update.putParam(1, "dbversion");
        AppUpdateResponse answer = (AppUpdateResponse) update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertEquals(newId, answer.places[0].pkId);
        assertEquals("2", answer.version);
        assertNull(new AppUpdateResponse(post(userId, 0, "get/updates", "dbversion", 2)).places);
    }

    @Test
    public void messagesAreKeptPerPlaceAndUserAndSentAfterTheLastKnown() throws Exception {
        post(userId, 1001, "add/message", "message", "Is there a dump station?", "last", 0);
        post("someone-else", 1001, "add/message", "message", "Hello", "last", 0);
        ArrayList<ChatMessage> all = new ArrayList<>();
        ChatMessage.parseMessages(post(userId, 1001, "get/messages", "last", 0), all);
        assertEquals(1, all.size());
        assertEquals(1, all.get(0).sender);
        ArrayList<ChatMessage> newer = new ArrayList<>();
        ChatMessage.parseMessages(post(userId, 1001, "get/messages", "last", all.get(0).id), newer);
        assertEquals(0, newer.size());
    }

    @Test
    public void messengerSendsTheTextAndShowsWhatTheServerKept() throws Exception {
        Park park = new Park();
        park.pkId = 1002;
        Intent intent = new Intent(context, MessengerActivity.class).putExtra("item", park);
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
        await(() -> !messenger.refreshLayout.isRefreshing());
        messenger.messageInput.setText("Any sites with shade?");
        messenger.sendMessage(null);
        await(() -> !messenger.refreshLayout.isRefreshing());
        ViewGroup window = messenger.findViewById(R.id.messenger_window_layout);
        assertTrue(window.getChildCount() > 0);
        ArrayList<ChatMessage> kept = new ArrayList<>();
        ChatMessage.parseMessages(post(userId, 1002, "get/messages", "last", 0), kept);
        assertEquals("Any sites with shade?", kept.get(0).message);
    }

    @Test
    public void purchaseIsRecordedOnce() throws Exception {
        assertEquals("The purchase was recorded.", new BaseResponse(post(userId, 0, "add/purchase", "ordernum", "GPA.1", "ordersku", "pro")).message);
        assertEquals("The purchase is already recorded.", new BaseResponse(post(userId, 0, "add/purchase", "ordernum", "GPA.1", "ordersku", "pro")).message);
    }

    @Test
    public void cancelledHttpTaskDoesNotDeliver() throws InterruptedException {
        boolean[] seen = new boolean[2];
        HttpTask<Void, Void, String> task = new HttpTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return "done";
            }

            @Override
            public void onPostExecute(String result) {
                seen[0] = true;
            }

            @Override
            public void onCancelled() {
                seen[1] = true;
            }
        };
        task.cancel();
        task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR);
        await(() -> seen[1]);
        assertTrue(!seen[0]);
    }
}
