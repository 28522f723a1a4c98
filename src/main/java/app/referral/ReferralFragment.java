/*
 * Runs a referral dialog in a Chrome custom tab and hands its outcome to the hosting activity.
 * onCreate creates the helper that holds the fragment, the cached Chrome package and the expected
 * state. onResume generates a random state and starts CustomTabMainActivity with request code 1,
 * or finishes the activity with an error if the tab cannot start. onActivityResult checks the
 * returned redirect URL against that state, copies its query values into the result, and then
 * finishes the activity.
 */
package app.referral;

import core.FavoritesStore;
import core.SdkSettings;
import errors.ErrorMessages;
import app.login.CustomTabsSessionHelper;
import app.login.InternalUtility;
import utils.BundleBuilder;
import utils.UrlParser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.CustomTabMainActivity;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;

public class ReferralFragment extends Fragment {
  /**
   * Created in onCreate. Both other lifecycle methods dereference it and rely on onCreate having
   * run first.
   */
  public FavoritesStore referralHelper;

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    FavoritesStore helper = referralHelper;
    boolean stateValid = true;
    // Only request code 1, the code onResume uses, is handled. Results with any other code leave
    // the activity running.
    if (requestCode == 1) {
      if (intent != null) {
        int ignored = CustomTabMainActivity.d;
        String url = intent.getStringExtra("CustomTabMainActivity.extra_url");
        if (url != null) {
          HashSet behaviors = SdkSettings.enabledBehaviors;
          ErrorMessages.checkInitialized();
          // Only URLs starting with the app's authorize redirect are parsed. For any other URL, or
          // a null intent or URL, the original result code and extras pass through unchanged.
          if (url.startsWith(InternalUtility.toRedirectUri("fb" + SdkSettings.appId + "://authorize"))) {
            Bundle values = UrlParser.parseQuery(Uri.parse(url).getQuery());
            // The returned state has to match the challenge sent with the request
            if ((String) helper.expectedState != null) {
              String state = values.getString("state");
              stateValid = ((String) helper.expectedState).equals(state);
              // Clearing the state makes it single-use. When no state is pending, the check is
              // skipped and stateValid stays true.
              helper.expectedState = null;
            }
            if (stateValid) {
              intent.putExtras(values);
            } else {
              intent.putExtra("error_message",
                  "The referral response was missing a valid challenge string.");
              // A state mismatch reports a cancel carrying the error message.
              resultCode = Activity.RESULT_CANCELED;
            }
          }
        }
      }
      // isAdded and the null-activity check stop setResult from being called on a detached
      // fragment.
      Fragment fragment = (Fragment) helper.fragment;
      if (fragment.isAdded()) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
          activity.setResult(resultCode, intent);
          activity.finish();
        }
      }
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    FavoritesStore helper = referralHelper;
    boolean started;
    // Without INTERNET the dialog is never started.
    if (((Fragment) helper.fragment).getActivity() != null
        && ((Fragment) helper.fragment).getActivity().checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED) {
      // The Chrome package is looked up lazily and cached on the helper. A null result means the
      // tab cannot start, which leads to the error path below.
      if ((String) helper.chromePackage == null) {
        helper.chromePackage = InternalUtility.getChromePackage();
      }
      String chromePackage = (String) helper.chromePackage;
      started = chromePackage != null;
      if (started) {
        Bundle params = new Bundle();
        Random random = new SecureRandom();
        // 100 random bits written in base 32, at 5 bits per digit, give a state of at most 20
        // characters.
        helper.expectedState = new BigInteger(100, random).toString(32);
        HashSet behaviors = SdkSettings.enabledBehaviors;
        ErrorMessages.checkInitialized();
        params.putString("redirect_uri", InternalUtility.toRedirectUri("fb" + SdkSettings.appId + "://authorize"));
        ErrorMessages.checkInitialized();
        params.putString("app_id", SdkSettings.appId);
        params.putString("state", (String) helper.expectedState);
        // Prefetching the share_referral URI is optional and only warms the session. The intent
        // below is started either way.
        if (SdkSettings.prefetchEnabled) {
          CustomTabsSessionHelper.prefetch(BundleBuilder.buildUri(params, "share_referral"));
        }
        Intent intent = new Intent(((Fragment) helper.fragment).getActivity(), CustomTabMainActivity.class);
        int ignored = CustomTabMainActivity.d;
        intent.putExtra("CustomTabMainActivity.extra_action", "share_referral");
        intent.putExtra("CustomTabMainActivity.extra_params", params);
        if ((String) helper.chromePackage == null) {
          helper.chromePackage = InternalUtility.getChromePackage();
        }
        intent.putExtra("CustomTabMainActivity.extra_chromePackage", (String) helper.chromePackage);
        ((Fragment) helper.fragment).startActivityForResult(intent, 1);
      }
    } else {
      started = false;
    }
    // This covers three cases: no activity, no INTERNET permission, or no Chrome package. In each,
    // the activity finishes with RESULT_CANCELED and an error message.
    if (!started) {
      Intent intent = new Intent();
      intent.putExtra("error_message",
          "Failed to open Referral dialog: Chrome custom tab could not be started. Please make sure internet permission is granted and Chrome is installed");
      Fragment fragment = (Fragment) helper.fragment;
      if (fragment.isAdded()) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
          activity.setResult(Activity.RESULT_CANCELED, intent);
          activity.finish();
        }
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    referralHelper = new FavoritesStore(this);
  }
}
