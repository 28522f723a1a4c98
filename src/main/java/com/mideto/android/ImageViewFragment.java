/*
 * Shows one image inside the pager. The item id, position and pictures arguments become a URL
 * through Config.getImageUrl, and the shared ImageFetcher loads it into the view. Work on that
 * view is cancelled when the fragment is destroyed.
 */
package com.mideto.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mideto.android.common.Common;
import com.mideto.android.common.Config;
import com.mideto.android.util.ImageFetcher;

/**
 * Fragment retrieves image by item id and position
 *
 * Extras: id - item id, position - image position, pictures - item pictures
 * Fragment layout: image_view_fragment
 * Fragment view IDs: image_view_picture - image view
 */
public class ImageViewFragment extends Fragment {
    private ImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_view_fragment, container, false);
        ImageFetcher mImageFetcher = Common.getImageFetcher(getActivity());
        // Without arguments the fragment asks for position 0 of item 0 with an empty pictures
        // string.
        int id = 0;
        int pos = 0;
        String pictures = "";
        if (getArguments() != null) {
            id = getArguments().getInt("id");
            pos = getArguments().getInt("position");
            pictures = getArguments().getString("pictures");
        }
        image = (ImageView) root.findViewById(R.id.image_view_picture);
        // If no fetcher is available, the image view stays empty.
        if (mImageFetcher != null) { mImageFetcher.loadImage(Config.getImageUrl(getActivity().getBaseContext(), id, pos, pictures), image); }
        return root;
    }

    @Override
    public void onDestroy() {
        // image is null if onCreateView never ran, so there is only work to cancel when the view
        // was created.
        if (image != null) {
            ImageFetcher.cancelWork(image);
        }
        super.onDestroy();
    }
}
