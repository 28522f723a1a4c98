package app.menu;

import android.view.View;

/**
 * Handle the Next button click to display the next listing page
 */
public final class IncrementClickListener implements View.OnClickListener
{
	public final PlaceListAdapter owner;

	public IncrementClickListener(PlaceListAdapter owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		owner.loadPage(owner.page + 1);
	}
}
