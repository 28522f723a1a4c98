/*
 * Feeds a paged, sectioned list of parks to a ListView. loadPage works out the page count and
 * clamps the page. It then calls rebuildRows and starts loading coupons for that page's park ids.
 * rebuildRows flattens the page into typed rows: an optional header, an empty message, promoted
 * rows built from cached promo JSON, sort-section headings, park rows and a paging footer. getView
 * inflates or reuses a layout for each row type. It reads the shared searchResult, page, favorites
 * and distance settings.
 */
package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideto.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.Deal;
import app.callback.CallbackHolder;
import app.fenlenix.Park;
import app.fenlenix.SearchResults;
import app.coupon.CouponCache;
import app.data.AppUtils;
import app.data.ParkCatalog;
import app.images.ImageFetcher;

public final class PlaceListAdapter extends BaseAdapter
{
    public final Context context;

    public final LayoutInflater inflater;

    public final CouponCache couponCache;

    public final ImageFetcher imageLoader;

    public final ParkCatalog placeFormatter = new ParkCatalog();

    /**
     * Holds ListItemData objects; it is replaced wholesale by rebuildRows, never edited in place.
     */
    public ArrayList rows;

    /**
     * When non-null, any park row whose pkId is not in this list is drawn struck through; when
     * null, no row is.
     */
    public List favoriteIds = null;

    public String headerText = null;

    public String emptyMessage;

    public SearchResults searchResult = new SearchResults();

    public int page = 0;

    public int pageCount = 0;
    
    /**
     * speed, distanceMode and useMetric are passed straight to AppUtils.formatTripDescription for
     * each row's distance text.
     */
    public int speed = 50;

    public int distanceMode = 0;
    
    public boolean useMetric = false;

    public PlaceListAdapter(Context context, ImageFetcher imageLoader, String userId)
    {
    	// initialize array list to prevent NULL pointer exceptions
    	this.rows = new ArrayList(0);

        this.context = context;
        
        this.imageLoader = imageLoader;
        
        this.couponCache = new CouponCache(context, userId);
        
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the row types 0 to 4 handled in getView, so that recycled views are only
        // offered to rows of the same type.
        return 5;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int i)
    {
        return rows.get(i);
    }

    @Override
    public long getItemId(int i)
    {
    	ListItemData row = (ListItemData) rows.get(i);
    	
		// Rows with no park, such as headers and the footer, report -1.
		return (null != row.place) ? row.place.pkId : -1L;
    }

    @Override
    public boolean isEnabled(int i)
    {
        ListItemData row = (ListItemData) rows.get(i);

        // only result rows (1) and promoted rows (2) are clickable
        return (row.type == 1 || row.type == 2);
    }

    @Override
    public int getItemViewType(int i)
    {
        ListItemData row = (ListItemData) rows.get(i);

        return row.type;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
    	ListItemData data = (ListItemData) rows.get(i);

    	switch (data.type)
    	{
    		case 1 : // result row
    		case 2 : // promoted row
    	    	// Views are reused, so every field set below must be set on every pass, or a
    	    	// recycled row would keep the old row's strike-through, background or visibility.
    	    	if (null == view)
    	    	{
    	    		view = inflater.inflate(R.layout.list_view_item, null);
    	    	}
    	    	
    	        ImageView upVotesIcon = view.findViewById(R.id.list_view_item_stars);
    	        ImageView picture =  view.findViewById(R.id.list_view_item_picture);
    	        ImageView icon =  view.findViewById(R.id.list_view_item_icon);
    	        TextView deal = view.findViewById(R.id.list_view_item_tag);
    	        TextView title = view.findViewById(R.id.list_view_item_title);
    	        TextView address = view.findViewById(R.id.list_view_item_address);
    	        TextView upVotes = view.findViewById(R.id.list_view_item_votes);
    	        TextView priceLevel = view.findViewById(R.id.list_view_item_rate);
    	        TextView discount = view.findViewById(R.id.list_view_item_coupon);
    	        TextView amenities = view.findViewById(R.id.list_view_item_amenities);
    	        TextView distance = view.findViewById(R.id.list_view_item_distance);

                // Check if place is a favorite item.
            	if ((null != this.favoriteIds) && !this.favoriteIds.contains(data.place.pkId))
            	{
            	    // Strike through places missing from the favorites list.
            	    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            	}
            	else
            	{
                    // Remove strikethrough paint flag.
                    title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            	}
    	        
            	// A rank is shown only when sortMode is 0 and the park type is within the
            	// appearance setting. Promoted rows never get a rank, so a park at position 4
            	// reads "5" joined with its title only as an ordinary row.
            	boolean showRank = (this.searchResult.sortMode == 0 &&
    	        	data.place.type <= this.searchResult.settings.appearance);
            	
            	if (showRank && data.type != 2)
            	{
    	        	title.setText(context.getString(R.string.combine_with_dot, data.place.position + 1, data.place.title));
            	}
            	else
            	{
    	        	title.setText(data.place.title);        		
            	}
            	
    	    	if (data.type == 2)
    	    	{
    	    		view.setBackgroundColor(0xFFE0E0E0);
    	    		deal.setVisibility(View.VISIBLE);
    	    		
    	    		// The row text holds the promo JSON; if it cannot be parsed into a Deal or its
    	    		// values are rejected, the tag is hidden rather than left showing stale text.
    	    		try
    	    		{
    	    			Deal promo = new Deal(data.text);
    	    			
    	    			deal.setText(promo.image);
    	    			deal.setTextColor(promo.textColor);
    	    			deal.getBackground().setColorFilter(promo.backgroundColor, PorterDuff.Mode.SRC_IN);
	    			}
    	    		catch (JSONException ex)
	    			{
    	    			deal.setVisibility(View.GONE);
					}
    	    		catch (IllegalArgumentException ex)
	    			{
    	    			deal.setVisibility(View.GONE);
					}
    	    	}
    	    	else
    	    	{
    	    		view.setBackgroundColor(Color.TRANSPARENT);
    	    		deal.setVisibility(View.GONE);
    	    	}

    	        address.setText(data.place.getLabel());
    	        
    	        upVotesIcon.setImageResource(ParkCatalog.starIcon(data.place.stars));

    	        upVotes.setText(context.getString(R.string.combine_with_dash, 
    	                data.place.getRatingText(),
    	                data.place.getReviewCountText()));

    	        priceLevel.setText(data.place.getPriceLevel());

    	        amenities.setText(ParkCatalog.describeAmenities(context, data.place.amenities
                    & 0x1fffffcL, "None"));

    	        String distanceText = "";
                // A zero distance leaves the text empty. Otherwise, for a stored distance of 400,
                // adding 400 >> 2 (100) gives 500 before formatting.
                if (data.place.distance != 0)
                {
                    // the stored distance is scaled by 1.25 before formatting
                    int scaledDistance = data.place.distance;
                    scaledDistance += scaledDistance >> 2;
                    distanceText = AppUtils.formatTripDescription(scaledDistance, 0, this.speed, this.distanceMode,
                            this.useMetric);
                }

    	        distance.setText(distanceText);

                // The coupon badge only appears once couponCache holds a deal for this pkId; until
                // then it stays hidden.
                Deal cachedDeal = couponCache.getDeal(data.place.pkId);
                
                if (null != cachedDeal)
                {
                	discount.setText(cachedDeal.image);
                	discount.setTextColor(cachedDeal.textColor);
                	discount.setBackgroundColor(cachedDeal.backgroundColor);
                }

                discount.setVisibility((null == cachedDeal) ? View.GONE : View.VISIBLE);

	            // Checking case by case: sortMode 0 shows the icon when appearance is at least 1,
	            // sortMode 2 never does, and any other mode always does. Promoted rows show the
	            // icon regardless.
	            boolean showIcon = (this.searchResult.sortMode == 0 &&
	            	1 <= this.searchResult.settings.appearance) ||
	            	!(this.searchResult.sortMode == 2 ||
	            	this.searchResult.sortMode == 0);
    	        
    	        if (!showIcon && data.type != 2)
    	        {
    	            icon.setVisibility(View.GONE);
    	        }
    	        else
    	        {
    	            icon.setVisibility(View.VISIBLE);
    	            // The place type is used as an index into markerIconIds, so it must lie within
    	            // that array.
    	            icon.setImageResource(ParkCatalog.markerIconIds[data.place.type]);
    	        }

    	        // Shift binds tighter than the comparison, so a picture is shown only when
    	        // pictures has at least 2 characters; a length of 1 gives 0. INVISIBLE keeps the
    	        // picture's space so rows stay aligned.
    	        if (data.place.pictures.length() >> 1 > 0)
    	        {
    	            if (null != this.imageLoader)
    	            {
                        this.imageLoader.loadImage(
                                data.place.getImageUrl(this.context),
                                picture);
    	            }

    	            picture.setVisibility(View.VISIBLE);
    	        }
    	        else
    	        {
    	            picture.setVisibility(View.INVISIBLE);
    	        }
    	        
    	        break;

    		case 0 : // header
    		case 4 : // status
    	    	// Headers and status rows share this branch but inflate different layouts. Both
    	    	// must contain list_view_item_title.
    	    	if (null == view)
    	    	{
    	    		view = inflater.inflate(
    	    				(data.type == 0) ? R.layout.list_view_header : R.layout.list_view_status,
        	                null);
    	    	}
    	    	
    	        TextView text = view.findViewById(R.id.list_view_item_title);
    	        
    	        text.setText(data.text);
    	    	break;
    	    	
    		case 3 : // footer
    	    	if (null == view)
    	    	{
    	    		view = inflater.inflate(R.layout.list_view_footer, null);
    	    	}
    	    	
                Button btnPrev = view.findViewById(R.id.list_view_footer_prev);
                Button btnNext = view.findViewById(R.id.list_view_footer_next);

                // Both button labels show the page size, taken from settings.limit.
                btnPrev.setText(String.format(context.getString(R.string.button_prev), this.searchResult.settings.limit));
                btnNext.setText(String.format(context.getString(R.string.button_next), this.searchResult.settings.limit));
                
                // On page 1 of 3 (zero-based), both buttons are enabled; on page 2, Next turns off
                // because 2 is not below 3 - 1.
                btnPrev.setEnabled(this.page > 0);
                btnNext.setEnabled(this.page < this.pageCount - 1);

                // New listeners are attached on every bind, so a recycled footer always points at
                // this adapter.
                btnPrev.setOnClickListener(new DecrementClickListener(this));
                btnNext.setOnClickListener(new IncrementClickListener(this));
    	    	break;
    	}
        
        return view;
    }

    /**
     * Call this after searchResult changes or to switch pages; it is the only path here that both
     * rebuilds rows and asks for coupons.
     */
    public final void loadPage(int page)
    {
    	// This is a rounded-up division. With 45 items and a limit of 20, (45 + 19) / 20 = 3
    	// pages. settings.limit must be positive because it is the divisor.
    	this.pageCount = (this.searchResult.items.size() + this.searchResult.settings.limit - 1) / this.searchResult.settings.limit;
    	// An out-of-range request, including any page when there are no items, falls back to page
    	// 0.
    	this.page = (page >= 0 && page < this.pageCount) ? page : 0;

		this.rebuildRows();

		List<Park> parks = this.searchResult.getPage(this.page);
		ArrayList<Integer> parkIds = SearchResults.toIdList(parks);

		// settings.pageCount receives the current page index, not pageCount, together with the
		// number of ids on this page; settings is then passed to couponCache.load.
		this.searchResult.settings.pageCount = this.page;
		this.searchResult.settings.resultCount = parkIds.size();
		
		this.couponCache.load(parkIds, this.searchResult.settings, true,
    			new CallbackHolder(this, 29));
    }

    /**
     * A promoted row gets a fresh one-item SearchResults, so it does not move the position of the
     * shared results. Any other row sets the shared searchResult's position to that park's index
     * in the full item list and returns it.
     */
    public final SearchResults searchForRow(int position)
    {
        ListItemData row = (ListItemData) this.rows.get(position);
        Park place = row.place;
        
        if (row.type == 2)
        {
        	return new SearchResults(this.context, Collections.singletonList(place), this.searchResult.settings);
        }

        this.searchResult.setPosition(this.searchResult.items.indexOf(place));

        return this.searchResult;
    }

    /**
     * Rows are built into a new list and swapped in at the end, followed by notifyDataSetChanged,
     * so the ListView never sees a half-built list.
     */
    public final void rebuildRows()
    {
        int index = 0;
        List<Park> parks = this.searchResult.getPage(this.page);
        // The capacity is only a starting size; extra header and promo rows can push past it.
        int size = this.searchResult.settings.limit + 8;
        Park place = null;
        String cachedValue;
        String headSortInput = null;
        String resultSortInput = null;

        ArrayList tmp = new ArrayList(size);

        if (null != this.headerText)
        {
        	tmp.add(new ListItemData(this.headerText, 0));
        }
        
        if (parks.isEmpty())
        {
        	tmp.add(new ListItemData(this.emptyMessage, 0));
        }

        {
            // This is the index of the last park on the previous page: page 2 with a limit of 20
            // gives 39. Page 0 gives -1, so the sort description starts from a null park.
            int headSortIndex = this.page * this.searchResult.settings.limit - 1;
            
            Park headSortPlace = (headSortIndex >= 0) ?
                    (Park) this.searchResult.items.get(headSortIndex) : null;
            headSortInput = this.searchResult.describeSort(
                    headSortPlace,
                    this.placeFormatter,
                    this.useMetric);
        }

        for (Park parkItem : parks)
        {
        	// cachedPromos is looked up by the park's index within the page, not by its id, so
        	// promo slots line up with page positions.
        	cachedValue = this.couponCache.cachedPromos.get(index);
        	
        	place = null;
        	
        	if (null != cachedValue)
        	{
        		try
        		{
        			JSONObject cachedJson = new JSONObject(cachedValue);
		            int placeId = cachedJson.getInt("id");
		            // A park already in the data store is updated from the JSON and reused;
		            // otherwise a new Park is built from it.
		            Park oldPlace = AppUtils.getParkingDataStore(this.couponCache.context).findById(placeId);
		            
		            if (null == oldPlace)
		            {
		                place = new Park(cachedJson);
		            }
		            else
		            {
		                place = oldPlace;
		                place.readJson(cachedJson);
		            }
		            
	                // promoJson carries the promo JSON string into the row text, which getView
	                // later parses into a Deal.
	                place.promoJson = cachedJson.getJSONObject("promo").toString();
        		}
        		catch (JSONException ex)
        		{
        			// A malformed promo only drops the promoted row; the regular park row below is
        			// still added.
        			place = null;
        		}
        	}
        	
        	if (null != place)
        	{
	            // A promoted park's distance is recomputed against the current search location
	            // before its row is added.
	            place.updateDistance(this.searchResult.settings.resolveLocation(searchResult.context));

	            tmp.add(new ListItemData(place.promoJson, place));
        	}

            resultSortInput = this.searchResult.describeSort(
                    parkItem,
                    this.placeFormatter,
                    this.useMetric);

            // A heading is added whenever the sort description changes from the previous park. If
            // the first park on a page continues the previous page's section, a "continue" heading
            // is added instead, so the section is still labelled at the top of the page.
            if (!resultSortInput.isEmpty())
            {
	            if (!resultSortInput.equals(headSortInput))
	            {
	            	tmp.add(new ListItemData(resultSortInput));
	            }
	            else if (0 == index)
	            {
		            tmp.add(new ListItemData(
		            		this.context.getString(R.string.combine_with_continue,
		            				resultSortInput)));
	            }
            }
        	
            tmp.add(new ListItemData(parkItem));
        	
        	// Each park's description becomes the comparison point for the next one, so runs of
        	// equal descriptions share one heading.
        	headSortInput = resultSortInput;
        	index++;
        }
        
        // The paging row is only added when there is more than one page.
        if (this.pageCount > 1)
        {
        	tmp.add(new ListItemData());
        }

        this.rows = tmp;
        
        notifyDataSetChanged();
    }
}
