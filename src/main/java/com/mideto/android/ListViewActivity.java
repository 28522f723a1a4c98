/*
 * Lists search results or favorites in a paged list. onCreate turns the ids from the "items" extra
 * into places, sorts them by the stored preference and hands them to PlaceListAdapter. A context
 * menu on the sort view re-sorts the list and, in some modes, saves the choice. The current page
 * survives recreation, and tapping a row opens the detail screen for that place.
 */
package com.mideto.android;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.fenlenix.MarkerManager;
import app.fenlenix.SearchResults;

import app.images.ImageFetcher;

import app.data.AppUtils;

import java.util.ArrayList;
import java.util.List;

import app.auth.SettingsStore;

import app.menu.LongClickHandler;
import app.menu.PlaceListAdapter;

public class ListViewActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public ImageFetcher imageLoader;
    public SettingsStore appState;
    public SearchResults itemList;
    /**
     * Restored from "page" in onCreate and 0 on first launch; it is not changed afterwards, so a
     * re-sort reloads the page that was restored at creation.
     */
    public int pageIndex;
    /**
     * From the "favorites" extra; chooses which saved sort key is read and written and adds the
     * favorites header.
     */
    public boolean favoritesMode;
    public MarkerManager dataStore;
    public PlaceListAdapter adapter;

    @Override
    public final void onCreate(Bundle bundle) {
        int sortBy;
        super.onCreate(bundle);
        setContentView(R.layout.list_view_activity);
        this.dataStore = AppUtils.getParkingDataStore(this);
        this.appState = AppUtils.getSettingsStore(this);
        this.imageLoader = AppUtils.getImageLoader(this);
        Bundle extras = getIntent().getExtras();
        this.itemList = (SearchResults) extras.getParcelable("items");
        this.favoritesMode = extras.getBoolean("favorites");
        if (bundle != null) {
            this.pageIndex = bundle.getInt("page");
        }
        // Favorites use their own saved sort; other lists use the saved standard sort only when
        // appearance is negative, and otherwise sort key 0.
        if (this.favoritesMode) {
            sortBy = this.appState.favSortBy;
        } else {
            sortBy = this.appState.appearance.getSelectedValue() < 0 ? this.appState.stdSortBy : 0;
        }
        // Prefers the sorted id list and falls back to the copied one when it is null.
        List list = this.itemList.sortedIds;
        if (list == null) {
            list = this.itemList.copiedIds;
        }
        ArrayList reorderPlaces = this.dataStore.reorderPlaces(list);

        this.itemList.context = getBaseContext();
        this.itemList.items = reorderPlaces;
        // Sorting happens before the adapter is built, so the first page shown is already in
        // order.
        this.itemList.sort(sortBy);
        this.adapter = new PlaceListAdapter(this, this.imageLoader, this.appState.userId);
        // Speed, distance mode and metric flag are copied into the adapter once, at creation.
        this.adapter.speed = this.appState.speed.getSelectedValue();
        this.adapter.distanceMode = this.appState.distance1.getSelectedValue();
        this.adapter.useMetric = this.appState.metric.isFlagSet();
        if (this.favoritesMode) {
            this.adapter.headerText = getString(R.string.favorites);
        }
        ListView listView = (ListView) findViewById(R.id.list_view_list);

        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);

        // The adapter needs its search result before loadPage can fill the page.
        this.adapter.searchResult = this.itemList;
        this.adapter.loadPage(this.pageIndex);
        // Long presses on the map button go to LongClickHandler.
        findViewById(R.id.list_view_map).setOnLongClickListener(new LongClickHandler(this));
    }

    @Override
    public final void onResume() {
        if (this.favoritesMode) {
            // In favorites mode the favorite ids are reloaded each time the screen returns to the
            // front, so the list matches the current userCache.
            this.adapter.favoriteIds = this.appState.userCache.favoriteIds;
            this.adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Saves the adapter's current page, which may differ from pageIndex.
        bundle.putInt("page", this.adapter.page);
        super.onSaveInstanceState(bundle);
    }

    /**
     * The map button closes this screen with no transition animation; the sort button registers
     * and opens the context menu.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.list_view_map) {
            finish();
            overridePendingTransition(0, 0);
        } else if (id == R.id.list_view_sort) {
            registerForContextMenu(view);
            openContextMenu(view);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is used directly as the sort key.
        int itemId = menuItem.getItemId();
        this.itemList.sort(itemId);
        this.adapter.searchResult = this.itemList;
        this.adapter.loadPage(this.pageIndex);
        // The choice is saved for favorites, or for standard lists when appearance is negative;
        // otherwise it lasts only for this screen.
        if (this.favoritesMode) {
            this.appState.favSortBy = itemId;
            this.appState.saveOptions();
        } else if (this.appState.appearance.getSelectedValue() < 0) {
            this.appState.stdSortBy = itemId;
            this.appState.saveOptions();
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Item ids match the sort keys passed to sort: 0 and 2 to 10, with 1 never offered. Favorites
     * get none, type and rank; appearance 0 or above gets top results plus type when positive or
     * rank when zero; negative appearance gets type and rank; every mode then gets rating through
     * distance.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        int appearance = this.appState.appearance.getSelectedValue();
        contextMenu.setHeaderTitle(R.string.sort_by_title);
        if (this.favoritesMode) {
            contextMenu.add(0, 0, 0, R.string.sort_by_none);
            contextMenu.add(0, 2, 0, getString(R.string.sort_by_type));
            contextMenu.add(0, 3, 0, getString(R.string.sort_by_rank));
        } else if (appearance >= 0) {
            contextMenu.add(0, 0, 0, R.string.sort_by_top_results);
            if (appearance > 0) {
                contextMenu.add(0, 2, 0, getString(R.string.sort_by_type));
            } else {
                contextMenu.add(0, 3, 0, getString(R.string.sort_by_rank));
            }
        } else {
            contextMenu.add(0, 2, 0, getString(R.string.sort_by_type));
            contextMenu.add(0, 3, 0, getString(R.string.sort_by_rank));
        }
        contextMenu.add(0, 4, 0, getString(R.string.sort_by_rating));
        contextMenu.add(0, 5, 0, getString(R.string.sort_by_reviews));
        contextMenu.add(0, 6, 0, getString(R.string.sort_by_rate));
        contextMenu.add(0, 7, 0, getString(R.string.sort_by_name));
        contextMenu.add(0, 8, 0, getString(R.string.sort_by_city));
        contextMenu.add(0, 9, 0, getString(R.string.sort_by_state));
        contextMenu.add(0, 10, 0, getString(R.string.sort_by_distance));
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The tapped row position is mapped to a place through the adapter.
        startActivity(DetailViewActivity.createIntent(this, this.adapter.searchForRow(position)));
    }
}
