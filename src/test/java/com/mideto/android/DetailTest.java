/*
 * Tests the result list, the detail pager and the screens it opens through Robolectric against the
 * local server and routing: reviews, favorites, menu items, item info, location, street view,
 * messenger, web pages and directions. Two of its static helpers are shared by the other test
 * classes. database builds the park database by running the splash screen, and await drives the
 * main looper until a condition holds, so results that background tasks post to it are delivered.
 * The other helpers fake the device location on every provider, open a detail page and wait for
 * its reviews, collect adapter tags or titles by layout, and build an options menu without a
 * toolbar.
 */
package com.mideto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.api.model.Review;
import app.auth.SettingsStore;
import app.content.ContentItem;
import app.data.AppUtils;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import app.fenlenix.SearchResults;
import app.menu.ListItemData;
import app.menu.PlaceDetailFragment;
import server.LocalRouting;
import server.LocalServer;

/** Issue 5 (list, detail page, reviews, favorites) and issue 6 (screens opened from the detail page). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    Context context;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        BillingClient.testReset();
        FirebaseAuth.getInstance().signOut();
        context = RuntimeEnvironment.getApplication();
        // Runs the splash before every test so that parks with ids such as 1001 are in the
        // database.
        database();
    }

    /** The campground database, built the way a first start builds it: by the splash screen. */
    static void database() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> {
            // Advances the clock in 200 ms steps so delayed splash work can run; the splash
            // starting its next activity marks the database as built.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(splash.get()).peekNextStartedActivity() != null;
        });
        splash.pause().stop().destroy();
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    static void await(BooleanSupplier done) {
        // Makes at most 400 rounds with a 25 ms sleep each, about ten seconds of real time plus
        // idling, then fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                // The sleep gives background threads time to post their results before the next
                // idle.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    MarkerManager markers() {
        return AppUtils.getParkingDataStore(context);
    }

    SearchResults results(Integer... ids) {
        return new SearchResults(context, markers().reorderPlaces(Arrays.asList(ids)));
    }

    static void locateAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider is enabled and given the same last fix, so any provider the app asks
        // returns this point.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
    }

    DetailViewActivity openDetail(Intent intent) {
        DetailViewActivity a = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        // A page counts as open once the visible fragment's place is loaded and its review
        // AsyncTask is FINISHED; the extra idle delivers results posted after that.
        await(() -> a.getVisibleFragment() != null && a.getVisibleFragment().place.loaded
                && a.getVisibleFragment().place.reviewTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static ArrayList<Object> tags(PlaceDetailFragment f, int layout) {
        ArrayList<Object> tags = new ArrayList<>();
        for (Object o : f.adapter.items) if (((ContentItem) o).type == layout) tags.add(((ContentItem) o).tag);
        return tags;
    }

    static ArrayList<String> titles(PlaceDetailFragment f, int layout) {
        ArrayList<String> titles = new ArrayList<>();
        for (Object o : f.adapter.items) if (((ContentItem) o).type == layout) titles.add(((ContentItem) o).title);
        return titles;
    }

    static Menu menuOf(DetailViewActivity a) {
        // A PopupMenu supplies a real Menu to inflate into without a toolbar; prepare runs after
        // create so the visibility rules are applied.
        Menu menu = new PopupMenu(a, new View(a)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void scrollTo(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        // Five 50 ms idles give the RecyclerView time to lay out the rows around the target.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Returns the first laid-out row that contains the id, so the wanted row must be the first on
     * screen that carries it.
     */
    static View findInRecycler(RecyclerView recycler, int id) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View v = recycler.getChildAt(i).findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    // ---------------------------------------------------------------- issue 5

    @Test
    public void listPagesSortsAndOpensTheDetailPage() {
        locateAt(39.74, -104.99);
        SearchResults all = results(1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012);
        // With 12 parks and 5 per page the list has 3 pages, holding 5, 5 and 2.
        all.settings.limit = 5;
        Intent intent = new Intent(context, ListViewActivity.class).putExtra("items", all).putExtra("favorites", false);
        ListViewActivity a = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
        assertEquals(3, a.adapter.pageCount);
        ListItemData footer = (ListItemData) a.adapter.rows.get(a.adapter.rows.size() - 1);
        // The last row is the footer, type 3.
        assertEquals(3, footer.type);
        // the server promotes a park with a deal that is not on this page: a promoted row on top
        await(() -> a.adapter.rows.stream().anyMatch(r -> ((ListItemData) r).type == 2));
        // Type 2 is a promoted row; the server's promotion arrives after the page is drawn, which
        // is why the test waits for it.
        ListItemData promoted = (ListItemData) a.adapter.rows.stream().filter(r -> ((ListItemData) r).type == 2).findFirst().get();
        assertEquals(1006, promoted.place.pkId);
        // The promoted row searches only its own park.
        assertEquals(1, a.adapter.searchForRow(a.adapter.rows.indexOf(promoted)).items.size());
        // Next from the footer
        ListView list = a.findViewById(R.id.list_view_list);
        // getView builds the footer so its Next button can be clicked; pages count from zero, so
        // Next moves to page 1.
        View footerView = a.adapter.getView(a.adapter.rows.size() - 1, null, list);
        footerView.findViewById(R.id.list_view_footer_next).performClick();
        assertEquals(1, a.adapter.page);
        // the deals of the page came from the server: the row of 1006 carries its badge
        await(() -> app.coupon.CouponCache.deals.get(1006) != null);

        // sort by name (code 7) from the context menu: the first park row is alphabetical
        a.onContextItemSelected(new RoboMenuItem(7));
        assertEquals(7, a.itemList.sortMode);
        // Skips header and promoted rows to reach the first park row, type 1.
        int position = 0;
        while (((ListItemData) a.adapter.rows.get(position)).type != 1) position++;
        assertEquals("Black Hawk Casino Lot", ((ListItemData) a.adapter.rows.get(position)).place.title);

        // a row opens the detail page at that park
        a.onItemClick(list, null, position, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), started.getComponent().getClassName());
        SearchResults passed = started.getParcelableExtra("items");
        // The passed SearchResults carries the whole list together with the position of the tapped
        // park.
        assertEquals("Black Hawk Casino Lot", ((Park) passed.items.get(passed.position)).title);
    }

    @Test
    public void favoritesListLongPressOpensTheFavoritesMap() {
        Intent intent = new Intent(context, ListViewActivity.class).putExtra("items", results(1001, 1004)).putExtra("favorites", true);
        ListViewActivity a = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
        // The favorites list starts with a header row titled with the favorites string.
        assertEquals(context.getString(R.string.favorites), ((ListItemData) a.adapter.rows.get(0)).text);
        a.findViewById(R.id.list_view_map).performLongClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void detailPageShowsTheCardReviewsDealAndPhotos() {
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1001, 1003)));
        assertEquals("Mile High RV Park", a.getSupportActionBar().getTitle().toString());
        PlaceDetailFragment f = a.getVisibleFragment();
        // Each page has exactly one camp card row.
        assertEquals(1, tags(f, R.layout.user_content_camp).size());
        ArrayList<String> users = new ArrayList<>();
        for (Object r : tags(f, R.layout.user_content_review)) users.add(((Review) r).user);
        assertTrue(users.containsAll(Arrays.asList("Dana", "Marco")));
        // the server's deal is cached and shown as the coupon row
        assertEquals(1, tags(f, R.layout.user_content_coupon).size());
        assertTrue(titles(f, R.layout.user_content_submit).contains(context.getString(R.string.button_write_review)));
        // the coupon row opens the deal page
        View coupon = new View(a);
        // A plain view carries the cached deal under the coupon tag, which is where onItemClick
        // reads the deal from.
        coupon.setTag(R.id.coupon, app.coupon.CouponCache.deals.get(1001));
        f.onItemClick(coupon, R.id.button_coupon);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebDealActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(501, started.getIntExtra("deal", 0));
        // a photo of the strip, add photos, and the weather strip open their screens
        f.onPhotoClick(new app.api.model.PlaceMeta(f.place.pictures, 0, f.place.pkId));
        assertEquals(PhotosViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        f.onItemClick(new View(a), R.id.button_add_photos);
        assertEquals(UploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        f.onItemClick(new View(a), R.id.weather_forecast_day1);
        assertEquals(WeatherForecastActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the camp card's buttons: dial, edit, navigate
        RecyclerView recycler = a.findViewById(R.id.detail_view_recycler);
        // Scrolls to the top so the camp card, with its dial, edit and navigate buttons, is laid
        // out.
        scrollTo(recycler, 0);
        findInRecycler(recycler, R.id.user_content_dial).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Encoded spaces are removed before the dial URI is compared.
        assertEquals("tel:303-555-0101", dial.getDataString().replace("%20", ""));
        findInRecycler(recycler, R.id.user_content_edit).performClick();
        assertEquals(AddPlaceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        findInRecycler(recycler, R.id.user_content_navigate).performClick();
        // The navigate link carries the park's coordinates with six decimals each.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("https://maps.google.com/maps?daddr=39.781700,-104.878000"));
        // paging to the second park changes the title
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.detail_view_pager)).setCurrentItem(1);
        assertEquals("Cherry Creek State Park", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void reviewVotesGoToTheServerAndShow() {
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1003)));
        PlaceDetailFragment f = a.getVisibleFragment();
        // Keeps the first review and its vote count; after the reload that review must show
        // exactly one more helpful vote.
        Review review = (Review) tags(f, R.layout.user_content_review).get(0);
        int before = review.helpfulCount;
        // the review's "more" opens the popup; "helpful" sends the vote and the page reloads
        RecyclerView recycler = a.findViewById(R.id.detail_view_recycler);
        // Scrolls to the row whose tag is this review object, so its more button is laid out.
        scrollTo(recycler, f.adapter.items.indexOf(f.adapter.items.stream().filter(o -> ((ContentItem) o).tag == review).findFirst().get()));
        findInRecycler(recycler, R.id.user_content_more).performClick();
        PopupWindow popup = (PopupWindow) f.popup.window;
        assertTrue(popup.isShowing());
        // The not-spam entry is hidden in this review's popup.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.user_content_popup_not_spam).getVisibility());
        popup.getContentView().findViewById(R.id.user_content_popup_helpful).performClick();
        // Waits until the reload has finished and the refreshed first review shows the added vote.
        await(() -> f.place.reviewTask.getStatus() == android.os.AsyncTask.Status.FINISHED
                && ((Review) tags(f, R.layout.user_content_review).get(0)).helpfulCount == before + 1);
        // the user name opens that user's profile
        findInRecycler(recycler, R.id.user_content_user).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void writingAReviewPostsItAndThePageShowsIt() {
        Park park = markers().findById(1004);
        Review blank = new Review();
        blank.user = "Tester";
        WriteReviewActivity w = Robolectric.buildActivity(WriteReviewActivity.class,
                WriteReviewActivity.createIntent(context, park, blank)).setup().get();
        ((EditText) w.findViewById(R.id.write_review_title)).setText("Great views");
        ((EditText) w.findViewById(R.id.write_review_text)).setText("Elk walked past our site at dawn.");
        // The 33-character body gives 33/1000, so the counter measures the body against a limit of
        // 1000.
        assertEquals("33/1000", ((TextView) w.findViewById(R.id.write_review_count)).getText().toString());
        ((EditText) w.findViewById(R.id.write_review_rate)).setText("30");
        // A 4.5 rating is stored as 45, ten times the star value, as the check below shows.
        w.ratingBar.setRating(4.5f);
        w.findViewById(R.id.write_review_submit).performClick();
        await(w::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        Intent result = shadowOf(w).getResultIntent();

        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1004)));
        PlaceDetailFragment f = a.getVisibleFragment();
        // The writer's result intent is delivered to the fragment by hand, and that starts the
        // review reload awaited next.
        f.onActivityResult(5002, Activity.RESULT_OK, result);
        await(() -> f.place.reviewTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        Review mine = null;
        for (Object r : tags(f, R.layout.user_content_review)) if ("Great views".equals(((Review) r).title)) mine = (Review) r;
        assertNotNull(mine);
        assertEquals(45, mine.rating);
        assertEquals("Tester", mine.user);
        // editing one's own review: the popup offers "edit", which opens the form with the review
        assertTrue(mine.edited);
        f.popup.show(a.findViewById(R.id.detail_view_recycler), mine.status, mine.edited, mine, f);
        View edit = ((PopupWindow) f.popup.window).getContentView().findViewById(R.id.user_content_popup_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WriteReviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Great views", ((Review) started.getParcelableExtra("review")).title);
    }

    @Test
    public void directCallAsksForThePermissionAndADenialDials() {
        // Selects callButton value 1, the direct-call setting used by this test.
        AppUtils.getSettingsStore(context).callButton.setSelectedValue(1);
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1001)));
        a.getVisibleFragment().onItemClick(new View(a), R.id.user_content_dial);
        // nothing is called yet: the CALL_PHONE permission is asked for
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        // A denied CALL_PHONE falls back to the dialer and shows a toast.
        a.onRequestPermissionsResult(0, new String[] {android.Manifest.permission.CALL_PHONE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(context.getString(R.string.no_direct_call_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailMenuFavoritesClaimShareAndPremiumItems() {
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1001)));
        Menu menu = menuOf(a);
        // standard user: the premium items are hidden; location is there once reviews loaded
        assertFalse(menu.findItem(R.id.details_menu_weather).isVisible());
        assertFalse(menu.findItem(R.id.details_menu_coordinates).isVisible());
        assertFalse(menu.findItem(R.id.details_menu_add_to_trip).isVisible());
        // Location is enabled because the reviews have loaded.
        assertTrue(menu.findItem(R.id.details_menu_location).isEnabled());
        // not signed in: favorites ask to sign in
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_favorites));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("AskToSignIn"));
        assertFalse(a.isFavorite);
        // claim opens the claim web page
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_claim));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebpageActivity.class.getName(), started.getComponent().getClassName());
        // share sends the place's link
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://campsites.example/id?1001"));
        // street view and location open with the park
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_street_view));
        assertEquals(StreetViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_location));
        assertEquals(LocationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // refresh reloads the reviews
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_refresh));
        // Refresh is only checked through the spinner; the reload itself is not awaited.
        assertTrue(a.getVisibleFragment().swipeRefresh.isRefreshing());
    }

    @Test
    public void premiumUnlocksInfoTripWeatherAndUnlimitedFavorites() throws Exception {
        // a start with the purchase the test set in the billing stand-in
        BillingClient.testSetPurchases(OptionsTest.proPurchase());
        // A new SettingsStore is installed on the application so the purchase is read at startup;
        // the idle lets the purchase check finish.
        SettingsStore settings = ((GlobalState) context).session = new SettingsStore(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.prime.isFlagSet());
        // Twelve favorites are over the standard limit of 10, so adding 1006 shows that premium
        // has no such cap.
        for (int i = 0; i < 12; i++) settings.userCache.favoriteIds.add(5000 + i);
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1006)));
        Menu menu = menuOf(a);
        assertTrue(menu.findItem(R.id.details_menu_coordinates).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_favorites));
        assertTrue(a.isFavorite);
        assertTrue(settings.userCache.favoriteIds.contains(1006));
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_coordinates));
        assertEquals(ItemInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_add_to_trip));
        assertEquals(TripPlannerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_weather));
        assertEquals(WeatherForecastActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // removing it again
        a.onOptionsItemSelected(menu.findItem(R.id.details_menu_favorites));
        assertFalse(settings.userCache.favoriteIds.contains(1006));
    }

    @Test
    public void favoritesAreKeptAndReadBackOnTheNextStart() {
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1004)));
        a.onOptionsItemSelected(menuOf(a).findItem(R.id.details_menu_favorites));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("AskToSignIn"));
        // the sign-in screen confirmed: the user is loaded and the place becomes a favorite
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("fav-user", "Fay", "fay@example.com"));
        // A user is set and the sign-in result is delivered by hand with RESULT_OK and no data,
        // which loads the user and completes the pending favorite.
        a.onActivityResult(5001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsStore settings = AppUtils.getSettingsStore(context);
        assertTrue(a.isFavorite);
        assertTrue(settings.userCache.favoriteIds.contains(1004));

        // the next start reads them back from the database replacement
        SettingsStore next = new SettingsStore(context);
        // A second SettingsStore reads the favorites back from the database.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.userCache.favoriteIds.contains(1004));

        // at the limit of 10 a standard user gets the dialog instead
        for (int i = 0; settings.userCache.favoriteIds.size() < 10; i++) settings.userCache.favoriteIds.add(6000 + i);
        // The list was filled to exactly 10 with ids counting up from 6000, so the next add hits
        // the limit and shows FreeVerLimit.
        DetailViewActivity b = openDetail(DetailViewActivity.createIntent(context, results(1001)));
        b.onOptionsItemSelected(menuOf(b).findItem(R.id.details_menu_favorites));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("FreeVerLimit"));
        assertFalse(b.isFavorite);

        // the favorites map shows them and fits the camera to them
        Intent intent = new Intent(context, FavoritesActivity.class).putExtra("items", results(1004, 1006));
        FavoritesActivity map = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        // Waits for both markers; the camera is then expected to fit them, within the bounds
        // checked below.
        await(() -> map.map != null && map.map.getMarkers().size() == 2);
        LatLng target = map.map.getCameraPosition().target;
        assertTrue(target.latitude > 38.8 && target.latitude < 40.4);
        assertTrue(target.longitude > -105.6 && target.longitude < -104.8);
    }

    @Test
    public void aLinkOpensTheDetailPageAndBackRestartsTheApp() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://campsites.example/id?1003"));
        ActivityController<DetailViewActivity> c = Robolectric.buildActivity(DetailViewActivity.class, link).setup();
        DetailViewActivity a = c.get();
        assertEquals("Cherry Creek State Park", a.currentItem.title);
        // Marking the page as task root makes back restart the app at the splash screen instead of
        // only closing the page.
        shadowOf(a).setIsTaskRoot(true);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // an unknown id shows "page not found"
        DetailViewActivity none = Robolectric.buildActivity(DetailViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://campsites.example/id?99"))).setup().get();
        // An unknown id leaves currentItem null and titles the page with the not-found string.
        assertNull(none.currentItem);
        assertEquals(context.getString(R.string.page_not_found), none.getSupportActionBar().getTitle().toString());
    }

    // ---------------------------------------------------------------- issue 6

    @Test
    public void itemInfoShowsCoordinatesTimeZoneAndElevation() {
        Park park = markers().findById(1004);
        // An offset of -7 with daylight 1 gives the labels GMT-7:00 for standard time and GMT-6:00
        // for daylight time.
        park.timeZone = -7;
        park.daylight = 1;
        Intent intent = new Intent(context, ItemInfoActivity.class).putExtra("item", park).putExtra("metric", false);
        ItemInfoActivity a = Robolectric.buildActivity(ItemInfoActivity.class, intent).setup().get();
        String dms = ((TextView) a.findViewById(R.id.item_info_dms_value)).getText().toString();
        // Latitude 40.3597 in degrees, minutes and seconds starts with 40°21', since 0.3597 × 60 =
        // 21.58 minutes.
        assertTrue(dms, dms.contains("40°21'"));
        assertTrue(((TextView) a.findViewById(R.id.item_info_dec_value)).getText().toString().contains("40.3597"));
        assertEquals("GMT-7:00 MST", ((TextView) a.findViewById(R.id.item_info_timezone_value)).getText().toString());
        assertEquals("GMT-6:00 MDT", ((TextView) a.findViewById(R.id.item_info_daylight_value)).getText().toString());
        assertEquals(park.formatElevation(false), ((TextView) a.findViewById(R.id.item_info_elev_value)).getText().toString());
    }

    @Test
    public void itemInfoOpensWithoutAPark() {
        // the detail page's menu passes a null item when no page was found
        Intent intent = new Intent(context, ItemInfoActivity.class).putExtra("metric", false);
        ItemInfoActivity a = Robolectric.buildActivity(ItemInfoActivity.class, intent).setup().get();
        assertEquals("", ((TextView) a.findViewById(R.id.item_info_dms_value)).getText().toString());
    }

    @Test
    public void locationShowsAlternativesSwitchesMapAndOpensStreetViewAndEdit() throws Exception {
        Park park = markers().findById(1005);
        // An alternative location in the park's JSON data, in microdegrees like the park's own
        // coordinates, adds a second marker.
        park.data = new org.json.JSONObject().put("locations", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("lat", 39676500).put("lng", -105481000).put("title", "Lower loop"))).toString();
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class, new Intent(context, LocationActivity.class).putExtra("item", park)).setup().get();
        await(() -> a.map != null);
        assertEquals(2, a.map.getMarkers().size());
        assertEquals("Alternative Location A", a.map.getMarkers().get(1).getTitle());
        // GoogleMap type 4 is hybrid and type 3 is terrain, so the terrain item switches the map
        // from hybrid.
        assertEquals(4, a.map.getMapType());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_map_terrain));
        assertEquals(3, a.map.getMapType());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_map_traffic));
        assertTrue(a.map.isTrafficEnabled());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_street_view));
        Intent street = shadowOf(a).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        assertEquals(park.title, street.getStringExtra("title"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_suggest_edit));
        assertEquals(AddPlaceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void streetViewOpensResetsAndSaysWhereThereIsNone() {
        LatLng here = new LatLng(39.7817, -104.878);
        StreetViewActivity a = Robolectric.buildActivity(StreetViewActivity.class,
                StreetViewActivity.createIntent(context, "Mile High", "Denver", here)).setup().get();
        await(() -> a.panorama != null);
        assertEquals(here, a.currentPosition);
        a.currentPosition = new LatLng(39.8, -104.9);
        // Reset moves the panorama back to the position it was opened with.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.street_view_menu_reset));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(here, a.currentPosition);
        // out at sea there is no panorama
        StreetViewActivity sea = Robolectric.buildActivity(StreetViewActivity.class,
                StreetViewActivity.createIntent(context, "Sea", "", new LatLng(30.0, -140.0))).setup().get();
        // A point in the open Pacific has no panorama, so the NoStreetViewData dialog appears.
        await(() -> sea.getSupportFragmentManager().findFragmentByTag("NoStreetViewData") != null);
    }

    @Test
    public void messengerShowsStoredMessagesRefreshesAndSends() {
        Park park = markers().findById(1001);
        ActivityController<MessengerActivity> c = Robolectric.buildActivity(MessengerActivity.class,
                new Intent(context, MessengerActivity.class).putExtra("item", park)).setup();
        MessengerActivity a = c.get();
        ViewGroup window = a.findViewById(R.id.messenger_window_layout);
        await(() -> !a.refreshLayout.isRefreshing());
        // two stored messages: a bubble and a date line each
        assertEquals(4, window.getChildCount());
        assertEquals("Welcome! Quiet hours are 10 pm to 7 am.", ((TextView) window.getChildAt(0)).getText().toString());
        // empty text sends nothing
        a.sendMessage(null);
        assertFalse(a.refreshLayout.isRefreshing());
        a.messageInput.setText("Is there a site for a 40 ft rig?");
        a.sendMessage(a.findViewById(R.id.messenger_send));
        assertEquals("", a.messageInput.getText().toString());
        // The sent message adds a bubble and a date line, taking the window from 4 to 6 children,
        // and the bubble is child 4.
        await(() -> !a.refreshLayout.isRefreshing() && window.getChildCount() == 6);
        assertEquals("Is there a site for a 40 ft rig?", ((TextView) window.getChildAt(4)).getText().toString());
        // a pull (which has set the spinner) fetches as the menu's Refresh does, and clears the spinner
        a.refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.refreshLayout, "mListener")).onRefresh();
        // The listener is read from the SwipeRefreshLayout's private field and called directly, as
        // a pull would call it.
        await(() -> !a.refreshLayout.isRefreshing());
        // the message was stored: it is there after a refresh from the menu
        a.onOptionsItemSelected(new RoboMenuItem(R.id.messenger_menu_refresh));
        await(() -> !a.refreshLayout.isRefreshing());
        // The two stored messages plus the sent one make 3.
        assertEquals(3, markers().loadMessages(1001).size());
        // the call item opens the dialer on the park's number, which needs no phone permission
        a.onOptionsItemSelected(new RoboMenuItem(R.id.messenger_menu_call));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(park.getPhoneLink(), call.getDataString());
    }

    @Test
    public void messengerKeepsTextSentDuringARefresh() {
        MessengerActivity a = Robolectric.buildActivity(MessengerActivity.class,
                new Intent(context, MessengerActivity.class).putExtra("item", markers().findById(1001))).setup().get();
        await(() -> !a.refreshLayout.isRefreshing());
        // a refresh from the menu is still running
        a.onOptionsItemSelected(new RoboMenuItem(R.id.messenger_menu_refresh));
        // While a refresh from the menu is still running, sendMessage leaves the typed text in the
        // input.
        a.messageInput.setText("Any sites left tonight?");
        a.sendMessage(null);
        assertEquals("Any sites left tonight?", a.messageInput.getText().toString());
    }

    @Test
    public void webPagesOpenFromTheDetailPage() {
        DetailViewActivity a = openDetail(DetailViewActivity.createIntent(context, results(1006)));
        PlaceDetailFragment f = a.getVisibleFragment();
        f.onItemClick(new View(a), R.id.user_content_web);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Garden of the Gods RV Resort", web.getStringExtra("title"));
        f.onItemClick(new View(a), R.id.button_messenger);
        assertEquals(MessengerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directionsFetchesTheRouteAndShowsDistanceTimeAndGas() {
        locateAt(39.74, -104.99);
        Park park = markers().findById(1004);
        DirectionsActivity a = Robolectric.buildActivity(DirectionsActivity.class,
                new Intent(context, DirectionsActivity.class).putExtra("item", park)).setup().get();
        // The distance text is filled in once the route has arrived.
        await(() -> ((TextView) a.findViewById(R.id.directions_dist)).getText().length() > 0);
        assertTrue(a.map.getPolylines().size() > 0);
        assertTrue(((TextView) a.findViewById(R.id.directions_cost)).getText().toString().startsWith("Gas"));
        // the map's first camera change frames the route: the camera encloses the user and the park
        await(() -> !a.isFirstLoad);
        // isFirstLoad clears on the first camera change, which frames the route so both ends lie
        // inside the visible bounds.
        com.google.android.gms.maps.model.LatLngBounds seen = a.map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(a.map.getCameraPosition().zoom > 5f);
        for (LatLng p : new LatLng[] {new LatLng(39.74, -104.99), park.getLatLng()}) {
            assertTrue(p.latitude > seen.southwest.latitude && p.latitude < seen.northeast.latitude
                    && p.longitude > seen.southwest.longitude && p.longitude < seen.northeast.longitude);
        }
        // a tap on a route line selects it
        a.map.clickPolyline(a.map.getPolylines().get(0));
        // A tapped route line takes the selected color.
        assertEquals(app.api.model.TripPlannerResponse.SELECTED_COLOR, a.map.getPolylines().get(0).getColor());
        // the gas dialog
        a.openGasDialog(null);
        // The idle lets the gas dialog attach before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("GasDialog"));
    }
}
