package app.menu;

import android.view.View;
import android.view.ViewGroup;

import com.mideto.android.R;

/**
 * One listener for the five rating views and for the rest of the row. Every view's tag must be a
 * PlannerRow.
 */
public final class RatingClickListener implements View.OnClickListener {
    public final ItemListAdapter holder;

    public RatingClickListener(ItemListAdapter itemListAdapter) {
        this.holder = itemListAdapter;
    }

    @Override
    public void onClick(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        PlannerRow plannerRow = (PlannerRow) view.getTag();
        int rating;
        // The ids item_rate1 to item_rate5 set ratings 1 to 5 on the row's location, within the
        // clicked view's parent.
        switch (view.getId()) {
            
            case R.id.item_rate1:
                rating = 1;
                ItemListAdapter.onRowChanged(holder, parent, plannerRow.option, rating);
                return;

            case R.id.item_rate2:
                rating = 2;
                ItemListAdapter.onRowChanged(holder, parent, plannerRow.option, rating);
                return;

            case R.id.item_rate3:
                rating = 3;
                ItemListAdapter.onRowChanged(holder, parent, plannerRow.option, rating);
                return;

            case R.id.item_rate4:
                rating = 4;
                ItemListAdapter.onRowChanged(holder, parent, plannerRow.option, rating);
                return;

            case R.id.item_rate5:
                rating = 5;
                ItemListAdapter.onRowChanged(holder, parent, plannerRow.option, rating);
                return;

            default:
                // Any other view forwards the click with the row's kind. Nothing happens if no row
                // listener is set.
                PlannerListener plannerListener = this.holder.changeListener;
                if (plannerListener != null) {
                    plannerListener.onRowClick(view, plannerRow.kind);
                    return;
                }
                return;
            }
        }
    }
