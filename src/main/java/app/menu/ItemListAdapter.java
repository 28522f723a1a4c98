/*
 * Backs a settings-style list of PlannerRow entries. Each row is drawn from the layout at
 * layoutIds[row.key], so every key must be a valid index there. The add methods append rows with
 * fixed keys. getView fills the matching widgets and wires the listeners: CheckChangeHandler for
 * switches, RatingClickListener for clickable titles and rate buttons, and RatingChangeListener
 * and SeekValueListener for the bars. Edits are written into the row's SettingOption, and
 * changeListener is told through onDataChanged. Key 0 marks a disabled header.
 */
package app.menu;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.auth.SettingOption;
import com.mideto.android.R;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Planner List Adapter Class
 *
 * @noinspection HardCodedStringLiteral
 */

public final class ItemListAdapter extends BaseAdapter
{
	/**
	 * Holds PlannerRow objects only, since every reader casts to that type.
	 */
	public final ArrayList items = new ArrayList();
	public final Context context;

	/**
	 * Indexed by row key. getItemViewType returns the key, so a recycled view always comes from
	 * the same layout.
	 */
	public int[] layoutIds;
	public int highlightColor;
	/**
	 * Set through setLayoutIds, where a value above 0 also makes header text upper case.
	 */
	public int elevation;
	public boolean allCaps;
	public PlannerListener changeListener;

	public final RatingClickListener rowClickListener = new RatingClickListener(this);

	/**
	 * The order of these buttons gives the 1-based rate values used by updateRateColors.
	 */
	public static final int[] RATE_IDS = { R.id.item_rate1, R.id.item_rate2, R.id.item_rate3, R.id.item_rate4, R.id.item_rate5 };

	public ItemListAdapter(Context context, int[] layoutIds)
	{
		this.context = context;
		this.layoutIds = layoutIds;
		highlightColor = 0;
		elevation = 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return layoutIds.length;
	}

	@Override
	public int getItemViewType(int position)
	{
		return ((PlannerRow) items.get(position)).key;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row's kind, an item id or flag bit, not its position.
		return ((PlannerRow) items.get(position)).kind;
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		PlannerRow row = (PlannerRow) items.get(position);

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent. The code below uses title without a null check for most
			// keys, so those layouts must contain it.
			view = inflater.inflate(layoutIds[row.key], null);
		}

		TextView title = view.findViewById(R.id.item_title);
		TextView value = view.findViewById(R.id.item_value);
		ImageView icon = view.findViewById(R.id.item_icon);
		CompoundButton check = view.findViewById(R.id.item_switch);

		if (icon != null) {
			// 0 means the row has no icon.
			if (row.iconId == 0) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(row.iconId);
			}
		}

		String text = row.label;
		SettingOption option = row.option;

		switch (row.key) {
			case 0:
				title.setText(allCaps ? text.toUpperCase() : text);
				break;

			case 1:
				title.setText(text);

				check.setTag(row);
				// The new listener replaces any old one on a recycled view before setChecked runs.
				// setChecked then fires it, but the handler returns early because the bit already
				// matches.
				check.setOnCheckedChangeListener(new CheckChangeHandler(this, 1));
				check.setChecked(option.isBitSet(row.kind));

				break;

			case 2:
				title.setText(text);

				if (icon != null && highlightColor != 0) {
					icon.setColorFilter(ContextCompat.getColor(context, highlightColor));
				}

				break;

			case 3:
				title.setText(text);
				value.setText(option.getDisplayValue());

				break;

			case 4:
				title.setTag(row);
				title.setText(text);
				title.setOnClickListener(rowClickListener);

				break;

			case 5:
				title.setText(text);

				if (icon != null && highlightColor != 0) {
					icon.setColorFilter(ContextCompat.getColor(context, highlightColor));
				}
				break;

			case 6: // Rate buttons
			{
				// The option holds the lower bound and its parentOption the upper bound of the
				// range shown.
				int low = option.getSelectedValue();
				int high = option.parentOption.getSelectedValue();

				for (int id : RATE_IDS) {
					TextView rateView = view.findViewById(id);
					rateView.setTag(row);
					rateView.setOnClickListener(rowClickListener);
				}

				updateRateColors(view, low, high);
				break;
			}
			case 7: // Rating bar
			{
				RatingBar ratingBar = view.findViewById(R.id.item_rating);
				ratingBar.setTag(row);
				// Stored values are ten times the rating, so 35 shows 3.5.
				ratingBar.setRating(option.getSelectedValue() * 0.1f);
				ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
				break;
			}
			case 8: // SeekBar
			{
				SeekBar seekBar = view.findViewById(R.id.item_seeker);
				seekBar.setTag(row);
				seekBar.setMax(option.choices.length - 1);

				if (option.choices == null) {
					throw new IllegalArgumentException("OptionsValue Violation!");
				}

				seekBar.setProgress(option.selectedIndex);
				seekBar.setOnSeekBarChangeListener(new SeekValueListener(this));
				value.setText(option.getDisplayValue());
				break;
			}
		}

		// Elevation applies only to enabled, non-header rows and needs API 21 or later.
		if (elevation > 0 && isEnabled(position) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setElevation(elevation);
		}

		return view;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Header rows are not selectable, so not every item is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return ((PlannerRow) items.get(position)).key != 0;
	}

	public void setLayoutIds(int[] layoutIds, int elevation)
	{
		this.layoutIds = layoutIds;
		this.elevation = elevation;
		this.allCaps = elevation > 0;
	}

	public void addHeaderRow(int id)
	{
		items.add(new PlannerRow(0, context.getString(id), 0, 0, null));
	}

	/**
	 * Each entry is {bit, string id, icon}. A bit of -1 adds a header. Other entries are added
	 * only when source is null or has that bit set, with key 1 (switch) when radio is true and key
	 * 2 otherwise.
	 */
	public void addOptions(int[][] options, SettingOption parent, SettingOption source, boolean radio)
	{
		int group = radio ? 1 : 2;

		for (int[] e : options) {
			if (e[0] == -1) {
				items.add(new PlannerRow(0, context.getString(e[1]), e[2], e[0], parent));
			} else if (source == null || source.isBitSet(e[0])) {
				items.add(new PlannerRow(group, context.getString(e[1]), e[2], e[0], parent));
			}
		}
	}

	public void addClickableRow(int id, int itemId)
	{
		items.add(new PlannerRow(4, context.getString(id), R.drawable.marker_none, itemId, null));
	}

	public void addTextRow(int icon, int itemId, String text)
	{
		items.add(new PlannerRow(5, text, icon, itemId, null));
	}

	public void addIconRow(int id, int icon, int itemId)
	{
		items.add(new PlannerRow(2, context.getString(id), icon, itemId, null));
	}

	public void addUpdateRow(String text)
	{
		items.add(new PlannerRow(2, text, 0, R.id.button_update, null));
	}

	public void addValueRow(SettingOption option)
	{
		items.add(new PlannerRow(3, option.title, option.iconRes, 0, option));
	}

	public void addRateRow(SettingOption option)
	{
		items.add(new PlannerRow(6, null, 0, 0, option));
	}

	public void addRatingRow(SettingOption option)
	{
		items.add(new PlannerRow(7, option.title, option.iconRes, 0, option));
	}

	public void addSeekerRow(SettingOption option)
	{
		items.add(new PlannerRow(8, option.title, option.iconRes, 0, option));
	}

	public void addAmenitiesRow(int itemId, SettingOption option)
	{
		items.add(new PlannerRow(3, context.getString(R.string.amenities), 0, itemId, option));
	}

	/**
	 * First removes each header that sits directly before another header, keeping the later one,
	 * then removes a header left at the end. For header A, header B, row, header C, only header B
	 * and the row remain. An empty list is left unchanged.
	 */
	public void removeEmptyHeaders()
	{
		int index = 0;

		while (index < items.size() - 1) {
			if (((PlannerRow) items.get(index)).key == 0 && ((PlannerRow) items.get(index + 1)).key == 0) {
				items.remove(index);
			} else {
				index++;
			}
		}

		if (!items.isEmpty() && ((PlannerRow) items.get(index)).key == 0) {
			items.remove(index);
		}
	}

	public void updateRateColors(View wrapper, int low, int high)
	{
		int rateNorm = ContextCompat.getColor(context, R.color.rate_norm);
		int rateDark = ContextCompat.getColor(context, R.color.rate_dark);
		int index = 0;

		// The pre-increment turns index into the 1-based value of the button. A button is dark
		// when low is above its value or high is below it. With low 2 and high 4, buttons 1 and 5
		// are dark.
		while (index < 5) {
			View view = wrapper.findViewById(RATE_IDS[index]);
			view.setBackgroundColor(low > ++index || high < index ? rateDark : rateNorm);
		}
	}

	/**
	 * Stores the choice, then recolors the rate buttons from the values read back from the option
	 * and its parent, not from choice itself.
	 */
	public static void onRowChanged(ItemListAdapter adapter, ViewGroup row, SettingOption option, int choice)
	{
		option.setSelectedValue(choice);
		adapter.updateRateColors(row, option.getSelectedValue(), option.parentOption.getSelectedValue());

		PlannerListener changeListener = adapter.changeListener;

		if (changeListener != null) {
			changeListener.onDataChanged();
		}
	}
}
