/*
 * Dispatches clicks from list rows. The five rating views rate the row's option with 1 to 5
 * through ItemListAdapter.onRowChanged. Any other view goes to the adapter's change listener along
 * with the row kind. Each clicked view must carry its PlannerRow as its tag.
 */
package app.menu;

import android.view.View;
import android.view.ViewGroup;

import com.mideto.android.R;

public final class RatingClickListener implements View.OnClickListener {
    public final ItemListAdapter listAdapter;

    public RatingClickListener(ItemListAdapter itemListAdapter) {
        this.listAdapter = itemListAdapter;
    }

    @Override
    public void onClick(View view) {
        // The parent and tag are read before the switch. A view whose tag is not a PlannerRow
        // fails the cast, and a null tag fails when option or kind is read.
        ViewGroup parent = (ViewGroup) view.getParent();
        PlannerRow plannerRow = (PlannerRow) view.getTag();
        // The ids item_rate1 to item_rate5 set ratings 1 to 5 on the row's option, within the
        // clicked view's parent.
        switch (view.getId()) {
            
            case R.id.item_rate1:
                ItemListAdapter.onRowChanged(listAdapter, parent, plannerRow.option, 1);
                return;

            case R.id.item_rate2:
                ItemListAdapter.onRowChanged(listAdapter, parent, plannerRow.option, 2);
                return;

            case R.id.item_rate3:
                ItemListAdapter.onRowChanged(listAdapter, parent, plannerRow.option, 3);
                return;

            case R.id.item_rate4:
                ItemListAdapter.onRowChanged(listAdapter, parent, plannerRow.option, 4);
                return;

            case R.id.item_rate5:
                ItemListAdapter.onRowChanged(listAdapter, parent, plannerRow.option, 5);
                return;

            default:
                // With no change listener set, clicks on views other than the rating views are
                // ignored.
                PlannerListener plannerListener = this.listAdapter.changeListener;
                if (plannerListener != null) {
                    plannerListener.onRowClick(view, plannerRow.kind);
                    return;
                }
                return;
            }
        }
    }
