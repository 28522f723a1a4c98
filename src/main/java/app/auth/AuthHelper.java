/*
 * Wraps Firebase authentication state for subclasses and launches the FirebaseUI sign-in screen.
 * The constructor captures the signed-in user once, and isSignedIn only checks that stored field,
 * so code that completes a sign-in must update currentUser itself.
 */
package app.auth;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mideto.android.R;

import java.util.Arrays;

public abstract class AuthHelper {

    public final FirebaseAuth auth;
    public FirebaseUser currentUser;
    public boolean pendingSignIn;
    
    public AuthHelper()
    {
        auth = FirebaseAuth.getInstance();
        // Null when nobody is signed in at construction time; this class never refreshes it
        // afterwards.
        currentUser = auth.getCurrentUser();
        pendingSignIn = false;
    }
    
    public static void startSignIn(AppCompatActivity activity, int requestCode)
    {
        Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build(), new AuthUI.IdpConfig.FacebookBuilder().build()))
                .setTheme(R.style.AppTheme_NoTitle)
                .setLogo(R.drawable.logo)
                .setTosAndPrivacyPolicyUrls(activity.getString(R.string.url_terms_of_service), activity.getString(R.string.url_privacy_policy))
                .setIsSmartLockEnabled(true, true)
                .build();
        // The outcome arrives in the activity's onActivityResult under the same requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public final boolean isSignedIn() {
        return currentUser != null;
    }
}
