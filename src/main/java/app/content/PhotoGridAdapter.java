/*
 * Shows the photos of one PlaceMeta as a single-layout list, mostly as the nested strip inside
 * ContentAdapter rows. Each tile finds its Photo in metaById through the hash of its code, which
 * drives the gray spam look, the more button and the date and helpful line; the image itself loads
 * from the code alone. Clicks go to the listener it was given, with the PlaceMeta and position
 * stored as tags, so ContentAdapter.onClick can open the photo.
 */
package app.content;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mideto.android.R;

import app.images.ImageFetcher;
import app.images.HttpTask;
import app.images.ImageLoader;


import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.api.model.Photo;
import app.api.model.PlaceMeta;

public final class PhotoGridAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each colour channel becomes 0.2 × (R + G + B) and alpha is unchanged, so pure red 255 turns
     * into gray 51 on all three channels: dimmer and without colour.
     */
    public static final ColorMatrixColorFilter GRAYSCALE_FILTER = new ColorMatrixColorFilter(new float[]{
            0.2f, 0.2f, 0.2f, 0.0f, 0.0f,
            0.2f, 0.2f, 0.2f, 0.0f, 0.0f,
            0.2f, 0.2f, 0.2f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

    public final Context context;
    public final ImageFetcher imageLoader;
    public final PlaceMeta photos;
    /**
     * Every item uses this one layout, so there is only one view type.
     */
    public int viewType;
    public final View.OnClickListener clickListener;
    /**
     * Stays 0 unless set from outside; a positive value makes every tile a square of that many
     * pixels.
     */
    public int itemSize;

    public PhotoGridAdapter(Context context, ImageFetcher imageLoader,
                            int layout, PlaceMeta photos,
                            View.OnClickListener onClickListener) {
        this.context = context;
        this.imageLoader = imageLoader;
        viewType = layout;
        this.photos = photos;
        clickListener = onClickListener;
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return photos.getCount();
    }

    @Override
    public final long getItemId(int position) {
        // The id is the hash of the photo code, so two identical codes would give the same id.
        return photos.getCodeAt(position).hashCode();
    }

    @Override
    public final int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ContentPhotoHolder(inflater.inflate(viewType, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContentPhotoHolder h = (ContentPhotoHolder) holder;
        // metaById is keyed by the same code hash; a null map or a missing entry leaves photo
        // null, and the tile then shows no more button and no date line.
        Photo photo = photos.metaById != null ?
                (Photo) photos.metaById.get(photos.getCodeAt(position).hashCode()) : null;
        boolean spam = photo != null && photo.status == -1;
        if (itemSize > 0) {
            ViewGroup.LayoutParams params = h.itemView.getLayoutParams();
            params.height = params.width = itemSize;
            h.image.requestLayout();
        }
        h.image.setTag(R.id.photos, photos);
        h.image.setTag(R.id.position, position);
        h.image.setOnClickListener(clickListener);
        h.image.setColorFilter(spam ? GRAYSCALE_FILTER : null);
        if (h.moreButton != null) {
            h.moreButton.setTag(R.id.photos, photos);
            h.moreButton.setTag(R.id.position, position);
            h.moreButton.setOnClickListener(clickListener);
            h.moreButton.setVisibility(photo != null && !photo.edited ?
                    View.VISIBLE : View.GONE);
        }
        if (h.valueView != null)
            if (photo != null) {
                String date = photo.date;
                int voted = photo.helpfulCount;
                // The line shows when the photo has helpful votes or a date. With 3 votes it holds
                // the formatted date, a newline and the photos_helpful text for 3.
                if (voted != 0 || date != null && !date.isEmpty()) {
                    try {
                        date = DateFormat.format("d MMMM yyyy",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date)).toString();
                    } catch (ParseException ex) {
                        // keep the unparsed text
                    }
                    h.valueView.setText(voted != 0 ? new StringBuilder(date).append("\n")
                            .append(context.getString(R.string.photos_helpful, voted)).toString() : date);
                    h.valueView.setVisibility(View.VISIBLE);
                } else
                    h.valueView.setVisibility(View.GONE);
            } else
                h.valueView.setVisibility(View.GONE);
        if (h.titleView != null)
            h.titleView.setVisibility(spam ? View.VISIBLE : View.GONE);
        String code = photos.getCodeAt(position);
        String url = context.getString(R.string.url_images, photos.placeId, code);
        imageLoader.loadImage(url, h.image);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ContentPhotoHolder h = (ContentPhotoHolder) holder;
        if (h.image != null) {
            HttpTask task = ImageLoader.getTask(h.image);
            if (task != null)
                task.cancel();
            h.image.setImageBitmap(null);
        }
    }
}
