package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.R;
import com.mideto.android.TripPlannerActivity;

import app.compat.PopupCompat;
import app.data.MapPlace;
import app.dialog.TextInputDialogFragment;

/**
 * One instance handles the row controls and the popup buttons, because the popup buttons are given
 * adapter.clickListener.
 */
public final class StopClickListener implements View.OnClickListener {
    
    // Class Members...
    public final TripPlannerAdapter adapter;     // Parent adapter reference
    
// *********************************************************************************************************
// Public Methods
// *********************************************************************************************************
    public StopClickListener (@NonNull TripPlannerAdapter adapter) { this.adapter = adapter; }
    
    /**
     * Callback invoked when one of our interface components are clicked.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(@NonNull View view) {
        final int id = view.getId();
        MapPlace item;

        switch(id) {
            case R.id.trip_planner_marker:
                // User clicked the marker icon automatically tab to the map and focus on that item
                item = (MapPlace)view.getTag();
                RefreshActivityCallback callback = adapter.activityCallback;

                // With no host callback attached, a marker click does nothing.
                if(callback != null && item != null) {
                    // Centre the map on the GPS coordinate associated with this item
                    final LatLng coord = new LatLng(item.lat, item.lng);
                    final TripPlannerActivity activity = callback.activity;
                    // The tab is switched before the camera moves, at zoom 8, to the stop's
                    // coordinates.
                    activity.selectTab(2);
                    activity.moveCameraTo(coord, 8f);
                }   // end if
                break;
            
            case R.id.trip_planner_more:
                // User clicked the more button, show the popup dialog and determine what options
                // are supported based on which item was clicked and where it is in the list
                final LayoutInflater inflater = (LayoutInflater)adapter.activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated without a parent. Its size comes from the WRAP_CONTENT
                // values given to the PopupWindow below.
                final View popupView = inflater.inflate(R.layout.trip_planner_popup, null);
    
                // Pull details from item associated with this row, so we can set the action tag properties
                item = (MapPlace)view.getTag();
                if(item == null) break;
                // A stop missing from the list counts as rank 0. That hides move-up, and move-down
                // is still shown when there is more than one stop.
                final int rank = Math.max(adapter.stops.indexOf(item), 0);
    
                // Rename button, event handler and action tag
                Button button = popupView.findViewById(R.id.trip_planner_popup_rename);
                button.setOnClickListener(adapter.clickListener);
                button.setTag(item);

                // Move up button, show this option only if item is moveable
                button = popupView.findViewById(R.id.trip_planner_popup_move_up);
                button.setVisibility((rank > 0 ? View.VISIBLE : View.GONE));
                button.setOnClickListener(adapter.clickListener);
                button.setTag(item);

                // Move down button
                button = popupView.findViewById(R.id.trip_planner_popup_move_dn);
                // Move-down is hidden for the last stop. For example, with 3 stops, rank 2 gives 3
                // < 3, which is false.
                button.setVisibility((rank + 1 < adapter.stops.size() ? View.VISIBLE : View.GONE));
                button.setOnClickListener(adapter.clickListener);
                button.setTag(item);

                // Delete button
                button = popupView.findViewById(R.id.trip_planner_popup_delete);
                button.setOnClickListener(adapter.clickListener);
                button.setTag(item);

                // Create the popup dialog using the custom layout and set its other properties
                adapter.popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    PopupCompat.configurePopup(adapter.popup);
                adapter.popup.setFocusable(true);
                // The popup is then shown with a y offset of minus the row height, so it overlays
                // its row from the top edge instead of opening below it.
                adapter.popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                
                // Shows the dialog as a drop-down anchored on its item's view
                adapter.popup.showAsDropDown(view, 0, -view.getHeight());
                break;
            
            // Each popup action dismisses the popup first, even when the item tag turns out to be
            // null.
            case R.id.trip_planner_popup_move_up:
                // Dismiss the popup dialog if visible
                if(adapter.popup != null) adapter.popup.dismiss();

                // User clicked the move-up button, retrieve the item and find its position in the list
                // Remove it from its current position and insert it back into the list one higher
                item = (MapPlace)view.getTag();
    
                if(item != null) {
                    // indexOf finds the first equal stop. The range check below keeps the first
                    // stop from moving up.
                    final int index = adapter.stops.indexOf(item);
                    
                    // Ensure the index is in valid range
                    if(index > 0 && index < adapter.stops.size()) {
                        adapter.stops.remove(index);
                        // Example: in [A,B,C], B at index 1 is removed to give [A,C], then
                        // inserted at 0 to give [B,A,C].
                        adapter.stops.add(index - 1, item);
                        // Stops are re-lettered and markers refreshed before the route is
                        // refreshed, so the fetch uses the new order.
                        adapter.updateStopOrder();
                        adapter.refreshActivity();
                    }   // end if
                }   // end if
                break;
            
            case R.id.trip_planner_popup_move_dn:
                // Dismiss the popup dialog if visible
                if(adapter.popup != null) adapter.popup.dismiss();
                
                // User clicked the move-down button, retrieve the item and find its position in the list
                // Remove it from its current position and insert it back into the list one lower
                item = (MapPlace)view.getTag();
                
                if(item != null) {
                    int index = adapter.stops.indexOf(item);
    
                    // Ensure the index is in valid range
                    if(index >= 0 && index < adapter.stops.size() - 1) {
                        adapter.stops.remove(index);
                        adapter.stops.add(index + 1, item);
                        adapter.updateStopOrder();
                        adapter.refreshActivity();
                    }   // end if
                }   // end if
                break;
            
            case R.id.trip_planner_popup_delete:
                // Dismiss the popup dialog if visible
                if(adapter.popup != null) adapter.popup.dismiss();
    
                // User clicked the delete button, retrieve the item and remove it from the list
                item = (MapPlace)view.getTag();
                
                if(item != null) {
                    // Remove the placemark from the map and from the trip list
                    item.marker.remove();
                    adapter.stops.remove(item);
                    // Order is always recomputed after a removal. The route refresh below happens
                    // only for a lettered stop.
                    adapter.updateStopOrder();
                    
                    // Only a lettered stop affects the route
                    if(item.isLettered()) adapter.refreshActivity();
                }   // end if
                break;
            
            case R.id.trip_planner_popup_rename:
                // Dismiss the popup dialog if visible
                if(adapter.popup != null) adapter.popup.dismiss();
    
                // User clicked the rename button, retrieve the item and ask for its new name
                item = (MapPlace)view.getTag();
                callback = adapter.activityCallback;
    
                if(callback != null && item != null) {
                    final TripPlannerActivity activity = callback.activity;
                    final String fieldName = activity.getString(R.string.popup_rename);
                    final String fieldValue = item.title;
                    // The dialog receives the stop's current list index, or -1 if the stop is no
                    // longer listed. The index identifies a position, not the stop itself.
                    final int idValue = activity.trip.stops.indexOf(item);
                    
                    // Present input value to user for renaming
                    final TextInputDialogFragment dialog = new TextInputDialogFragment();
                    final Bundle args = new Bundle();
                    args.putString("title", fieldName);
                    args.putString("value", fieldValue);
                    // New names are limited to 40 characters.
                    args.putInt("length", 40);
                    args.putInt("id", idValue);
                    dialog.setArguments(args);
                    // Back presses and outside touches do not dismiss this dialog.
                    dialog.setCancelable(false);
                    dialog.show(activity.getSupportFragmentManager(), "Rename");
                }   // end if
                break;
        }   // end switch
    }   // end onClick()
}
