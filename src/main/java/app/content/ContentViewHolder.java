/*
 * Caches the child views of one list row. The layout id passed in decides which views are looked
 * up. Any field that a layout does not bind stays null, so binding code may only use the fields
 * that belong to the row's layout.
 */
package app.content;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mideto.android.R;

/** View holder for the item layouts of the content list. */
public final class ContentViewHolder extends RecyclerView.ViewHolder {
	public final View rootView;
	
	public ImageView image, marker, more, stars;
	public TextView title, value;
	public TextView rate, votes, phone, address, reply;
	public TextView user, date, owner, helpful;
	public Button dial, edit, web, navigate;
	public LinearLayout rating;
	public RecyclerView recyclerView;

	/**
	 * layoutId must be the layout the view was inflated from. If a layout lacks an id being looked
	 * up, findViewById returns null for that field.
	 */
	public ContentViewHolder(@NonNull View view, @LayoutRes int layoutId) {
		super(view);

		rootView = view;
		switch (layoutId) {
			case R.layout.user_content_camp:
				marker = view.findViewById(R.id.user_content_marker);
				title = view.findViewById(R.id.user_content_title);
				phone = view.findViewById(R.id.user_content_phone);
				stars = view.findViewById(R.id.user_content_stars);
				votes = view.findViewById(R.id.user_content_votes);
				rate = view.findViewById(R.id.user_content_rates);
				address = view.findViewById(R.id.user_content_address);
				dial = view.findViewById(R.id.user_content_dial);
				web = view.findViewById(R.id.user_content_web);
				edit = view.findViewById(R.id.user_content_edit);
				navigate = view.findViewById(R.id.user_content_navigate);
				rating = view.findViewById(R.id.user_content_rating);
				break;
			// The photos layout binds only its nested recycler, so title and value stay null.
			case R.layout.user_content_photos:
				recyclerView = view.findViewById(R.id.user_content_recycler);
				break;
			// With no break, weather binds its recycler and then falls into default, which also
			// binds title and value.
			case R.layout.user_content_weather:
				recyclerView = view.findViewById(R.id.user_content_recycler);
			// Every layout without its own case label binds only title and value. Because Java
			// matches case labels whatever their position, the cases after default are still
			// reached directly.
			default:
				title = view.findViewById(R.id.user_content_title);
				value = view.findViewById(R.id.user_content_value);
				break;
			// The photo layout binds an image and a value caption but no title.
			case R.layout.user_content_photo3:
				image = view.findViewById(R.id.user_content_image);
				value = view.findViewById(R.id.user_content_value);
				break;
			// The review layout binds the fields for author, date, rating, body, owner reply,
			// helpful count, stars and the overflow "more" icon.
			case R.layout.user_content_review:
				user = view.findViewById(R.id.user_content_user);
				date = view.findViewById(R.id.user_content_date);
				rate = view.findViewById(R.id.user_content_rate);
				title = view.findViewById(R.id.user_content_title);
				value = view.findViewById(R.id.user_content_value);
				owner = view.findViewById(R.id.user_content_owner);
				reply = view.findViewById(R.id.user_content_reply);
				helpful = view.findViewById(R.id.user_content_helpful);
				stars = view.findViewById(R.id.user_content_stars);
				more = view.findViewById(R.id.user_content_more);
				break;
		}
	}
}
