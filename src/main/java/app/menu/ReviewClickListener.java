/*
 * Routes clicks on the write-review screen. The submit button submits, and both the ratable switch
 * and its label toggle the ratable state.
 */
package app.menu;

import android.view.View;

import com.mideto.android.R;
import com.mideto.android.WriteReviewActivity;

/**
 * Click handler for submission, switch and text
 */
public final class ReviewClickListener implements View.OnClickListener
{
	public final WriteReviewActivity activity;

	public ReviewClickListener(WriteReviewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.write_review_ratable_text:
				// Tapping the label flips the switch itself, then falls through so that both paths
				// run the same toggleRatable call.
				activity.ratableSwitch.setChecked(!activity.ratableSwitch.isChecked());
			case R.id.write_review_ratable_switch:
				activity.toggleRatable();
				break;
			case R.id.write_review_submit:
				activity.submitReview();
				break;
		}
	}
}
