/*
 * Keeps the detail activity's current item in step with the pager, on the activity's shared item
 * set, whenever the user swipes to another park.
 */
package app.menu;

import androidx.viewpager.widget.ViewPager;

import com.mideto.android.DetailViewActivity;

/**
 * Page changes of the detail pager: the view action of the old park ends, the new park becomes
 * the current item (title, favorite state, menu) and its view action starts.
 */
public final class DetailPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final DetailViewActivity activity;

    public DetailPageChangeListener(DetailViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // The end call comes before the position moves and the start call comes after the
        // selection, so each call pairs with the park that is current at that moment.
        activity.updateAppIndex(false);
        activity.itemSet.setPosition(position);
        activity.selectItem(position);
        activity.invalidateOptionsMenu();
        activity.updateAppIndex(true);
    }
}
