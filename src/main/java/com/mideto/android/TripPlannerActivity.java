/*
 * Runs a trip planner screen over a drawer map: the user builds an ordered list of stops, and the
 * activity requests driving directions for the located stops and shows distance, time and fuel
 * cost. Stops come from place autocomplete, the map search marker or an incoming "newStop" extra,
 * and each goes through addStop, which may call fetchDirections. Requests run through a static
 * ResultHandler that is attached in onCreate and detached in onDestroy, while setLoading locks
 * editing until a result arrives. Trip state is kept in the instance Bundle across recreation and
 * as JSON in the "itinerary" preferences, written in onPause and read only on a fresh onCreate.
 */
package com.mideto.android;

import app.map.DrawerMapActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;

import java.util.ArrayList;
import java.util.HashMap;

import app.fenlenix.MarkerManager;
import app.fenlenix.SearchResults;
import app.customtabs.ResultHandler;
import app.data.AppUtils;
import app.data.MapPlace;
import app.dialog.ActionCallbacks;
import app.dialog.FloatPairListener;
import app.dialog.GasDialogFragment;
import app.dialog.MessageDialogFragment;
import app.dialog.StringListener;
import android.util.Log;
import app.menu.BackgroundTask;
import app.menu.MapLongPressListener;
import app.menu.PlaceListAdapter;
import app.menu.RefreshActivityCallback;
import app.menu.TripMarkerDragListener;
import app.menu.TripOptimizeTask;
import app.menu.TripPlannerAdapter;
import app.api.model.Leg;
import app.api.model.Route;
import app.api.model.TripPlannerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TripPlannerActivity
  extends DrawerMapActivity
  implements FloatPairListener, StringListener, ActionCallbacks
{
  /**
   * Static, so a directions task started by one activity instance can finish after recreation;
   * onCreate attaches the new instance as owner and onDestroy detaches it.
   */
  public static final ResultHandler resultHandler = new ResultHandler(2);
  /**
   * Picks the addPlace path: true opens the autocomplete screen, false uses the map search view.
   */
  public boolean autocomplete;
  /**
   * When true, every addStop and turning the menu option on re-requests directions.
   */
  public boolean autoRefresh;
  /**
   * Tab index as used by selectTab: 0 trips, 1 itinerary, 2 map, 3 parks.
   */
  public int currentTab;
  public ListView itineraryView;
  public PlaceListAdapter parkListAdapter;
  /**
   * Stop handed in under "newStop"; onMapSetup adds it once the map exists, then clears it.
   */
  public MapPlace pendingStop;
  public SwipeRefreshLayout refreshLayout;
  public String response;
  /**
   * Current directions result; its selectedRoute feeds zoomToFit and updateStopTimes, and it is
   * replaced by an empty response whenever fewer than two stops are located.
   */
  public TripPlannerResponse routePlan;
  public TextView costText;
  public TextView distanceText;
  public Button addPlaceButton;
  public TripPlannerAdapter trip;
  public ListView tripListView;
  /**
   * Integer list read and written with the Bundle integer-list calls; onTextEntered uses it to
   * reorder the middle stops.
   */
  public ArrayList waypoints;
  
  /**
   * Draws the marker before adding the stop so the map and the list stay in step; updateStopOrder
   * runs before any directions request so the request sees the new order. Zooming needs at least
   * two located stops, since zoomToFit falls back to a fixed wide view below that.
   */
  public final void addStop(MapPlace stop, boolean zoom)
  {
    stop.addToMap(this.map);
    this.trip.stops.add(stop);
    this.trip.updateStopOrder();
    if (this.autoRefresh) {
      fetchDirections(false);
    }
    if ((zoom) && (this.trip.countLocated() >= 2)) {
      zoomToFit();
    }
  }
  
  /**
   * With two or more located stops the bounds cover every lettered stop plus the selected route's
   * bounds, padded by 40 dp; otherwise a fixed box padded by 10 dp is used.
   */
  public final void zoomToFit()
  {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    int padding;
    if (this.trip.countLocated() > 1)
    {
      for (MapPlace stop : (ArrayList<MapPlace>)this.trip.stops)
      {
        if (stop.isLettered()) {
          builder.include(new LatLng(stop.lat, stop.lng));
        }
      }
      Route route = this.routePlan.selectedRoute;
      LatLngBounds bounds;
      if (route != null) {
        bounds = route.bounds;
      } else {
        bounds = null;
      }
      if (bounds != null)
      {
        builder.include(bounds.northeast);
        builder.include(bounds.southwest);
      }
      padding = 40;
    }
    else
    {
      // Without a route, show the contiguous United States
      builder.include(new LatLng(49.3457868D, -66.9513812D));
      builder.include(new LatLng(24.7433195D, -124.7844079D));
      padding = 10;
    }
    int paddingPx = AppUtils.dpToPx(padding);
    GoogleMap googleMap = this.map;
    if (googleMap != null) {
      // newLatLngBounds throws IllegalStateException if the map view has not been laid out yet, so
      // the camera move is simply skipped in that case.
      try
      {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), paddingPx));
      }
      catch (IllegalStateException e) {}
    }
  }
  
  /**
   * Called with true just before a request and false when it ends; it disables list editing,
   * marker dragging and the add button, and invalidateOptionsMenu makes onPrepareOptionsMenu
   * re-read isRefreshing to grey out the refresh items.
   */
  public final void setLoading(boolean loading)
  {
    this.refreshLayout.setRefreshing(loading);
    boolean editable = !loading;
    this.trip.enabled = editable;
    for (MapPlace stop : (ArrayList<MapPlace>)this.trip.stops)
    {
      Marker marker = stop.marker;
      if (marker != null) {
        marker.setDraggable(editable);
      }
    }
    this.trip.notifyDataSetChanged();
    this.addPlaceButton.setEnabled(!loading);
    invalidateOptionsMenu();
  }
  
  /**
   * Shows one tab's views and highlights its button. If any view is missing nothing changes; an
   * index outside 0 to 3 changes no views but is still stored in currentTab.
   */
  public final void selectTab(int tab)
  {
    RelativeLayout plannerLayout = (RelativeLayout)findViewById(R.id.trip_planner_layout);
    RelativeLayout mapLayout = (RelativeLayout)findViewById(R.id.trip_planner_map_layout);
    ListView parkList = (ListView)findViewById(R.id.trip_planner_list);
    ListView itineraryList = (ListView)findViewById(R.id.trip_planner_itinerary);
    Button tripsTab = (Button)findViewById(R.id.trip_planner_tab_trips);
    Button itineraryTab = (Button)findViewById(R.id.trip_planner_tab_itinerary);
    Button mapTab = (Button)findViewById(R.id.trip_planner_tab_map);
    Button parksTab = (Button)findViewById(R.id.trip_planner_tab_parks);
    int highlight = Color.argb(255, 51, 181, 229);
    if ((plannerLayout == null) || (itineraryList == null) || (mapLayout == null) || (parkList == null) || (tripsTab == null) || (itineraryTab == null) || (mapTab == null) || (parksTab == null)) {
      return;
    }
    if (tab == 0)
    {
      // This tab leaves the map layout and itinerary visibility unchanged.
      parkList.setVisibility(View.INVISIBLE);
      plannerLayout.setVisibility(View.INVISIBLE);
      tripsTab.setTextColor(highlight);
      itineraryTab.setTextColor(Color.GRAY);
      mapTab.setTextColor(Color.GRAY);
      parksTab.setTextColor(Color.GRAY);
    }
    else if (tab == 1)
    {
      plannerLayout.setVisibility(View.VISIBLE);
      itineraryList.setVisibility(View.VISIBLE);
      mapLayout.setVisibility(View.INVISIBLE);
      parkList.setVisibility(View.INVISIBLE);
      tripsTab.setTextColor(Color.GRAY);
      itineraryTab.setTextColor(highlight);
      mapTab.setTextColor(Color.GRAY);
      parksTab.setTextColor(Color.GRAY);
      this.trip.notifyDataSetChanged();
    }
    else if (tab == 2)
    {
      plannerLayout.setVisibility(View.VISIBLE);
      itineraryList.setVisibility(View.INVISIBLE);
      mapLayout.setVisibility(View.VISIBLE);
      parkList.setVisibility(View.INVISIBLE);
      tripsTab.setTextColor(Color.GRAY);
      itineraryTab.setTextColor(Color.GRAY);
      mapTab.setTextColor(highlight);
      parksTab.setTextColor(Color.GRAY);
    }
    else if (tab == 3)
    {
      this.markerManager.setMap(this.map);
      SearchResults results = new SearchResults(this.context, this.markerManager.collectCandidates(null), this.markerManager.buildRequest(this.filters, this.searchMarker));
      this.parkListAdapter.searchResult = results;
      this.parkListAdapter.loadPage(0);
      // Stay on the current tab when there are no parks to list
      if (results.items.isEmpty()) {
        return;
      }
      plannerLayout.setVisibility(View.INVISIBLE);
      parkList.setVisibility(View.VISIBLE);
      tripsTab.setTextColor(Color.GRAY);
      itineraryTab.setTextColor(Color.GRAY);
      mapTab.setTextColor(Color.GRAY);
      parksTab.setTextColor(highlight);
    }
    // Reached only by a completed switch, so onMapSetup and onSaveInstanceState restore the last
    // tab actually shown.
    this.currentTab = tab;
  }
  
  /**
   * Gives each stop the distance in meters and duration in seconds of the selected route's leg
   * nearest to it; both stay 0 when there is no route or no nearest leg.
   */
  public final void updateStopTimes()
  {
    for (MapPlace stop : (ArrayList<MapPlace>)this.trip.stops)
    {
      LatLng position = new LatLng(stop.lat, stop.lng);
      Route route = this.routePlan.selectedRoute;
      int distance = 0;
      if (route != null)
      {
        Leg leg = route.findNearestLeg(position);
        if (leg != null) {
          distance = leg.distanceMeters;
        }
      }
      stop.distance = distance;
      LatLng stopPosition = new LatLng(stop.lat, stop.lng);
      Route selectedRoute = this.routePlan.selectedRoute;
      int duration = 0;
      if (selectedRoute != null)
      {
        Leg nearestLeg = selectedRoute.findNearestLeg(stopPosition);
        if (nearestLeg != null) {
          duration = nearestLeg.durationSeconds;
        }
      }
      stop.duration = duration;
    }
  }
  
  @Override
  public final void searchFenlenix()
  {
    this.markerManager.setOptions(20, 10, -1, true);
  }
  
  /**
   * Entry point for the add-place button, taking a View as layout click handlers require.
   */
  public void addPlace(View view)
  {
    if (this.autocomplete)
    {
      try
      {
        // Request code 5002 is matched in onActivityResult, which turns the chosen place into a
        // stop.
        PlaceAutocomplete.IntentBuilder builder = new PlaceAutocomplete.IntentBuilder(1);
        builder.setBoundsBias(new LatLngBounds(new LatLng(15.0D, -170.0D), new LatLng(80.0D, -50.0D)));
        startActivityForResult(builder.build(this), 5002);
        overridePendingTransition(0, 0);
      }
      catch (GooglePlayServicesRepairableException|GooglePlayServicesNotAvailableException e) {}
    }
    else if (this.searchMarker == null)
    {
      if (this.currentTab != 2) {
        selectTab(2);
      }
      this.searchView.setIconified(false);
      this.searchView.requestFocusFromTouch();
    }
    else
    {
      // A search marker exists, so it becomes the next stop, numbered by the current stop count,
      // and the search is cleared.
      LatLng position = this.searchLatLng;
      MapPlace stop = new MapPlace(this.trip.stops.size(), this.searchTitle, "", position.latitude, position.longitude);
      addStop(stop, true);
      this.searchView.setQuery(null, false);
      this.searchView.clearFocus();
      // The stop starts with an empty address string, so the address is looked up after it is
      // added.
      stop.lookupAddress(this.context);
    }
  }
  
  /**
   * With two or more located stops, builds a directions URL from the lettered stops and runs it as
   * an optimizing or a plain task in handler slot 0; otherwise it resets to an empty plan and
   * redraws the map.
   */
  public final void fetchDirections(boolean optimize)
  {
    if (this.trip.countLocated() > 1)
    {
      ArrayList points = new ArrayList(this.trip.stops.size());
      for (MapPlace stop : (ArrayList<MapPlace>)this.trip.stops)
      {
        if (stop.isLettered()) {
          points.add(new LatLng(stop.lat, stop.lng));
        }
      }
      // A round trip repeats the first point as the destination, e.g. stops A, B, C give points A,
      // B, C, A.
      if ((this.trip.roundTrip) && (points.size() > 1)) {
        points.add((LatLng)points.get(0));
      }
      // One flag per lettered stop, true when its type is 0; in a round trip this list is one
      // shorter than points, as the repeated first point gets no flag.
      ArrayList stopTypes = new ArrayList(this.trip.stops.size());
      for (MapPlace stop : (ArrayList<MapPlace>)this.trip.stops)
      {
        if (stop.isLettered()) {
          stopTypes.add(Boolean.valueOf(stop.type == 0));
        }
      }
      if (points.size() > 1)
      {
        String url = TripPlannerResponse.buildDirectionsUrl(points, stopTypes, false, optimize, this.trip.avoidTolls, this.trip.avoidHighways, this.trip.avoidFerries, this.filters.getConfig("gmd"));
        // Editing is locked before the task starts so the stops cannot change while the request is
        // in flight.
        setLoading(true);
        if (optimize) {
          resultHandler.executeTask(new TripOptimizeTask(url), 0);
        } else {
          resultHandler.executeTask(new BackgroundTask(url, 3), 0);
        }
      }
    }
    else
    {
      this.routePlan = new TripPlannerResponse();
      resetMap();
    }
  }
  
  @Override
  public final void onBackPressed()
  {
    setResult(RESULT_OK);
    finish();
  }
  
  /**
   * Restores from savedInstanceState on recreation, otherwise reads the intent extras for the
   * pending stop and the preferences JSON for everything else.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.trip_planner_activity);
    Bundle extras = getIntent().getExtras();
    Bundle state = savedInstanceState;
    if (savedInstanceState == null) {
      state = extras;
    }
    this.pendingStop = ((MapPlace)state.getParcelable("newStop"));
    if (savedInstanceState != null)
    {
      this.trip = ((TripPlannerAdapter)savedInstanceState.getParcelable("data"));
      this.waypoints = savedInstanceState.getIntegerArrayList("waypoints");
      this.autocomplete = savedInstanceState.getBoolean("autocomplete");
      this.autoRefresh = savedInstanceState.getBoolean("auto-refresh");
      this.currentTab = savedInstanceState.getInt("tab");
    }
    else
    {
      // Defaults for a fresh launch; they remain if the stored JSON lacks a field.
      this.trip = new TripPlannerAdapter();
      this.autocomplete = true;
      this.autoRefresh = true;
      this.currentTab = 2;
      String json = getSharedPreferences("itinerary", MODE_PRIVATE).getString("json", "{}");
      try
      {
        JSONObject saved = new JSONObject(json);
        // With the "{}" default, getDouble("lat") throws at once, so the camera and the defaults
        // above stay and the catch starts an empty trip. A failure later keeps whatever fields
        // were already read.
        this.cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(saved.getDouble("lat"), saved.getDouble("lng")), (float)saved.getDouble("zoom"));
        // A missing "autocomplete" or "auto-refresh" key counts as true.
        this.autocomplete = ((!saved.has("autocomplete")) || (saved.getBoolean("autocomplete")));
        this.autoRefresh = ((!saved.has("auto-refresh")) || (saved.getBoolean("auto-refresh")));
        this.currentTab = saved.getInt("tab");
        this.trip = new TripPlannerAdapter(saved.getJSONObject("trip"));
      }
      catch (JSONException e)
      {
        this.trip = new TripPlannerAdapter();
      }
    }
    // Routes are never restored from state; onMapSetup replays a cached response or requests new
    // directions.
    this.routePlan = new TripPlannerResponse();
    this.itineraryView = ((ListView)findViewById(R.id.trip_planner_itinerary));
    this.refreshLayout = ((SwipeRefreshLayout)findViewById(R.id.trip_planner_swipe_refresh));
    this.addPlaceButton = ((Button)findViewById(R.id.trip_planner_add_place));
    this.distanceText = ((TextView)findViewById(R.id.trip_planner_dist));
    this.costText = ((TextView)findViewById(R.id.trip_planner_cost));
    this.tripListView = ((ListView)findViewById(R.id.trip_planner_list));
    this.imageLoader = AppUtils.getImageLoader(this);
    this.filters = AppUtils.getSettingsStore(this.context);
    this.markerManager = new MarkerManager(this.context);
    // Reattaching before setLoading lets a task that outlived the previous instance keep the
    // screen locked.
    resultHandler.attachOwner(this);
    setLoading(resultHandler.isTaskRunning());
    this.refreshLayout.setOnRefreshListener(new RefreshActivityCallback(this, 1));
    // The refresh indicator only shows progress; swipe-to-refresh is disabled.
    this.refreshLayout.setEnabled(false);
    // The adapter gets references back to this activity, its context and a refresh callback, which
    // the list code uses.
    this.trip.activity = this;
    this.trip.context = getBaseContext();
    this.trip.activityCallback = new RefreshActivityCallback(this, 0);
    this.itineraryView.setAdapter(this.trip);
    // The park list takes its speed, distance mode and unit settings from the stored filters.
    this.parkListAdapter = new PlaceListAdapter(this.context, this.imageLoader, this.filters.userId);
    this.parkListAdapter.speed = this.filters.speed.getSelectedValue();
    this.parkListAdapter.distanceMode = this.filters.distance1.getSelectedValue();
    this.parkListAdapter.useMetric = this.filters.metric.isFlagSet();
    this.tripListView.setAdapter(this.parkListAdapter);
    this.tripListView.setOnItemClickListener(this);
    this.parkListAdapter.notifyDataSetChanged();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.planner);
    }
    bindViews();
  }
  
  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.planner_menu, menu);
    return true;
  }
  
  @Override
  public final void onDestroy()
  {
    resultHandler.detachOwner();
    super.onDestroy();
  }
  
  @Override
  public final void onDataChanged()
  {
    super.onDataChanged();
    SearchResults results = new SearchResults(this.context, this.markerManager.collectCandidates(null), this.markerManager.buildRequest(this.filters, this.searchMarker));
    this.parkListAdapter.searchResult = results;
    this.parkListAdapter.loadPage(0);
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Passes every result to the shared handler first, then handles the autocomplete request
    // itself.
    handleActivityResult(requestCode, resultCode, data);
    if (requestCode == 5002)
    {
      // 2 is PlaceAutocomplete.RESULT_ERROR.
      if (resultCode == RESULT_OK)
      {
        Place place = PlaceAutocomplete.getPlace(this, data);
        Log.d("mideto", String.valueOf(place.getName()));
        // The chosen place becomes the next stop, numbered by the current count, and the camera
        // zooms to the trip.
        addStop(new MapPlace(this.trip.stops.size(), place.getName().toString(), place.getAddress().toString(), place.getLatLng().latitude, place.getLatLng().longitude), true);
      }
      else if (resultCode == 2)
      {
        PlaceAutocomplete.getStatus(this, data).getStatusMessage();
      }
    }
  }
  
  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != android.R.id.home)
    {
      switch (itemId)
      {
      default: 
        break;
      case R.id.planner_menu_refresh: 
        // updateStopOrder runs before each fetch so the request uses the list's current order.
        this.trip.updateStopOrder();
        fetchDirections(false);
        break;
      case R.id.planner_menu_auto_refresh: 
        this.autoRefresh = !this.autoRefresh;
        item.setChecked(this.autoRefresh);
        // Only turning auto-refresh on fetches at once; turning it off leaves the current route in
        // place.
        if (this.autoRefresh)
        {
          this.trip.updateStopOrder();
          fetchDirections(false);
        }
        break;
      case R.id.planner_menu_optimize: 
        this.trip.updateStopOrder();
        fetchDirections(true);
        break;
      case R.id.planner_menu_autocomplete: 
        this.autocomplete = !this.autocomplete;
        item.setChecked(this.autocomplete);
        break;
      }
    }
    else
    {
      setResult(RESULT_OK);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public final void onPause()
  {
    super.onPause();
    JSONObject state = new JSONObject();
    try
    {
      state.put("version", 1);
      state.put("lat", this.cameraPosition.target.latitude);
      state.put("lng", this.cameraPosition.target.longitude);
      state.put("zoom", this.cameraPosition.zoom);
      state.put("autocomplete", this.autocomplete);
      state.put("auto-refresh", this.autoRefresh);
      state.put("tab", this.currentTab);
      state.put("trip", this.trip.toJson());
    }
    catch (JSONException e)
    {
    }
    SharedPreferences.Editor editor = getSharedPreferences("itinerary", MODE_PRIVATE).edit();
    editor.putString("json", state.toString());
    editor.apply();
  }
  
  @Override
  public final boolean onPrepareOptionsMenu(Menu menu)
  {
    int located = this.trip.countLocated();
    boolean idle = !this.refreshLayout.isRefreshing();
    menu.findItem(R.id.planner_menu_autocomplete).setChecked(this.autocomplete);
    menu.findItem(R.id.planner_menu_auto_refresh).setChecked(this.autoRefresh);
    menu.findItem(R.id.planner_menu_auto_refresh).setEnabled(idle && located > 1);
    menu.findItem(R.id.planner_menu_optimize).setEnabled(idle && located > 2);
    menu.findItem(R.id.planner_menu_refresh).setEnabled(idle && located > 1);
    return true;
  }
  
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // Rows of the park list open that park's detail screen; other lists go to the superclass.
    if (parent.getId() == this.tripListView.getId()) {
      startActivity(DetailViewActivity.createIntent(this.context, this.parkListAdapter.searchForRow(position)));
    } else {
      super.onItemClick(parent, view, position, id);
    }
  }
  
  @Override
  public final void onMapSetup()
  {
    super.onMapSetup();
    this.map.setOnMarkerDragListener(new TripMarkerDragListener(this));
    this.map.setOnMapLongClickListener(new MapLongPressListener(this));
    if (this.trip.countLocated() > 1)
    {
      // A cached response in the "response" file is replayed through handler slot 1 instead of a
      // network request; an empty one falls back to fetching if auto-refresh is on.
      this.response = AppUtils.readTextFile(this.context, "response", false);
      if (!this.response.isEmpty()) {
        resultHandler.executeTask(new BackgroundTask(this.response), 1);
      } else if (this.autoRefresh) {
        fetchDirections(false);
      }
    }
    resetMap();
    selectTab(this.currentTab);
    if (this.pendingStop != null)
    {
      int size = this.trip.stops.size();
      MapPlace lastStop;
      if (size > 0) {
        lastStop = (MapPlace)this.trip.stops.get(size - 1);
      } else {
        lastStop = null;
      }
      MapPlace newStop = this.pendingStop;
      boolean duplicate;
      // Exact coordinate equality with the last stop counts as a duplicate, so the same place
      // passed in twice shows a dialog instead of a second stop.
      if ((lastStop != null) && (newStop.lat == lastStop.lat) && (newStop.lng == lastStop.lng)) {
        duplicate = true;
      } else {
        duplicate = false;
      }
      if (duplicate)
      {
        String[] messages = getResources().getStringArray(R.array.dialog_duplicate_stop);
        MessageDialogFragment.fromArray(messages).show(getSupportFragmentManager(), "DuplicateStop");
      }
      else
      {
        addStop(this.pendingStop, true);
      }
      // Cleared in both cases so a later onMapSetup or recreation does not add it again.
      this.pendingStop = null;
    }
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putParcelable("newStop", this.pendingStop);
    outState.putParcelable("data", this.trip);
    outState.putIntegerArrayList("waypoints", this.waypoints);
    outState.putInt("tab", this.currentTab);
    outState.putBoolean("autocomplete", this.autocomplete);
    outState.putBoolean("auto-refresh", this.autoRefresh);
  }
  
  /**
   * For the "optimize" key, puts the stops in waypoint order with the first stop kept first and
   * the last kept last, e.g. 5 stops and waypoints [2, 0, 1] give stops 0, 3, 1, 2, 4.
   */
  @Override
  public final void onTextEntered(String key)
  {
    if ((key.equals("optimize")) && (this.waypoints != null))
    {
      TripPlannerAdapter adapter = this.trip;
      int count = adapter.stops.size();
      ArrayList reordered = new ArrayList(count);
      try
      {
        // The first stop stays first; the waypoint order covers the stops in between
        reordered.add((MapPlace)adapter.stops.get(0));
        for (Integer index : (ArrayList<Integer>)this.waypoints) {
          reordered.add((MapPlace)adapter.stops.get(index.intValue() + 1));
        }
        // The last stop is appended only when exactly one slot is left, so a waypoint list of
        // another length leaves the count wrong and the order unchanged.
        if (reordered.size() == count - 1) {
          reordered.add((MapPlace)adapter.stops.get(count - 1));
        }
      }
      catch (IndexOutOfBoundsException e)
      {
        // An out-of-range index empties the result so the size check below rejects it; with no
        // stops at all, both sizes are 0 and the empty list is kept.
        reordered.clear();
      }
      if (reordered.size() == count)
      {
        adapter.stops = reordered;
        adapter.updateStopOrder();
        adapter.refreshActivity();
      }
    }
  }
  
  /**
   * Receives the two values from the fuel dialog, stores and saves them, and redraws the summary
   * so the cost uses them.
   */
  @Override
  public final void onValuesChanged(float fuelEconomy, float fuelPrice)
  {
    this.filters.setFuelCosts(fuelEconomy, fuelPrice);
    this.filters.saveOptions();
    showRouteSummary(this.routePlan);
  }
  
  /**
   * Clears every map overlay, redraws the stop markers, drops the marker manager's markers and
   * loaded tiles so they reload, and refreshes the summary and the itinerary.
   */
  public final void resetMap()
  {
    this.map.clear();
    for (MapPlace stop : (ArrayList<MapPlace>)this.trip.stops) {
      stop.addToMap(this.map);
    }
    this.markerManager.clearMarkers();
    this.markerManager.removeMarkers(0, 96);
    this.markerManager.loadedTiles.clear();
    this.markerManager.previousDetailLevel = this.markerManager.detailLevel;
    this.markerManager.setMap(this.map);
    showRouteSummary(this.routePlan);
    this.trip.notifyDataSetChanged();
  }
  
  /**
   * Click handler for the four tab buttons, mapping each button to its selectTab index.
   */
  public void setTab(View view)
  {
    switch (view.getId())
    {
    default: 
      break;
    case R.id.trip_planner_tab_parks: 
      selectTab(3);
      break;
    case R.id.trip_planner_tab_map: 
      selectTab(2);
      break;
    case R.id.trip_planner_tab_itinerary: 
      selectTab(1);
      break;
    case R.id.trip_planner_tab_trips: 
      selectTab(0);
    }
  }
  
  /**
   * A successful plan shows distance with whole minutes, e.g. 3599 seconds becomes 59, plus a fuel
   * cost; otherwise a status message shows, ZERO_RESULTS getting this screen's own text, and the
   * null cost clears the cost line.
   */
  public final void showRouteSummary(TripPlannerResponse plan)
  {
    int distance = plan.getTotalDistance();
    int duration = plan.getTotalDuration();
    String cost = null;
    if (plan.isOk())
    {
      this.distanceText.setText(AppUtils.formatTripDescription(distance, duration / 60, this.filters.speed.getSelectedValue(), 128, this.filters.metric.isFlagSet()));
      cost = AppUtils.formatGasCost(distance, this.filters.consumption, this.filters.gasPrice);
    }
    else
    {
      HashMap messages = new HashMap();
      messages.put("ZERO_RESULTS", this.context.getString(R.string.trip_planner_zero_results));
      this.distanceText.setText(plan.resolveMessage(this.context, messages));
    }
    this.costText.setText(cost);
  }
  
  @Override
  public final void recenterMap()
  {
    // Recentering fits the trip rather than centering on the location.
    zoomToFit();
  }
  
  /**
   * Opens the fuel dialog with the stored economy and price shown in the user's unit system.
   */
  public void openGasDialog(View view)
  {
    // Values are stored per kilometre and litre; convert to US miles per gallon and price per gallon
    boolean metric = this.filters.metric.isFlagSet();
    float economy = this.filters.consumption;
    float shownEconomy = !metric ? economy * 2.352146F : economy;
    float price = this.filters.gasPrice;
    float shownPrice = !metric ? price * 3.7854118F : price;
    GasDialogFragment.newInstance(shownEconomy, shownPrice, this.filters.metric.isFlagSet()).show(getSupportFragmentManager(), "GasDialog");
  }
}
