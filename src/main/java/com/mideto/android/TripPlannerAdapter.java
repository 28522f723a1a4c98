package com.mideto.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.common.Common;
import com.mideto.android.common.TravelStop;
import com.mideto.android.common.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripPlannerAdapter extends BaseAdapter
  implements Parcelable
{
  protected static final String TAG                      = "ListViewAdapter";

  protected static final int    DIRECTIONS_API_MAX_POINTS = 25;

  protected FragmentActivity    activity                 = null;
  protected Context             context                  = null;

  protected View.OnClickListener                     onClick    = new onClickListener();
  protected CompoundButton.OnCheckedChangeListener   onCheck    = new onCheckedChangeListener();
  protected onDataChangeListener    callback   = null;

  protected ArrayList<TravelStop> items            = new ArrayList<TravelStop>(32);
  protected boolean             round_trip         = false;
  protected boolean             avoid_tolls        = false;
  protected boolean             avoid_highways     = false;
  protected boolean             avoid_ferries      = false;
  protected PopupWindow         popup;

  // Empty, No-Arg constructor.
  public TripPlannerAdapter() {
  }

  // Parcelable Constructor
  public TripPlannerAdapter(Parcel in) {
    this();
    // Fields are read in the same order writeToParcel writes them; changing one side alone
    // misreads the rest.
    in.readTypedList(items, TravelStop.CREATOR);
    round_trip             = in.readInt() != 0;
    avoid_tolls            = in.readInt() != 0;
    avoid_highways         = in.readInt() != 0;
    avoid_ferries          = in.readInt() != 0;
  }

  /**
   * getView and showPopUp need this context and activity, and neither constructor sets them. This
   * must be called before the list is shown.
   */
  public void setActivity(FragmentActivity activity) {
    this.activity = activity;
    this.context = activity.getBaseContext();
  }

  public void setCallback(onDataChangeListener callback) {
    this.callback = callback;
  }

  public void setRoundTrip(boolean round_trip) {
    this.round_trip = round_trip;
  }

  // Constructor to load saved trip from reference JSONObject
  public TripPlannerAdapter(JSONObject json) {
    this();
    try {
      JSONArray json_stops = json.getJSONArray("stops");
      for (int i = 0; i < json_stops.length(); i++) {
        JSONObject json_stop = json_stops.getJSONObject(i);
        items.add(new TravelStop(json_stop));
      }

      // The stops are read first. A missing flag key stops loading there, keeps the stops already
      // read, and leaves the remaining flags false.
      round_trip = json.getBoolean("round_trip");
      avoid_tolls = json.getBoolean("avoid_tolls");
      avoid_highways = json.getBoolean("avoid_highways");
      avoid_ferries = json.getBoolean("avoid_ferries");

    } catch (JSONException ex) {
      Log.d(TAG, "JSONException:  " + ex.getMessage());
    }
  }

  // Returns a JSON representation of the adapter for saving
  public JSONObject getJSON() {
    // The keys must match those read by the JSONObject constructor.
    JSONObject json = new JSONObject();
    try {
      JSONArray json_stops = new JSONArray();
      for (TravelStop stop : items) {
        json_stops.put(stop.getJSON());
      }
      json.put("stops", json_stops);
      json.put("round_trip", round_trip);
      json.put("avoid_tolls", avoid_tolls);
      json.put("avoid_highways", avoid_highways);
      json.put("avoid_ferries", avoid_ferries);

    } catch (JSONException ex) {
      Log.d(TAG, "JSONException:  " + ex.getMessage());
    }
    return json;
  }

  // Add a location item to the ListView
  public void addItem(TravelStop i) {
    items.add(i);
    updateItems();
  }

  // Update the item symbols based on their order in the list
  public void updateItems() {
    // Positions count only stops that fit in the route. The Directions limit is 25 points, and a
    // round trip keeps one of them for the return to the origin, so only 24 stops are numbered
    // there.
    int index = 0;
    int max = round_trip ? DIRECTIONS_API_MAX_POINTS - 1 : DIRECTIONS_API_MAX_POINTS;
    TravelStop destination = null;
    for (TravelStop stop : items) {
      // A stop that is unchecked or past the limit takes the previous counted stop's position and
      // TYPE_DISABLED. For example, with a round trip and 26 checked stops, stops 25 and 26 both get
      // position 23 and TYPE_DISABLED.
      if (stop.isChecked() && index < max) {
        stop.position = index;
        // TYPE_STARTEND marks the origin and TYPE_STOPOVER a stopover. A one-way trip's destination
        // is promoted to TYPE_STARTEND after the loop.
        stop.type = (index == 0) ? TravelStop.TYPE_STARTEND : TravelStop.TYPE_STOPOVER;
        destination = stop;
        index++;
      } else {
        stop.position = index - 1;
        stop.type = TravelStop.TYPE_DISABLED;
      }
    }
    // For one-way routes, mark the last checked item as the destination.
    if (destination != null && !round_trip) {
      destination.type = TravelStop.TYPE_STARTEND;
    }

    // Update Marker Icons for each item
    for (TravelStop stop : items) {
      stop.updateMarker();
    }
    notifyDataSetChanged();
  }

  /**
   * Does nothing until a callback is set.
   */
  public void updateRoute() {
    if (callback != null) {
      callback.onDataChange();
    }
  }

  // Returns currently checked item list as latlng array.
  // If Round Trip, ensure the last point of the list is its start point.
  public ArrayList<LatLng> getTripLatLngList() {
    ArrayList<LatLng> latlng = new ArrayList<LatLng>(items.size());
    for (TravelStop stop : items) {
      if (stop.isChecked()) {
        latlng.add(stop.getLatLng());
      }
    }
    // The origin is repeated only when there are at least two points, so a single-stop round trip
    // stays one point. Every checked stop is listed here, including those past the limit in
    // updateItems.
    if (round_trip && latlng.size() > 1) {
      latlng.add(latlng.get(0));
    }
    return latlng;
  }

  // Returns currently checked item list as a stopover list.
  // Only stopover items are listed as true.
  public ArrayList<Boolean> getTripStopoverList() {
    ArrayList<Boolean> stopovers = new ArrayList<Boolean>(items.size());
    for (TravelStop stop : items) {
      if (stop.isChecked()) {
        // Checked stops past the limit have TYPE_DISABLED and are listed as false. In a round trip this
        // list is one shorter than getTripLatLngList, since no entry is added for the repeated
        // origin.
        stopovers.add(stop.type == TravelStop.TYPE_STOPOVER);
      }
    }
    return stopovers;
  }

  public int getCheckedItemCount() {
    int count = 0;
    for (TravelStop stop : items) {
      if (stop.isChecked()) {
        count++;
      }
    }
    return count;
  }

  public boolean isRoundTrip() {
    return round_trip;
  }

  /**
   * Returns the live list, so outside changes need updateItems to keep positions and markers in
   * step.
   */
  public ArrayList<TravelStop> getItems() {
    return items;
  }

  @Override
  public int getCount() { return items.size() + 1; }

  @Override
  public TravelStop getItem(int position) { return (position >= 0 && position < items.size()) ? items.get(position) : null; }

  @Override
  public long getItemId(int position) { return position; }

  @Override
  public int getViewTypeCount() { return 2; }

  /**
   * Type 1 is the footer, the last row; stop rows are type 0.
   */
  @Override
  public int getItemViewType(int position) { return (position == items.size()) ? 1 : 0; }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    TravelStop stop = getItem(position);

    if (stop != null) {
      if (view == null) { view = mInflater.inflate(R.layout.trip_planner_item, parent, false); }

      // Marker Label
      TextView txtMarker = (TextView)view.findViewById(R.id.trip_planner_marker);
      txtMarker.setTag(stop);
      txtMarker.setOnClickListener(onClick);
      txtMarker.setText(stop.getSymbol());

      // Item Name / Title
      TextView txtTitle = (TextView)view.findViewById(R.id.trip_planner_title);
      txtTitle.setTextColor(stop.isChecked() ? Color.BLACK : Color.GRAY);
      txtTitle.setText(stop.getTitle());

      // Item Address
      TextView txtAddr = (TextView)view.findViewById(R.id.trip_planner_address);
      txtAddr.setTextColor(stop.isChecked() ? Color.BLACK : Color.GRAY);
      txtAddr.setText(stop.getAddress());

      // Item Distance
      TextView txtDist = (TextView)view.findViewById(R.id.trip_planner_distance);
      if (stop.isChecked() && stop.Distance > 0) {
        UserPreferences up = Common.getUserPreferences(context);
        txtDist.setVisibility(View.VISIBLE);
        txtDist.setTextColor(Color.GRAY);
        txtDist.setText(Common.getDistance(stop.Distance, stop.Duration / 60, up.speed.getValue(), Common.DISTANCE_MODE_PLN2, up.metric.bool()));
      } else { txtDist.setVisibility(View.GONE); }

      // Show Information / Delete Popup menu
      ImageView imgInfo = (ImageView)view.findViewById(R.id.trip_planner_more);
      imgInfo.setTag(stop);
      imgInfo.setOnClickListener(onClick);

      // Enable / Disable this item in the trip
      setupCheckBox(view.findViewById(R.id.trip_planner_switch), stop.isChecked(), stop);
    } else {
      if (view == null) { view = mInflater.inflate(R.layout.trip_planner_footer, parent, false); }

      setupCheckBox(view.findViewById(R.id.trip_planner_round_trip), round_trip, null);
      setupCheckBox(view.findViewById(R.id.trip_planner_avoid_tolls), avoid_tolls, null);
      setupCheckBox(view.findViewById(R.id.trip_planner_avoid_highways), avoid_highways, null);
      setupCheckBox(view.findViewById(R.id.trip_planner_avoid_ferries), avoid_ferries, null);
    }
    return view;
  }

  /**
   * The tag is set before setChecked because setChecked fires onCheck at once. With a recycled
   * row, the listener must then read this row's stop, not the one the view showed before.
   */
  public void setupCheckBox(View view, boolean value, Object tag) {
    if (view != null) {
      CompoundButton cButton = (CompoundButton)view;
      cButton.setTag(tag);
      cButton.setOnCheckedChangeListener(onCheck);
      cButton.setChecked(value);
    }
  }

  private void showPopUp(View anchorView) {
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.trip_planner_popup, null);
    TravelStop stop = (TravelStop)anchorView.getTag();
    if (stop != null) {
      // A stop no longer in the list is treated as the first one, which hides Move Up.
      int index = Math.max(items.indexOf(stop), 0);

      // Setup Edit Listener
      Button btnRename = (Button)view.findViewById(R.id.trip_planner_popup_rename);
      btnRename.setOnClickListener(onClick);
      btnRename.setTag(stop);

      // Enable / Disable Move Up button
      Button btnMoveUp = (Button)view.findViewById(R.id.trip_planner_popup_move_up);
      btnMoveUp.setVisibility((index > 0) ? View.VISIBLE : View.GONE);
      btnMoveUp.setOnClickListener(onClick);
      btnMoveUp.setTag(stop);

      // Enable / Disable Move Down button
      Button btnMoveDn = (Button)view.findViewById(R.id.trip_planner_popup_move_dn);
      btnMoveDn.setVisibility((index + 1 < items.size()) ? View.VISIBLE : View.GONE);
      btnMoveDn.setOnClickListener(onClick);
      btnMoveDn.setTag(stop);

      // Enable Delete Button / Listener
      Button btnDelete = (Button)view.findViewById(R.id.trip_planner_popup_delete);
      btnDelete.setOnClickListener(onClick);
      btnDelete.setTag(stop);

		  // Create Popup Window, High Elevation, Focus, White Background
      popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
      // setElevation exists only from Lollipop on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        popup.setElevation(40f);
      }
      popup.setFocusable(true);
      popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

      // Show the popup over the anchor view
		  popup.showAsDropDown(anchorView, 0, -anchorView.getHeight());
    }
  }

  // Rearranges the stops based on the order provided.  The passed wayPoints list is not
  // required to match the full list of checked stops in size.
  public boolean reorderStops(ArrayList<Integer> waypoints) {
    boolean changed = false;
    int total = items.size();
    ArrayList<TravelStop> result = new ArrayList<TravelStop>(total);
    try {
      // Add the Origin stop first
      result.add(items.get(0));

      // Add the WayPoints
      for (Integer waypoint : waypoints) {
        result.add(items.get(waypoint + 1));
      }

      // Add the last stop if only it is still missing
      if (result.size() == total - 1) {
        result.add(items.get(total - 1));
      }
    } catch (IndexOutOfBoundsException ex) {
      Log.d(TAG, ex.getMessage());
      result.clear();
    }

    // Save the ordering by overwriting the existing array if the result size matches the existing list
    if (result.size() == total) {
      items = result;
      updateItems();
      updateRoute();
      changed = true;
    }

    return changed;
  }
  
  //////////////////////////////////////////////////
  //                 Listeners                    //
  //////////////////////////////////////////////////
  private class onClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.trip_planner_marker:
          TravelStop stop = (TravelStop)view.getTag();
          if (callback != null && stop != null) {
            callback.moveMapCamera(stop.getLatLng());
          }
          break;

        case R.id.trip_planner_more:
          // Use Popup Window to display trip stop options
          showPopUp(view);
          break;

        case R.id.trip_planner_popup_rename:
          if (popup != null) {
            popup.dismiss();
          }
          // Get Stop from View Tag
          TravelStop tag = (TravelStop)view.getTag();
          break;

        case R.id.trip_planner_popup_move_up:
          if (popup != null) {
            popup.dismiss();
          }

          // Get Stop from View Tag
          TravelStop stop_up = (TravelStop)view.getTag();
          if (stop_up != null) {
            int index = items.indexOf(stop_up);
            if (index > 0 && index < items.size()) {
              // Effectively exchanges this item with the one above it.
              items.remove(index);
              items.add(index - 1, stop_up);
              updateItems();
              updateRoute();
            }
          }
          break;

        case R.id.trip_planner_popup_move_dn:
          if (popup != null) {
            popup.dismiss();
          }

          // Get Stop from View Tag
          TravelStop stop_dn = (TravelStop)view.getTag();
          if (stop_dn != null) {
            int index = items.indexOf(stop_dn);
            // The upper bound keeps the last stop from moving past the end.
            if (index >= 0 && index < items.size() - 1) {
              // Effectively exchanges this item for the one below it.
              items.remove(index);
              items.add(index + 1, stop_dn);
              updateItems();
              updateRoute();
            }
          }
          break;

        case R.id.trip_planner_popup_delete:
          if (popup != null) {
            popup.dismiss();
          }
          // Get Stop from View Tag
          TravelStop stop_delete = (TravelStop)view.getTag();
          if (stop_delete != null) {
            // The map marker is removed before the stop is dropped, because afterwards nothing in
            // the adapter refers to it.
            stop_delete.marker.remove();
            items.remove(stop_delete);

            updateItems();
            // An unchecked stop is not part of the route, so deleting it needs no reroute.
            if (stop_delete.isChecked()) {
              updateRoute();
            }
          }
          break;
      }
    }
  }

  private class onCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
      switch (buttonView.getId()) {
        case R.id.trip_planner_round_trip:
          // Flags are only acted on when they really change, because setupCheckBox calls
          // setChecked on every footer bind.
          if (round_trip != checked) {
            round_trip = checked;
            updateItems();
            updateRoute();
          }
          break;

        case R.id.trip_planner_avoid_tolls:
          if (avoid_tolls != checked) {
            avoid_tolls = checked;
            updateRoute();
          }
          break;

        case R.id.trip_planner_avoid_highways:
          if (avoid_highways != checked) {
            avoid_highways = checked;
            updateRoute();
          }
          break;

        case R.id.trip_planner_avoid_ferries:
          if (avoid_ferries != checked) {
            avoid_ferries = checked;
            updateRoute();
          }
          break;

        case R.id.trip_planner_switch:
          TravelStop stop = (TravelStop)buttonView.getTag();
          // This guard makes rebinding a recycled row in getView a no-op, since the stop already
          // holds the value being set. Without it every scroll would reroute.
          if (stop.isChecked() != checked) {
            stop.setCheck(checked);
            updateItems();
            updateRoute();
          }
        break;
      }
    }
  }

    @Override
  public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    out.writeTypedList(items);
    out.writeInt(round_trip       ? 1 : 0);
    out.writeInt(avoid_tolls      ? 1 : 0);
    out.writeInt(avoid_highways   ? 1 : 0);
    out.writeInt(avoid_ferries    ? 1 : 0);
    }

    public static final Creator<TripPlannerAdapter> CREATOR = new Creator<TripPlannerAdapter>() {
        public TripPlannerAdapter createFromParcel(Parcel in) {
        return new TripPlannerAdapter(in);
        }

        public TripPlannerAdapter[] newArray(int size) {
        return new TripPlannerAdapter[size];
        }
    };

    // End Parcelable
    
  public interface onDataChangeListener
  {
    void onDataChange();
    void moveMapCamera(LatLng position);
  }
}
