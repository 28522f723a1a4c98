/*
 * After each edit, shows the review text's current length against a fixed limit of 1000, formatted
 * with the combine_with_slash string. The two earlier callbacks do nothing.
 */
package app.menu;

import android.text.Editable;
import android.text.TextWatcher;

import com.mideto.android.R;
import com.mideto.android.WriteReviewActivity;

/**
 * Text Change Listener for Text Character Counter
 */
public final class ReviewCharCounter implements TextWatcher
{
	public final WriteReviewActivity activity;

	public ReviewCharCounter(WriteReviewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		activity.charCountText.setText(activity.getString(R.string.combine_with_slash, activity.reviewText.getText().length(), 1000));
	}
}
