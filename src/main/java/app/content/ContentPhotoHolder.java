/*
 * Holds the views of one photo tile. Any id missing from the inflated layout leaves its field
 * null, which PhotoGridAdapter checks before use.
 */
package app.content;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideto.android.R;

public final class ContentPhotoHolder
        extends RecyclerView.ViewHolder {

    public final View itemView;
    public final ImageView image;
    public final ImageView moreButton;
    public final TextView valueView;
    public final TextView titleView;

    public ContentPhotoHolder(View view) {
        super(view);
        itemView = view;
        image = view.findViewById(R.id.user_content_image);
        moreButton = itemView.findViewById(R.id.user_content_more);
        valueView = itemView.findViewById(R.id.user_content_value);
        titleView = itemView.findViewById(R.id.user_content_title);
    }
}
