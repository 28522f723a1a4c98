package app.auth2;

import android.net.ConnectivityManager;
import android.view.View;

import com.firebase.ui.auth.ui.idp.AuthMethodPickerActivity;
import com.google.android.material.snackbar.Snackbar;
import com.mideto.android.R;

import app.auth1.AuthFlowHelper;

import app.auth3.AuthConstants;
import app.auth3.RoutePlanner;

public final class AuthNetworkClickListener implements View.OnClickListener {
    public final AuthFlowHelper flowHelper;
    public final RoutePlanner routePlanner;
    public final AuthMethodPickerActivity activity;


    public AuthNetworkClickListener(AuthMethodPickerActivity activity, AuthFlowHelper flowHelper, RoutePlanner routePlanner) {
        this.activity = activity;
        this.flowHelper = flowHelper;
        this.routePlanner = routePlanner;
    }

    @Override
    public final void onClick(View view) {
        int i = AuthMethodPickerActivity.h;
        AuthMethodPickerActivity activity = this.activity;
        boolean connected = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService("connectivity");
        if (connectivityManager == null || connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            connected = false;
        }
        if (!connected) {
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.fui_no_internet), -1).show();
            return;
        }
        AuthConstants authConstants = activity.r();
        String providerId = this.routePlanner.providerId;
        this.flowHelper.startSignIn(authConstants.auth, activity, providerId);
    }
}
