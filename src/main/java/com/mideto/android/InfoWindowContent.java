/*
 * Builds the view for a map marker's info window from an item. Ratable items get a full layout
 * with photo, title, stars, rates, votes, location text and deals. A DealAgent then updates that
 * one item's deals and shows the marker's window again when it finishes. Other items get a compact
 * layout with a title and the location text. A second overload builds the compact layout with only
 * a title.
 */
package com.mideto.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.mideto.android.common.DealAgent;
import com.mideto.android.database.itemdata;
import com.mideto.android.util.ImageFetcher;

import java.util.Collections;

public class InfoWindowContent {

	public static View getInfoWindow(Activity activity, final Marker marker, itemdata item, ImageFetcher mImageFetcher, String distance) {
        // Puts the getCitySate text in front of the distance when it is not empty. The argument
        // gets smaller as the distance text gets longer: a 6-character distance such as "1.5 mi"
        // passes 36.
        String address = item.getCitySate(42 - distance.length());
        if (!address.isEmpty())
            distance = address + " - " + distance;

        View infoWindowView;
        if (item.isRatable()) {
            infoWindowView = activity.getLayoutInflater().inflate(R.layout.info_window, null);

            ImageView photo = (ImageView)infoWindowView.findViewById(R.id.info_window_picture);
            // The photo shows only when an image fetcher exists and the item has at least one
            // image. Otherwise it is set to GONE and takes no space in the layout.
            if (mImageFetcher != null && item.getImageCount() > 0) {
                photo.setVisibility(View.VISIBLE);
                photo.setTag(marker);
                mImageFetcher.loadImage(item.getImageUrl(activity.getBaseContext(), 0), photo);
            } else
                photo.setVisibility(View.GONE);

            TextView Title = (TextView) infoWindowView.findViewById(R.id.info_window_title);
            Title.setText(item.getShortTitle());
            ImageView Stars = (ImageView) infoWindowView.findViewById(R.id.info_window_stars_image);
            Stars.setImageResource(item.getStarsImage());
            TextView Rates = (TextView) infoWindowView.findViewById(R.id.info_window_rates);
            Rates.setText(item.getRates());
            TextView StarsText = (TextView) infoWindowView.findViewById(R.id.info_window_text);
            StarsText.setText(activity.getString(R.string.combine_with_dash, item.getStars(), item.getVotes()));
            TextView Address = (TextView) infoWindowView.findViewById(R.id.info_window_address);
            Address.setText(distance);
            TextView Coupon = (TextView) infoWindowView.findViewById(R.id.info_window_coupon);
            // A new DealAgent fills the rates and coupon views now. Its update call then asks for
            // deals for this single item id.
            DealAgent agent = new DealAgent(activity.getBaseContext());
            agent.setDeals(Rates, Coupon, item);
            // Google Maps draws an info window as a snapshot, so the callback calls showInfoWindow
            // again to redraw it with the updated deal views. The null check skips this when no
            // marker was given.
            agent.update(Collections.singletonList(item.PkId), new DealAgent.onPostExecuteListener() {
                @Override
                public void onPostExecute() {
                    if (marker != null)
                        marker.showInfoWindow();
                }
            });
        } else {
            // Items that are not ratable use the store layout, showing the full title and the
            // combined location and distance text.
            infoWindowView = activity.getLayoutInflater().inflate(R.layout.info_window_store, null);

            TextView Title = (TextView) infoWindowView.findViewById(R.id.info_window_store_title);
            Title.setText(item.getTitle());
            TextView Details = (TextView) infoWindowView.findViewById(R.id.info_window_store_details);
            Details.setText(distance);
        }

        return infoWindowView;
    }

    /**
     * This title-only version reuses the store layout and hides the details line.
     */
    public static View getInfoWindow(Activity activity, String title) {
        View infoWindowView = activity.getLayoutInflater().inflate(R.layout.info_window_store, null);

        TextView Title = (TextView)infoWindowView.findViewById(R.id.info_window_store_title);
        TextView Details = (TextView)infoWindowView.findViewById(R.id.info_window_store_details);
        Title.setText(title);
        Details.setVisibility(View.GONE);

        return infoWindowView;
    }
	
}
