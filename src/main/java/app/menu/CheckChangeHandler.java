/*
 * Handles checked-state changes for four kinds of owner, chosen by mode. Mode 0 refreshes an
 * AddPlaceActivity, and mode 1 toggles one flag bit of a SettingOption row in an ItemListAdapter.
 * Mode 2 updates trip options on a TripPlannerAdapter, and any other value checks storage
 * permission for an UploadActivity. Most branches compare the new state with the stored one and
 * return early when they match, so setting a box to its current value in code causes no work.
 */
package app.menu;

import android.Manifest;
import android.widget.CompoundButton;

import app.auth.OptionsAdjuster;
import app.auth.SettingOption;
import app.data.MapPlace;
import com.mideto.android.AddPlaceActivity;
import com.mideto.android.R;
import com.mideto.android.UploadActivity;

/** Check Change Handler class */
public final class CheckChangeHandler implements CompoundButton.OnCheckedChangeListener
{
	public int mode;
	public final Object target;

	/**
	 * mode is already 2 through the delegated constructor.
	 */
	public CheckChangeHandler(TripPlannerAdapter adapter)
	{
		this(adapter, 2);
		mode = 2;
	}

	public CheckChangeHandler(Object target, int mode)
	{
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked)
	{
		switch (mode) {
			case 0: // AddPlaceActivity
			{
				((AddPlaceActivity) target).refreshViews();
				return;
			}
			case 1: // ItemListAdapter
			{
				PlannerRow row = (PlannerRow) view.getTag();

				// Does nothing when the bit already matches, as happens when getView calls
				// setChecked while binding a row.
				if (row.option.isBitSet(row.kind) != checked) {
					int bit = row.kind;
					SettingOption option = row.option;

					// Only flag options, which have no choices array, may be toggled here.
					if (option.choices != null) {
						throw new IllegalArgumentException("OptionsValue Violation!");
					}

					// Toggle the bit in a copy of the flag words
					int[] newFlags = option.values.clone();
					// bit >> 5 picks the 32-bit word and bit & 0x1f the bit inside it. For bit 37,
					// bit 5 of word 1 is flipped.
					newFlags[bit >> 5] ^= 1 << (bit & 0x1f);

					OptionsAdjuster adjuster = option.adjuster;

					if (adjuster != null) {
						int selected = option.selectedIndex;
						int[] flags = option.values;
						// The adjuster gets both the old and the new flag words before
						// option.values is replaced.
						adjuster.adjust(bit, selected, flags, newFlags, selected);
					}

					option.values = newFlags;

					PlannerListener changeListener = ((ItemListAdapter) target).changeListener;

					if (changeListener != null) {
						changeListener.onDataChanged();
					}
				}
				return;
			}
			case 2: // TripPlannerAdapter
			{
				int itemId = view.getId();

				if (itemId == R.id.trip_planner_round_trip) {
					TripPlannerAdapter adapter = (TripPlannerAdapter) target;
					if (adapter.roundTrip == checked) {
						return;
					}
					adapter.roundTrip = checked;
					((TripPlannerAdapter) target).updateStopOrder();
				} else if (itemId == R.id.trip_planner_switch) {
					MapPlace place = (MapPlace) view.getTag();
					if (place.isLettered() == checked) {
						return;
					}
					// Checked sets the place type to 0, and unchecked sets it to -1.
					place.type = !checked ? -1 : 0;
					((TripPlannerAdapter) target).updateStopOrder();
				} else {
					switch (itemId) {
						case R.id.trip_planner_avoid_tolls: {
							TripPlannerAdapter adapter = (TripPlannerAdapter) target;
							if (adapter.avoidTolls == checked) {
								return;
							}
							adapter.avoidTolls = checked;
							break;
						}
						case R.id.trip_planner_avoid_highways: {
							TripPlannerAdapter adapter = (TripPlannerAdapter) target;
							if (adapter.avoidHighways == checked) {
								return;
							}
							adapter.avoidHighways = checked;
							break;
						}
						case R.id.trip_planner_avoid_ferries: {
							TripPlannerAdapter adapter = (TripPlannerAdapter) target;
							if (adapter.avoidFerries == checked) {
								return;
							}
							adapter.avoidFerries = checked;
							break;
						}
						// Other views return here without refreshing the activity.
						default:
							return;
					}
				}
				((TripPlannerAdapter) target).refreshActivity();
				return;
			}
			default: // UploadActivity
			{
				UploadActivity activity = (UploadActivity) target;

				// If the permission is not already granted, the box is unchecked again, and 5003
				// is the request code.
				if (!activity.checkPermission(5003, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					activity.storageCheckBox.setChecked(false);
				}
			}
		}
	}
}
