package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.concurrent.ExecutorService;

/**
 * One handler type serves both token providers: b decides which static method handle() forwards
 * to.
 */
public final class TokenProviderHandler implements Deferred.DeferredHandler, AppCheckTokenListener {

    // 0 dispatches to the App Check provider, anything else to the auth provider.
    public final int b;
    public final ExecutorService c;
    public final TokenProvider.TokenChangeListener d;

    public TokenProviderHandler(ExecutorService executor, TokenProvider.TokenChangeListener listener, int mode) {
        b = mode;
        c = executor;
        d = listener;
    }

    @Override
    public final void handle(Provider provider) {
        switch (b) {
            case 0:
                AndroidAppCheckTokenProvider.b(c, d, provider);
                break;
            default:
                AndroidAuthTokenProvider.f(c, d, provider);
        }
    }

    @Override
    public final void onAppCheckTokenChanged(AppCheckTokenResult tokenResult) {
        // Ignores b, so App Check token changes always take the App Check path whatever mode was
        // given.
        AndroidAppCheckTokenProvider.a(c, d, tokenResult);
    }
}
