// Stand-in for FirebaseUI Auth's AuthUI: builds the intent of the sign-in screen stand-in
// (KickoffActivity) and signs out of the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    /**
     * Needs no setup here; the library's getInstance relies on an initialised FirebaseApp and
     * throws without one.
     */
    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs out at once and returns an already completed task, whereas the library's signOut also
     * signs out of the identity providers and completes later.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {

        public final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }

    /** The settings travel as extras; the stand-in screen shows none of them. */
    public static final class SignInIntentBuilder {

        private final Intent intent = new Intent().setClassName("com.firebase.ui.auth", KickoffActivity.class.getName());

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig provider : providers) ids.add(provider.providerId);
            intent.putStringArrayListExtra("providers", ids);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            intent.putExtra("theme", theme);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            intent.putExtra("logo", logo);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            intent.putExtra("tos", tosUrl).putExtra("privacy", privacyPolicyUrl);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean credentials, boolean hints) {
            intent.putExtra("credentials", credentials).putExtra("hints", hints);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
