package com.mideto.android;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mideto.android.common.OptionsValue;

import java.util.ArrayList;

/**
 * ExtentedBaseAdapter simplifies customization of view adapters by setting multiple custom layouts
 * for list items. Layouts are:
 * <ol>
 * <li><b>HEADER</b> layout with header title
 * <li><b>SWITCH</b> or <b>CHECKBOX</b> with title
 * <li><b>BUTTON</b> layout with title
 * <li><b>CHOICE</b> layout with title and value and multiple choice list
 * <li><b>ACTION</b> layout with just title
 * <li><b>STATUS</b> layout
 * <li><b>FILTER</b> layout with multi rate
 * <li><b>RATING</b> layout with star rate
 * <li><b>SEEKER</b> layout with seek bar
 * </ol>
**/
public class ExtentedBaseAdapter extends BaseAdapter {
    /**
     * Marker in data[i][0] for addItemsFromArray: a row holding this value becomes a HEADER item
     * and is not treated as a flag.
     */
    private static final int GR = -1;
    private static final int UD = 0;
    /**
     * Type constants double as view types and as indexes into layouts, so layouts must hold one
     * layout per type in this order; getViewTypeCount reports layouts.length.
     */
    private static final int HEADER = 0;
    private static final int SWITCH = 1;
    private static final int BUTTON = 2;
    private static final int CHOICE = 3;
    private static final int ACTION = 4;
    private static final int STATUS = 5;
    private static final int FILTER = 6;
    private static final int RATING = 7;
    private static final int SEEKER = 8;
    /**
     * Order matters: entry i is the rate box for value i + 1 in onClickListener and
     * updateRateView.
     */
    private static final int[] rateIds = {R.id.item_rate1, R.id.item_rate2, R.id.item_rate3,
      R.id.item_rate4, R.id.item_rate5};

    protected int[] layouts;
    protected Context context;
    protected int color;
    protected int elevation;
    protected boolean allCaps;
    protected ArrayList<opt> items = new ArrayList<>();
    protected onClickListener onClick = new onClickListener();
    protected onStateChangeListener onStateChangeCallback;

    /** Create new adapter instance */
    public ExtentedBaseAdapter(Context ctx, int[] layouts) {
        this.context = ctx;
        this.layouts = layouts;
        this.color = 0;
        this.elevation = 0;
    }

    /** Set color filter for icon */
    public void setColorFilter(int color) {
        this.color = color;
    }

    /** Set layouts */
    public void setLayouts(int[] layouts, int elevation) {
        this.layouts = layouts;
        this.elevation = elevation;
        // Header titles are upper-cased only when an elevation is set.
        this.allCaps = elevation > 0;
    }

    /** Set onChange callback */
    public void setOnStateChangeListener(onStateChangeListener listener) {
        this.onStateChangeCallback = listener;
    }

    /** Clear all items */
    public void clear() {
        items.clear();
    }

    /** Set items to another array */
    public void setItems(ArrayList<opt> data) {
        // The passed list is kept as is, so later add or clear calls change the caller's list too.
        items = data;
    }

    /** Add HEADER item with title from resource */
    public void addHeader(int res) {
        items.add(new opt(HEADER, context.getString(res), 0, 0, null));
    }

    /** Add SWITCH item with title and icon resources and bit flag from data set */
    public void addSwitch(int res, int icon, int flag, OptionsValue data) {
        items.add(new opt(SWITCH, context.getString(res), icon, flag, data));
    }

    /** Add BUTTON item with title and icon resources and bit flag */
    public void addButton(int res, int icon, int flag) {
        items.add(new opt(BUTTON, context.getString(res), icon, flag, null));
    }

    /** Add CHOICE item with title and icon resources and bit flag from data set */
    public void addChoice(int res, int icon, int flag, OptionsValue data) {
        items.add(new opt(CHOICE, context.getString(res), icon, flag, data));
    }

    /** Add CHOICE item with data set */
    public void addChoice(OptionsValue data) {
        items.add(new opt(CHOICE, data.getTitle(), data.getIcon(), 0, data));
    }

    /** Add ACTION item with title and icon resources and bit flag */
    public void addAction(int res, int icon, int flag) {
        items.add(new opt(ACTION, context.getString(res), icon, flag, null));
    }

    /** Add STATUS item with custom message and icon resources and bit flag */
    public void addStatus(String msg, int icon, int flag) {
        items.add(new opt(STATUS, msg, icon, flag, null));
    }

    /** Add FILTER item with data set */
    public void addFilter(OptionsValue data) {
        // FILTER has no title; getView and updateOnAction read data.next, so data must have a
        // following value holding the upper end of the range.
        items.add(new opt(FILTER, null, 0, 0, data));
    }

    /** Add RATING item with data set */
    public void addRating(OptionsValue data) {
        items.add(new opt(RATING, data.getTitle(), data.getIcon(), 0, data));
    }

    /** Add SEEKER item with data set */
    public void addSeeker(OptionsValue data) {
        items.add(new opt(SEEKER, data.getTitle(), data.getIcon(), 0, data));
    }

    /**
     * Add list of items from resource array. data should be [][3], data[i][0] - item flag:
     * <ol>
     * <li>SWITCH or CHOICE - flag for bit flag value from data
     * <li>BUTTON - flag with custom attribute
     * <li>-1 - HEADER item
     * <li>data[i][1] - string resource
     * <li>data[i][2] - icon resource
     * <li>set - data set
     * <li>config - if not null, testBit(flag) determines if item will be added
     * <li>choice - SWITCH items if set, BUTTON items otherwise
     * </ol>
     */
    public void addItemsFromArray(int[][] data, OptionsValue set, OptionsValue config,
      boolean choice) {
        int i;
        int t;
        t = (choice) ? SWITCH : BUTTON;
        for (i = 0; i < data.length; i++) {
            // Header rows keep GR as their attr and skip the config test, so they are always
            // added; removeEmptyHeaders can drop the ones left without items.
            if (data[i][0] == GR) {
                items.add(new opt(HEADER, context.getString(data[i][1]), data[i][2], data[i][0],
                  set));
            } else {
                // With config present, a row is added only when config has its flag bit set;
                // without config every row is added.
                if ((config != null) && (!config.testBit(data[i][0]))) { continue; }
                items.add(new opt(t, context.getString(data[i][1]), data[i][2], data[i][0], set));
            }
        }
    }

    /** Remove all empty headers */
    public void removeEmptyHeaders() {
        int i;
        // A header directly followed by another header is removed; i stays put after a removal so
        // the new pair at i is checked again. Example: H1 H2 A becomes H2 A.
        for (i = 0; i < items.size() - 1; ) {
            if ((items.get(i).type != HEADER) || (items.get(i + 1).type != HEADER)) { i++; continue; }
            items.remove(i);
        }
        // An empty list ends here; otherwise i now points at the last item.
        if (items.isEmpty()) { return; }
        // A trailing header has nothing under it and is dropped as well. Example: A H becomes A.
        if (items.get(i).type == HEADER) { items.remove(i); }
    }

    /** Get count of items */
    @Override public int getCount() {
        return items.size();
    }

    /** Get the item at pos */
    @Override public Object getItem(int pos) {
        return items.get(pos);
    }

    /** Get item ID at pos */
    @Override public long getItemId(int pos) {
        // The row id is the item's flag, not its position; headers report 0 from addHeader and GR
        // from addItemsFromArray.
        return items.get(pos).attr;
    }

    /** Get item type count which equals layout count */
    @Override public int getViewTypeCount() {
        return layouts.length;
    }

    /** Get item type */
    @Override public int getItemViewType(int pos) {
        return items.get(pos).type;
    }

    /** Check if all items enabled - header items are disabled only */
    @Override public boolean areAllItemsEnabled() {
        // False because HEADER rows are disabled, as isEnabled reports.
        return false;
    }

    /** Check if item at pos enabled */
    @Override public boolean isEnabled(int pos) {
        return items.get(pos).type != HEADER;
    }

    /** Get data set from item at pos */
    public OptionsValue getItemValue(int pos) {
        return items.get(pos).data;
    }

    /** Get item view */
    @Override public View getView(int pos, View view, ViewGroup parent) {
        opt item = items.get(pos);
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.
              getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view comes from a row of the same view type, so the layout chosen by
            // item.type still fits.
            view = mInflater.inflate(layouts[item.type], null);
        }
        TextView txtTitle = (TextView) view.findViewById(R.id.item_title);
        TextView txtValue = (TextView) view.findViewById(R.id.item_value);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.item_icon);
        CompoundButton btnCheck = (CompoundButton) view.findViewById(R.id.item_switch);
        if (imgIcon != null) {
            // Icon 0 means no icon; the view is hidden so a recycled row does not keep the
            // previous row's image.
            if (item.icon == 0) { imgIcon.setVisibility(View.GONE); }
            else {
                imgIcon.setVisibility(View.VISIBLE);
                imgIcon.setImageResource(item.icon);
            }
        }
        switch (item.type) {
            case HEADER:
                txtTitle.setText((allCaps) ? item.name.toUpperCase() : item.name);
                break;
            case SWITCH:
                txtTitle.setText(item.name);
                // The tag carries the current item, so the listener acts on the row now bound to
                // this recycled view.
                btnCheck.setTag(item);
                btnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                  @Override public void onCheckedChanged(CompoundButton cb, boolean v) {
                    opt item = (opt) cb.getTag();
                    // The bit is flipped only when it differs from the new checked state, so the
                    // setChecked call during binding neither toggles data nor fires the callback.
                    if (item.data.testBit(item.attr) != v) {
                        item.data.invBit(item.attr);
                        if (onStateChangeCallback != null) { onStateChangeCallback.onStateChange(); }
                    }
                  }
                });
                btnCheck.setChecked(item.data.testBit(item.attr));
                break;
            case BUTTON:
                txtTitle.setText(item.name);
                // color is a color resource id; 0 leaves the icon unfiltered.
                if ((imgIcon != null) && (color != 0)) {
                    imgIcon.setColorFilter(ContextCompat.getColor(context, color));
                }
                break;
            case CHOICE:
                txtTitle.setText(item.name);
                txtValue.setText(item.data.getStatus());
                break;
            case ACTION:
                txtTitle.setTag(item);
                txtTitle.setText(item.name);
                txtTitle.setOnClickListener(onClick);
                break;
            case STATUS:
                txtTitle.setText(Html.fromHtml(item.name));
                if ((imgIcon != null) && (color != 0)) {
                    imgIcon.setColorFilter(ContextCompat.getColor(context, color));
                }
                break;
            case FILTER:
                for (int id : rateIds) {
                    txtTitle = (TextView) view.findViewById(id);
                    txtTitle.setTag(item);
                    txtTitle.setOnClickListener(onClick);
                }
                // A FILTER row shows a range: data holds the low rate and data.next the high one,
                // both on the 1 to 5 scale of the rate boxes.
                updateRateView(view, item.data.getValue(), item.data.next.getValue());
                break;
            case RATING:
                RatingBar rtbRating = (RatingBar) view.findViewById(R.id.item_rating);
                rtbRating.setTag(item);
                // The stored value counts tenths of a star: 35 shows as 3.5 stars.
                rtbRating.setRating(item.data.getValue() * 0.1f);
                rtbRating.setOnRatingBarChangeListener(new onRatingBarChangeListener());
                break;
            case SEEKER:
                SeekBar skbSeeker = (SeekBar) view.findViewById(R.id.item_seeker);
                skbSeeker.setTag(item);
                // Seek positions map one to one onto getFields entries: 4 fields give progress 0
                // to 3.
                skbSeeker.setMax(item.data.getFields().length - 1);
                skbSeeker.setProgress(item.data.getIndex());
                skbSeeker.setOnSeekBarChangeListener(new onSeekBarChangeListener());
                txtValue.setText(item.data.getStatus());
                break;
        }
        // setElevation needs API 21, and disabled header rows stay flat.
        if ((elevation > 0) && (isEnabled(pos)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            view.setElevation(elevation);
        }
        return view;
    }

    /** Update data set on action and callback if set */
    private void updateOnAction(View view, OptionsValue data, int value) {
        data.setValue(value);
        updateRateView(view, data.getValue(), data.next.getValue());
        if (onStateChangeCallback != null) { onStateChangeCallback.onStateChange(); }
    }

    /** Update rate item highlight */
    private void updateRateView(View view, int lo, int hi) {
        int i;
        int ci1;
        int ci2;
        ci1 = ContextCompat.getColor(context, R.color.rate_norm);
        ci2 = ContextCompat.getColor(context, R.color.rate_dark);
        for (i = 0; i < rateIds.length; i++) {
            // Boxes from lo to hi inclusive get rate_norm, the rest rate_dark. Example: lo 2 and
            // hi 4 light boxes 2, 3 and 4 and darken 1 and 5.
            view.
              findViewById(rateIds[i]).
              setBackgroundColor((lo <= (i + 1)) && (hi >= (i + 1)) ? ci1 : ci2);
        }
    }


    /** Interface to implement callback handling when selection range changed */
    interface onStateChangeListener {
        /**
         * Called after any change to an item's data set.
         */
        void onStateChange();
        /**
         * Called for clicks on ACTION titles; id is the item's attr and pos is always 0.
         */
        void onItemClick(View view, int pos, long id);

    }

    /** Item options internal structure */
    public static class opt {
        public int type;
        public int icon;
        public int attr;
        public OptionsValue data;
        public String name;

        opt(int type, String name, int icon, int attr, OptionsValue data) {
            this.type = type;
            this.name = name;
            this.icon = icon;
            this.attr = attr;
            this.data = data;
        }
    }


    /** Handle click events for rate controls and interface callback */
    private class onClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // The parent must contain all five rate boxes, since updateRateView looks them up from
            // it.
            ViewGroup vg = (ViewGroup) v.getParent();
            opt item = (opt) v.getTag();
            switch (v.getId()) {
                case R.id.item_rate1:
                    updateOnAction(vg, item.data, 1);
                    break;
                case R.id.item_rate2:
                    updateOnAction(vg, item.data, 2);
                    break;
                case R.id.item_rate3:
                    updateOnAction(vg, item.data, 3);
                    break;
                case R.id.item_rate4:
                    updateOnAction(vg, item.data, 4);
                    break;
                case R.id.item_rate5:
                    updateOnAction(vg, item.data, 5);
                    break;
                default:
                    // Any view other than a rate box reports the item's attr as its id.
                    if (onStateChangeCallback != null) { onStateChangeCallback.onItemClick(v, 0, item.attr); }
                    break;
            }
        }
    }


    /** Implement seek bar callback */
    private class onSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onProgressChanged(SeekBar skb, int val, boolean finish) {
            TextView txtValue = (TextView) ((ViewGroup)skb.getParent()).findViewById(R.id.item_value);
            opt item = (opt) skb.getTag();
            // Only a user's change is taken: setMax and setProgress while a recycled row is bound
            // must not write the new item.
            if (!finish) { return; }
            // The data set follows every step of a drag and the label is refreshed each time.
            item.data.setIndex(val);
            txtValue.setText(item.data.getStatus());
        }

        @Override public void onStartTrackingTouch(SeekBar skb) {
            ;
        }

        @Override public void onStopTrackingTouch(SeekBar skb) {
            // onStateChange fires once when the touch ends, not per step.
            if (onStateChangeCallback != null) { onStateChangeCallback.onStateChange(); }
        }
    }


    /** Implement on rating change callback */
    private class onRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
        @Override public void onRatingChanged(RatingBar rtb, float rate, boolean changed) {
            opt item = (opt) rtb.getTag();
            // Only a user's change is taken: setRating while a recycled row is bound must not
            // write the new item.
            if (!changed) { return; }
            // The rating is rounded to tenths and the bar is set back from what data holds after
            // setValue: 3.46 stars is stored as 35 and shown as 3.5.
            item.data.setValue(Math.round(rate * 10.0f));
            rtb.setRating(item.data.getValue() * 0.1f);
            if (onStateChangeCallback != null) { onStateChangeCallback.onStateChange(); }
        }
    }
}
