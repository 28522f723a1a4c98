/*
 * Feeds the detail pager from the activity's item set. The page count follows the item list, and
 * each page is a new fragment built only from its arguments, so the pager can destroy and rebuild
 * pages freely.
 */
package app.menu;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.fenlenix.Park;

import com.mideto.android.DetailViewActivity;

/**
 * One PlaceDetailFragment per park of the activity's result set, with the arguments the fragment
 * reads: "options", "id" and "item". The old-style constructor keeps the user-visible hint that
 * DetailViewActivity.getVisibleFragment relies on.
 */
public final class DetailPagerAdapter extends FragmentStatePagerAdapter {
    public final DetailViewActivity activity;

    public DetailPagerAdapter(DetailViewActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The count is read live from the list, so any change to the list must be followed by
        // notifyDataSetChanged or the pager and the list disagree.
        return activity.itemSet.items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Every item at this position must be a Park; any other type throws a ClassCastException
        // here.
        Park park = (Park) activity.itemSet.items.get(position);
        Bundle args = new Bundle();
        args.putParcelable("options", activity.itemSet.settings);
        args.putInt("id", park.pkId);
        args.putParcelable("item", park);
        // FragmentStatePagerAdapter keeps only the pages near the current one. It calls this again
        // for a page that comes back into range, which is why all state travels in the arguments
        // bundle.
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
