/*
 * Builds a flat list of ContentItem rows (bullets, headers, photos, reviews and others) and shows
 * it in a RecyclerView. Each item's type is a layout resource id, which serves as view type,
 * inflated layout and the case chosen in onBindViewHolder. Photo strips and forecasts bind as
 * nested horizontal lists that share one view pool; their scroll state goes into savedStates when
 * a row leaves the window and is restored on the next bind under the same item id. Taps come back
 * to onClick, which reads the ContentItem from the view's tag and reports through listener. Set
 * placeNames before addPhotos or addReviews.
 */
package app.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mideto.android.R;

import app.images.ImageFetcher;
import app.images.HttpTask;
import app.images.ImageLoader;


import android.util.LongSparseArray;

import app.data.ParkCatalog;

import app.coupon.CouponCache;

import app.api.model.Deal;
import app.api.model.KeyValue;
import app.api.model.Photo;
import app.api.model.PlaceMeta;
import app.api.model.Review;
import app.fenlenix.Park;
import com.mideto.android.weather.WeatherAlert;
import app.weather.Forecast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * One click listener serves every child view; onClick tells them apart by view id and by the item
 * stored under the R.id.item tag.
 */
public final class ContentAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * Shared by every nested horizontal list built in onBindViewHolder, both photo strips and
     * forecasts, so their item views can be reused across rows. It belongs to this adapter, so
     * the views of a closed screen are not kept.
     */
    public final RecyclerView.RecycledViewPool sharedPhotoPool = new RecyclerView.RecycledViewPool();

    /**
     * Maps a place id to its name, cast to String when read; while null, addPhotos and addReviews
     * add no title rows.
     */
    public SparseArray placeNames;
    public final Context context;
    public final ImageFetcher imageLoader;
    public final ParkCatalog campIcons;
    /**
     * Layout manager states of nested lists, keyed by the ContentItem item id of the row that
     * holds them.
     */
    public final LongSparseArray<Parcelable> savedStates;
    /**
     * Raw list; every element is cast to ContentItem wherever it is read, so only ContentItem
     * objects may be added.
     */
    public final ArrayList items;
    public int defaultTextSize;
    public int defaultTextStyle;
    public int backgroundColor;
    /**
     * Chooses which deal a coupon row shows from its CouponCache.
     */
    public final int parkId;
    /**
     * May be null; every callback in onClick checks it first, so taps are dropped while no
     * listener is set.
     */
    public ContentListener listener;

    public ContentAdapter(Context context, ImageFetcher imageLoader, int parkId) {
        this.context = context;
        this.imageLoader = imageLoader;
        campIcons = new ParkCatalog();
        savedStates = new LongSparseArray<>();
        items = new ArrayList();
        defaultTextSize = 20;
        defaultTextStyle = Typeface.ITALIC;
        backgroundColor = 0;
        this.parkId = parkId;
        // Ids come from each ContentItem, and savedStates uses the same ids, so a saved scroll
        // position follows its row when rows move.
        setHasStableIds(true);
    }

    /**
     * Read only by review rows, where it shows or hides the more button; changing it needs a
     * rebind to take effect.
     */
    public boolean editable;

    /**
     * Returns the new row so the caller can fill its title, text, click ids and the rest before
     * the list is shown.
     */
    public final ContentItem addItem(int type) {
        ContentItem item = new ContentItem(this, type, null, 0);
        items.add(item);
        return item;
    }

    /**
     * The items parameter hides the field of the same name; it is only searched, never added to. A
     * null array counts as empty. The bullet is added when no entry's title equals the resolved
     * string, and addBullet still drops it if value is null or empty.
     */
    public final void addBulletIfMissing(int titleResId,
                                         String value,
                                         KeyValue[] items) {
        String item = context.getString(titleResId);
        boolean exists = false;
        if (items != null)
            for (KeyValue e : items)
                if (item.equals(e.title)) {
                    exists = true;
                    break;
                }
        if (!exists)
            addBullet(item, value);
    }

    /**
     * The id argument is the title's hash, so two bullets with the same title get the same
     * argument.
     */
    public final void addBullet(String title, String value) {
        if (value == null || value.isEmpty()) return;
        items.add(new ContentItem(this, R.layout.user_content_bullet,
                new KeyValue(title, value), title.hashCode()));
    }

    /**
     * A null value makes the bullet case hide the value view, so only the title shows.
     */
    public final void addBulletRes(int resId) {
        String text = context.getString(resId);
        items.add(new ContentItem(this, R.layout.user_content_bullet,
                new KeyValue(text, null), text.hashCode()));
    }

    /**
     * Unlike addHeaderText, this sets a smaller size and italic style on the row.
     */
    public final void addHeader(String value) {
        if (value == null) return;
        ContentItem item = new ContentItem(this, value);
        // Size and style take effect where the row's bind case reads textSize and textStyle.
        item.textSize = 16;
        item.textStyle = Typeface.ITALIC;
        items.add(item);
    }

    public final void addHeaderRes(int resId) {
        items.add(new ContentItem(this, context.getString(resId)));
    }

    public final void addHeaderText(String value) {
        if (value == null) return;
        items.add(new ContentItem(this, value));
    }

    /**
     * Photos must not be null. Title rows are added only between consecutive photos whose place
     * and date differ: places A, A, B give two titles, while A, B, A give three.
     */
    public final void addPhotos(Photo[] photos) {
        String fallback = context.getString(R.string.page_not_found);
        String lastGroup = null;
        for (Photo photo : photos) {
            if (placeNames != null) {
                // Places missing from placeNames are shown under the page_not_found string.
                String name = (String) placeNames.get(photo.placeId, fallback);
                String date = photo.date;
                // The parse expects "yyyy-MM-dd HH:mm:ss" text and reformats it as day, full month
                // name and year; text in any other form stays as it came.
                try {
                    date = DateFormat.format("d MMMM yyyy",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date)).toString();
                } catch (ParseException ex) {
                    // keep the unparsed text
                }
                // a title row starts each new place/date group
                String group = name + date;
                if (!group.equals(lastGroup)) {
                    ContentItem header = new ContentItem(this, R.layout.user_content_title, null, group.hashCode());
                    header.title = name;
                    header.setText(date);
                    items.add(header);
                    lastGroup = group;
                }
            }
            items.add(new ContentItem(this, R.layout.user_content_photo3, photo, photo.id));
        }
    }

    /**
     * Reviews must not be null. Title rows follow the same consecutive place/date grouping as
     * addPhotos, using the review's own formatted date.
     */
    public final void addReviews(Review[] reviews) {
        String fallback = context.getString(R.string.page_not_found);
        String lastGroup = null;
        for (Review review : reviews) {
            int placeId = review.pid;
            // Built for every review, because the photo strip below needs it whether or not a
            // title row is added.
            PlaceMeta photos = new PlaceMeta(review.pictures, placeId, review);
            if (placeNames != null) {
                String name = (String) placeNames.get(placeId, fallback);
                String date = review.getFormattedDate();
                // a title row starts each new place/date group
                String group = name + date;
                if (!group.equals(lastGroup)) {
                    ContentItem header = new ContentItem(this, R.layout.user_content_title, null, group.hashCode());
                    header.title = name;
                    header.setText(date);
                    items.add(header);
                    lastGroup = group;
                }
            }
            items.add(new ContentItem(this, R.layout.user_content_review, review, review.id));
            // The strip gets the same id argument as its review, and is left out for reviews
            // without pictures and for spam (status -1).
            if (photos.getCount() > 0 && review.status != -1)
                items.add(new ContentItem(this, R.layout.user_content_photos, photos, review.id));
        }
    }

    @Override
    public final int getItemCount() { return items.size(); }

    @Override
    public final int getItemViewType(int position) {
        // The stored type is a layout id, which onCreateViewHolder inflates directly.
        return ((ContentItem) items.get(position)).type;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(viewType, parent, false);
        return new ContentViewHolder(view, viewType);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each holder here comes from onCreateViewHolder, so the cast holds.
        ContentViewHolder h = (ContentViewHolder) holder;
        ContentItem item = (ContentItem) items.get(position);
        // Set on every bind, so a recycled view never keeps the colour of the row it showed
        // before.
        h.rootView.setBackgroundColor(item.backgroundColor);
        switch (item.type) {
            case R.layout.user_content_bullet:
                KeyValue bullet = (KeyValue) item.tag;
                h.title.setText(bullet.title);
                String value = bullet.value;
                h.value.setText(value);
                // The click tag lets onClick find this item and its valueClickId.
                h.value.setVisibility(value == null ? View.GONE : View.VISIBLE);
                h.value.setOnClickListener(this);
                h.value.setTag(R.id.item, item);
                break;
            case R.layout.user_content_status:
                h.title.setText(item.title);
                h.title.setTextSize(item.textSize);
                h.title.setTypeface(null, item.textStyle);
                break;
            case R.layout.user_content_review:
                Review review = (Review) item.tag;
                // Status -1 marks spam: title, stars, price, owner reply and helpful count are
                // hidden, and the text is replaced by the spam label in gray.
                boolean spam = review.status == -1;
                boolean owner = review.response != null && !spam;
                boolean rating = review.rating > 0 && !spam;
                boolean helpful = review.helpfulCount > 0 && !spam;
                h.title.setVisibility(!review.title.isEmpty() && !spam ? View.VISIBLE : View.GONE);
                h.value.setVisibility(!review.reviewText.isEmpty() || spam ? View.VISIBLE : View.GONE);
                h.stars.setVisibility(rating ? View.VISIBLE : View.GONE);
                h.rate.setVisibility(rating ? View.VISIBLE : View.GONE);
                h.owner.setVisibility(owner ? View.VISIBLE : View.GONE);
                h.reply.setVisibility(owner ? View.VISIBLE : View.GONE);
                h.helpful.setVisibility(helpful ? View.VISIBLE : View.GONE);
                h.user.setTag(R.id.item, item);
                h.user.setOnClickListener(this);
                h.user.setText(review.user);
                h.date.setText(review.getFormattedDate());
                int rate = review.rate;
                // A positive rate gets a dollar sign (12 gives "$12"), zero gives "FREE", and a
                // negative rate gives empty text.
                h.rate.setText(rate > 0
                        ? "$".concat(String.valueOf(review.rate))
                        : rate == 0 ? "FREE" : "");
                h.title.setText(review.title);
                if (spam)
                    h.value.setText(R.string.button_spam);
                else
                    h.value.setText(review.reviewText);
                h.value.setTextColor(spam ? Color.GRAY : Color.BLACK);
                if (rating)
                    h.stars.setImageResource(ParkCatalog.starIcon(review.rating));
                if (owner)
                    h.reply.setText(review.response);
                if (helpful)
                    h.helpful.setText(context.getString(R.string.reviews_helpful, review.helpfulCount));
                h.more.setTag(R.id.item, item);
                h.more.setOnClickListener(this);
                h.more.setVisibility(editable ? View.VISIBLE : View.GONE);
                break;
            case R.layout.user_content_photo3:
                Photo photo = (Photo) item.tag;
                ImageView image = h.image;
                // Clearing first keeps the previous bitmap of a recycled view from showing while
                // the new one loads.
                image.setImageBitmap(null);
                String url = context.getString(R.string.url_images, photo.placeId, photo.number);
                imageLoader.loadImage(url, image);
                // A tap opens the photo the way a strip tile does (onClick, user_content_image).
                image.setTag(R.id.photos, new PlaceMeta(photo.number, 0, photo.placeId));
                image.setTag(R.id.position, 0);
                image.setOnClickListener(this);
                break;
            case R.layout.user_content_photos:
                PlaceMeta gallery = (PlaceMeta) item.tag;
                // A valueClickId of 0 picks the first photo layout; anything else picks the second.
                int layout = item.valueClickId == 0 ?
                        R.layout.user_content_photo1 :
                        R.layout.user_content_photo2;
                // A new PhotoGridAdapter is made on each bind, while the shared pool keeps its
                // item views for reuse across rows.
                RecyclerView recycler = h.recyclerView;
                recycler.setHasFixedSize(true);
                recycler.setRecycledViewPool(sharedPhotoPool);
                recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recycler.setAdapter(new PhotoGridAdapter(
                        context, imageLoader, layout, gallery, this));
                // The state was stored by onViewDetachedFromWindow under this same item id; a row
                // never detached before has no entry and passes null.
                recycler.getLayoutManager().onRestoreInstanceState(
                        (Parcelable) savedStates.get(item.getItemId(), null));
                break;
            case R.layout.user_content_coupon:
                CouponCache cache = (CouponCache) item.tag;
                // The cache may have no deal for this park, in which case the row's only view is
                // hidden.
                Deal deal = cache.getDeal(parkId);
                if (deal != null) {
                    h.title.setTag(R.id.item, item);
                    h.title.setTag(R.id.coupon, deal);
                    h.title.setOnClickListener(this);
                    h.title.setText(deal.title);
                    h.title.setTextColor(deal.textColor);
                    // The filter tints the title's background drawable with the deal colour and
                    // keeps its shape.
                    h.title.getBackground().setColorFilter(deal.backgroundColor, PorterDuff.Mode.SRC_IN);
                    h.title.setVisibility(View.VISIBLE);
                } else
                    h.title.setVisibility(View.GONE);
                break;
            case R.layout.user_content_camp:
                Park park = (Park) item.tag;
                // Any of the three lowest flag bits, or any link, selects the web button;
                // otherwise the row offers a search button.
                boolean web = (park.flags & 7) != 0 ||
                        park.website != null ||
                        park.facebook != null ||
                        park.rAmerica != null;
                // type must be a valid index into ParkCatalog.markerIconIds.
                int icon = ParkCatalog.markerIconIds[park.type];
                h.marker.setImageResource(icon);
                int order = park.position;
                // A non-negative position is shown one-based: position 0 passes 1 with the title
                // to combine_with_dot. A negative position shows the bare title.
                CharSequence text = order >= 0 ?
                        context.getString(R.string.combine_with_dot, order + 1, park.title) :
                        park.title;
                h.title.setText(text);
                h.phone.setText(park.phone);
                // Phone must not be null, since isEmpty is called on it here and for the dial
                // button.
                h.phone.setVisibility(park.phone.isEmpty() ? View.GONE : View.VISIBLE);
                h.stars.setImageResource(ParkCatalog.starIcon(park.stars));
                h.votes.setText(context.getString(R.string.combine_with_dash,
                        park.getRatingText(), park.getReviewCountText()));
                h.rate.setText(park.getPriceLevel());
                h.address.setText(park.buildAddress(", "));
                h.rating.setVisibility(park.stars > 0 ? View.VISIBLE : View.GONE);
                Drawable webIcon = context.getResources().getDrawable(
                        web ? R.drawable.icon_www : R.drawable.icon_search);
                h.dial.setEnabled(!park.phone.isEmpty());
                h.dial.setOnClickListener(this);
                h.web.setText(web ? R.string.button_web : R.string.button_search);
                h.web.setCompoundDrawablesWithIntrinsicBounds(null, webIcon, null, null);
                h.web.setOnClickListener(this);
                // Editing is enabled only after the park has loaded and while flag bit 0x1000000
                // is clear.
                h.edit.setEnabled(park.loaded && (park.flags & 0x1000000) == 0);
                h.edit.setOnClickListener(this);
                h.navigate.setOnClickListener(this);
                break;
            case R.layout.user_content_weather:
                Forecast forecast = (Forecast) item.tag;
                // Alert titles are joined with "; ", but the line shows only when the forecast is
                // ok and has at least one alert.
                ArrayList<String> alertTitles = new ArrayList<>();
                for (WeatherAlert alert : forecast.alerts)
                    alertTitles.add(alert.getAlertTitle());
                h.title.setText(TextUtils.join("; ", alertTitles));
                h.title.setVisibility(forecast.isOk() && forecast.alerts.size() > 0 ? View.VISIBLE : View.GONE);
                h.value.setText(forecast.attribution);
                h.value.setCompoundDrawablesWithIntrinsicBounds(forecast.attributionIcon, 0, 0, 0);
                h.value.setVisibility(forecast.isOk() ? View.VISIBLE : View.GONE);
                RecyclerView weather = h.recyclerView;
                weather.setHasFixedSize(true);
                weather.setRecycledViewPool(sharedPhotoPool);
                weather.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                // Built the same way as the photo strip: a new adapter on each bind, the shared
                // pool, and restored scroll state.
                weather.setAdapter(new ForecastAdapter(context, imageLoader, forecast, this));
                weather.getLayoutManager().onRestoreInstanceState(
                        (Parcelable) savedStates.get(item.getItemId(), null));
                break;
            case R.layout.user_content_square:
                h.title.setText(item.title);
                h.title.setEnabled(item.enabled);
                h.title.setOnClickListener(this);
                h.title.setTag(R.id.item, item);
                h.title.setTextColor(item.color);
                h.value.setText(item.text);
                h.value.setEnabled(item.valueEnabled);
                h.value.setOnClickListener(this);
                h.value.setTag(R.id.item, item);
                h.value.setBackgroundColor(item.color);
                // Texts longer than two characters shrink the size to textSize * 2 / length; with
                // textSize 20, "ABCD" gives 10. Shorter or null text keeps the full size.
                int len = item.text != null ? item.text.length() : 0;
                h.value.setTextSize(len > 2 ?
                        (item.textSize * 2) / (float) len :
                        item.textSize);
                break;
            default:
                // Other layouts may lack a title or value view, so each is checked for null before
                // it is bound.
                if (h.title != null) {
                    h.title.setText(item.title);
                    h.title.setEnabled(item.enabled);
                    h.title.setOnClickListener(this);
                    h.title.setTag(R.id.item, item);
                }
                if (h.value != null) {
                    h.value.setText(item.text);
                    h.value.setEnabled(item.valueEnabled);
                    h.value.setOnClickListener(this);
                    h.value.setTag(R.id.item, item);
                }
        }
    }

    @Override
    public final long getItemId(int position) {
        return ((ContentItem) items.get(position)).getItemId();
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels any image download still bound to this ImageView so a late result cannot land on
        // the row that reuses it, then clears the bitmap.
        ContentViewHolder h = (ContentViewHolder) holder;
        if (h.image != null) {
            HttpTask task = ImageLoader.getTask(h.image);
            if (task != null)
                task.cancel();
            h.image.setImageBitmap(null);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ContentViewHolder h = (ContentViewHolder) holder;
        int position = h.getAdapterPosition();
        if (position >= 0 && h.recyclerView != null) {
            long itemId = getItemId(position);
            Parcelable state = h.recyclerView.getLayoutManager().onSaveInstanceState();
            savedStates.put(itemId, state);
        }
    }

    @Override
    public void onClick(View view) {
        ContentItem item = (ContentItem) view.getTag(R.id.item);
        int id = 0;
        switch (view.getId()) {
            case R.id.user_content_title:
                id = item.titleClickId;
                break;
            case R.id.user_content_value:
                id = item.valueClickId;
                break;
            case R.id.user_content_more:
            case R.id.user_content_user:
                if (listener != null)
                    listener.onItemMenu(view, (Review) item.tag);
                break;
            case R.id.user_content_image:
                PlaceMeta photos = (PlaceMeta) view.getTag(R.id.photos);
                // The tapped position is written into the shared PlaceMeta before it is passed on,
                // so the listener sees which photo was tapped.
                photos.position = (Integer) view.getTag(R.id.position);
                if (listener != null)
                    listener.onPhotoClick(photos);
                break;
            default:
                id = view.getId();
        }
        if (id != 0) {
            if (listener != null)
                listener.onItemClick(view, id);
        }
    }
}
