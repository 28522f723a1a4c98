// Stand-in for Play services' GoogleApiAvailability: the stand-ins in stubs/ are the services here,
// so they are always available (SUCCESS) and no error dialog or notification is ever needed.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }

    /** Nothing to resolve with the stand-ins: shows nothing and answers false. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }

    public void showErrorNotification(Context context, int errorCode) {
    }
}
