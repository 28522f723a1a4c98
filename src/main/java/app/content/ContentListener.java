package app.content;

import android.view.View;

import app.api.model.PlaceMeta;
import app.api.model.Review;

/**
 * The host implements this to receive place loads, item clicks and review menu requests.
 */
public interface ContentListener {
	void onDataLoaded(PlaceMeta place);
	
	void onItemClick(View view, int position);

	void onItemMenu(View view, Review review);
}
