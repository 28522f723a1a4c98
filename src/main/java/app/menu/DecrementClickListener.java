package app.menu;

import android.view.View;

/**
 * Handle the back button click to display the previous listing page
 */
public final class DecrementClickListener implements View.OnClickListener
{
	public final PlaceListAdapter owner;

	public DecrementClickListener(PlaceListAdapter owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		// Steps back one page, for example from page 3 to page 2.
		owner.loadPage(owner.page - 1);
	}
}
