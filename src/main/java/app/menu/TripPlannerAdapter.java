package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mideto.android.R;
import com.mideto.android.TripPlannerActivity;

import app.auth.SettingsStore;
import app.data.AppUtils;
import app.data.MapPlace;
import app.login.ParcelFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Trip stops and route preferences adapter for a list view
 */
public final class TripPlannerAdapter extends BaseAdapter implements Parcelable {
    
    // References to the host activity and its list view state
    public androidx.fragment.app.FragmentActivity activity = null; // Host activity instance
    public Context context = null;                           // Host activity's context
    public RefreshActivityCallback activityCallback = null;  // Activity callback to update the host UI components
    public ArrayList<MapPlace> stops;                        // Working Item data set for this activity
    public PopupWindow popup;                                // Dialog window anchor
    /**
     * Shared by every stop row and popup, and told apart by view id.
     */
    public final StopClickListener clickListener;
    public final CheckChangeHandler toggleListener;
    /**
     * When enabled is false, the more buttons and toggles are disabled, and map long presses add
     * no stops.
     */
    public boolean roundTrip, avoidTolls, avoidHighways, avoidFerries, enabled;

    public static final Parcelable.Creator<TripPlannerAdapter> CREATOR = new ParcelFactory(20);
    
    /**
     * TripPlannerAdapter() --
     */
    public TripPlannerAdapter() {
        clickListener = new StopClickListener(this);
        toggleListener = new CheckChangeHandler(this);
        // 32 is only the initial capacity. The usable stop limit is applied in updateStopOrder.
        stops = new ArrayList<>(32);
        roundTrip = false;
        avoidTolls = false;
        avoidHighways = false;
        avoidFerries = false;
        enabled = true;
    }   // end constructor
    
    /**
    * Data object initialization.  Receives a JSON data object format that contains the various settings
    * required to support a specific trip.
    *
    * @param data JSONObject containing all settings for a trip
    */
    public TripPlannerAdapter(JSONObject data) {
        // Defaults and listeners are set first, so they exist even when parsing fails.
        this();
        // Parsing stops at the first JSONException. Stops and flags read before it are kept, and
        // the rest keep their constructor defaults. For example, if "avoid_tolls" is missing,
        // roundTrip is set but the three avoid flags stay false.
        try {
            // Retrieve each stop from the JSON subset
            final JSONArray array = data.getJSONArray("stops");
            
            for(int i = 0; i < array.length(); ++i) {
                final JSONObject node = array.getJSONObject(i);
                final MapPlace item = new MapPlace(node);
                stops.add(item);
            }   // end for
            
            // Get the round-trip flag and the flags for what trip route options to avoid
            roundTrip = data.getBoolean("round_trip");
            avoidTolls = data.getBoolean("avoid_tolls");
            avoidHighways = data.getBoolean("avoid_highways");
            avoidFerries = data.getBoolean("avoid_ferries");
        }
        catch(JSONException je) {
        }
    }   // end JSON constructor
    
    /**
     * Utility method to just trigger refresh event to host activity if its auto-refresh option is active
     */
    public void refreshActivity() {
        // Propagate data refresh to the activity if host is present and auto-update is enabled
        final RefreshActivityCallback callback = activityCallback;
        // Unlike RefreshActivityCallback.refresh, this does not recompute stop order, so callers
        // call updateStopOrder first.
        if(callback != null) {
            final TripPlannerActivity activity = callback.activity;
            // When autoRefresh is off, nothing is fetched.
            if(activity.autoRefresh) {
                // Trigger an automatic trip data update
                activity.fetchDirections(false);
            }   // end if
        }   // end if
    }   // end refreshActivity()
    
// *********************************************************************************************************
// Adapter Interface
// *********************************************************************************************************
    @Override
    public boolean areAllItemsEnabled() { return true;}
    
    @Override
    public boolean isEnabled(int position) { return true; }
    
    @Override
    public long getItemId(int index) { return index; }
    
    @Override
    public int getViewTypeCount() { return 2; }
    
    /**
     * The footer, type 1, sits at position stops.size(). Recycled views therefore never mix stop
     * and footer layouts.
     */
    @Override
    public int getItemViewType(int position) { return (position == stops.size() ? 1 : 0); }
    
    /**
     * Plus one for the footer. An empty trip still shows one row, the route options footer.
     */
    @Override
    public int getCount() { return stops.size() + 1; }
    
    /**
     * Returns null for the footer position. getView relies on this to choose the footer layout.
     */
    @Override
    public MapPlace getItem(int position) {
        // Retrieve the stop item based on its positional index
        return (position >= 0 && position < stops.size() ? stops.get(position) : null);
    }
    
    /**
     * Return View for the specified data object.  A stop row is returned for stop positions and the
     * route options footer for the last position; an `old` View is reused when available
     *
     * @param position Position of the content to return
     * @param convert old View to reuse
     * @param parent Host container view
     * @return View specific to the content's position
     */
    @Override
    @SuppressWarnings("WrongThread")
    public View getView(int position, View convert, @NonNull ViewGroup parent) {
        // Make sure calling contexts are set before updating any controls
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null item means this is the footer row.
        MapPlace item = getItem(position);

        if(item != null) {
            // Retrieve the view for a specific item position or create a new view from a layout inflater
            if(convert == null) {
                convert = inflater.inflate(R.layout.trip_planner_item, parent, false);
            }   // end if
        
            // Add new click listener to focus the map on this stop
            TextView child = convert.findViewById(R.id.trip_planner_marker);
            child.setTag(item);
            child.setOnClickListener(clickListener);
            child.setText(item.label());
            
            // Set the internal name label
            child = convert.findViewById(R.id.trip_planner_title);
            // Stops that are not lettered are drawn in grey.
            child.setTextColor(item.isLettered() ? Color.BLACK : Color.GRAY);
            child.setText(item.title.isEmpty() ? "New Place" : item.title);
            
            // Set the address for this stop
            child = convert.findViewById(R.id.trip_planner_address);
            child.setTextColor(item.isLettered() ? Color.BLACK : Color.GRAY);
            child.setText(item.address.isEmpty() ? "Unknown" : item.address);
            
            // Set the trip description for this stop
            child = convert.findViewById(R.id.trip_planner_distance);
            
            // A distance appears only for lettered stops with a positive distance. The duration is
            // passed divided by 60, so 5400 becomes 90.
            if(item.isLettered() && item.distance > 0) {
                final SettingsStore settings = AppUtils.getSettingsStore(context);
                child.setVisibility(View.VISIBLE);
                child.setTextColor(Color.GRAY);
                child.setText(AppUtils.formatTripDescription(item.distance, item.duration / 60,
                        settings.speed.getSelectedValue(), 130, settings.metric.isFlagSet()));
            }
            else {
                child.setVisibility(View.GONE);
            }   // end if/else
            
            // Set the more button event handler
            final ImageView moreButton = convert.findViewById(R.id.trip_planner_more);
            moreButton.setTag(item);
            // When enabled is false, the button stays visible but cannot be clicked.
            moreButton.setEnabled(enabled);
            moreButton.setOnClickListener(clickListener);
    
            // Primary marker flag switch will be the last child control on row
            bindToggle(convert.findViewById(R.id.trip_planner_switch), item.isLettered(), item);
        }
        else {
            // Retrieve the view for the footer or create a new view from a layout inflater
            if(convert == null) {
                convert = inflater.inflate(R.layout.trip_planner_footer, parent, false);
            }   // end if
    
            // Set round-trip option flag switch
            View child = convert.findViewById(R.id.trip_planner_round_trip);
            // A null item tag marks a route option toggle rather than a stop.
            bindToggle(child, roundTrip, null);
            
            // Set avoid tolls option flag switch
            child = convert.findViewById(R.id.trip_planner_avoid_tolls);
            bindToggle(child, avoidTolls, null);
    
            // Set avoid highways option flag switch
            child = convert.findViewById(R.id.trip_planner_avoid_highways);
            bindToggle(child, avoidHighways, null);
    
            // Set avoid ferries option flag switch
            child = convert.findViewById(R.id.trip_planner_avoid_ferries);
            bindToggle(child, avoidFerries, null);
        }   // end if/else
        
        // The view we return must contain the row layout inner child elements
        return convert;
    }   // end getView()
    
// *********************************************************************************************************
// Public Methods
// *********************************************************************************************************
    public int countLocated () {
        // Every lettered stop is counted, including those beyond the limit that updateStopOrder
        // marks as unused.
        int count = 0;
        
        // Count all geo-located stops
        for(MapPlace item : stops) {
            if(item.isLettered()) ++count;
        }   // end for
        
        return count;
    }  // end countLocated()
    
    /**
     * Converts the trip stops and route option flags into a single JSON object
     *
     * @return JSONObject data structure containing all stops and trip settings
     */
    public JSONObject toJson() {
        // If a JSONException occurs, the keys put before it stay in the returned object. Stops are
        // written first.
        final JSONObject data = new JSONObject();

        try {
            final JSONArray array = new JSONArray();

            // Convert and insert each stop in the list into the array
            for(MapPlace stop : stops) {
                array.put(stop.toJson());
            }   // end for

            // Insert array of JSON stop objects into the root JSON settings object
            data.put("stops", array);
            
            // Insert each trip routing settings flag value into the settings object
            data.put("round_trip", roundTrip);
            data.put("avoid_tolls", avoidTolls);
            data.put("avoid_highways", avoidHighways);
            data.put("avoid_ferries", avoidFerries);
        }
        catch(JSONException je) {
        }

        // Data object populated from stored settings
        return data;
    }   // end toJson()
    
    /**
    * Re-numbers all stops and marks the origin, intermediate, destination and unused stops, then
    * refreshes the markers and the list
    */
    public void updateStopOrder() {
        // After this runs, lettered stops within the limit have positions 0, 1, 2 and so on. The
        // first has type 1, the middle ones type 0, the last type 1 unless this is a round trip,
        // and every other stop has type -1.
        MapPlace last = null;
        
        // Re-number all stops, the last lettered one remaining will be the destination as long as
        // this isn't a round-trip
        final int maxStops = roundTrip ? 24 : 25;
        int rank = 0;
        
        for(MapPlace stop : stops) {
            // Stops that are not lettered, or exceed the maximum number of stops, stay in the list
            // but are marked as unused
            if(!stop.isLettered() || rank >= maxStops) {
                // An unused stop takes the position of the last used stop before it, or -1 if
                // there is none. For example, an unlettered stop after A and B gets position 1.
                // Once the limit is reached, rank stops growing, so every later stop gets position
                // maxStops - 1.
                stop.position = (rank - 1);
                stop.type = -1;
                continue;
            }   // end if
            
            stop.position = rank;
            // Only the first used stop starts as type 1, and rank grows only here.
            stop.type = (rank++ == 0 ? 1 : 0);
            last = stop;
        }   // end for
        
        // Unless this is a round-trip, the last lettered stop is marked as an end point
        if(last != null && roundTrip == false)last.type = 1;
        
        // Update the markers to the map GUI
        for(MapPlace stop : stops) {
            // Markers are refreshed only after the loop, because the last stop's type is known
            // only then.
            stop.refreshMarker();
        }   // end for
        
        // Refresh the entire adapter
        notifyDataSetChanged();
    }   // end updateStopOrder()
    
    /**
     * This is for convenience, it just simplifies the flag setter/getter.
     *
     * @param switchView The CompoundButton instance that is firing the event.
     * @param value Boolean flag value associated with this switch
     * @param item MapPlace instance (if row is stop) or null (if row is routing option)
     */
    public void bindToggle(View switchView, boolean value, MapPlace item) {
        // Attach the tag and check event handler, then set the toggle to its on/off value
        if(switchView != null) {
            // The view must be a CompoundButton, or this cast throws.
            final CompoundButton button = (CompoundButton)switchView;
            button.setTag(item);
            // The tag and listener are set before setChecked. A rebind that changes the checked
            // state therefore fires toggleListener, and it sees this row's item.
            button.setOnCheckedChangeListener(toggleListener);
            button.setEnabled(enabled);
            button.setChecked(value);
        }   // end if
    }   // bindToggle();
    
// *********************************************************************************************************
// Parcelable Interface
// Implement interface to insure memory state restore for kill activity event and changes from
// portrait to landscape
// *********************************************************************************************************
    @Override
    public int describeContents() { return 0; }
    
    /**
     * Allows ListAdapter item state to be saved and restored when device configuration changes, such
     * as a change from portrait to landscape, or while activity being paused by user
     */
    @Override
    public void writeToParcel(Parcel output, int flags) {
        // Only the stops and the four route flags are saved. enabled, the popup and the host
        // references are not.
        Bundle memory = new Bundle();
        
        // Save the item array list and map place and trip settings
        memory.putParcelableArrayList("items", stops);
        memory.putBoolean("round_trip", roundTrip);
        memory.putBoolean("avoid_tolls", avoidTolls);
        memory.putBoolean("avoid_highways", avoidHighways);
        memory.putBoolean("avoid_ferries", avoidFerries);
        // Everything goes into a single Bundle, and restoring it is left to CREATOR.
        output.writeBundle(memory);
    }
}   // end class TripPlannerAdapter
