package app.menu;

import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mideto.android.R;

/*
 * Set up change event handler for notifying parent that DataList data has changed
 */
public final class SeekValueListener implements SeekBar.OnSeekBarChangeListener {
    
    public final ItemListAdapter listAdapter;     // Class Members...
    
    public SeekValueListener(@NonNull ItemListAdapter listAdapter) { this.listAdapter = listAdapter; }
    
// *********************************************************************************************************
// Public Methods
// *********************************************************************************************************
    @Override
    public void onProgressChanged(@NonNull SeekBar seekBar, int value, boolean fromUser) {
        // The value label is a sibling of the seek bar inside the same row layout.
        final TextView valueLabel = ((ViewGroup)seekBar.getParent()).findViewById(R.id.item_value);

        // Retrieve the related settings Row object for this position
        final PlannerRow row = (PlannerRow)seekBar.getTag();

        // Update the setting-option selected index, then update the numeric field display value
        row.option.setSelectedIndex(value);
        // The label follows every progress step, including steps not made by touch. Listeners are
        // told only when a touch ends, so a drag raises one onDataChanged.
        valueLabel.setText(row.option.getDisplayValue());
    }   // end onProgressChanged()
    
    @Override
    public void onStartTrackingTouch(@NonNull SeekBar seekBar) { }
    
    @Override
    public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
        // Correct update, forward it to parent's change handler
        final PlannerListener listener = listAdapter.changeListener;
        // Progress changes that do not come from a touch gesture store the value but never notify
        // the listener.
        if(listener != null)listener.onDataChanged();
    }   // end onStopTrackingTouch()
    
}   // end class SeekValueListener
