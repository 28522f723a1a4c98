package app.fenlenix;

import android.content.Context;

import app.api.model.PlaceDetailsResponse;
import app.api.model.Review;
import app.net.request.RequestBuilder;

/**
 * Loads a park's reviews. A cached copy, if given, is parsed and published first as a non-final
 * result. The remote response is then parsed and delivered as the final one.
 */
public final class ReviewTask extends RequestBuilder
{
    public PlaceDetailsResponse localResult;
    public PlaceDetailsResponse remoteResult;

    public final String cacheUrl;
    public final Park park;

    public String url2;

    public ReviewTask(Park park, Context context, String url, String cacheUrl, String url2)
    {
        super(context, "get/reviews", false);

        this.park = park;
        addCredentialsWithCode(park.pkId, url);

        this.cacheUrl = cacheUrl;
        this.url2 = url2;

        // Stays false until a remote response parses ok in doInBackground.
        park.loaded = false;
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        // This cast relies on the task being started with a String[], as Park.loadReviews does.
        String[] keys = (String[]) objects;

        Park park = this.park;
        String cacheUrl = this.cacheUrl;
        if(cacheUrl != null)
        {
            // local results
            localResult  = new PlaceDetailsResponse(cacheUrl, park);
            if(localResult.isOk())
            {
                PlaceDetailsResponse result  = localResult;
                int parkkey = park.pkId;

                // flagged ends true when any review is marked edited.
                result.flagged = false;
                for (Review item : result.reviews)
                {
                    item.pid = parkkey;
                    result.flagged |= item.edited;
                }

                //show result ASAP
                publishProgress(new Integer[0]);
            }
        }

        // A non-null url2 is treated as an already fetched body, so no request is sent. A freshly
        // fetched body is kept in url2.
        String rawData = url2;

        if(url2 == null)
        {
            // remote results
            rawData = sendPost();
            url2 = rawData;
        }
        remoteResult = new PlaceDetailsResponse(rawData, park);
        if(remoteResult.isOk())
        {
            PlaceDetailsResponse result  = remoteResult;
            int parkkey = park.pkId;

            result.flagged = false;
            for (Review item : result.reviews)
            {
                item.pid = parkkey;
                result.flagged |= item.edited;
            }

            park.data   = remoteResult.rawJson;
            park.loaded = true;
        }
        else if (localResult != null && localResult.isOk())
        {
            // copy the remote error into the local result
            localResult.combineErrors(remoteResult);
            // The listener then gets the cached reviews carrying the remote error, instead of a
            // bare failure.
            remoteResult = localResult;
        }
        return rawData;
    }

    @Override
    public void onProgressUpdate(Object[] values)
    {
        // This cast matches the Integer[] passed to publishProgress.
        Integer[] ints = (Integer[]) values;

        PlaceCallbacks listener = park.listener;
        if(listener != null)
        {
            listener.onDetailLoaded(localResult, false);
        }
    }

    @Override
    public void onPostExecute(Object result)
    {
        String url = (String) result;

        PlaceCallbacks listener = park.listener;
        if(listener != null)
        {
            listener.onDetailLoaded(remoteResult, true);
        }
    }
}
