/*
 * Feeds a GridView with one square ImageView per image of an itemdata, and asks the shared
 * ImageFetcher to load each image URL into its cell. The count and the URLs come from the item
 * through getCount and getItem, not from the ArrayAdapter's own list.
 */
package com.mideto.android;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mideto.android.common.Common;
import com.mideto.android.database.itemdata;
import com.mideto.android.util.ImageFetcher;

/**
 * Image adapter to manage images as GridView
**/
public class ImageGridAdapter extends ArrayAdapter {
    private Context context;
    private int side;
    private itemdata item;
    private ImageFetcher mImageFetcher;

    public ImageGridAdapter(FragmentActivity ctx, itemdata item, int side) {
        // Layout resource 0 and no backing list are passed because getView inflates its own layout
        // and getCount and getItem read the item.
        super(ctx, 0);
        this.context = ctx.getBaseContext();
        this.mImageFetcher = Common.getImageFetcher(ctx);
        this.item = item;
        this.side = side;
    }

    @Override
    public int getCount() {
        return item.getImageCount();
    }

    @Override
    public String getItem(int pos) {
        return item.getImageUrl(context, pos);
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ImageView imgPicture;
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.image_grid_item, parent, false);
        }
        imgPicture = (ImageView) view.findViewById(R.id.image_grid_item_picture);
        imgPicture.requestLayout();
        // The size is set on every bind, recycled cells included, so each cell keeps the side
        // computed by the activity.
        imgPicture.getLayoutParams().height = side;
        imgPicture.getLayoutParams().width = side;
        // getItem builds the URL for this position, so a recycled cell is given the image for its
        // new position.
        mImageFetcher.loadImage(getItem(pos), imgPicture);
        return view;
    }
}
