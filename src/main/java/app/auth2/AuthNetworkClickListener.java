/*
 * Handles a tap on a sign-in provider button in the auth method picker. It first checks for an
 * active network and shows a short no-internet snackbar if there is none. Otherwise it hands the
 * activity's auth object, the activity and the configured provider id to the flow helper to start
 * sign-in.
 */
package app.auth2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ui.idp.AuthMethodPickerActivity;
import com.google.android.material.snackbar.Snackbar;
import com.mideto.android.R;

import app.auth1.AuthFlowHelper;

import app.auth3.AuthConstants;

public final class AuthNetworkClickListener implements View.OnClickListener {
    public final AuthFlowHelper flowHelper;
    public final AuthUI.IdpConfig idpConfig;
    public final AuthMethodPickerActivity activity;


    public AuthNetworkClickListener(AuthMethodPickerActivity activity, AuthFlowHelper flowHelper, AuthUI.IdpConfig idpConfig) {
        this.activity = activity;
        this.flowHelper = flowHelper;
        this.idpConfig = idpConfig;
    }

    @Override
    public final void onClick(View view) {
        boolean connected = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as offline when the service is missing, when there is no active network, or when
        // that network is neither connected nor connecting, so a network that is still connecting
        // passes.
        if (connectivityManager == null || connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            connected = false;
        }
        if (!connected) {
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.fui_no_internet), Snackbar.LENGTH_SHORT).show();
            return;
        }
        AuthConstants authConstants = activity.r();
        String providerId = this.idpConfig.providerId;
        this.flowHelper.startSignIn(authConstants.auth, activity, providerId);
    }
}
