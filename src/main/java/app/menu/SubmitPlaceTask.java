/*
 * Builds and sends a POST request about a place and handles the reply on the add-place screen. One
 * constructor sends only the fields that differ between an edited place and its original, as a
 * suggestion. The other sends every field of a new place. doInBackground posts the request and
 * wraps the reply. onPostExecute then either returns the place to the caller or shows an error
 * dialog, and always clears the task slot.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mideto.android.AddPlaceActivity;
import com.mideto.android.R;

import app.api.model.AppUpdateResponse;
import app.fenlenix.Park;
import app.data.ParkCatalog;
import app.dialog.MessageDialogFragment;
import app.net.request.RequestBuilder;

public final class SubmitPlaceTask extends RequestBuilder
{
    /**
     * Set only by the suggestion constructor; it stays 0 for a new-place request.
     */
    public int changeCount;

    public SubmitPlaceTask(Context context, String userId, int code, String user, Park newPlace, Park oldPlace, String message)
    {
        super(context, "add/suggestion", false);

        this.addCredentialsWithCode(code, userId);
        
        this.putParam(user, "user");

        // Parameters added before this point, such as credentials and user, are excluded from
        // changeCount.
        int count = params.size();

        // lat and lng are always sent together, even if only one changed.
        if (newPlace.lat != oldPlace.lat || newPlace.lng != oldPlace.lng)
        {
        	this.putParam(newPlace.lat, "lat");
        	this.putParam(newPlace.lng, "lng");
        }
        
        if (newPlace.status != oldPlace.status)
        {
            this.putParam(newPlace.status, "status");
        }

        if (newPlace.type != oldPlace.type)
        {
            this.putParam(newPlace.type, "type");
        }

        if (newPlace.amenities != oldPlace.amenities)
        {
            this.putParam(newPlace.amenities, "amenities");
        }

        if (newPlace.rate != oldPlace.rate)
        {
            this.putParam(newPlace.rate, "rate");
        }

        // The text fields are compared with equals, so they must be non-null on newPlace.
        if (!newPlace.title.equals(oldPlace.title))
        {
            this.putParam(newPlace.title, "title");
        }

        if (!newPlace.phone.equals(oldPlace.phone))
        {
            this.putParam(newPlace.phone, "phone");
        }

        if (!newPlace.website.equals(oldPlace.website))
        {
            this.putParam(newPlace.website, "website");
        }

        if (!newPlace.street.equals(oldPlace.street))
        {
            this.putParam(newPlace.street, "street");
        }

        if (!newPlace.city.equals(oldPlace.city))
        {
            this.putParam(newPlace.city, "city");
        }

        if (!newPlace.state.equals(oldPlace.state))
        {
            this.putParam(newPlace.state, "state");
        }

        // An empty message adds no comment, but a non-empty one counts toward changeCount. A
        // change to lat alone plus a comment gives 3.
        if (message.length() > 0)
        {
            this.putParam(message, "comment");
        }

        this.changeCount = this.params.size() - count;
    }

    public SubmitPlaceTask(Context context, String userId, int code, String user, Park newPlace, String message)
    {
        super(context, "add/place", false);

        this.addCredentialsWithCode(code, userId);
        
        this.putParam(user, "user");
        this.putParam(newPlace.lat, "lat");
        this.putParam(newPlace.lng, "lng");
        this.putParam(newPlace.type, "type");
        // Amenity bits are masked by those allowed for the place type, so bits from another type
        // are dropped. The suggestion constructor sends amenities without this mask.
        this.putParam(newPlace.amenities & ParkCatalog.getAmenityBits(newPlace.type), "amenities");
        this.putParam(newPlace.rate, "rate");
        this.putParam(newPlace.title, "title");
        this.putParam(newPlace.phone, "phone");
        this.putParam(newPlace.website, "website");
        this.putParam(newPlace.street, "street");
        this.putParam(newPlace.city, "city");
        this.putParam(newPlace.state, "state");
        this.putParam(message, "comment");
    }

    @Override
    public AppUpdateResponse doInBackground(Object[] args)
    {
        return new AppUpdateResponse(this.sendPost());
    }

    @Override
    public void onPostExecute(Object data)
    {
        AppUpdateResponse response = (AppUpdateResponse) data;
 
        // The reply is only acted on when the input is an AddPlaceActivity; otherwise it is
        // ignored, but the task slot is still cleared.
        if (this.input instanceof AddPlaceActivity)
        {
            AddPlaceActivity activity = (AddPlaceActivity) this.input;

            if (response.isOk())
            {
            	// The update is applied before finishing, so the marker manager reflects it. The
            	// caller then receives the place under the "item" extra with RESULT_OK.
            	activity.markerManager.applyUpdate(response);

            	Intent result = new Intent();
            	Bundle bundle = new Bundle();

                bundle.putParcelable("item", activity.place);
                result.putExtras(bundle);
                
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
                Toast.makeText(activity.context, activity.getString(R.string.thank_you_toast), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // A state of 2 selects the no-connection dialog from a string array; any other
                // failure shows the message resolved from the response. The form is re-enabled so
                // the user can retry.
                boolean noConnection = response.state == 2;
                activity.setFormEnabled(true);
                MessageDialogFragment dialog = (noConnection) ?
                    MessageDialogFragment.fromArray(activity.getResources().getStringArray(R.array.dialog_no_connection)) :
                    MessageDialogFragment.ofMessage(response.resolveMessage(activity.context, null));
                dialog.show(activity.getSupportFragmentManager(), "UpdatePlaceFailure");
            }
        }
        
        // This runs on both success and failure, so slot 0 in taskRunner is always freed.
        AddPlaceActivity.taskRunner.clearTask(0);
    }
}
