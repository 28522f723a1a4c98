/*
 * Collects a provider, token, secret, credential and new-user flag, either set directly or copied
 * from an existing AuthRequest, and validates them into an AuthRequest. build requires a token for
 * token-based providers and a secret for Twitter.
 */
package app.auth3;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.AuthCredential;

import app.data.AuthProvider;

public final class CredentialBuilder {
    @Nullable
    public String idToken;

    @Nullable
    public String secret;

    @Nullable
    public AuthProvider provider;

    @Nullable
    public AuthCredential authCredential;

    public boolean isNewUser;

    public CredentialBuilder() {}

    /**
     * @param provider target provider of the Request.
     */
    public CredentialBuilder(@Nullable AuthProvider provider) {
        this.provider = provider;
    }

    /**
     * @param request Request to copy data from.
     */
    public CredentialBuilder(@NonNull AuthRequest request) {
        provider = request.provider;
        idToken = request.idToken;
        secret = request.secret;
        isNewUser = request.isNewUser;
        authCredential = request.credential;
    }

    /** @return an {@link AuthRequest} using the collected values. */
    @NonNull
    public AuthRequest build() {
        // A credential with no provider yields a request holding only a CodedException with code 5
        // and that credential, skipping the checks below.
        if (authCredential != null && provider == null) {
            return new AuthRequest(null, null, null, false, 
                                   new CodedException(5), 
                                   authCredential);
        }

        String pid = provider.providerId;
        // Providers listed in AuthConstants.TOKEN_PROVIDERS need a non-empty ID token;
        // TextUtils.isEmpty treats null and "" alike.
        if (AuthConstants.TOKEN_PROVIDERS.contains(pid) && 
            TextUtils.isEmpty(idToken)) {
            throw new IllegalStateException(
                    "Token cannot be null when using a non-email provider.");
        }

        // Twitter also needs its secret, so a Twitter request with a token but an empty secret
        // fails here.
        if (pid.equals("twitter.com") && 
            TextUtils.isEmpty(secret)) {
            throw new IllegalStateException(
                    "Secret cannot be null when using the Twitter provider.");
        }

        // The error slot is null for a request that passed validation.
        return new AuthRequest(provider, idToken, secret, 
                isNewUser, null, authCredential);
    }
}
