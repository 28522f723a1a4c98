/*
 * Shows a single place as a scrolling list of rows, and turns taps on those rows into screens,
 * votes, calls and navigation. onCreateView resolves the place, starts loading its reviews and an
 * optional forecast, and builds the first rows with buildContent plus a trailing loading row.
 * Results come back through onDetailLoaded, onForecast and onActivityResult, which rebuild or
 * patch the adapter's item list. reloadReviews is called before every new review load, so the
 * loading row is shown and the refresh spinner runs until onDetailLoaded stops it.
 */
package app.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.model.Deal;
import app.api.model.KeyValue;
import app.api.model.PlaceDetailsResponse;
import app.api.model.PlaceMeta;
import app.api.model.Review;
import app.auth.SearchOptions;
import app.auth.SettingsStore;
import app.callback.CallbackHolder;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;
import app.fenlenix.PlaceCallbacks;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.content.ContentAdapter;
import app.content.ContentItem;
import app.content.ContentListener;
import app.coupon.CouponCache;
import app.data.AppUtils;
import app.data.ParkCatalog;
import app.images.ImageFetcher;
import app.weather.Forecast;
import app.weather.ForecastListener;
import app.weather.ForecastRequest;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.AddPlaceActivity;
import com.mideto.android.MessengerActivity;
import com.mideto.android.PhotosViewActivity;
import com.mideto.android.ProfileActivity;
import com.mideto.android.R;
import com.mideto.android.UploadActivity;
import com.mideto.android.WeatherForecastActivity;
import com.mideto.android.WebDealActivity;
import com.mideto.android.WebViewActivity;
import com.mideto.android.WriteReviewActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives the place callbacks, row clicks, pull-to-refresh, forecast results and popup clicks for
 * the list it builds, so one instance drives the whole screen.
 */
public class PlaceDetailFragment extends Fragment implements // UI
PlaceCallbacks, ContentListener, SwipeRefreshLayout.OnRefreshListener, ForecastListener, View.OnClickListener {

	public ViewGroup rootView;
	public AppCompatActivity activity;
	public Context context;
	public ImageFetcher imageLoader;
	public MarkerManager placeRepository;
	public SettingsStore prefs;
	public Park place;
	public RecyclerView recycler;
	public LinearLayoutManager layoutManager;
	public ContentAdapter adapter;
	public SwipeRefreshLayout swipeRefresh;
	public ActivityListener popup;
	public CouponCache couponCache;
	public ForecastRequest weather;
	/**
	 * Forecast row that onForecast updates in place; it is set only when buildContent runs with a
	 * forecast request.
	 */
	public ContentItem weatherRow;
	/**
	 * Row at the end of the list whose title shows review loading progress or a load error; it is
	 * built once and re-added after each rebuild, because buildContent clears the list.
	 */
	public ContentItem loadingRow;
	/**
	 * Trip summary computed once in onCreateView and reused by every buildContent call; an empty
	 * string when the distance is 0.
	 */
	public String distanceText;
	public int reviewsLoadingRes;

	public final void reloadReviews() {
		// The layout state is saved first and restored after the insert, so the user's scroll
		// position survives the change.
		final Parcelable state = layoutManager.onSaveInstanceState();
		final ContentItem item = loadingRow;
		item.setTitleRes(reviewsLoadingRes);
		final ArrayList<ContentItem> data = adapter.items;
		// If the loading row is still in the list, only its title is refreshed; otherwise it goes
		// in just before the last row.
		final int index = data.indexOf(item);
		if (index >= 0) {
			adapter.notifyItemChanged(index);
		} else {
			// Needs a non-empty list; after a fresh load the last row is the write-review button,
			// so the loading row lands just above it.
			final int position = data.size() - 1;
			data.add(position, item);
			adapter.notifyItemInserted(position);
		}
		layoutManager.onRestoreInstanceState(state);
		swipeRefresh.setRefreshing(true);
	}

	@Override
	public final void onPhotoClick(final PlaceMeta item) {
		// Photos attached to a review carry that review's user name; plain place photos pass null.
		String user = null;
		if (item.review != null) {
			user = item.review.user;
		}
		startActivity(PhotosViewActivity.newIntent(context, place.title, user, item, true));
	}

	// ForecastListener impl //////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onForecast(final Forecast forecast) {
		final ContentItem item = weatherRow;
		if (item != null) {
			// The forecast is stored as the row's tag and only that row is redrawn.
			item.tag = forecast;
			adapter.notifyItemChanged(adapter.items.indexOf(item));
		}
	}

	@Override
	public final void onItemClick(final View view, final int itemId) {
		Intent intent = null;
		Bundle bundle;
		switch (itemId) {
		case R.id.button_add_photos:
			intent = new Intent(context, UploadActivity.class);
			bundle = new Bundle();
			bundle.putString("title", place.title);
			bundle.putInt("itemId", place.pkId);
			intent.putExtras(bundle);
			// Request code 5001 is shared with the edit-place action; onActivityResult reloads
			// reviews for either one on success.
			startActivityForResult(intent, 5001);
			break;
		case R.id.button_coupon:
			// The coupon button's view must carry its Deal under R.id.coupon, and only the deal id
			// travels with the place.
			final Deal deal = (Deal) view.getTag(R.id.coupon);
			intent = new Intent(context, WebDealActivity.class);
			bundle = new Bundle();
			bundle.putParcelable("item", place);
			bundle.putInt("deal", deal.id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.button_messenger:
			intent = new Intent(context, MessengerActivity.class);
			bundle = new Bundle();
			bundle.putParcelable("item", place);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.button_post_review:
			// A new Review holding just the current user name is sent, so the editor starts empty;
			// its result returns under request code 5002.
			final String userName = prefs.userCache.username;
			final Review review = new Review();
			review.user = userName;
			intent = WriteReviewActivity.createIntent(context, place, review);
			startActivityForResult(intent, 5002);
			break;
		case R.id.button_see_photos:
			// Opens all place photos starting at index 0, unlike onPhotoClick, which opens a
			// single item.
			intent = PhotosViewActivity.newIntent(context, place.title, place.getLabel(), new PlaceMeta(place.pictures, 0, place.pkId), false);
			startActivity(intent);
			break;
		case R.id.user_content_dial:
			// The call-button setting picks a direct call over opening the dialer; see callPlace.
			callPlace(prefs.callButton.isFlagSet());
			break;
		case R.id.user_content_edit:
			intent = AddPlaceActivity.createIntent(context, place);
			startActivityForResult(intent, 5001);
			break;
		case R.id.user_content_navigate: {
			final LatLng latLng = place.getLatLng();
			// The selected value picks the navigation app: 0, 1 and 2 each build their own URI and
			// package, and any other value does nothing.
			final int navigationApp = prefs.navigationButton.getSelectedValue();
			final String uri;
			final String packageName;
			if (navigationApp == 0) {
				// Locale.US keeps a dot as the decimal separator whatever the device language, so
				// the coordinates parse in the URI.
				uri = String.format(Locale.US, "https://maps.google.com/maps?daddr=%.6f,%.6f", latLng.latitude, latLng.longitude);
				packageName = "com.google.android.apps.maps";
			} else if (navigationApp == 1) {
				uri = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", latLng.latitude, latLng.longitude);
				packageName = "com.waze";
			} else if (navigationApp == 2) {
				// This scheme takes longitude before latitude, unlike the other two.
				uri = String.format(Locale.US, "com.sygic.aura://coordinate|%f|%f|drive", latLng.longitude, latLng.latitude);
				packageName = "com.sygic.aura";
			} else {
				uri = null;
				packageName = null;
			}
			if (uri != null) {
				try {
					intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(uri));
					if (navigationApp == 0) {
						// For option 0 the intent is pinned to one activity class, so a missing
						// app throws ActivityNotFoundException rather than falling back to a
						// browser.
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					}
					context.startActivity(intent);
				} catch (final ActivityNotFoundException ex) {
					// navigation app missing, open its store page instead
					try {
						intent = new Intent("android.intent.action.VIEW");
						// The store link is formatted from the package chosen above; if no store
						// app exists either, the tap does nothing.
						intent.setData(Uri.parse(context.getString(R.string.appstore_link, packageName)));
						context.startActivity(intent);
					} catch (final ActivityNotFoundException ignored) {
					}
				}
			}
			break;
		}
		case R.id.user_content_web:
			// "home" is the inverse of the search-button flag, and "browser" is true only while
			// bit 0x8000000 of place.flags is clear.
			final boolean home = !prefs.searchButton.isFlagSet();
			final String bbs = prefs.getConfig("bbs");
			intent = new Intent(context, WebViewActivity.class);
			bundle = new Bundle();
			bundle.putString("title", place.title);
			bundle.putBoolean("home", home);
			bundle.putBoolean("browser", (place.flags & 0x8000000) == 0);
			bundle.putBoolean("subtitle", true);
			bundle.putParcelable("item", place);
			bundle.putString("bbs", bbs);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.weather_forecast_day1:
			final String title = place.getLabel();
			ForecastRequest fr = weather;
			// The live request is reused when a forecast is enabled; otherwise an unfetched
			// request is built from the place's position, time zone and daylight values.
			if (fr == null) {
				final LatLng latLng = place.getLatLng();
				fr = new ForecastRequest(latLng);
				fr.timezone = place.timeZone;
				fr.daylight = place.daylight;
			}
			intent = WeatherForecastActivity.newIntent(context, title, fr);
			startActivity(intent);
			break;
		default:
			break;
		}
		// Runs after every case, including the default, and turns off the screen-change animation.
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public final void onItemMenu(final View v, final Review review) {
		switch (v.getId()) {
		case R.id.user_content_more:
			// The review menu opens only once the place has loaded and while no refresh is
			// running.
			if (place.loaded && !swipeRefresh.isRefreshing()) {
				popup.show(v, review.status, review.edited, review, this);
			}
			return;
		case R.id.user_content_user:
			// A uid of 0 has no profile to open, so the tap is ignored.
			if (review.uid != 0) {
				startActivity(ProfileActivity.createIntent(context, review.uid, 1));
			}
		}
	}

	// OnClickListener impl ///////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(final View v) {
		// Each popup button must carry the Review it acts on as its tag; the popup is dismissed
		// before any action.
		final Review review = (Review) v.getTag();
		final PopupWindow wnd = (PopupWindow) popup.window;
		if (wnd != null) {
			wnd.dismiss();
		}
		Intent intent = null;
		switch (v.getId()) {
		case R.id.user_content_popup_helpful:
			// Helpful sends 1 and spam sends -1, while both "not" choices send 0.
			sendVote(review.id, 1);
			return;
		case R.id.user_content_popup_not_helpful:
			sendVote(review.id, 0);
			return;
		case R.id.user_content_popup_spam:
			sendVote(review.id, -1);
			return;
		case R.id.user_content_popup_not_spam:
			sendVote(review.id, 0);
			return;
		case R.id.user_content_popup_edit:
			intent = WriteReviewActivity.createIntent(context, place, review);
			// Editing an existing review uses request code 5002, the same as writing one, so the
			// result is handled the same way.
			startActivityForResult(intent, 5002);
			activity.overridePendingTransition(0, 0);
			return;
		}
	}

	// Fragment impl //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle icicle) {
		rootView = (ViewGroup) inflater.inflate(R.layout.detail_view_fragment, container, false);
		activity = (AppCompatActivity) getActivity();
		context = getContext();
		imageLoader = AppUtils.getImageLoader(activity);
		placeRepository = AppUtils.getParkingDataStore(context);
		prefs = AppUtils.getSettingsStore(context);
		final Bundle args = getArguments();
		final SearchOptions options = args.getParcelable("options");
		// prefer the stored copy of the place
		final int placeId = args.getInt("id");
		place = placeRepository.findById(placeId);
		if (place == null) {
			place = args.getParcelable("item");
		}
		// Distance is recomputed from the location the search options resolve, before the trip
		// summary below reads it.
		place.updateDistance(options.resolveLocation(context));
		final int speedType = prefs.speed.getSelectedValue();
		final int measurementType = prefs.distance2.getSelectedValue();
		final boolean metric = prefs.metric.isFlagSet();
		// trip distance
		final int distance = place.distance;
		final String summary;
		if (distance == 0) {
			summary = "";
		} else {
			// The distance is scaled by 1.25 using a shift: 800 becomes 800 + 200 = 1000 before
			// formatting.
			final int scaled = distance + (distance >> 2);
			summary = AppUtils.formatTripDescription(scaled, 0, speedType, measurementType, metric);
		}
		distanceText = summary;
		reviewsLoadingRes = R.string.reviews_loading;
		// Review loading starts here with the place's own data, while place.listener is set later
		// in this method.
		place.loadReviews(context, prefs.userId, place.data, null);
		adapter = new ContentAdapter(context, imageLoader, place.pkId);
		adapter.defaultTextSize = 16;
		adapter.defaultTextStyle = 0;
		adapter.listener = this;
		layoutManager = new LinearLayoutManager(context);
		recycler = rootView.findViewById(R.id.detail_view_recycler);
		recycler.setRecycledViewPool(adapter.sharedPhotoPool);
		recycler.setLayoutManager(layoutManager);
		recycler.setAdapter(adapter);
		swipeRefresh = rootView.findViewById(R.id.detail_view_swipe_refresh);
		// The coupon cache and the weather request must exist before buildContent runs, because it
		// reads both to decide on the coupon and forecast rows.
		swipeRefresh.setOnRefreshListener(this);
		final String userId = prefs.userId;
		couponCache = new CouponCache(context, userId);
		place.listener = this;
		popup = new ActivityListener();
		// A forecast setting of 0 disables weather; any positive value also gives the number of
		// periods to fetch.
		if (prefs.forecast.getSelectedValue() > 0) {
			weather = new ForecastRequest(place.getLatLng());
			weather.provider = prefs.createWeatherProvider();
			weather.listener = this;
			weather.timezone = place.timeZone;
			weather.daylight = place.daylight;
			weather.periodCount = prefs.forecast.getSelectedValue();
			weather.fetch(true);
		}
		loadingRow = new ContentItem(adapter, adapter.context.getString(reviewsLoadingRes));
		// buildContent clears the list, so the loading row is appended only after it.
		buildContent(null);
		adapter.items.add(loadingRow);
		adapter.notifyDataSetChanged();
		return rootView;
	}

	@Override
	public final void onDestroy() {
		// Detaches from the place so later callbacks don't reach this destroyed fragment.
		place.listener = null;
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		if (weather != null) {
			// The forecast is fetched again only when the provider chosen in settings no longer
			// matches the one in use.
			if (weather.provider.sourceId != prefs.provider.getSelectedValue()) {
				weather.provider = prefs.createWeatherProvider();
				weather.fetch(true);
			}
		}
		super.onResume();
	}

	@Override
	public final void onActivityResult(final int requestType, final int resultType, final Intent intent) {
		super.onActivityResult(requestType, resultType, intent);
		switch (requestType) {
		case 5001:
			if (resultType == Activity.RESULT_OK) {
				reloadReviews();
				place.loadReviews(context, prefs.userId, null, null);
			}
			return;
		case 5002:
			if (resultType == Activity.RESULT_OK) {
				String json = null;
				// The review screen returns the server's raw JSON under "json", which is passed on
				// so the new review can be used; a missing extra passes null.
				final Bundle bundle = intent.getExtras();
				if (bundle != null) {
					json = bundle.getString("json");
				}
				reloadReviews();
				place.loadReviews(context, prefs.userId, null, json);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// func ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final void buildContent(final KeyValue[] response) {
		// Rows are rebuilt in a fixed order: status alert, place card, photos header and strip,
		// photo buttons, forecast, coupon, info bullets, fallback bullets, reviews header.
		adapter.items.clear();
		adapter.backgroundColor = 0;
		adapter.backgroundColor = adapter.context.getResources().getColor(R.color.listing_background);
		switch (place.status) {
		// Statuses 0 and 1 show no alert; every other value gets an alert row, with a generic
		// message for values without their own string.
		case 0:
		case 1:
			// no msg
			break;
		default:
			final ContentItem alertRow = adapter.addItem(R.layout.user_content_alert);
			final int msgId;
			switch (place.status) {
			case -6:
				msgId = R.string.place_duplicate;
				break;
			case -5:
				msgId = R.string.place_moved;
				break;
			case -4:
				msgId = R.string.place_private;
				break;
			case -3:
				msgId = R.string.place_spam;
				break;
			case -2:
				msgId = R.string.place_not_exist;
				break;
			case -1:
				msgId = R.string.place_closed;
				break;
			case 2:
				msgId = R.string.place_pending_review;
				break;
			case 3:
				msgId = R.string.place_verification_needed;
				break;
			case 4:
				msgId = R.string.place_may_be_closed;
				break;
			case 5:
				msgId = R.string.place_uncategorized;
				break;
			case 6:
				msgId = R.string.place_temporarily_closed;
				break;
			default:
				msgId = R.string.place_unknown_status;
				break;
			}
			alertRow.setTitleRes(msgId);
		}
		adapter.items.add(new ContentItem(adapter, R.layout.user_content_camp, place, 0));
		adapter.addHeaderRes(R.string.header_photos);
		adapter.items.add(new ContentItem(adapter, R.layout.user_content_photos, new PlaceMeta(place.pictures, 0, place.pkId), 0));
		final ContentItem actionRow = adapter.addItem(R.layout.user_content_controls);
		actionRow.setTitleRes(R.string.button_add_photos);
		// Adding photos is enabled only after the place has loaded and while bit 0x4000000 of
		// place.flags is clear.
		actionRow.enabled = place.loaded && (place.flags & 0x4000000) == 0;
		actionRow.titleClickId = R.id.button_add_photos;
		// Half the length of place.pictures is used as the photo count: a length of 6 shows 3, and
		// a length of 0 or 1 disables the button.
		actionRow.setText(getString(R.string.button_see_photos, place.pictures.length() >> 1));
		actionRow.valueEnabled = place.pictures.length() >> 1 > 0;
		actionRow.valueClickId = R.id.button_see_photos;
		if (weather != null) {
			final ContentItem forecastRow = new ContentItem(adapter, R.layout.user_content_weather, weather.forecast, 0);
			adapter.items.add(forecastRow);
			weatherRow = forecastRow;
		}
		if (couponCache.getDeal(place.pkId) != null) {
			final ContentItem dealRow = new ContentItem(adapter, R.layout.user_content_coupon, couponCache, 0);
			adapter.items.add(dealRow);
			dealRow.titleClickId = R.id.button_coupon;
		}
		if (response != null) {
			// Server info rows come first; the amenities, elevation and distance bullets that
			// follow are added through addBulletIfMissing, which is given the same response to
			// compare against.
			for (final KeyValue info : response) {
				adapter.addBullet(info.title, info.value);
			}
		}
		adapter.addBulletIfMissing(R.string.header_amenities, ParkCatalog.describeAmenities(context, place.amenities, ""), response);
		// Elevation is offered only when the place has a non-zero time zone value.
		if (place.timeZone != 0) {
			adapter.addBulletIfMissing(R.string.header_elevation, place.formatElevation(prefs.metric.isFlagSet()), response);
		}
		adapter.addBulletIfMissing(R.string.header_distance, distanceText, response);
		adapter.addHeaderRes(R.string.header_reviews);
	}

	public final void onDetailLoaded(final PlaceDetailsResponse response, final boolean fresh) {
		swipeRefresh.setRefreshing(false);
		activity.invalidateOptionsMenu();
		// On failure the loading row stays in place and shows the resolved error message instead.
		if (!response.isOk()) {
			loadingRow.title = response.resolveMessage(context, null);
			adapter.notifyItemChanged(adapter.items.indexOf(loadingRow));
			return;
		}
		if (fresh) {
			final Deal deal = response.deal;
			if (deal != null) {
				// The same timestamp marks both the deal and the cache, and the deal is stored
				// under the place id, so coupon rows can find it.
				deal.loadedAt = couponCache.lastUpdate = System.currentTimeMillis();
				CouponCache.deals.put(place.pkId, deal);
			}
			buildContent(response.infos);
			adapter.editable = true;
			adapter.addHeaderText(response.message);
			final Review[] reviews = response.reviews;
			if (reviews.length > 0) {
				adapter.addReviews(reviews);
			} else {
				adapter.addHeaderRes(R.string.reviews_empty);
			}
			final ContentItem writeReviewRow = adapter.addItem(R.layout.user_content_submit);
			writeReviewRow.setTitleRes(R.string.button_write_review);
			// Writing a review needs bit 0x2000000 of place.flags clear, a loaded place and a
			// response that isn't flagged.
			writeReviewRow.enabled = (place.flags & 0x2000000) == 0 && place.loaded && !response.flagged;
			writeReviewRow.titleClickId = R.id.button_post_review;
			adapter.notifyDataSetChanged();
			// Only a fresh result is written back to the stored places.
			placeRepository.insertIfOpen("fenlenix", place.toContentValues());
			return;
		}
		// A result that isn't fresh builds a read-only list headed by the update text and keeps
		// the loading row at the end.
		buildContent(response.infos);
		loadingRow.setTitleRes(reviewsLoadingRes);
		adapter.editable = false;
		adapter.addHeader(response.getUpdatedText(context));
		final Review[] reviews = response.reviews;
		if (reviews.length > 0) {
			adapter.addReviews(reviews);
		} else {
			adapter.addHeaderRes(R.string.reviews_empty);
		}
		adapter.items.add(loadingRow);
		adapter.notifyDataSetChanged();
	}

	public final void sendVote(final int reviewId, final int value) {
		// Shows the loading row first; the result goes to a CallbackHolder with code 27 and runs
		// on the thread pool, so it can overlap other tasks.
		reloadReviews();
		final ServerCommandTask task = new ServerCommandTask(context, "add/review/helpfulness", false);
		final String userId = prefs.userId;
		task.addCredentialsWithCode(place.pkId, userId);
		task.putParam(reviewId, "id");
		task.putParam(value, "value");
		task.listener = new CallbackHolder(this, 27);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	@Override
	public final void onRefresh() {
		reloadReviews();
		place.loadReviews(context, prefs.userId, null, null);
		if (weather != null) {
			// A pull-to-refresh fetches the forecast with false, unlike the true used when it is
			// first created or the provider changes.
			weather.fetch(false);
		}
	}

	public final void callPlace(final boolean directCall) {
		if (directCall) {
			// A direct call needs CALL_PHONE; without it the permission is requested and nothing
			// is dialed, so the user has to tap again after granting it.
			if (ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[] {"android.permission.CALL_PHONE"}, 0);
				return;
			}
		}
		// The dialer action needs no permission and only pre-fills the number.
		String action = "android.intent.action.DIAL";
		if (directCall) {
			action = "android.intent.action.CALL";
		}
		AppUtils.openUri(activity, action, place.getPhoneLink());
	}
}
