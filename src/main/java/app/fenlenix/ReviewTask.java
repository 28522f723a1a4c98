/*
 * Loads a park's reviews in the background and reports them to the park's current listener in up
 * to two steps. A valid cached response is parsed first and published early through a progress
 * update. Then a supplied response body or a freshly posted request is parsed. On success the raw
 * JSON and loaded state are written back to the park. If the remote result fails and the local one
 * succeeded, the local result is reported instead, carrying the remote errors.
 */
package app.fenlenix;

import android.content.Context;

import app.api.model.PlaceDetailsResponse;
import app.api.model.Review;
import app.net.request.RequestBuilder;

public final class ReviewTask extends RequestBuilder
{
    /**
     * localResult comes from cachedJson, and remoteResult is the final result given to
     * onPostExecute.
     */
    public PlaceDetailsResponse localResult;
    public PlaceDetailsResponse remoteResult;

    public final String cachedJson;
    public final Park park;

    public String responseJson;

    public ReviewTask(Park park, Context context, String userId, String cachedJson, String responseJson)
    {
        // Marks the park as not loaded at construction, before the task runs.
        super(context, "get/reviews", false);

        this.park = park;
        addCredentialsWithCode(park.pkId, userId);

        this.cachedJson = cachedJson;
        this.responseJson = responseJson;

        park.loaded = false;
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        if(cachedJson != null)
        {
            // local results
            localResult  = new PlaceDetailsResponse(cachedJson, park);
            if(localResult.isOk())
            {
                PlaceDetailsResponse result  = localResult;
                int parkkey = park.pkId;

                result.flagged = false;
                // Stamps each review with the park key and sets flagged if any review is edited.
                for (Review item : result.reviews)
                {
                    item.pid = parkkey;
                    result.flagged |= item.edited;
                }

                //show result ASAP
                publishProgress(new Integer[0]);
            }
        }

        // A non-null responseJson is treated as an already fetched body, so no request is sent. A
        // freshly fetched body is kept in responseJson.
        String rawData = responseJson;

        if(responseJson == null)
        {
            // remote results
            rawData = sendPost();
            responseJson = rawData;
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

            // The park keeps the raw JSON of the last successful remote response.
            park.data   = remoteResult.rawJson;
            park.loaded = true;
        }
        else if (localResult != null && localResult.isOk())
        {
            // copy the remote error into the local result
            localResult.combineErrors(remoteResult);
            remoteResult = localResult;
        }
        return rawData;
    }

    @Override
    public void onProgressUpdate(Object[] values)
    {
        // The listener is read at delivery time, so a listener set or cleared while the task runs
        // is respected.
        PlaceCallbacks listener = park.listener;
        if(listener != null)
        {
            listener.onDetailLoaded(localResult, false);
        }
    }

    @Override
    public void onPostExecute(Object result)
    {
        PlaceCallbacks listener = park.listener;
        if(listener != null)
        {
            // true marks this as the final delivery, while the earlier cached delivery passes
            // false.
            listener.onDetailLoaded(remoteResult, true);
        }
    }
}
