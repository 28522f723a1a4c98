/*
 * Adds a filter drawer and an optional docked result list to the base map screen. bindViews wires
 * both lists. Then updateFilters turns the stored filter settings into a status line and
 * marker-manager options, and rebuildDrawer fills the drawer rows. A drawer click either opens a
 * single-choice dialog, clears filters, or starts an options screen under request code 5001. An OK
 * result from that screen re-runs the docking, the filters, the drawer and the list, in that
 * order. The result list is docked to one side by a per-orientation setting and is filled only
 * while it is visible: on map refresh, on data changes and after options.
 */
package app.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.auth.SearchOptions;
import app.fenlenix.SearchResults;
import app.data.AppUtils;
import app.data.ParkCatalog;
import app.menu.PlaceListAdapter;
import app.menu.PlannerRow;

import com.mideto.android.DetailViewActivity;
import com.mideto.android.OptionsActivity;
import com.mideto.android.R;

import java.util.List;

public abstract class DrawerMapActivity extends BaseMapActivity implements android.widget.AdapterView.OnItemClickListener, app.menu.PlannerListener {
   /**
    * Set by onConfigurationChanged and cleared by the global layout listener in bindViews, so the
    * split layout is recomputed once for each configuration change.
    */
   public boolean configChanged;
   public androidx.drawerlayout.widget.DrawerLayout drawerLayout;
   /**
    * Backs the docked result list; its rows open the detail screen.
    */
   public PlaceListAdapter listAdapter;
   /**
    * Backs the filter drawer; handleFilterClick reads its items by click position.
    */
   public app.menu.ItemListAdapter drawerAdapter;
   public android.widget.ListView splitViewList;
   public android.widget.ListView drawerList;
   public android.widget.RelativeLayout mapControls;

   /**
    * closeFlag is passed to DrawerLayout.closeDrawer as its animate argument; a drawer that is
    * already closed is left alone.
    */
   public final void closeDrawerIfOpen(boolean closeFlag) {
      // The filter drawer sits on the start side.
      if (this.drawerLayout.isDrawerOpen(android.view.Gravity.START)) {
         this.drawerLayout.closeDrawer(android.view.Gravity.START, closeFlag);
      }
   }

   /**
    * Order matters: the result list is docked before super.bindViews runs, the drawer adapter must
    * exist before rebuildDrawer fills its items, and updateFilters then brings the status line and
    * marker options in line with the stored filters.
    */
   public final void bindViews() {
      this.configChanged = false;
      this.mapControls = (android.widget.RelativeLayout)this.findViewById(R.id.map_controls);
      // After a configuration change the next layout pass re-docks the result list.
      this.mapControls.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
         if (this.configChanged) {
            this.configChanged = false;
            this.updateSplitLayout();
         }
      });
      // The list adapter takes the speed, distance mode and metric flag from the filters here, at
      // bind time.
      this.listAdapter = new PlaceListAdapter(this.context, this.imageLoader, this.filters.userId);
      int speed = this.filters.speed.getSelectedValue();
      int distanceMode = this.filters.distance1.getSelectedValue();
      boolean useMetric = this.filters.metric.isFlagSet();
      this.listAdapter.speed = speed;
      this.listAdapter.distanceMode = distanceMode;
      this.listAdapter.useMetric = useMetric;
      this.splitViewList = (android.widget.ListView)this.findViewById(R.id.split_view_list);
      this.splitViewList.setAdapter(this.listAdapter);
      this.splitViewList.setOnItemClickListener(this);
      // The extra list-view setup applies only on API 21 and above.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         app.compat.ViewCompatHelper.configureListView(this.splitViewList);
      }

      this.updateSplitLayout();
      super.bindViews();
      this.drawerLayout = (androidx.drawerlayout.widget.DrawerLayout)this.findViewById(R.id.drawer_layout);
      this.drawerList = (android.widget.ListView)this.findViewById(R.id.left_drawer);
      // Layout resources handed to the drawer adapter as its view types.
      int[] viewTypes = new int[]{R.layout.drawer_list_header, R.layout.drawer_list_switch, R.layout.drawer_list_button, R.layout.drawer_list_choice, R.layout.drawer_list_action, R.layout.drawer_list_status, R.layout.drawer_list_filter, R.layout.drawer_list_rating, R.layout.drawer_list_seeker};
      this.drawerAdapter = new app.menu.ItemListAdapter(this, viewTypes);
      this.drawerAdapter.highlightColor = R.color.blue_light;
      this.drawerAdapter.changeListener = this;
      this.drawerList.setAdapter(this.drawerAdapter);
      this.drawerList.setOnItemClickListener(this);
      this.updateFilters();
      this.rebuildDrawer();
   }

   /**
    * Only raises the flag; the layout listener set up in bindViews does the re-docking.
    */
   public final void onConfigurationChanged(android.content.res.Configuration config) {
      super.onConfigurationChanged(config);
      this.configChanged = true;
   }

   /**
    * Routes a row's click through the drawer list with position 0, so handleFilterClick decides by
    * id unless the first drawer row holds an option with choices.
    */
   public final void onRowClick(View view, long id) {
      this.drawerList.performItemClick(view, 0, id);
   }

   /**
    * Both lists share this handler and are told apart by view id. Result rows open the detail
    * screen for that row's search; every other click goes to handleFilterClick.
    */
   public void onItemClick(android.widget.AdapterView<?> adapter, View view, int position, long id) {
      if (adapter.getId() == this.splitViewList.getId()) {
         Intent intent = DetailViewActivity.createIntent(this.context, this.listAdapter.searchForRow(position));
         this.startActivity(intent);
      } else {
         this.handleFilterClick(adapter, view, position, id);
      }
   }

   /**
    * Opens options screen 5 under the shared request code, so its OK result refreshes everything
    * in handleActivityResult.
    */
   public final void onStatusClicked() {
      Intent intent = OptionsActivity.newIntent(this, 5);
      this.startActivityForResult(intent, 5001);
   }

   public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancelled options screen changes nothing.
      if (resultCode == RESULT_OK) {
         // 5001 is the request code used for every options screen started here
         if (requestCode == 5001) {
            // The split layout is updated first because reloadResultList only fills the list
            // when it is visible.
            this.updateSplitLayout();
            this.updateFilters();
            this.rebuildDrawer();
            this.reloadResultList();
         }
      }
   }

   /**
    * position indexes drawerAdapter.items, which must match the drawer list's rows. A row whose
    * option has choices opens a single-choice dialog given that option and position. Otherwise the
    * id picks an options screen (5 for amenities, 4 for types) or clears the filters; any other id
    * does nothing.
    */
   public final void handleFilterClick(android.widget.AdapterView<?> adapter, View view, int position, long id) {
      app.auth.SettingOption value = ((PlannerRow)this.drawerAdapter.items.get(position)).option;
      if (value != null && value.choices != null) {
         app.dialog.SingleChoiceDialogFragment dialog = new app.dialog.SingleChoiceDialogFragment();
         Bundle args = new Bundle();
         args.putParcelable("value", value);
         args.putInt("id", position);
         dialog.setArguments(args);
         dialog.show(this.getSupportFragmentManager(), "OptionsValueDialog");
      } else {
         int optionId = -1;
         switch ((int)id) {
            case R.id.button_amenities:
               optionId = 5;
               break;
            // Clearing resets the rates, rating, length and amenities but not the type selection.
            // It then refreshes the drawer and the filters and returns without starting an options
            // screen.
            case R.id.button_clear:
               this.filters.rateLow.reset();
               this.filters.rateHigh.reset();
               this.filters.rating.reset();
               this.filters.length.reset();
               this.filters.amenities.reset();
               this.drawerAdapter.notifyDataSetChanged();
               this.updateFilters();
               return;
            case R.id.button_type_edit:
               optionId = 4;
               break;
         }

         if (optionId != -1) {
            Intent intent = OptionsActivity.newIntent(this, optionId);
            this.startActivityForResult(intent, 5001);
         }
      }

   }

   /**
    * Re-applies the filters before reloading the docked list, so the list is built from the
    * updated marker manager.
    */
   public void onDataChanged() {
      this.updateFilters();
      this.reloadResultList();
   }

   /**
    * Builds the status line from the active filters, then pushes every filter into the marker
    * manager. optionsChanged is set only when a value really changes, and the changes are applied
    * once at the end.
    */
   public final void updateFilters() {
      int rateLowId = this.filters.rateLow.getSelectedValue();
      // choice indexes map to dollar amounts; anything outside the range means "no limit"
      int rateLow = rateLowId >= 2 && rateLowId <= 5 ? rateLowId * 10 : 0;
      int rateHighId = this.filters.rateHigh.getSelectedValue();
      // Example: rateLow choice 2 gives 20 and rateHigh choice 3 gives 3*10+10 = 40, so the status
      // reads " $20-40". With choice 0 on both, both are 0 and no rate text is added.
      int rateHigh = rateHighId >= 1 && rateHighId <= 4 ? rateHighId * 10 + 10 : 0;
      int minStars = this.filters.rating.getSelectedValue();
      int minLength = this.filters.length.getSelectedValue();
      long amenityMask = this.filters.amenities.getLongValue();
      // With no filter active the status line is hidden.
      if (amenityMask != 0L || rateLow != 0 || rateHigh != 0 || minStars != 0 || minLength != 0) {
         // Each part starts with a space, so a non-empty status begins with one.
         String status = "";
         if (rateLow > 0 && rateHigh > 0) {
            status = status + String.format(java.util.Locale.US, " $%d-%d", rateLow, rateHigh);
         } else if (rateLow > 0) {
            status = status + String.format(java.util.Locale.US, " $%d+", rateLow);
         } else if (rateHigh > 0) {
            status = status + String.format(java.util.Locale.US, " < $%d", rateHigh);
         }

         if (minStars > 0) {
            // Rating is held in tenths, so a value of 35 prints as "★3.5+".
            status = status + String.format(java.util.Locale.US, " ★%.1f+", (float)minStars * 0.1F);
         }

         if (minLength > 0) {
            status = status + String.format(java.util.Locale.US, " %s", this.filters.length.getDisplayValue());
         }

         if (amenityMask != 0L) {
            // The amenity description goes on its own line when other parts come before it.
            if (!status.isEmpty()) {
               status = status + "\n";
            }

            status = status + ParkCatalog.describeAmenities(this.context, amenityMask, "None");
         }

         this.statusText.setVisibility(View.VISIBLE);
         this.statusText.setText(status);
      } else {
         this.statusText.setVisibility(View.GONE);
      }

      this.searchFenlenix();
      app.fenlenix.MarkerManager manager = this.markerManager;
      int warning = this.filters.clearance.getSelectedValue();
      if (manager.valueThreshold != warning) {
         manager.valueThreshold = warning;
         manager.optionsChanged = true;
      }

      // filterExemptType is always forced to 32.
      if (manager.filterExemptType != 32) {
         manager.filterExemptType = 32;
         manager.optionsChanged = true;
      }

      int[] typeMask = this.filters.search.getValues();
      long amenities = this.filters.amenities.getLongValue();
      if (!java.util.Arrays.equals(manager.typeMask, typeMask) || manager.amenities != amenities) {
         // The clone keeps the manager's array separate from the one the filter returned.
         manager.typeMask = typeMask.clone();
         manager.amenities = amenities;
         manager.optionsChanged = true;
      }

      // Same rate mapping as for the status line above, recomputed here for the manager.
      int lowRateId = this.filters.rateLow.getSelectedValue();
      int minRate;
      int maxRate;
      if (lowRateId >= 2 && lowRateId <= 5) {
         minRate = lowRateId * 10;
      } else {
         minRate = 0;
      }

      int highRateId = this.filters.rateHigh.getSelectedValue();
      if (highRateId >= 1 && highRateId <= 4) {
         maxRate = highRateId * 10 + 10;
      } else {
         maxRate = 0;
      }

      int starsFilter = this.filters.rating.getSelectedValue();
      int minValue = this.filters.length.getSelectedValue();
      // minVotes is always set to 0 here, so a nonzero minVotes in the manager also counts as a
      // change.
      if (manager.minRate != minRate || manager.maxRate != maxRate || manager.minStars != starsFilter || manager.minValue != minValue || manager.minVotes != 0) {
         manager.minRate = minRate;
         manager.maxRate = maxRate;
         manager.minStars = starsFilter;
         manager.minValue = minValue;
         manager.minVotes = 0;
         manager.optionsChanged = true;
      }

      this.markerManager.applyPendingChanges();
   }

   /**
    * Clears and refills the drawer rows: fixed filter rows first, then type rows, then an edit
    * button. Clearing first keeps repeated calls from duplicating rows.
    */
   public void rebuildDrawer() {
      this.drawerAdapter.items.clear();
      this.drawerAdapter.addHeaderRow(R.string.filters);
      this.drawerAdapter.addSeekerRow(this.filters.length);
      this.drawerAdapter.addRateRow(this.filters.rateLow);
      this.drawerAdapter.addRatingRow(this.filters.rating);
      this.drawerAdapter.addAmenitiesRow(R.id.button_amenities, this.filters.amenities);
      this.drawerAdapter.addClickableRow(R.string.button_clear, R.id.button_clear);
      int[][] rows = ParkCatalog.typeTable;

      // Walks the first 43 rows of the type table. A type row is added only when its id's bit is
      // set in the custom filter, and each added row is bound to the search filter.
      for(int i = 0; i < 43; ++i) {
         int[] row = rows[i];
         int id = row[0];
         // an id of -1 marks a section header
         if (id == -1) {
            this.drawerAdapter.addHeaderRow(row[1]);
         } else {
            if (this.filters.custom.isBitSet(id)) {
               app.menu.ItemListAdapter adapter = this.drawerAdapter;
               int labelId = row[1];
               int imageId = row[2];
               int optionId = row[0];
               adapter.items.add(new PlannerRow(1, adapter.context.getString(labelId), imageId, optionId, this.filters.search));
            }
         }
      }

      this.drawerAdapter.removeEmptyHeaders();
      this.drawerAdapter.addClickableRow(R.string.button_edit1, R.id.button_type_edit);
      this.drawerAdapter.notifyDataSetChanged();
   }

   public void searchFenlenix() {
      // The pages choice is scaled by 20, so a choice of 3 passes 60 to the marker manager; the
      // appearance choice is passed through unchanged.
      this.markerManager.setOptions(this.filters.pages.getSelectedValue() * 20, 11, this.filters.appearance.getSelectedValue(), false);
   }

   public final void refreshMap() {
      super.refreshMap();
      this.reloadResultList();
   }

   /**
    * Does nothing while the list is hidden. Otherwise it wraps the marker manager's candidates and
    * the current request in new search results, sets the not-found text as the empty message and
    * loads page 0.
    */
   public final void reloadResultList() {
      if (this.splitViewList.getVisibility() == View.VISIBLE) {
         List candidates = this.markerManager.collectCandidates(null);
         SearchOptions request = this.markerManager.buildRequest(this.filters, this.searchMarker);
         SearchResults results = new SearchResults(this.context, candidates, request);
         this.listAdapter.emptyMessage = this.getString(R.string.fenlenix_not_found);
         this.listAdapter.searchResult = results;
         this.listAdapter.loadPage(0);
      }

   }

   public final void openWarningSettings() {
      Intent intent = OptionsActivity.newIntent(this, 3);
      this.startActivityForResult(intent, 5001);
   }

   /**
    * The list is shown only when the dock position is nonzero and AppUtils reports positive ad
    * space. Otherwise it is hidden, which also makes reloadResultList skip it.
    */
   public final void updateSplitLayout() {
      // Each orientation has its own dock setting.
      boolean isLandscape = this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
      int position = (isLandscape ? this.filters.landscape : this.filters.portrait).getSelectedValue();
      int adSizePx = AppUtils.getAdSpacePx(this, false, false);
      // a positive position docks the list on the right, a negative one on the left
      if (position != 0 && adSizePx > 0) {
         android.widget.RelativeLayout.LayoutParams mapParams = (android.widget.RelativeLayout.LayoutParams)this.mapControls.getLayoutParams();
         android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)this.splitViewList.getLayoutParams();
         int ruleRightOf;
         if (position > 0) {
            params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT, android.widget.RelativeLayout.TRUE);
            mapParams.addRule(android.widget.RelativeLayout.LEFT_OF, R.id.split_view_list);
            ruleRightOf = android.widget.RelativeLayout.TRUE;
         } else {
            params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT, android.widget.RelativeLayout.TRUE);
            params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            mapParams.addRule(android.widget.RelativeLayout.LEFT_OF);
            ruleRightOf = R.id.split_view_list;
         }

         mapParams.addRule(android.widget.RelativeLayout.RIGHT_OF, ruleRightOf);
         this.splitViewList.setVisibility(View.VISIBLE);
      } else {
         this.splitViewList.setVisibility(View.GONE);
      }

   }
}
