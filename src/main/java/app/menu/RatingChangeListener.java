package app.menu;

import android.widget.RatingBar;

import androidx.annotation.NonNull;

/*
* Set up change event handler for notifying parent that DataList data has changed
*/
public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    
    public final ItemListAdapter listAdapter;     // Class Members...
    
    public RatingChangeListener(@NonNull ItemListAdapter listAdapter) { this.listAdapter = listAdapter; }
    
    @Override
    public void onRatingChanged(@NonNull RatingBar seekBar, float value, boolean fromUser) {
        // Retrieve the related settings Row object for this position
        final PlannerRow row = (PlannerRow)seekBar.getTag();
    
        // Update the setting-option selected value, then show the stored value on the rating bar
        row.option.setSelectedValue(Math.round(value * 10f));
        // The bar is redrawn from the stored tenths. For example, a rating of 3.46 is stored as 35
        // and shown as 3.5.
        seekBar.setRating(row.option.getSelectedValue() * 0.1f);
    
        // Correct update, forward it to parent's change handler
        final PlannerListener listener = listAdapter.changeListener;
        // This runs for every rating change, not only user ones. With no listener attached, the
        // value is still stored.
        if(listener != null)listener.onDataChanged();
    }
    
}   // end class RatingChangeListener
