package app.menu;

import android.util.SparseIntArray;

import com.mideto.android.R;

/**
 * Radio Option Values Class
 *
 * Maps the radio button IDs to their values
 * (i.e. -1 for CLOSED, -2 for NOT_EXIST, etc.)
 */

public final class RadioButtonValues extends SparseIntArray
{
	/**
	 * Each button maps to its own negative code. SparseIntArray.append still works when ids are
	 * not in ascending order.
	 */
	public RadioButtonValues()
	{
		append(R.id.add_place_radio_button_closed, -1);
		append(R.id.add_place_radio_button_not_exist, -2);
		append(R.id.add_place_radio_button_spam, -3);
		append(R.id.add_place_radio_button_private, -4);
		append(R.id.add_place_radio_button_moved, -5);
		append(R.id.add_place_radio_button_duplicate, -6);
	}
}
