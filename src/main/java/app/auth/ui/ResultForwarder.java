/*
 * Routes the outcome of an asynchronous sign-in step back to one of four auth screens, with kind
 * deciding how target and payload are cast. onSuccess hands the AuthRequest to handleResult.
 * onFailure wraps the exception with AuthRequest.fromException and mostly sends it down the same
 * route. Social providers trigger onProviderResult and restart sign-in, while successful
 * non-social results close the screen with RESULT_OK.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.Intent;

import com.firebase.ui.auth.ui.credentials.CredentialSaveActivity;
import com.firebase.ui.auth.ui.idp.AuthMethodPickerActivity;
import com.firebase.ui.auth.ui.idp.SingleSignInActivity;
import com.firebase.ui.auth.ui.idp.WelcomeBackIdpPrompt;

import helper.HelperActivity;
import app.auth3.AuthConstants;
import app.auth3.AuthRequest;
import app.auth3.InvalidRequestException;
import linking.LinkingHandler;
import observer.TripStop;

/** Forwards sign-in results and failures to the hosting activity or to a linking handler, selected by kind. */
public final class ResultForwarder extends TripStop {
    /**
     * 0 casts target to CredentialSaveActivity, 1 to AuthMethodPickerActivity, 2 to
     * SingleSignInActivity, and any other value to WelcomeBackIdpPrompt; a mismatched pair fails
     * with ClassCastException.
     */
    public final int kind;
    public final HelperActivity target;
    /**
     * Read as an AuthRequest for kind 0, as a provider id string for kinds 1 and 2, and as a
     * LinkingHandler for every other kind.
     */
    public final Object payload;

    /**
     * A social provider notifies the picker and restarts sign-in; a non-social response finishes
     * the screen if successful and restarts sign-in otherwise.
     */
    public final void finishSignIn(AuthRequest response){
        AuthMethodPickerActivity activity = (AuthMethodPickerActivity) this.target;
        boolean isSocial = AuthConstants.SOCIAL_PROVIDERS.contains((String) this.payload);
        if(isSocial){
            activity.onProviderResult();
        }
        if(response.isSuccessful() && !isSocial) {
            // Only reached when isSuccessful() is true, so the code passed here is RESULT_OK.
            activity.finishWithResult(
                    response.isSuccessful() ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    response.toIntent()
            );
        }else{
            activity.c.startSignIn(response);
        }
    }

    public final void handleResult(AuthRequest response){
        switch (this.kind){
            case 0:((CredentialSaveActivity) this.target).finishWithResult(Activity.RESULT_OK, response.toIntent()); break;
            case 1:finishSignIn(response); break;
            case 2:
                boolean isSocialProvider = AuthConstants.SOCIAL_PROVIDERS.contains((String) this.payload);
                if(isSocialProvider){
                    ((SingleSignInActivity)this.target).onProviderResult();
                }
                if(isSocialProvider || !response.isSuccessful()) {
                    ((SingleSignInActivity)this.target).f.startSignIn(response);
                } else {
                    ((SingleSignInActivity)this.target).finishWithResult(
                            response.isSuccessful() ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                            response.toIntent()
                    );
                }
                break;
            default:
                WelcomeBackIdpPrompt activity = (WelcomeBackIdpPrompt) this.target;
                activity.onProviderResult();
                // Unlike kinds 1 and 2, social status comes from the response's provider type, not
                // from payload.
                boolean isSocial = AuthConstants.SOCIAL_PROVIDERS.contains(response.getProviderType());
                // The linking handler takes over for a social provider, a non-null credential or a
                // non-null pending value on the handler; otherwise the prompt finishes with
                // RESULT_OK.
                if (isSocial || response.credential != null || ((LinkingHandler) this.payload).pending != null) {
                    ((LinkingHandler) this.payload).handleResponse(response);
                } else {
                    activity.finishWithResult(Activity.RESULT_OK, response.toIntent());
                }
        }
    }

    @Override public final void onSuccess(Object obj) { handleResult((AuthRequest) obj); }

    @Override public final void onFailure(Exception exc) {
        switch (this.kind){
            case 0:
                // The payload holds the response that is reported back regardless of the failure.
                ((CredentialSaveActivity) this.target).finishWithResult(Activity.RESULT_OK, ((AuthRequest) this.payload).toIntent());
                break;
            case 1:
                // An InvalidRequestException ends the picker with RESULT_CANCELED and the error
                // response under extra_idp_response; other failures go through finishSignIn like a
                // response.
                if(exc instanceof InvalidRequestException)
                    ((AuthMethodPickerActivity) this.target).finishWithResult(Activity.RESULT_CANCELED, new Intent().putExtra("extra_idp_response", AuthRequest.fromException(exc)));
                else
                    finishSignIn(AuthRequest.fromException(exc));
                break;
            case 2:
                if(exc instanceof InvalidRequestException)
                    ((SingleSignInActivity) this.target).finishWithResult(Activity.RESULT_CANCELED, new Intent().putExtra("extra_idp_response", AuthRequest.fromException(exc)));
                else
                    ((SingleSignInActivity)this.target).f.startSignIn(AuthRequest.fromException(exc));
                break;
            default:
                ((LinkingHandler) this.payload).handleResponse(AuthRequest.fromException(exc));
                break;
        }
    }

    /**
     * parent goes to TripStop; target and payload must match kind as described on the fields.
     */
    public ResultForwarder(HelperActivity target, HelperActivity parent, Object payload, int kind){
        super(parent); this.kind=kind; this.target=target; this.payload=payload;
    }
}
