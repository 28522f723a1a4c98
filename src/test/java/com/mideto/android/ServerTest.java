/*
 * Checks that a place added through the local API server reaches the app's database during the
 * splash's start-up update. setUp starts the server and its routing and clears ApiServer's record
 * before each test. post() drives ServerCommandTask on a background pool and polls the main looper
 * until the task's listener has the answer. The test adds a place, runs SplashActivity twice,
 * waits for the database's "version" property to read "2", and then loads the new place by its id.
 */
package com.mideto.android;

import static com.mideto.android.StartTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import app.api.model.AppUpdateResponse;
import app.data.AppUtils;
import app.fenlenix.MarkerManager;
import app.menu.ServerCommandTask;

import java.util.Collections;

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

/** Issue 3: the start-up update brings places added on the API replacement into the database. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    Context context;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        ApiServer.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Sends a command with ServerCommandTask as the app does, and returns the answer its listener gets. */
    String post(String uid, int pid, String command, Object... pairs) {
        ServerCommandTask task = new ServerCommandTask(context, command, false);
        task.addCredentialsWithCode(pid, uid);
        // Arguments come as name, value pairs, but putParam takes the value first: "title", "New
        // Camp" becomes putParam("New Camp", "title"). The names must be Strings; the values may
        // be any object.
        for (int i = 0; i < pairs.length; i += 2) task.putParam(pairs[i + 1], (String) pairs[i]);
        // A one-element array lets the listener lambda hand back the answer.
        String[] answer = new String[1];
        task.listener = msg -> answer[0] = msg;
        // The task runs on the thread pool, so the result is delivered through the main looper
        // that await keeps idling.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void splashUpdateBringsPlacesAddedOnTheServerIntoTheDatabase() throws Exception {
        // The server's answer is parsed as an update response, and the new place's key comes from
        // its first place.
        int newId = new AppUpdateResponse(post("someone", 1012, "add/place", "title", "New Camp", "lat", 39700000, "lng", -105000000, "type", 0)).places[0].pkId;
        MarkerManager manager = AppUtils.getParkingDataStore(context);
        // 100000 free blocks keep the splash from stopping on low disk space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // each start updates the accepted database: the first once it has built it from the asset,
        // the next one after finding it
        for (int start = 0; start < 2; start++) {
            // Clearing the request record makes each pass wait for its own "get/updates" request.
            ApiServer.received.clear();
            Robolectric.buildActivity(SplashActivity.class).setup();
            // A non-null "release" property shows that the database is open.
            await(() -> ApiServer.received.contains("get/updates") && manager.getPropertyIfOpen("release") != null);
        }
        await(() -> "2".equals(manager.getPropertyIfOpen("version")));
        assertEquals("New Camp", manager.loadByIds(Collections.singletonList(newId))[0].title);
    }
}
