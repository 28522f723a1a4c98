/*
 * Shows a swipeable pager of place details with an action-bar menu for favorites, sharing,
 * weather, trip stops, location, street view and refresh. Items come either from a parcelled
 * SearchResults extra, resolved to places through the repository, or from a VIEW link whose
 * numeric id is parsed from the URL. selectItem sets currentItem and isFavorite, and menu
 * preparation, menu actions and app indexing all read these. onStart and onStop open and close a
 * view action with Firebase App Indexing. As a StringListener it reacts to "pro" and "sign-in",
 * and the sign-in result comes back through onActivityResult with code 5001.
 */
package com.mideto.android;

import app.favorites.FavoritesStore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.auth.AuthHelper;
import app.auth.SettingsStore;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;

import app.weather.ForecastRequest;

import app.callback.CallbackHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.menu.DetailPageChangeListener;
import app.menu.DetailPagerAdapter;
import app.menu.PlaceDetailFragment;

import app.data.AppUtils;
import app.data.MapPlace;

import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import app.fenlenix.SearchResults;

import app.dialog.MessageDialogFragment;
import app.dialog.StringListener;

public class DetailViewActivity extends AppCompatActivity implements StringListener {
    // instance fields
    public ActionBar actionBar;
    /**
     * Holds the list of places and the current position. The position is saved and restored across
     * recreation.
     */
    public SearchResults itemSet;
    /**
     * Stays null until selectItem runs on a non-empty list. Menu preparation and updateAppIndex
     * return early while it is null.
     */
    public Park currentItem;
    public boolean isFavorite;
    // app data
    public Context context;
    public MarkerManager repository;
    public SettingsStore settings;
    /**
     * Captured in onPrepareOptionsMenu so setFavorite can later swap the icon. It is null before
     * the menu is first prepared.
     */
    public MenuItem favoriteMenuItem;

    // one of the first methods executed during an activity's life cycle
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view_activity);

        context = getBaseContext();
        actionBar = getSupportActionBar();
        repository = AppUtils.getParkingDataStore(context);
        settings = AppUtils.getSettingsStore(context);

        String urlString = null;
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            urlString = getIntent().getDataString();
        }

        if (urlString == null) {
            // Get intent data
            itemSet = getIntent().getExtras().getParcelable("items");
            // Uses sortedIds when present and falls back to copiedIds. reorderPlaces turns those
            // ids into place objects in that order.
            List sortedIds = itemSet.sortedIds;
            ArrayList places = repository.reorderPlaces(sortedIds == null ? itemSet.copiedIds : sortedIds);
            // The set read from the extras is given the context and the resolved places here
            // before anything uses it.
            itemSet.context = context;
            itemSet.items = places;
        } else {
            Uri uri = Uri.parse(urlString);
            String temp = null;
            // Two link forms are accepted. A path of "/id" takes the whole query as the id, so
            // "/id?123" yields "123". Otherwise the third path segment is used, so "/a/b/123"
            // yields "123".
            if ("/id".equals(uri.getPath())) {
                temp = uri.getQuery();
            } else {
                List<String> segments = uri.getPathSegments();
                if (segments.size() > 2) {
                    temp = segments.get(2);
                }
            }
            // A missing or non-numeric id makes parseInt throw, and id then stays 0, which is
            // still looked up.
            int id = 0;
            try {
                id = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                // ignore
            }
            List<Integer> list = Collections.singletonList(id);
            itemSet = new SearchResults(context, repository.reorderPlaces(list));
        }

        if (savedInstanceState != null) {
            // Restores the page the user was on before recreation.
            itemSet.setPosition(savedInstanceState.getInt("position"));
        }

        // With no places, the title shows "page not found" and the pager is never set up.
        // currentItem stays null, so the menu and indexing do nothing.
        if (itemSet == null || itemSet.items.isEmpty()) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.page_not_found);
            }
            return;
        }

        // currentItem is set before the pager is built, so the menu and indexing have an item
        // right away.
        selectItem(itemSet.position);

        ViewPager viewPager = findViewById(R.id.detail_view_pager);
        viewPager.setOnPageChangeListener(new DetailPageChangeListener(this));
        viewPager.setAdapter(new DetailPagerAdapter(this, getSupportFragmentManager()));
        viewPager.setCurrentItem(itemSet.position);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.details_menu_add_to_trip: {
                LatLng latLng = currentItem.getLatLng();
                // The new stop gets id 0 and a comma-joined address from the current place's title
                // and coordinates.
                MapPlace newStop = new MapPlace(0, currentItem.title, currentItem.buildAddress(", "),
                        latLng.latitude, latLng.longitude);
                intent = new Intent(getBaseContext(), TripPlannerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("newStop", newStop);
                intent.putExtras(bundle);
                // CLEAR_TOP brings an existing TripPlannerActivity in the back stack forward
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
                // Passing 0 for both animations turns off the transition.
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.details_menu_claim:
                intent = WebpageActivity.createIntent(context, getString(R.string.menu_claim),
                        getString(R.string.url_claim, currentItem.pkId));
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case R.id.details_menu_coordinates: {
                boolean metric = settings.metric.isFlagSet();
                intent = new Intent(context, ItemInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("item", currentItem);
                bundle.putBoolean("metric", metric);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.details_menu_favorites:
                // Because of operator precedence, this reads as prime OR (signed in AND (already
                // favorite OR fewer than 10 favorites)). So a signed-in free user with 10
                // favorites can still remove one but not add one. A user who is neither signed in
                // nor prime always gets the sign-in dialog.
                if (settings.prime.isFlagSet() || settings.isSignedIn()
                        && (isFavorite || ((ArrayList) settings.userCache.favoriteIds).size() < 10)) {
                    setFavorite(!isFavorite);
                } else {
                    MessageDialogFragment.fromArray(getResources().getStringArray(
                            settings.isSignedIn()
                                    ? R.array.dialog_free_version_limit
                                    : R.array.dialog_ask_to_sign_in)).show(
                            getSupportFragmentManager(), settings.isSignedIn() ? "FreeVerLimit" : "AskToSignIn");
                }
                break;
            case R.id.details_menu_location: {
                intent = new Intent(context, LocationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("item", currentItem);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.details_menu_street_view:
                intent = StreetViewActivity.createIntent(context, currentItem.title,
                        currentItem.buildAddress(", "), currentItem.getLatLng());
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case R.id.details_menu_weather: {
                String label = currentItem.getLabel();
                PlaceDetailFragment fragment = getVisibleFragment();
                // Reuses the forecast the visible page already loaded. Otherwise it builds a
                // request from the park's coordinates and time zone.
                ForecastRequest request = fragment.weather;
                if (request == null) {
                    request = new ForecastRequest(currentItem.getLatLng());
                    request.timezone = currentItem.timeZone;
                    request.daylight = currentItem.daylight;
                }
                intent = WeatherForecastActivity.newIntent(context, label, request);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.details_menu_share:
                intent = AppUtils.createShareIntent(getString(R.string.menu_share), currentItem.title,
                        String.format("%s\n%s\nhttps://campsites.example/id?%s", currentItem.title, currentItem.phone, currentItem.pkId));
                startActivity(intent);
                break;
            case R.id.details_menu_refresh: {
                PlaceDetailFragment fragment = getVisibleFragment();
                // Refresh applies only to the page currently shown, if any.
                if (fragment != null) {
                    fragment.onRefresh();
                }
                break;
            }
        }
        // Handled items also fall through to the default handling; only home returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (currentItem == null) {
            // Returning false keeps the menu hidden until a place is selected.
            return false;
        }

        boolean premium = settings.prime.isFlagSet();
        favoriteMenuItem = menu.findItem(R.id.details_menu_favorites);
        favoriteMenuItem.setVisible(currentItem.type < 32 || currentItem.type == 66);
        // Runs after favoriteMenuItem is captured, so the star matches isFavorite for this place.
        updateFavoriteIcon();
        menu.findItem(R.id.details_menu_claim).setVisible(currentItem.type < 32);
        menu.findItem(R.id.details_menu_claim).setEnabled((currentItem.flags & 0x100) == 0);
        // Weather, coordinates and add-to-trip are shown only when the prime flag is set.
        menu.findItem(R.id.details_menu_weather).setVisible(premium);
        menu.findItem(R.id.details_menu_coordinates).setVisible(premium);
        menu.findItem(R.id.details_menu_add_to_trip).setVisible(premium);
        menu.findItem(R.id.details_menu_location).setEnabled(currentItem.data != null);
        // Refresh is disabled while the place's reviewTask is running.
        menu.findItem(R.id.details_menu_refresh).setEnabled(!(currentItem.reviewTask != null
                && currentItem.reviewTask.getStatus() == AsyncTask.Status.RUNNING));
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5001 is the request code onTextEntered uses to start sign-in. After a successful sign-in
        // the user data is initialised again.
        if (requestCode == 5001 && resultCode == RESULT_OK) {
            settings.initUser(new CallbackHolder(this, 26));
        }
    }

    @Override
    public final void onBackPressed() {
        // When this activity is alone in its task, finishing would leave no screen behind, so
        // SplashActivity is started with CLEAR_TOP.
        if (isTaskRoot()) {
            finish();
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same "position" key.
        outState.putInt("position", itemSet.position);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Starts the indexing view action; onStop ends it, so the calls stay paired.
        updateAppIndex(true);
    }

    @Override
    public final void onStop() {
        updateAppIndex(false);
        super.onStop();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the visible page. Only CALL_PHONE entries are acted
        // on, and a denial calls callPlace(false) and shows a toast.
        PlaceDetailFragment fragment = getVisibleFragment();
        if (fragment != null) {
            for (int index = 0; index < permissions.length; index++) {
                if (Manifest.permission.CALL_PHONE.equals(permissions[index])) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        fragment.callPlace(true);
                    } else {
                        fragment.callPlace(false);
                        Toast.makeText(context, getString(R.string.no_direct_call_toast), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    public final void updateAppIndex(boolean start) {
        if (currentItem == null) {
            return;
        }
        // The same name and URL are built for start and end, so the ended action matches the
        // started one.
        Action action = Actions.newView(
                currentItem.title + " - " + currentItem.getLabel(),
                "https://campsites.example/id?" + currentItem.pkId);
        if (start) {
            Indexable item = new Indexable.Builder()
                    .setName(currentItem.title + " - " + currentItem.getLabel())
                    .setDescription(currentItem.buildAddress(" "))
                    .setUrl("https://campsites.example/id?" + currentItem.pkId)
                    .setMetadata(new Indexable.Metadata.Builder()
                            .setWorksOffline(true)
                            .setScore(100))
                    .build();
            // The update's success and failure listeners are empty, so its outcome is ignored.
            Task<Void> task = FirebaseAppIndex.getInstance(context).update(item);
            task.addOnSuccessListener(result -> { });
            task.addOnFailureListener(e -> { });
            FirebaseUserActions.getInstance(context).start(action);
        } else {
            FirebaseUserActions.getInstance(context).end(action);
        }
    }

    /**
     * The visible page is the PlaceDetailFragment whose user-visible hint is set. The method
     * returns null when no such page exists.
     */
    public final PlaceDetailFragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PlaceDetailFragment && fragment.getUserVisibleHint()) {
                return (PlaceDetailFragment) fragment;
            }
        }
        return null;
    }

    public final void setFavorite(boolean status) {
        isFavorite = status;
        if (status) {
            // Adding goes through the store. Removing deletes the "favorites/<id>" child under the
            // store reference and then drops the id from the local list.
            settings.userCache.addFavorite(currentItem.pkId);
        } else {
            FavoritesStore store = settings.userCache;
            Integer id = currentItem.pkId;
            store.reference.child("favorites").child(Integer.toString(id.intValue())).removeValue();
            // id is an Integer, so remove(Object) drops the matching value rather than the element
            // at index id.
            store.favoriteIds.remove(id);
        }
        updateFavoriteIcon();
    }

    public final void updateFavoriteIcon() {
        if (favoriteMenuItem != null) {
            if (isFavorite) {
                favoriteMenuItem.setIcon(R.drawable.ic_star_white_24dp);
                favoriteMenuItem.setTitle(R.string.menu_del_favorite);
            } else {
                favoriteMenuItem.setIcon(R.drawable.ic_star_border_white_24dp);
                favoriteMenuItem.setTitle(R.string.menu_add_favorite);
            }
        }
    }

    public final void selectItem(int position) {
        // With no places nothing changes, so currentItem keeps its previous value.
        if (!itemSet.items.isEmpty()) {
            currentItem = (Park) itemSet.items.get(position);
            // isFavorite is recomputed from the cached favorite ids each time the selected page
            // changes.
            isFavorite = settings.userCache.favoriteIds.contains(currentItem.pkId);

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(currentItem.title);
                actionBar.setSubtitle(currentItem.getLabel());
            }
        }
    }

    public static Intent createIntent(Context context, SearchResults items) {
        Intent intent = new Intent(context, DetailViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("items", items);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public final void onTextEntered(String input) {
        // "pro" opens ProVersionActivity with a URL built from the device type and the prime
        // display value. "sign-in" starts sign-in with code 5001, which onActivityResult handles.
        // Any other input is ignored.
        if (input.equals("pro")) {
            String title = getString(R.string.pro);
            String url = getString(R.string.url_pro, AppUtils.getDeviceType(this), settings.prime.getDisplayValue());
            Intent intent = new Intent(context, ProVersionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("url", url);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (input.equals("sign-in")) {
            AuthHelper.startSignIn(this, 5001);
        }
    }
}
