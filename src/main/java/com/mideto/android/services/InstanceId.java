/*
 * Handles a Firebase instance ID token refresh by reading the new token and posting it through
 * ServerAccess with target messenger as the mtoken parameter, together with the stored user id and
 * an attempt count of 8.
 */
package com.mideto.android.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mideto.android.common.Common;
import com.mideto.android.common.ServerAccess;

public class InstanceId extends FirebaseInstanceIdService {
  protected static final String TAG = "InstanceIdService";

  @Override
  public void onTokenRefresh() {
    String token = FirebaseInstanceId.getInstance().getToken();
    Log.d(TAG, "Refreshed token: " + token);

    // post the token to the server
    ServerAccess srv =
        new ServerAccess(getBaseContext(), "messenger", true, null);
    srv.setIds(Common.getUserId(getBaseContext()), "0");
    srv.addParam("mtoken", token);
    srv.setAttempts(8);
    srv.sendPost();
  }

}
