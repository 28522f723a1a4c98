/*
 * Lets one object act both as a handler for a deferred provider and as an App Check token
 * listener. It holds the executor and the token-change listener and hands them on unchanged,
 * together with the provider or the token result, to static methods of the two Android token
 * providers.
 */
package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.concurrent.ExecutorService;

/**
 * One handler type serves both token providers: mode decides which static method handle()
 * forwards to.
 */
public final class TokenProviderHandler implements Deferred.DeferredHandler, AppCheckTokenListener {

    // 0 dispatches to the App Check provider, anything else to the auth provider.
    public final int mode;
    /**
     * The executor is passed on with every call and is not used directly here.
     */
    public final ExecutorService executor;
    /**
     * The listener that the forwarded calls report token changes to.
     */
    public final TokenProvider.TokenChangeListener listener;

    public TokenProviderHandler(ExecutorService executor, TokenProvider.TokenChangeListener listener, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void handle(Provider provider) {
        switch (mode) {
            case 0:
                // The provider that became available is forwarded as it is, along with the same
                // executor and listener.
                AndroidAppCheckTokenProvider.b(executor, listener, provider);
                break;
            default:
                AndroidAuthTokenProvider.f(executor, listener, provider);
        }
    }

    @Override
    public final void onAppCheckTokenChanged(AppCheckTokenResult tokenResult) {
        // Ignores mode, so App Check token changes always take the App Check path whatever mode
        // was given.
        AndroidAppCheckTokenProvider.a(executor, listener, tokenResult);
    }
}
