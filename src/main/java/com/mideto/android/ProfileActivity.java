/*
 * Shows a profile screen: the user's own profile when profileMode is 0, or another profile
 * otherwise. A header sits above tabbed content in a RecyclerView. A static ResultHandler runs the
 * cache load, profile fetch and import tasks, and it is attached to each new instance in onCreate
 * and detached in onDestroy, so work started before a recreation can still report to the new
 * activity. setLoading sets the interactive flag, and refreshContent rebuilds the adapter from
 * profileData for the selected tab. Tab scroll positions are kept per tab in tabStates across tab
 * switches and recreation. Sign-in and sign-out go through FirebaseUI, with request code 5001
 * feeding back into onActivityResult.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.compat.PopupCompat;
import app.auth.AuthHelper;
import app.auth.SettingsStore;

import com.firebase.ui.auth.AuthUI;
import com.google.android.material.tabs.TabLayout;

import app.images.ImageFetcher;

import java.util.ArrayList;
import java.util.Locale;

import app.customtabs.ResultHandler;

import app.menu.BackgroundTask;
import app.menu.ProfileClickListener;
import app.menu.ProfileFetchTask;
import app.menu.RefreshListener;
import app.menu.ServerRequestTask;

import app.content.ContentAdapter;
import app.content.ContentItem;
import app.content.ContentListener;

import app.data.AppUtils;

import app.api.model.BaseResponse;
import app.api.model.Photo;
import app.api.model.PlaceMeta;
import app.api.model.UserProfileResponse;
import app.api.model.Review;

import app.fenlenix.MarkerManager;
import app.fenlenix.Park;

import app.favorites.FavoritesStore;

public class ProfileActivity extends AppCompatActivity
        implements ContentListener, TabLayout.OnTabSelectedListener {

    /**
     * Static, so it outlives a single activity instance. onCreate checks isTaskRunning to decide
     * between waiting and starting a new fetch.
     */
    public static final ResultHandler RESULTS = new ResultHandler(2);

    public MarkerManager dataSource;
    public SettingsStore session;
    public LinearLayoutManager layoutManager;
    public ImageFetcher helper;

    public LinearLayout userLayout;
    public LinearLayout statusBar;
    public ImageButton closeButton;
    public TextView nameView;
    public TextView statusTitle;
    public Button signButton;

    public ContentAdapter adapter;
    public RecyclerView contentList;
    public TabLayout tabLayout;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * One saved LinearLayoutManager state per tab position, sized 4 for the most tabs mode 0
     * shows. onTabUnselected fills an entry and onTabSelected reads it back.
     */
    public Parcelable[] tabStates;

    /**
     * Maps a place id to its title. It is filled by cachePlaceNames and cleared in onDestroy.
     */
    public final SparseArray nameCache = new SparseArray();
    /**
     * Last response, or null before the first one arrives. refreshContent then shows only the
     * loading header.
     */
    public UserProfileResponse profileData;
    public Context context;
    public int profileMode;
    /**
     * True only while no load is running. It enables the sign button, the menu items and the
     * import buttons.
     */
    public boolean interactive = false;

    /**
     * The "profile" and "tab" keys are the ones onCreate reads back. The tab is only a starting
     * choice and is overridden by saved state.
     */
    public static Intent createIntent(final Context context, final int profileMode, final int tab) {
        final Intent intent = new Intent(context, ProfileActivity.class);
        final Bundle args = new Bundle();
        args.putInt("profile", profileMode);
        args.putInt("tab", tab);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Cancelled sign-ins return silently, and any other
        // request code with RESULT_OK throws.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5001: {
                    // 5001 is the request code toggleSignIn passes to AuthHelper. The session user
                    // is re-initialised before the profile is fetched again for the new account.
                    session.initUser(null);
                    fetchProfile();
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Undefined behaviour!");
                }
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        context = getBaseContext();
        dataSource = AppUtils.getParkingDataStore(context);
        session = AppUtils.getSettingsStore(context);
        helper = AppUtils.getImageLoader(this);

        userLayout = (LinearLayout)findViewById(R.id.profile_user);
        final ImageView image = (ImageView)findViewById(R.id.profile_icon);
        nameView = (TextView)findViewById(R.id.profile_name);
        signButton = (Button)findViewById(R.id.profile_sign);
        statusTitle = (TextView)findViewById(R.id.status_bar_title);
        statusBar = (LinearLayout)findViewById(R.id.status_bar);
        closeButton = (ImageButton)findViewById(R.id.status_bar_close);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.profile_swipe_refresh);

        final Bundle extras = getIntent().getExtras();
        final Bundle args = savedInstanceState != null
                ? savedInstanceState
                : extras;

        // The mode always comes from the intent, while the tab comes from saved state when there
        // is one. Example: a recreated mode-0 screen left on tab 2 reopens on tab 2 even if the
        // intent asked for tab 0.
        profileMode = extras.getInt("profile");
        tabStates = savedInstanceState != null
                ? savedInstanceState.getParcelableArray("state")
                : new Parcelable[4];

        final int activeTab = args.getInt("tab");


        final ProfileClickListener clickListener = new ProfileClickListener(this);
        signButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));

        layoutManager = new LinearLayoutManager(this);
        adapter = new ContentAdapter(context, helper, 0);
        adapter.listener = this;

        contentList = (RecyclerView)findViewById(R.id.profile_content);
        contentList.setLayoutManager(layoutManager);
        contentList.setAdapter(adapter);

        // use tabs to differentiate between images and reviews
        tabLayout = findViewById(R.id.profile_tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.profile_tab_home));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.profile_tab_reviews));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.profile_tab_pictures));
        if (profileMode == 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.profile_tab_settings));
        }

        // The tab is selected before the listener is added, so this initial selection does not run
        // onTabSelected. The content is built by setLoading or fetchProfile below. A
        // position that does not exist, such as 3 outside mode 0, is ignored by selectTab.
        selectTab(activeTab);

        tabLayout.addOnTabSelectedListener(this);

        // View.setElevation exists only from API 21, so older devices keep the flat header and
        // tabs.
        if (Build.VERSION.SDK_INT >= 21) {
            PopupCompat.setElevationCompat(userLayout);
            tabLayout.setElevation(20);
        }

        // Attaching before any executeTask call, so results from these tasks, and from tasks still
        // running from a previous instance, reach this activity.
        RESULTS.attachOwner(this);

        // Only the own profile gets a cache id, and since profileMode is 0 there the id is always
        // "profile-0".
        final String cacheId = profileMode == 0
                ? String.format(Locale.US, "profile-%d", profileMode)
                : null;

        if (cacheId != null) {
            RESULTS.executeTask(new BackgroundTask(context, cacheId), 1);
        }

        // If the cache load or an earlier task is still running, the screen only shows loading
        // instead of starting a second fetch.
        if (RESULTS.isTaskRunning()) {
            setLoading( true);
        } else {
            fetchProfile();
        }

        // Runs last, once interactive and profileData have the values set above.
        updateHeader();
    }

    public final void fetchProfile() {

        // Called before the request so the buttons and menu are disabled and the old response is
        // marked as loading while the task runs.
        setLoading( true);

        // When no Firebase user is present, empty strings are sent rather than null.
        final String displayName = session.currentUser != null ? session.currentUser.getDisplayName() : "";
        final String email = session.currentUser != null ? session.currentUser.getEmail() : "";

        RESULTS.executeTask(new ProfileFetchTask(context, profileMode,
                session.userId,
                session.deviceId,
                displayName,
                email
        ), 0);

    }

    public final void setLoading(final boolean loading) {
        interactive = !loading;

        signButton.setEnabled(interactive);
        swipeRefresh.setRefreshing(loading);

        if (loading) {

            // The previous response stays in place so its lists can still be drawn. Only its state
            // is set to 1 and its status and message are cleared.
            final BaseResponse response = profileData;
            if (response != null) {
                response.state = 1;
                response.status = null;
                response.message = null;
            }
        }

        // This makes the menu rebuild through onPrepareOptionsMenu, which reads interactive to
        // enable refresh and sign-in.
        invalidateOptionsMenu();
        refreshContent();
    }

    public final void refreshContent() {

        // Items and the tint are reset on every call, so each tab starts from an empty, untinted
        // list.
        adapter.items.clear();
        adapter.backgroundColor = 0;

        if (profileData == null) {

            adapter.addHeaderRes(R.string.profile_loading);
        } else {

            // 16 dp converted to pixels. Tabs 0 and 3 pad all sides, and the list tabs pad only
            // top and bottom.
            final int padding = AppUtils.dpToPx(16);
            final int tabNdx = tabLayout.getSelectedTabPosition();

            switch (tabNdx) {
                case 0: {

                    // Tab 0 shows three colored count tiles. Tapping the reviews or photos tile
                    // lands in onItemClick, which selects tab 1 or 2.
                    final ContentItem reviewItem = adapter.addItem(R.layout.user_content_square);
                    reviewItem.color = reviewItem.owner.context.getResources().getColor(R.color.blue);
                    reviewItem.setTitleRes(R.string.profile_tab_reviews);
                    reviewItem.setText(profileData.reviewCount);
                    reviewItem.titleClickId = R.id.button_reviews;
                    reviewItem.valueClickId = R.id.button_reviews;
                    reviewItem.textSize = 72;

                    final ContentItem photoItem = adapter.addItem(R.layout.user_content_square);
                    photoItem.color = photoItem.owner.context.getResources().getColor(R.color.red);
                    photoItem.setTitleRes(R.string.profile_tab_pictures);
                    photoItem.setText(profileData.photoCount);
                    photoItem.titleClickId = R.id.button_photos;
                    photoItem.valueClickId = R.id.button_photos;
                    photoItem.textSize = 72;

                    final ContentItem suggestionItem = adapter.addItem(R.layout.user_content_square);
                    suggestionItem.color = suggestionItem.owner.context.getResources().getColor(R.color.green);
                    suggestionItem.setTitleRes(R.string.profile_tab_suggestions);
                    suggestionItem.setText(profileData.suggestionCount);
                    suggestionItem.titleClickId = R.id.button_suggestions;
                    suggestionItem.valueClickId = R.id.button_suggestions;
                    suggestionItem.textSize = 72;

                    contentList.setPadding(padding, padding, padding, padding);

                    break;
                }
                case 1: {

                    // The shared name cache lets the adapter label reviews with place titles that
                    // cachePlaceNames has loaded.
                    adapter.placeNames = nameCache;
                    adapter.addHeader(profileData.getUpdatedText(context));

                    if (profileData.reviews.length > 0) {
                        adapter.addReviews(profileData.reviews);
                    } else {
                        adapter.addHeaderRes(R.string.profile_reviews_empty);
                    }

                    // Device reviews follow under a gray-tinted header. backgroundColor is reset to
                    // 0 at the start of every refresh.
                    if (profileData.deviceReviews.length > 0) {
                        // show anonymous reviews
                        adapter.backgroundColor = adapter.context.getResources().getColor(R.color.transparent_gray);
                        adapter.addHeaderRes(R.string.profile_anonymous_reviews);
                        adapter.addReviews(profileData.deviceReviews);
                    }

                    // The status line of the response closes the list after both review groups.
                    adapter.addHeaderText(profileData.getStatusMessage(context));
                    contentList.setPadding(0, padding, 0, padding);

                    break;
                }
                case 2: {

                    // The photo tab has the same layout as the review tab: own photos or an empty
                    // note, then device photos under a tinted header, then the status line.
                    adapter.placeNames = nameCache;
                    adapter.addHeader(profileData.getUpdatedText(context));

                    if (profileData.photos.length > 0) {
                        adapter.addPhotos(profileData.photos);
                    } else {
                        adapter.addHeaderRes(R.string.profile_images_empty);
                    }

                    if (profileData.devicePhotos.length > 0) {
                        // show anonymous photos
                        adapter.backgroundColor = adapter.context.getResources().getColor(R.color.transparent_gray);
                        adapter.addHeaderRes(R.string.profile_anonymous_images);
                        adapter.addPhotos(profileData.devicePhotos);
                    }

                    adapter.addHeaderText(profileData.getStatusMessage(context));
                    contentList.setPadding(0, padding, 0, padding);

                    break;
                }
                case 3: {

                    final ContentItem favButton = adapter.addItem(R.layout.user_content_button);
                    favButton.setTitleRes(R.string.profile_import_favorites_title);

                    // Example: with interactive true and two ids in the fallback cache, the button
                    // is enabled. It stays disabled while loading, when there is no fallback
                    // cache, or when that cache is empty.
                    favButton.enabled = interactive
                            && session.fallbackCache != null
                            && !session.fallbackCache.favoriteIds.isEmpty();

                    favButton.titleClickId = R.id.button_favorites;
                    favButton.setText(getString(R.string.profile_import_favorites_value));

                    final ContentItem importButton = adapter.addItem(R.layout.user_content_button);
                    importButton.setTitleRes(R.string.profile_import_reviews_title);

                    // The server response decides whether importing reviews is offered, and the
                    // button is still disabled while loading.
                    importButton.enabled = interactive && profileData.importEnabled;
                    importButton.titleClickId = R.id.button_import;
                    importButton.setText(getString(R.string.profile_import_reviews_value));

                    contentList.setPadding(padding, padding, padding, padding);
                }
            }
        }

        // One full-data notification covers both the cleared items and the new ones.
        adapter.notifyDataSetChanged();
    }

    /**
     * When signed in, this signs out through FirebaseUI (Firebase Auth and the identity providers)
     * and refreshes once that has finished. When signed out, it starts sign-in with request code
     * 5001.
     */
    public final void toggleSignIn() {

        if (session.isSignedIn()) {

            AuthUI.getInstance().signOut(this).addOnCompleteListener(new RefreshListener(this));

        } else {

            AuthHelper.startSignIn(this, 5001);
        }
    }

    /**
     * Needs a non-null profileData. Place ids are collected from own and device reviews and
     * photos, skipping ids already named or already collected. Example: reviews with pid 7 and 7
     * and a photo at place 9, where 9 is cached, give [7]. Those ids are loaded in one loadByIds
     * call.
     */
    public final void cachePlaceNames() {

        final MarkerManager markers = dataSource;
        final UserProfileResponse data = profileData;
        final SparseArray names = nameCache;

        final ArrayList<Integer> pids = new ArrayList<>();

        // collect ids of places without a cached name
        if (data.reviews != null) {
            for (Review review : data.reviews) {
                if (names.get(review.pid) == null && !pids.contains(review.pid)) {
                    pids.add(review.pid);
                }
            }
        }
        if (data.deviceReviews != null) {
            for (Review review : data.deviceReviews) {
                if (names.get(review.pid) == null && !pids.contains(review.pid)) {
                    pids.add(review.pid);
                }
            }
        }
        if (data.photos != null) {
            for (Photo photo : data.photos) {
                if (names.get(photo.placeId) == null && !pids.contains(photo.placeId)) {
                    pids.add(photo.placeId);
                }
            }
        }
        if (data.devicePhotos != null) {
            for (Photo photo : data.devicePhotos) {
                if (names.get(photo.placeId) == null && !pids.contains(photo.placeId)) {
                    pids.add(photo.placeId);
                }
            }
        }

        Park[] parkings = markers.loadByIds(pids);

        // cache parking names
        for (Park parking : parkings) {
            // Null entries in the loaded array are skipped, so their ids keep no name and
            // onPhotoClick falls back to the not-found title.
            if (parking != null) {
                names.put(parking.pkId, parking.title);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The cache is emptied and RESULTS is released from this instance before the superclass
        // tears the activity down.
        nameCache.clear();
        RESULTS.detachOwner();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {

        // The result is always OK, set without calling super, and the activity is finished
        // directly.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem signMenuItem = menu.findItem(R.id.profile_menu_sign_in);

        // The sign item is shown only on the user's own profile. Its label follows the current
        // sign-in status.
        if (profileMode == 0) {
            signMenuItem.setTitle(session.isSignedIn() ? R.string.button_sign_out : R.string.button_sign_in);
            signMenuItem.setEnabled(interactive);
            signMenuItem.setVisible(true);

        } else {
            signMenuItem.setVisible(false);
        }

        menu.findItem(R.id.profile_menu_refresh).setEnabled(interactive);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home returns here. Refresh and sign-in fall through to the superclass result after
            // their work is done.
            case android.R.id.home: {
                setResult(RESULT_OK);
                finish();
                return true;
            }
            case R.id.profile_menu_refresh: {
                fetchProfile();
                break;
            }
            case R.id.profile_menu_sign_in: {
                toggleSignIn();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(View v, final int id) {

        switch (id) {
            case R.id.button_reviews: {
                // selectTab fires onTabSelected through the listener, which rebuilds the content
                // and restores that tab's scroll position.
                selectTab(1);
                break;
            }
            case R.id.button_photos: {
                selectTab(2);
                break;
            }
            case R.id.button_import: {
                final String userId = session.userId;
                final String deviceId = session.deviceId;
                // The loading state is shown first, so the import button and menu are disabled
                // while ServerRequestTask runs.
                setLoading(true);
                RESULTS.executeTask(new ServerRequestTask(context, userId, deviceId), 0);
                break;
            }
            case R.id.button_favorites: {
                // move the locally stored favorites to the user's favorites
                final FavoritesStore userCache = session.userCache;
                // Each fallback favorite is added to the signed-in user's store first. Only then
                // is each one removed under the fallback's "favorites" child and the local id set
                // cleared. Clearing before these loops would leave nothing to copy or remove.
                for (Integer favoriteId : session.fallbackCache.favoriteIds) {
                    userCache.addFavorite(favoriteId);
                }

                final FavoritesStore fallback = session.fallbackCache;
                for (Integer favoriteId : fallback.favoriteIds) {
                    fallback.reference.child("favorites")
                            .child(Integer.toString(favoriteId.intValue()))
                            .removeValue();
                }
                fallback.favoriteIds.clear();

                // The rebuild disables the import-favorites button, since the fallback set is now
                // empty.
                refreshContent();
            }
        }
    }

    @Override
    public final void onItemMenu(View v, Review review) {
    }

    @Override
    public final void onPhotoClick(PlaceMeta data) {

        // Titles come from nameCache. A place whose name was never cached gets the page-not-found
        // string.
        String title = (String) nameCache.get(data.placeId, context.getString(R.string.page_not_found));
        startActivity(PhotosViewActivity.newIntent(context,
                title,
                data.review != null ? data.review.user: null,
                data, true));
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {

        // The selected tab is saved under "tab", which onCreate prefers over the intent extra.
        outState.putInt("tab", tabLayout.getSelectedTabPosition());
        outState.putParcelableArray("state", tabStates);
        super.onSaveInstanceState(outState);
    }

    public final void updateHeader() {

        // The name and subtitle come from the first case that holds: a loaded non-empty profile
        // while idle; another user's profile; a signed-in own profile; otherwise the sign-in
        // prompt or a stored username. Example: signed out with an empty username, the title is
        // the sign-in string and the sign button stays visible.
        final boolean otherProfile = profileMode != 0;
        final boolean authenticated = session.isSignedIn() && profileMode == 0;
        final boolean found = profileData != null && profileData.isOk() && !profileData.name.isEmpty();
        String name = null;
        String email = null;

        if (interactive && found) {

            name = profileData.name;

        } else if (otherProfile) {

            name = getString(R.string.profile);
            // For another profile the title is the generic profile string, and the loaded name
            // moves to the subtitle.
            if (found) email = profileData.name;

        } else if (authenticated) {

            name = session.currentUser != null ? session.currentUser.getDisplayName() : "";
            email = session.currentUser != null ? session.currentUser.getEmail(): "";

        } else {

            final FavoritesStore userCache = session.userCache;
            name = getString(R.string.profile_sign_in);

            if (!userCache.username.isEmpty()) {
                name = userCache.username;
            }
        }

        nameView.setText(name);
        signButton.setText(authenticated ? R.string.button_sign_out : R.string.button_sign_in);
        signButton.setEnabled(interactive);
        // The header button is shown only on the own profile while signed out. Signing out is done
        // through the menu item.
        signButton.setVisibility(otherProfile || authenticated ? View.GONE: View.VISIBLE);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(name);
            actionBar.setSubtitle(email);
        }
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {

        final int tabPos = tab.getPosition();

        // Read before refreshContent, and applied after it so the layout manager restores against
        // the new tab's items. With no saved state the list starts at the top.
        final Parcelable tabState = tabStates[tabPos];

        refreshContent();

        if (tabState != null) {

            layoutManager.onRestoreInstanceState(tabState);

        } else {

            contentList.scrollToPosition(0);
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {

        // The fling is stopped first so the saved position is where the list stands, not a point
        // mid-scroll.
        contentList.stopScroll();

        final int tabPos = tab.getPosition();

        tabStates[tabPos] = layoutManager.onSaveInstanceState();
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {

    }

    public final void selectTab(final int position) {

        final TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

}
