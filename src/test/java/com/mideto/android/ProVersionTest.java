/*
 * Tests the pro purchase screen and the premium flag in the settings against a scripted billing
 * client and the local API server. setUp clears billing's scripted answers and starts the server
 * and its routing, so every test begins with a store that connects, offers Pro and holds no
 * purchase. A test scripts billing (setup result, product list, purchases), opens a screen or
 * builds a SettingsStore, and then runs idle() so the queued billing callbacks reach the main
 * looper before it asserts. Constructing a SettingsStore also asks billing for purchases, which is
 * how the premium flag is settled at each start.
 */
package com.mideto.android;

import static com.mideto.android.DetailTest.await;
import static com.mideto.android.OptionsTest.idle;
import static com.mideto.android.OptionsTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.SettingsStore;
import app.data.AppUtils;
import server.ApiServer;
import server.LocalRouting;
import server.LocalServer;

/** Issue 13: the pro screen on the Play Billing stand-in, and the premium check at each start. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {
    Context context;

    @Before
    public void setUp() {
        // The billing answers are static, so they carry over between tests; resetting first keeps
        // a purchase or a failed setup from one test out of the next.
        BillingClient.testReset();
        LocalServer.start();
        LocalRouting.install();
        context = RuntimeEnvironment.getApplication();
    }

    /** Opens the pro screen as the drawer's Pro row does; billing has not answered yet. */
    ProVersionActivity open() {
        Intent intent = new Intent(context, ProVersionActivity.class).putExtra("title", "Pro").putExtra("url", "http://127.0.0.1:18765/web/pro");
        // The activity is resumed without idling the looper, so billing's setup callback is still
        // queued and the first assertions see the screen before billing has answered.
        return Robolectric.buildActivity(ProVersionActivity.class, intent).create().start().postCreate(null).resume().get();
    }

    /**
     * Returns null for a hidden button, so a single assertEquals checks both the visibility and
     * the label.
     */
    static String button(ProVersionActivity a, int id) {
        TextView b = a.findViewById(id);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    @Test
    public void theProScreenShowsEachBillingState() throws Exception {
        store();
        ProVersionActivity a = open();
        // State 0 shows only "Connecting...", with the second button hidden, while the page has
        // already started loading.
        assertEquals(0, a.state);
        assertEquals("Connecting...", button(a, R.id.pro_version_button1));
        assertEquals(null, button(a, R.id.pro_version_button2));
        assertEquals("http://127.0.0.1:18765/web/pro", shadowOf(a.webView).getLastLoadedUrl());
        // Idling delivers the default successful setup and product answer, which moves the screen
        // to state 1 with both buttons shown.
        idle();
        assertEquals(1, a.state);
        assertEquals("Buy Pro", button(a, R.id.pro_version_button1));
        assertEquals("Restore purchase", button(a, R.id.pro_version_button2));
        // No idle follows the click, so this catches state 3 while the purchase flow is still
        // running.
        a.onClickButton1(null);
        assertEquals(3, a.state);

        // With a failed setup the screen ends in state 2. The setting stays in force until the
        // reset below.
        BillingClient.testSetSetupResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        a = open();
        idle();
        assertEquals(2, a.state);
        assertEquals("No connection to the store", button(a, R.id.pro_version_button1));

        BillingClient.testReset();
        // Called with no products, so the query comes back empty and the screen ends in state 5.
        BillingClient.testSetProducts();
        a = open();
        idle();
        assertEquals(5, a.state);
        assertEquals("Pro is not available in the store", button(a, R.id.pro_version_button1));

        BillingClient.testReset();
        // A purchase that already exists when the screen opens leads straight to state 4, without
        // a click.
        BillingClient.testSetPurchases(OptionsTest.proPurchase());
        a = open();
        idle();
        assertEquals(4, a.state);
        assertEquals("Pro is active", button(a, R.id.pro_version_button1));
    }

    @Test
    public void buyingRunsThePurchaseFlow() throws Exception {
        SettingsStore s = store();
        ProVersionActivity a = open();
        idle();
        // the stand-in answers unpaid: the flow comes back cancelled and nothing changes
        a.onClickButton1(null);
        idle();
        assertEquals(1, a.state);
        assertFalse(s.prime.isFlagSet());

        // a purchase set by the test: acknowledged, premium on, thanks, and reported to the server
        BillingClient.testSetPurchases(OptionsTest.proPurchase());
        a.onClickButton1(null);
        idle();
        assertEquals(4, a.state);
        assertTrue(s.prime.isFlagSet());
        // The acknowledgement is read back from billing's own purchase list, which holds the
        // purchase set above.
        assertTrue(BillingClient.testGetPurchases().get(0).isAcknowledged());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("thanks"));
        // The report to the server is made in the background, so the test polls the looper until
        // ApiServer has recorded it.
        await(() -> !ApiServer.recordedPurchases().isEmpty());
        JSONObject recorded = ApiServer.recordedPurchases().get(0);
        assertEquals("GPA.1", recorded.getString("ordernum"));
        assertEquals("pro", recorded.getString("ordersku"));
        // The options screen's second page shows the PRO suffix on the version line once premium
        // is on.
        assertTrue(OptionsTest.allTexts(OptionsTest.open(2)).contains("Version 4.4.9 PRO\n"));
    }

    @Test
    public void eachStartAsksBillingForPurchases() throws Exception {
        // The options file claims premium with speed 75 and 4 pages, so the new store starts with
        // the flag set until billing answers.
        AppUtils.writeTextFile(context, "options", new JSONObject().put("prime", 1).put("speed", 75).put("pages", 4).toString());
        SettingsStore s = new SettingsStore(context);
        assertTrue(s.prime.isFlagSet());
        idle();
        // Billing finds no purchase, so premium goes off and speed drops to 50 while pages keeps
        // 4.
        assertFalse(s.prime.isFlagSet());
        assertEquals(50, s.speed.getSelectedValue());
        assertEquals(4, s.pages.getSelectedValue());

        // With a purchase the same start keeps premium and speed 75, and acknowledges the
        // purchase.
        BillingClient.testSetPurchases(OptionsTest.proPurchase());
        s = new SettingsStore(context);
        idle();
        assertTrue(s.prime.isFlagSet());
        assertEquals(75, s.speed.getSelectedValue());
        assertTrue(BillingClient.testGetPurchases().get(0).isAcknowledged());
    }

    @Test
    public void webPagesShowTheirPage() {
        store();
        WebpageActivity page = Robolectric.buildActivity(WebpageActivity.class,
                WebpageActivity.createIntent(context, "FAQ", "http://127.0.0.1:18765/web/faq")).setup().get();
        assertEquals("FAQ", page.getSupportActionBar().getTitle());
        assertEquals("http://127.0.0.1:18765/web/faq", shadowOf(page.webView).getLastLoadedUrl());

        // A park is built by hand; its website is the page WebViewActivity loads when the intent
        // has home set.
        app.fenlenix.Park park = new app.fenlenix.Park();
        park.title = "Cherry Creek";
        park.city = "Aurora";
        park.state = "CO";
        park.street = "";
        park.website = "http://127.0.0.1:18765/web/cherry";
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("title", park.title).putExtra("home", true)
                .putExtra("browser", true).putExtra("subtitle", true).putExtra("item", park);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(park.website, shadowOf(web.webView).getLastLoadedUrl());
        // A long click on the page starts another activity whose intent carries the park's site as
        // its data.
        shadowOf(web.webView).getOnLongClickListener().onLongClick(web.webView);
        assertEquals(park.website, shadowOf(web).getNextStartedActivity().getDataString());

        // without the configs' search address ("bbs"), a search page is the park's own site
        web = Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("home", false).putExtra("bbs", "")).setup().get();
        assertEquals(park.website, shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void nothingElseTurnsPremiumOn() throws Exception {
        // The file's prime, date and days are all present, yet store() leaves premium off.
        AppUtils.writeTextFile(context, "options", new JSONObject().put("prime", 1).put("date", "2030-01-01").put("days", 400).toString());
        SettingsStore s = store();
        assertFalse(s.prime.isFlagSet());
        s.saveOptions();
        // Saving writes prime as 0, so the flag from the file is not kept.
        assertEquals(0, new JSONObject(AppUtils.readTextFile(context, "options", false)).getInt("prime"));
        // Reading a nonzero prime from JSON still does not set the flag.
        s.prime.readFromJson(new JSONObject().put("prime", 7));
        assertFalse(s.prime.isFlagSet());
        OptionsActivity o = OptionsTest.open(1);
        OptionsTest.choose(o, s.appearance, 2);
        // Leaving the options screen after a change saves the options; a new store with no
        // purchase in billing still ends with premium off.
        o.onBackPressed();
        s = new SettingsStore(context);
        idle();
        assertFalse(s.prime.isFlagSet());
    }
}
