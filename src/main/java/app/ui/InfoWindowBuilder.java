/*
 * Creates a fresh info-window view for each call from a marker's park. It fills the view from the
 * park, the distance text and the coupon cache, and can start a deal fetch whose result only a
 * later call will show.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.mideto.android.R;

import java.util.ArrayList;
import java.util.Collections;

import app.api.model.Deal;
import app.auth.SearchOptions;
import app.coupon.CouponCache;
import app.data.ParkCatalog;
import app.fenlenix.Park;
import app.images.ImageFetcher;

/** Builds the body of a park marker's info window (layout info_window). */
public final class InfoWindowBuilder {

    /**
     * Campgrounds (types under 32) show their picture, stars, price and review count; other places
     * only their title and address. The address line ends with the distance text when there is
     * one. A cached deal shows in the coupon line; without one, and with a request, the park's deal
     * is fetched, to show the next time the window opens (the map draws a window once).
     */
    public static View createInfoView(Activity activity, Marker marker, Park park, ImageFetcher imageLoader,
                                      String distanceText, String userId, SearchOptions request) {
        // The view is inflated without a parent because the map draws it itself and never adds it
        // to a layout.
        View view = activity.getLayoutInflater().inflate(R.layout.info_window, null);
        boolean ratable = park.type < 32;
        ImageView picture = view.findViewById(R.id.info_window_picture);
        String imageUrl = park.getImageUrl(activity);
        // A picture needs all three conditions: a campground, an image loader, and a non-empty
        // address. Otherwise its slot is removed so it takes no space.
        if (ratable && imageLoader != null && !imageUrl.isEmpty()) {
            imageLoader.loadImage(imageUrl, picture);
        } else {
            picture.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.info_window_title)).setText(park.title);
        ImageView stars = view.findViewById(R.id.info_window_stars_image);
        TextView rates = view.findViewById(R.id.info_window_rates);
        TextView text = view.findViewById(R.id.info_window_text);
        if (ratable) {
            stars.setImageResource(ParkCatalog.starIcon(park.stars));
            rates.setText(park.getPriceLevel());
            // The rating and the review count are joined into one line by the combine_with_dash
            // string resource.
            text.setText(activity.getString(R.string.combine_with_dash, park.getRatingText(), park.getReviewCountText()));
        } else {
            stars.setVisibility(View.GONE);
            rates.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
        // The label gets less room as the distance text grows: 7 characters leave 35.
        String label = park.buildLabel(42 - distanceText.length());
        ((TextView) view.findViewById(R.id.info_window_address)).setText(
                distanceText.isEmpty() ? label : label + " - " + distanceText);
        // With an empty distance text the label may use up to 42 characters and no dash is added.
        TextView coupon = view.findViewById(R.id.info_window_coupon);
        // The cache is opened for this user on each call; a deal it holds for the park is shown
        // right away.
        CouponCache cache = new CouponCache(activity, userId);
        Deal deal = cache.getDeal(park.pkId);
        if (deal != null) {
            // The deal's image field is shown as the coupon line's text, together with the deal's
            // own text and background colours.
            coupon.setText(deal.image);
            coupon.setTextColor(deal.textColor);
            coupon.setBackgroundColor(deal.backgroundColor);
        } else {
            coupon.setVisibility(View.GONE);
            if (ratable && request != null) {
                // The request covers only this one park, and nothing is fetched for
                // non-campgrounds or when no search options are passed.
                cache.load(new ArrayList<>(Collections.singletonList(park.pkId)), request, false, null);
            }
        }
        return view;
    }
}
