/*
 * Shows the detail screen for one place item: its header fields, a photo gallery, an optional
 * weather strip, extra info sections, deals, and a list of reviews or comments fetched from the
 * server. onCreateView builds the view and picks a rated or store layout from item.isRatable(). It
 * also drives a four-value review state that is saved with the item and weather, so a recreated
 * fragment either reuses item.getReviews() or restarts the request. LoadReviews hands the server
 * response to parseReviews, which updates the item and database, rebuilds the gallery, reviews and
 * info, and ends in addReviewStatus, which refreshes header widgets from the shared fields
 * defeature, connection and reviewed. All clicks route through one clickListener that starts other
 * activities; those started for result trigger a delayed refresh when they return OK, and onPause
 * posts the rating bar's value when it changed.
 */
package com.mideto.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.common.Common;
import com.mideto.android.common.Config;
import com.mideto.android.common.DealAgent;
import com.mideto.android.common.Review;
import com.mideto.android.common.ServerAccess;
import com.mideto.android.common.UserPreferences;
import com.mideto.android.database.dbsearch;
import com.mideto.android.database.itemdata;
import com.mideto.android.util.ImageFetcher;
import com.mideto.android.weather.WeatherForecast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailViewFragment extends Fragment {
	private static final String TAG = "DetailViewFragment";

    /**
     * States of the review request; state holds one of them and is saved in onSaveInstanceState so
     * onCreateView can resume, reuse or restart the request.
     */
    private static final int REVIEW_STATE_INITIAL = 0;
    private static final int REVIEW_STATE_LOADING = 1;
    private static final int REVIEW_STATE_FAILURE = 2;
    private static final int REVIEW_STATE_LOADED = 3;

	/**
	 * Bit flags combined in defeature: a set bit turns the matching feature off where this class
	 * tests it, e.g. DEFEATURE_REVIEW hides the write-review button and DEFEATURE_BROWSER sends
	 * browser=false to the web view. They are powers of two so they combine with |.
	 */
	private static final int DEFEATURE_REVIEW = 1;
	private static final int DEFEATURE_RATING = 2;
	private static final int DEFEATURE_PICTURE = 4;
	private static final int DEFEATURE_BROWSER = 8;
	private static final int DEFEATURE_EDIT = 16;
	private static final int DEFEATURE_MESSAGE = 32;
	private static final int DEFEATURE_ASK2UPD = 64;

	/**
	 * Shared request code for the edit, upload and write-review screens; onActivityResult reloads
	 * reviews when any of them returns RESULT_OK.
	 */
	private static final int REQUEST_CODE_REFRESH = 5001;

	private DealAgent agent;
	private UserPreferences up;
	private ImageFetcher mImageFetcher;
	private SwipeRefreshLayout swiper;
	private WeatherForecast weather;
	private View.OnClickListener onclick;
	private dbsearch db;
	private AppCompatActivity activity;
	private itemdata item;
	private ViewGroup view;
	private ArrayList<ImageView> images;
	/**
	 * Self reference read by async callbacks and delayed runnables, which check
	 * detailView.isAdded() before touching views.
	 */
	private DetailViewFragment detailView = this;

	private int state;
	/**
	 * Last popup opened by showPopUp; the popup button handlers dismiss it after acting.
	 */
	protected PopupWindow popup;

	/**
	 * Set to 7 (review, rating and picture bits) in onCreateView so those features stay off until
	 * parseReviews replaces it with the server's value.
	 */
	private int defeature;
	/**
	 * Your own rating in tenths of a star: 35 is shown as 3.5 stars by addReviewStatus and
	 * compared with the rating bar in onPause.
	 */
	private int yourRating = 0;
	/**
	 * Becomes true once any parsed review is editable by the user, which disables the write-review
	 * button; parseReviews only ORs into it, and only onCreateView resets it.
	 */
	private boolean reviewed;
	/**
	 * True for items that cannot be rated; it hides the picture and rating views and swaps review
	 * texts for comment texts.
	 */
	private boolean storeLayout;
	/**
	 * String resource ids for the review list messages, chosen in onCreateView to match the
	 * layout.
	 */
	private int statusEmpty;
	private int statusError;
	private int statusLoading;

	/**
	 * False until the first successful parse; gates isEditable and, while a load is pending, the
	 * website button.
	 */
	public boolean connection;
	/**
	 * Reference position from the arguments; used for the item distance and passed on to the web
	 * view and directions screens.
	 */
	private double lat;
	private double lng;
	private String distance;

	/**
	 * Public list of secondary positions built from the locations array in parseReviews; only Lat,
	 * Lng and Title are set on each entry.
	 */
	public ArrayList<itemdata> locationItems = new ArrayList<>();

	/**
	 * Saves the review state with the item, which holds the last response through setReviews, so a
	 * LOADED fragment can rebuild without a new request.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("state", state);
		savedInstanceState.putParcelable("item", item);
		savedInstanceState.putParcelable("weather", weather);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = (ViewGroup) inflater.inflate(R.layout.detail_view_fragment,
				container, false);

		// Kept as a field because helpers use it as the context for new views and for
		// overridePendingTransition.
		activity = (AppCompatActivity) getActivity();

		// Initialize member variables
		connection = false;
		defeature = DEFEATURE_REVIEW | DEFEATURE_RATING | DEFEATURE_PICTURE;

		mImageFetcher = Common.getImageFetcher(activity);
		db = Common.getRvparksDatabase(activity);
		up = Common.getUserPreferences(activity);

		// Arguments supply the item and the reference point; the item's distance is computed here
		// and formatted once into distance, which addExtraInfo shows under the Distance header.
		if (getArguments() != null) {
			item = getArguments().getParcelable("item");

			lat = getArguments().getDouble("lat");
			lng = getArguments().getDouble("lng");

			item.setDistance(lat, lng);

			distance = item.getDistance(up.speed.getValue(), up.dtlDst.getValue(), up.metric.bool());
		}

		// A saved instance overrides the argument item, so changes made by parseReviews (pictures,
		// JSON updates, cached reviews) survive recreation; the restored weather object is still
		// set up and run again below when forecasts are on.
		if (savedInstanceState != null) {
			weather = savedInstanceState.getParcelable("weather");
			item = savedInstanceState.getParcelable("item");
			state = savedInstanceState.getInt("state");
		} else {
			weather = new WeatherForecast();
			state = REVIEW_STATE_INITIAL;
		}

		storeLayout = !item.isRatable();
		reviewed = false;

		if (storeLayout) {
			view.findViewById(R.id.detail_view_pictures_layout).setVisibility(View.GONE);
			view.findViewById(R.id.detail_view_rating_layout).setVisibility(View.GONE);
			view.findViewById(R.id.detail_view_gallery).setVisibility(View.GONE);
			view.findViewById(R.id.detail_view_gallery_header).setVisibility(View.GONE);
			view.findViewById(R.id.detail_view_see_pictures).setVisibility(View.GONE);

			((TextView) view.findViewById(R.id.detail_view_reviews_header)).setText(R.string.header_comments);
			((Button) view.findViewById(R.id.detail_view_write_review)).setText(R.string.button_write_comment);

			statusEmpty = R.string.comments_empty;
			statusError = R.string.comments_parsing_error;
			statusLoading = R.string.comments_loading;
		} else {

			// The weather strip appears only when the forecast preference is above zero; that same
			// value is handed to setWeatherForecastItems.
			if (up.forecast.getValue() > 0) {
				view.findViewById(R.id.detail_view_weather_header).setVisibility(View.VISIBLE);
				view.findViewById(R.id.detail_view_weather_layout).setVisibility(View.VISIBLE);

				weather.setAPIKey(up.getWeatherProviderAPIkey());
				weather.setTimeZone(item.TimeZone, item.DayLight);
				weather.setData(up.temperature.bool(), item.getLatLng());
				weather.setProvider(up.provider.getValue(), null);
				weather.setWeatherForecastItems(true, up.forecast.getValue());
				weather.setUserInterface(
						Common.getScreenWidthDp(activity, false, false),
						(LinearLayout) view.findViewById(R.id.detail_view_weather_layout),
						mImageFetcher);

				weather.run(new WeatherForecast.onWeatherForecastListener() {
					@Override
					public boolean onPostExecute() {
						//return true while the fragment is still attached
						return detailView != null && detailView.isAdded();
					}
				});
			}

			statusEmpty = R.string.reviews_empty;
			statusError = R.string.reviews_invalid;
			statusLoading = R.string.reviews_loading;
		}

		// One listener serves every clickable view here, including gallery images, review info
		// icons, popup buttons and info bodies, and dispatches on view id.
		onclick = new clickListener();

		view.findViewById(R.id.detail_view_dial_phone).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_goto_website).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_edit).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_navigate).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_see_pictures).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_add_picture).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_write_review).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_coupon).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_messenger).setOnClickListener(onclick);
		view.findViewById(R.id.detail_view_weather_layout).setOnClickListener(onclick);

		swiper = (SwipeRefreshLayout) view.findViewById(R.id.detail_view_swipe_refresh);
		swiper.setOnRefreshListener(new onRefreshListener());

		// Deal helper with preview off; parseReviews and addReviewStatus use it to fill the rates
		// text and coupon button.
		agent = new DealAgent(getContext());
		agent.setPreview(false);

		// The gallery is filled from the item's current pictures before reviews arrive;
		// parseReviews reloads it only if the server reports different pictures.
		loadImages();

		// A restored LOADING state shows the loading text and starts the request again. The
		// loading request dies with the old instance, because its result is dropped when
		// detailView is no longer added.
		switch (state) {
			// First start: show item fields with no server data, then move to LOADING before the
			// request so refresh() ignores swipes until it returns.
			case REVIEW_STATE_INITIAL:
				addExtraInfo(null);
				addReviewStatus(getString(statusLoading), false);
				state = REVIEW_STATE_LOADING;
				loadReviews();
				break;
			case REVIEW_STATE_LOADING:
				addExtraInfo(null);
				addReviewStatus(getString(statusLoading), false);
				loadReviews();
				break;
			// FAILURE shows the no-data text without retrying; a swipe or a returned RESULT_OK
			// calls refresh(), which retries from this state.
			case REVIEW_STATE_FAILURE:
				addExtraInfo(null);
				addReviewStatus(getString(R.string.reviews_no_data), true);
				break;
			// LOADED rebuilds everything from the cached response with no network call.
			case REVIEW_STATE_LOADED:
				parseReviews(item.getReviews());
		}

		return view;
	}

	/**
	 * Restarts the review request only from FAILURE or LOADED; FAILURE falls through to LOADED
	 * after swapping in the loading text. In INITIAL or LOADING nothing happens, so a swipe while
	 * a request runs starts no second one, and its spinner stays until that request's
	 * onPostExecute clears it.
	 */
	public void refresh() {
		switch (state) {
			case REVIEW_STATE_FAILURE:
				addReviewStatus(getString(statusLoading), false);
			case REVIEW_STATE_LOADED:
				swiper.setRefreshing(true);
				state = REVIEW_STATE_LOADING;
				loadReviews();
		}
	}

	/**
	 * Swipe gesture entry point; all logic lives in refresh().
	 */
	private class onRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			refresh();
		}
	}

	/**
	 * Rebuilds the gallery. It cancels pending fetches for the old image views, removes them, then
	 * adds one 150 dp square per picture, capped at 10. The views are kept in images in index
	 * order so a click can be mapped back to its picture position. Nothing happens when no image
	 * fetcher is available.
	 */
	public void loadImages() {
		if (mImageFetcher != null) {
			cancelAllImageWork();

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view_gallery);
			layout.removeAllViews();

			int size = Math.min(item.getImageCount(), 10);
			int side = Common.dpToPx(150);
			int margin = Common.dpToPx(2);

			images = new ArrayList<>(size);

			for (int i = 0; i < size; i++) {
				ImageView imageView = addImage(side, margin);

				imageView.setOnClickListener(onclick);

				// Index i selects the picture URL that the fetcher loads into this view.
				mImageFetcher.loadImage(item.getImageUrl(activity.getBaseContext(), i), imageView);

				images.add(imageView);
			}
		}
	}

	/**
	 * Appends one square image view to the gallery, with 2 dp margins on each side plus 10 dp
	 * extra below. Every image gets the same id gallery_image, which is why the click handler
	 * finds the position by identity in images.
	 */
	public ImageView addImage(int side, int margin) {
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view_gallery);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(side, side);
		layoutParams.setMargins(margin, margin, margin, margin + Common.dpToPx(10));

		ImageView imageView = new ImageView(activity);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setId(R.id.gallery_image);
		layout.addView(imageView);

		return imageView;
	}

	/**
	 * Starts an async read_review request for this user and item; the result arrives in
	 * LoadReviews.onPostExecute. The state field is not changed here.
	 */
	public void loadReviews() {
		LoadReviews loadReviews = new LoadReviews("read_review");
		loadReviews.setIds(up.userId, String.valueOf(item.getId()));
		loadReviews.execute();
	}

	/**
	 * Server request whose result drives the review state: null sets FAILURE and anything else
	 * LOADED. The raw text is stored on the item for later restores before parseReviews renders
	 * it.
	 */
	public class LoadReviews extends ServerAccess {

		public LoadReviews(String Command) {
			super(getActivity().getBaseContext(), Command, false);
		}

		@Override
		protected void onPostExecute(String result) {
			// Do this check first - in case async task still running when
			// context is gone
			if (detailView == null || !detailView.isAdded() || isCancelled()) {
				return;
			}

			// Stops the swipe spinner whether or not the request succeeded.
			swiper.setRefreshing(false);
			// Stored before parsing, so even a response that fails to parse is cached as LOADED
			// and will be parsed again after recreation.
			item.setReviews(result);
			state = result == null ? REVIEW_STATE_FAILURE : REVIEW_STATE_LOADED;

			detailView.parseReviews(result);
		}
	}

	/**
	 * Renders one server response into the screen. Order matters: defeature and the item fields
	 * are updated first so addExtraInfo and the final addReviewStatus see the new values. Null
	 * shows the no-data text; a message key shows the server text in place of reviews; a JSON
	 * error shows the parsing error text. A response with an empty reviews array ends with the
	 * empty text, while one with reviews passes null so the added rows stay.
	 */
	public void parseReviews(String Response) {
		if (Response == null) {
			addReviewStatus(getString(R.string.reviews_no_data), true);
			return;
		}

		// Cleared before parsing so a refresh does not append duplicate rows.
		clearReviews();

		try {
			JSONObject json = new JSONObject(Response);

			if (json.has("message")) {
				addReviewStatus(json.getString("message"), true);
				return;
			}

			// A missing key gives 0, which leaves every flagged feature on.
			defeature = json.has("defeature") ? json.getInt("defeature") : 0;

			// The gallery is rebuilt only when the picture list changed, avoiding a refetch of
			// every image on each refresh.
			if (!json.getString("pictures").equals(item.Pictures)) {
				item.Pictures = json.getString("pictures");
				loadImages();
			}

			// Merges the response into the item and persists it to the local database.
			item.updateWithJSON(json);
			db.updateDatabase(item, false);

			yourRating = json.getInt("yourRating");

			JSONArray reviews = json.getJSONArray("reviews");
			for (int i = 0; i < reviews.length(); i++) {
				Review review = new Review(reviews.getJSONObject(i));
				// Any editable review marks the user as having reviewed, which disables the
				// write-review button in addReviewStatus.
				reviewed |= review.edit;
				addReview(review);
			}

			// Locations are replaced on every successful parse.
			locationItems.clear();
			JSONArray locations = json.getJSONArray("locations");
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = locations.getJSONObject(i);

				itemdata tempItem = new itemdata();

				tempItem.Lat = location.getInt("lat");
				tempItem.Lng = location.getInt("lng");
				tempItem.Title = location.getString("title");

				locationItems.add(tempItem);
			}

			TextView txtRate = (TextView) view.findViewById(R.id.detail_view_rates);
			Button txtCoupon = (Button) view.findViewById(R.id.detail_view_coupon);

			// Deals embedded in the response are applied directly. Otherwise the item's stored
			// deals are shown at once and refreshed by an agent update, whose callback looks the
			// views up again and reapplies them.
			if (json.has("deals")) {
				JSONObject deals = json.getJSONObject("deals");

				agent.setPrice(txtRate, deals);
				agent.clsCoupon(txtCoupon);
				agent.setCoupon(txtCoupon, deals);
			} else {
				agent.setDeals(txtRate, txtCoupon, item);
				agent.update(Collections.singletonList(item.PkId), new DealAgent.onPostExecuteListener() {
					@Override
					public void onPostExecute() {
						TextView txtRate = (TextView) view.findViewById(R.id.detail_view_rates);
						Button txtCoupon = (Button) view.findViewById(R.id.detail_view_coupon);

						agent.setDeals(txtRate, txtCoupon, item);
					}
				});
			}

			// Now given the response, so server headers and values replace the placeholder
			// sections built at startup.
			addExtraInfo(json);

			// Set before addReviewStatus so the website button and isEditable see a live
			// connection.
			connection = true;

			addReviewStatus(reviews.length() == 0 ? getString(statusEmpty) : null, true);
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			addReviewStatus(getString(statusError), true);
		}
	}

	/**
	 * Removes every row from the review list, including a status text.
	 */
	public void clearReviews() {
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view_reviews);
		layout.removeAllViews();
	}

	/**
	 * Inflates one review row and appends it. Status -1 hides user, date, rate, title and reply
	 * and shows the spam text in gray. Otherwise the fields are filled, and an empty title or text
	 * and a missing reply are hidden. The info icon always carries the review as its tag so the
	 * click handler can open showPopUp for it.
	 */
	public void addReview(Review review) {
		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view_reviews);
		View reviewView = mInflater.inflate(R.layout.detail_view_review, null);

		TextView txtUser = (TextView) reviewView.findViewById(R.id.detail_view_review_username);
		TextView txtDate = (TextView) reviewView.findViewById(R.id.detail_view_review_date);
		TextView txtRate = (TextView) reviewView.findViewById(R.id.detail_view_review_rate);
		TextView txtTitle = (TextView) reviewView.findViewById(R.id.detail_view_review_title);
		TextView txtText = (TextView) reviewView.findViewById(R.id.detail_view_review_text);
		TextView txtReplyH = (TextView) reviewView.findViewById(R.id.detail_view_review_reply_title);
		TextView txtReplyB = (TextView) reviewView.findViewById(R.id.detail_view_review_reply_text);
		TextView txtHelpful = (TextView) reviewView.findViewById(R.id.detail_view_review_helpful);
		ImageView imgInfo = (ImageView) reviewView.findViewById(R.id.detail_view_review_more);
		ImageView imgStars = (ImageView) reviewView.findViewById(R.id.detail_view_review_stars);

		if (review.status == -1) {
			txtUser.setVisibility(View.GONE);
			txtDate.setVisibility(View.GONE);
			txtRate.setVisibility(View.GONE);
			txtTitle.setVisibility(View.GONE);
			txtReplyH.setVisibility(View.GONE);
			txtReplyB.setVisibility(View.GONE);

			txtText.setText(R.string.button_spam);
			txtText.setTextColor(Color.GRAY);
		} else {
			txtUser.setText(review.user);
			txtDate.setText(review.date);
			txtRate.setText(review.rate);
			txtTitle.setText(review.title);
			txtTitle.setVisibility(review.title.isEmpty() ? View.GONE : View.VISIBLE);
			txtText.setText(review.review);
			txtText.setVisibility(review.review.isEmpty() ? View.GONE : View.VISIBLE);

			// A zero helpful count leaves the label at its layout visibility.
			if (review.helpful > 0) {
				txtHelpful.setText(getString(R.string.reviews_helpful, review.helpful));
				txtHelpful.setVisibility(View.VISIBLE);
			}

			if (review.reply == null) {
				txtReplyH.setVisibility(View.GONE);
				txtReplyB.setVisibility(View.GONE);
			} else {
				txtReplyH.setVisibility(View.VISIBLE);
				txtReplyB.setVisibility(View.VISIBLE);
				txtReplyB.setText(review.reply);
			}

			imgStars.setImageResource(Config.getStarsRating(review.rating));

			// Store layout hides stars and rate text on every row, matching the hidden rating
			// views.
			if (storeLayout) {
				imgStars.setVisibility(View.GONE);
				txtRate.setVisibility(View.GONE);
			}
		}

		imgInfo.setTag(review);
		imgInfo.setOnClickListener(onclick);

		layout.addView(reviewView);
	}

	/**
	 * Rebuilds the info sections. Headers come from the resource array unless the response has a
	 * headers array, which then replaces the list entirely. Amenities comes from the item, Open
	 * from season and Distance from the precomputed text; any other header reads the JSON key
	 * equal to its lowercase form, so Phone reads phone. Null, empty or None values are skipped.
	 * With null data only Amenities and Distance can produce text.
	 */
	public void addExtraInfo(JSONObject data) {
		String[] headers = getResources().getStringArray(R.array.detail_view_headers);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view_data_layout);

		layout.removeAllViews();

		try {

			if (data != null && data.has("headers")) {
				JSONArray headerArray = data.getJSONArray("headers");
				List<String> headerList = new ArrayList<>();

				for (int i = 0; i < headerArray.length(); i++) {
					headerList.add(headerArray.getString(i));
				}

				headers = headerList.toArray(new String[headerList.size()]);
			}

			for (String header : headers) {
				String value;

				switch (header) {
					case "Amenities":
						value = Config.getAmenities(activity, item.Amenities, ", ", null);
						break;

					case "Open":
						value = data != null && data.has("season") ? data.getString("season") : null;
						break;

					case "Distance":
						value = distance;
						break;

					default:
						value = header.toLowerCase();
						value = data != null && data.has(value) ? data.getString(value) : null;
						break;
				}

				if (value == null || value.isEmpty() || "None".equals(value))
					continue;

				addTitleAndBody(layout, header, value);
			}
		} catch (JSONException ignore) {
			//do nothing
		}
	}

	/**
	 * Optionally replaces the review list with one centered text, then always refreshes header and
	 * action widgets from item, defeature, connection, reviewed and yourRating. Passing null keeps
	 * the current review rows. ready is true once a request has finished; false leaves the website
	 * button's label as is and enables it only when connection is true.
	 */
	public void addReviewStatus(String Status, boolean ready) {
		int padding = Common.dpToPx(10);

		if (Status != null) {
			clearReviews();

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view_reviews);
			TextView txtInfo = new TextView(activity);
			txtInfo.setPadding(padding, padding, padding, padding);
			txtInfo.setText(Status);
			txtInfo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			layout.addView(txtInfo);
		}

		TextView txtStatus = (TextView) view.findViewById(R.id.detail_view_status);
		txtStatus.setText(Common.getStatusResourceId(item.Status));
		// The status label is hidden for item status 0 and 1 and shown for any other value.
		txtStatus.setVisibility(item.Status != 0 && item.Status != 1 ? View.VISIBLE : View.GONE);

		ImageView imgMarker = (ImageView) view.findViewById(R.id.detail_view_marker);
		imgMarker.setImageResource(db.config.getMarkerIconResId(item.getType(), item.getPosition(), up.appearance.getValue(), 0));

		Button btnWebsite = (Button) view.findViewById(R.id.detail_view_goto_website);

		if (ready) {
			// Web label and icon when the item has a website or Facebook page, or the user is
			// prime and the item hasAmerica; otherwise the button becomes a search.
			boolean website = item.hasWebsite() || item.hasFacebook() || (up.prime.bool() & item.hasAmerica());
			Drawable top = getResources().getDrawable(website ? R.drawable.icon_www : R.drawable.icon_search);

			btnWebsite.setText(website ? R.string.button_web : R.string.button_search);
			btnWebsite.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
			btnWebsite.setEnabled(true);
		} else {
			btnWebsite.setEnabled(connection);
		}

		Button btnEdit = (Button) view.findViewById(R.id.detail_view_edit);
		btnEdit.setEnabled(isEditable());

		Button btnDialPhone = (Button) view.findViewById(R.id.detail_view_dial_phone);
		btnDialPhone.setEnabled(!item.getPhone().isEmpty());

		TextView txtTitle = (TextView) view.findViewById(R.id.detail_view_title);
		txtTitle.setText(item.getTitle());

		TextView txtPhone = (TextView) view.findViewById(R.id.detail_view_phone);
		txtPhone.setText(item.getPhone());

		if (up.prime.bool()) {
			TextView txtElevation = (TextView) view.findViewById(R.id.detail_view_elevation);
			txtElevation.setText(item.getElevation(up.metric.bool()));
		}

		txtPhone.setVisibility(item.getPhone().isEmpty() ? View.GONE : View.VISIBLE);

		TextView txtAddress = (TextView) view.findViewById(R.id.detail_view_address);
		txtAddress.setText(item.getAddress(", "));

		ImageView imgStars = (ImageView) view.findViewById(R.id.detail_view_stars_image);
		imgStars.setImageResource(item.getStarsImage());

		TextView txtVotes = (TextView) view.findViewById(R.id.detail_view_votes);
		txtVotes.setText(getString(R.string.combine_with_dash, item.getStars(), item.getVotes()));

		Button btnReview = (Button) view.findViewById(R.id.detail_view_write_review);
		// Shown only when the review bit is clear, and disabled once the user has an editable
		// review.
		btnReview.setVisibility((defeature & DEFEATURE_REVIEW) == 0 ? View.VISIBLE : View.GONE);
		btnReview.setEnabled(!reviewed);

		TextView txtRating = (TextView) view.findViewById(R.id.detail_view_rating_header);
		RatingBar barRating = (RatingBar) view.findViewById(R.id.detail_view_rating);

		TextView txtRate = (TextView) view.findViewById(R.id.detail_view_rates);
		txtRate.setText(item.getRates());

		Button btnPictures = (Button) view.findViewById(R.id.detail_view_see_pictures);
		btnPictures.setEnabled(item.getImageCount() > 0);
		btnPictures.setText(getString(R.string.button_photos, item.getImageCount()));

		Button btnAddPicture = (Button) view.findViewById(R.id.detail_view_add_picture);
		btnAddPicture.setEnabled((defeature & DEFEATURE_PICTURE) == 0);

		Button btnMessage = (Button) view.findViewById(R.id.detail_view_messenger);

		Button txtCoupon = (Button) view.findViewById(R.id.detail_view_coupon);
		agent.setDeals(txtRate, txtCoupon, item);

		// The rating bar needs both a clear rating bit and a ratable item.
		if ((defeature & DEFEATURE_RATING) == 0 && !storeLayout) {
			txtRating.setVisibility(View.VISIBLE);
			barRating.setVisibility(View.VISIBLE);
		} else {
			txtRating.setVisibility(View.GONE);
			barRating.setVisibility(View.GONE);
		}

		// yourRating is in tenths: 35 gives 3.5 stars; onPause reverses this with * 10.
		barRating.setRating((float) .1 * yourRating);
	}

	/**
	 * Appends a bold 18 sp title and a 14 sp body box to layout; both views share one LayoutParams
	 * instance. The body carries id text_view_area, the lowercase title as its tag and the shared
	 * click listener.
	 */
	public void addTitleAndBody(LinearLayout layout, String title, String body) {
		int padding5 = Common.dpToPx(5);
		int padding12 = Common.dpToPx(12);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		TextView header = new TextView(activity);
		header.setLayoutParams(layoutParams);
		header.setPadding(0, padding5, 0, 0);
		header.setTextColor(Color.parseColor("#303030"));
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		header.setText(title);
		layout.addView(header);

		TextView content = new TextView(activity);
		content.setLayoutParams(layoutParams);
		content.setPadding(padding5 + padding12, padding12, padding12, padding12);
		content.setTextColor(Color.parseColor("#222222"));
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		content.setBackgroundResource(R.drawable.text_shape);
		content.setId(R.id.text_view_area);
		content.setTag(title.toLowerCase());
		content.setOnClickListener(onclick);
		content.setText(body);
		layout.addView(content);
	}

	/**
	 * Routes every click by view id. Popup buttons act on the Review in their tag and then dismiss
	 * the popup; the helpfulness values sent are -1 for spam, 1 for helpful and 0 for both undo
	 * buttons.
	 */
	public class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.gallery_image:
					// All gallery images share one id, so the position is found by identity in
					// images.
					for (int i = 0; i < images.size(); i++) {
						if (images.get(i) == v) {
							startImageViewActivity(i);
							break;
						}
					}
					break;

				case R.id.detail_view_dial_phone:
					startCallActivity();
					break;

				case R.id.detail_view_goto_website:
					startWebViewActivity(item.getTitle());
					break;

				case R.id.detail_view_edit:
					// Edit opens AddPlaceActivity for result so a saved change triggers a review
					// reload.
					Intent intent = new Intent(activity, AddPlaceActivity.class);

					Bundle bundle = new Bundle();
					bundle.putParcelable("item", item);

					intent.putExtras(bundle);

					startActivityForResult(intent, REQUEST_CODE_REFRESH);
					activity.overridePendingTransition(0, 0);
					break;

				case R.id.detail_view_navigate:
					Common.startNavApp(getContext(), item.getLatLng(), up.navigation.getValue());
					break;

				case R.id.detail_view_add_picture:
					startUploadActivity();
					break;

				case R.id.detail_view_see_pictures:
					startImageGridActivity();
					break;

				case R.id.detail_view_coupon:
					// The coupon button's tag is cast to int and used as the deal id, so it must
					// hold an Integer or the cast throws.
					startWebDealActivity((int) v.getTag());
					break;

				case R.id.detail_view_messenger:
					startMessengerActivity();
					break;

				case R.id.detail_view_weather_layout:
					startForecastActivity();
					break;

				case R.id.detail_view_write_review:
					// A new Review built from the username starts a fresh entry; the popup edit
					// path passes an existing one instead.
					startWriteReviewActivity(new Review(up.username));
					break;

				case R.id.detail_view_popup_edit:
					if (v.getTag() instanceof Review)
						startWriteReviewActivity((Review) v.getTag());
					if (popup != null) {
						popup.dismiss();
					}
					break;

				case R.id.detail_view_popup_spam:
					if (v.getTag() instanceof Review)
						updateHelpfulness((Review) v.getTag(), -1);
					if (popup != null) {
						popup.dismiss();
					}
					break;

				case R.id.detail_view_popup_not_spam:
					if (v.getTag() instanceof Review)
						updateHelpfulness((Review) v.getTag(), 0);
					if (popup != null) {
						popup.dismiss();
					}
					break;

				case R.id.detail_view_popup_helpful:
					if (v.getTag() instanceof Review)
						updateHelpfulness((Review) v.getTag(), 1);
					if (popup != null) {
						popup.dismiss();
					}
					break;

				case R.id.detail_view_popup_not_helpful:
					if (v.getTag() instanceof Review)
						updateHelpfulness((Review) v.getTag(), 0);
					if (popup != null) {
						popup.dismiss();
					}
					break;

				case R.id.detail_view_review_more:
					if (v.getTag() instanceof Review)
						showPopUp(v, (Review) v.getTag());
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Editing needs a successful load and a clear edit bit.
	 */
	public boolean isEditable() {
		return connection & (defeature & DEFEATURE_EDIT) == 0;
	}

	/**
	 * Builds a popup for one review. Own reviews (edit true) offer only Edit. Others get buttons
	 * by status: -1 gives Not spam, 0 gives Spam and Helpful, 1 gives Not helpful, and any other
	 * status shows none of these. Each visible button gets the review as its tag. The parameter
	 * view is the anchor and hides the fragment's view field.
	 */
	public void showPopUp(View view, Review review) {
		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mInflater.inflate(R.layout.detail_view_popup, null);

		if (review.edit) {
			Button btnEdit = (Button) popupView.findViewById(R.id.detail_view_popup_edit);
			btnEdit.setTag(review);
			btnEdit.setOnClickListener(onclick);
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			switch (review.status) {
				case -1:
					Button btnNotSpam = (Button) popupView.findViewById(R.id.detail_view_popup_not_spam);
					btnNotSpam.setTag(review);
					btnNotSpam.setOnClickListener(onclick);
					btnNotSpam.setVisibility(View.VISIBLE);
					break;

				case 0:
					Button btnSpam = (Button) popupView.findViewById(R.id.detail_view_popup_spam);
					btnSpam.setTag(review);
					btnSpam.setOnClickListener(onclick);
					btnSpam.setVisibility(View.VISIBLE);

					Button btnHelpful = (Button) popupView.findViewById(R.id.detail_view_popup_helpful);
					btnHelpful.setTag(review);
					btnHelpful.setOnClickListener(onclick);
					btnHelpful.setVisibility(View.VISIBLE);
					break;

				case 1:
					Button btnNotHelpful = (Button) popupView.findViewById(R.id.detail_view_popup_not_helpful);
					btnNotHelpful.setTag(review);
					btnNotHelpful.setOnClickListener(onclick);
					btnNotHelpful.setVisibility(View.VISIBLE);
					break;
			}
		}

		popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			popup.setElevation(40);
		}

		popup.setFocusable(true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// A y offset of minus the anchor height moves the popup from below the anchor up to its
		// top edge.
		popup.showAsDropDown(view, 0, -view.getHeight());
	}

	/**
	 * Sends the vote for one review, then starts a review reload right away without waiting for
	 * the vote request; the reload goes through LoadReviews like any other.
	 */
	public void updateHelpfulness(Review review, int helpful) {
		ServerAccess request = new ServerAccess(activity, "add_review_helpfulness", false);
		request.setIds(Common.getUserId(activity), String.valueOf(item.PkId));
		request.addParam("reviewid", review.id);
		request.addParam("helpfulness", helpful);
		request.execute();

		loadReviews();
	}

	/**
	 * Places the call directly when the call preference is on, otherwise opens the dialer with the
	 * number; a device without a handler only logs.
	 */
	public void startCallActivity() {
		// initiate Phone call intent
		try {
			Intent phoneCallIntent = new Intent(up.call.bool() ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
			phoneCallIntent.setData(Uri.parse(item.getPhoneLink()));
			startActivity(phoneCallIntent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "ActivityNotFoundException");
		}
	}

	public void startMessengerActivity() {
		Intent intent = new Intent(activity, MessengerActivity.class);

		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);

		intent.putExtras(bundle);

		startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Passes the reference point from the arguments along with the item.
	 */
	public void startDirectionsActivity() {
		Intent intent = new Intent(activity, DirectionsActivity.class);

		Bundle bundle = new Bundle();
		bundle.putParcelable("latlng", new LatLng(lat, lng));
		bundle.putParcelable("item", item);

		intent.putExtras(bundle);

		startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Opens the full forecast only after the strip has loaded, handing over the fetched response
	 * and its provider; clicks before that do nothing.
	 */
	public void startForecastActivity() {
		if (weather.isLoaded()) {
			Intent intent = new Intent(activity, WeatherForecastActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("title", getString(R.string.weather_forecast));
			bundle.putString("subtitle", item.getCitySate());
			bundle.putInt("timezone", item.TimeZone);
			bundle.putInt("daylight", item.DayLight);
			bundle.putInt("limit", 0);
			bundle.putInt("provider", weather.getProvider());
			bundle.putString("response", weather.getResponse());
			bundle.putParcelable("latlng", item.getLatLng());

			intent.putExtras(bundle);

			startActivity(intent);
			activity.overridePendingTransition(0, 0);
		}
	}

	public void startWebDealActivity(int dealId) {
		Intent intent = new Intent(activity, WebDealActivity.class);

		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		bundle.putInt("deal", dealId);

		intent.putExtras(bundle);

		startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * The web screen gets browser from the DEFEATURE_BROWSER bit and home as the inverse of the
	 * search button preference.
	 */
	public void startWebViewActivity(String Title) {
		Intent intent = new Intent(activity, WebViewActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("title", Title);
		bundle.putDouble("lat", lat);
		bundle.putDouble("lng", lng);
		bundle.putBoolean("home", !up.searchBtn.bool());
		bundle.putBoolean("browser", (defeature & DEFEATURE_BROWSER) == 0);
		bundle.putBoolean("subtitle", true);
		bundle.putString("bbs", up.getStringValueByKey("bbs", ""));
		bundle.putParcelable("item", item);

		intent.putExtras(bundle);

		startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Upload runs for result, so a successful upload reloads reviews, which rebuilds the gallery
	 * if the picture list changed.
	 */
	public void startUploadActivity() {
		Intent intent = new Intent(activity, UploadActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("title", item.getTitle());
		bundle.putInt("itemId", item.getId());

		intent.putExtras(bundle);

		startActivityForResult(intent, REQUEST_CODE_REFRESH);
		activity.overridePendingTransition(0, 0);
	}

	public void startImageGridActivity() {
		Intent intent = new Intent(activity, ImageGridActivity.class);

		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		bundle.putString("title", item.getTitle());

		intent.putExtras(bundle);

		startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * position is the gallery index; the full picture list and count go along, not only the up to
	 * 10 shown.
	 */
	public void startImageViewActivity(int position) {
		Intent intent = new Intent(activity, ImageViewActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("id", item.getId());
		bundle.putInt("images", item.getImageCount());
		bundle.putInt("position", position);
		bundle.putString("pictures", item.Pictures);
		bundle.putString("title", item.getTitle());

		intent.putExtras(bundle);

		startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Started for result, so RESULT_OK from the review screen reloads reviews in onActivityResult.
	 */
	public void startWriteReviewActivity(Review review) {
		Intent intent = new Intent(activity, WriteReviewActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("title", item.getTitle());
		bundle.putString("userId", up.userId);
		bundle.putString("itemId", String.valueOf(item.getId()));
		bundle.putBoolean("ratable", !storeLayout);
		bundle.putParcelable("review", review);

		intent.putExtras(bundle);

		startActivityForResult(intent, REQUEST_CODE_REFRESH);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Cancels pending fetches for the current gallery views; does nothing before the first
	 * loadImages, when images is null.
	 */
	public void cancelAllImageWork() {
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				ImageFetcher.cancelWork(images.get(i));
			}
		}
	}

	/**
	 * Reads the rating bar in tenths, so 3.5 stars gives 35. Only a change from yourRating posts
	 * it, and yourRating is then updated so a later pause does not resend the same value.
	 */
	@Override
	public void onPause() {
		RatingBar ratingbar = (RatingBar) view.findViewById(R.id.detail_view_rating);
		int Rating = (int) (ratingbar.getRating() * 10);

		if (yourRating != Rating) {
			ServerAccess postRating = new ServerAccess(getActivity().getBaseContext(), "post_rating", false);
			postRating.setIds(up.userId, String.valueOf(item.getId()));
			postRating.addParam("rating", String.valueOf(Rating));
			postRating.execute();

			yourRating = Rating;
		}

		super.onPause();
	}

	/**
	 * Cancels gallery fetches and closes the database handle obtained in onCreateView.
	 */
	@Override
	public void onDestroy() {
		cancelAllImageWork();
		db.closeDatabase();

		super.onDestroy();
	}

	/**
	 * After an edit, upload or review returns RESULT_OK, the list shows the loading text at once
	 * and refresh() runs 1.5 s later if the fragment is still attached. refresh() only acts in
	 * FAILURE or LOADED, so this does nothing while a request is already running.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_REFRESH:
				if (resultCode == Activity.RESULT_OK) {
					clearReviews();
					addReviewStatus(getString(statusLoading), false);

					// Reload reviews after a short delay, if still attached
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (detailView != null && detailView.isAdded())
								refresh();
						}
					}, 1500);
				}
				break;
		}
	}
}
