package app.content;

import android.view.View;

import app.api.model.PlaceMeta;
import app.api.model.Review;

/**
 * The host implements this to receive photo taps, item clicks and review menu requests.
 */
public interface ContentListener {
	void onPhotoClick(PlaceMeta photos);
	
	void onItemClick(View view, int id);

	void onItemMenu(View view, Review review);
}
