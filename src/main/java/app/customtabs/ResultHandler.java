package app.customtabs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.k0_2;
import androidx.viewpager.widget.ViewPager;

import app.auth3.AuthResponse;
import app.auth3.CodedException;
import app.auth3.CredentialBuilder;
import app.login.LoginRequest;
import app.login.WebLoginHandler;
import app.net.request.ExecutorTask;

import authdata.AuthProvider;
import authdata.FlowSettings;
import authdata.LaunchIntentException;
import authdata.Outcome;

import authhandler.ErrorCallback;

import authviewmodel.ArgumentsViewModel;
import authviewmodel.ResultViewModel;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.firebase.ui.auth.ui.email.WelcomeBackEmailLinkPrompt;
import com.firebase.ui.auth.ui.email.WelcomeBackPasswordPrompt;
import com.firebase.ui.auth.ui.idp.WelcomeBackIdpPrompt;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.mideto.android.DetailViewActivity;

import compat.ContextSupport;

import fonts.TypefaceResult;
import fonts.TypefaceRunnable;

import intents.IntentFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import sdk.FavoritesStore;
import sdk.KeyValueWriter;
import sdk.SdkException;
import sdk.SdkSettings;
import sdk.ValueLoader;

import sdkinternal.DialogCompleteListener;
import sdkinternal.FeatureCallback;
import sdkinternal.ReferrerUpdater;

import sdkutil.ErrorMessages;
import sdkutil.EventQueue;

import shared.SharedHandler;

import support.CallbackHolder;

import tasks.FailureRunnable;

import viewcompat.InsetsApplyListener;
import viewcompat.ViewSupport;
import viewcompat.WindowInsetsWrapper;

/**
 * One class serves many unrelated callbacks. Each constructor stores different types in value and
 * owner, and each method casts them to the types its own constructor set. A method called on an
 * instance built by another constructor throws ClassCastException.
 */
public final class ResultHandler implements InsetsApplyListener, FeatureCallback, KeyValueWriter, InstallReferrerStateListener,
        DialogCompleteListener, OnFailureListener, OnSuccessListener, ValueEventListener {

    public Object value;
    public Object owner;

    public ResultHandler(ViewModelStoreOwner owner) {
        this(owner.getViewModelStore(), viewModelFactoryOf(owner), 0);
    }

    private static ViewModelProvider.Factory viewModelFactoryOf(ViewModelStoreOwner owner) {
        if (owner instanceof HasDefaultViewModelProviderFactory) {
            return ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelProviderFactory();
        }
        if (SharedHandler.instance == null) {
            SharedHandler.instance = new SharedHandler(5);
        }
        return SharedHandler.instance;
    }

    public ResultHandler(ViewPager viewPager) {
        this.owner = viewPager;
        value = new Rect();
    }

    /**
     * Colors and positions pair up by index, so positions must be at least as long as colors. A
     * null element throws when it is unboxed, and empty lists give empty arrays.
     */
    public ResultHandler(ArrayList<Integer> colors, ArrayList<Float> positions) {
        int len = colors.size();
        value = new int[len];
        owner = new float[len];
        for (int i = 0; i < len; i++) {
            ((int[]) value)[i] = colors.get(i);
            ((float[]) owner)[i] = positions.get(i);
        }
    }

    public ResultHandler(int startColor, int endColor) {
        value = new int[]{startColor, endColor};
        owner = new float[]{0.0F, 1.0F};
    }

    /**
     * The centre colour sits at 0.5, halfway between the two ends.
     */
    public ResultHandler(int startColor, int centerColor, int endColor) {
        value = new int[]{startColor, centerColor, endColor};
        owner = new float[]{0.0F, 0.5F, 1.0F};
    }

    public ResultHandler(Object paramTypes, Object paramValues) {
        value = paramTypes;
        owner = paramValues;
    }

    /**
     * The order is the reverse of the two-argument constructor: the first argument goes to owner
     * and the second to value. The int only selects this overload.
     */
    public ResultHandler(Object paramTypes, Object paramValues, int i) {
        owner = paramTypes;
        value = paramValues;
    }

    /**
     * The size fixes which indices executeTask and clearTask accept.
     */
    public ResultHandler(int size) {
        value = new ExecutorTask[size];
    }

    /**
     * The settings work runs on the SDK executor, so this constructor returns before it finishes.
     */
    public ResultHandler(ValueLoader internalSettingsReceiver) {
        owner = new CountDownLatch(1);
        SdkSettings.getExecutor().execute(new FutureTask<>(new androidx.loader.content.g_2(this, internalSettingsReceiver)));
    }

    /**
     * Points every filled slot at the new owner; empty slots are skipped.
     */
    public final void attachOwner(Object owner) {
        this.owner = owner;
        for (ExecutorTask task : (ExecutorTask[]) value) {
            if (task != null) {
                task.input = owner;
            }
        }
    }

    /**
     * No task keeps a reference to the old owner after this.
     */
    public final void detachOwner() {
        owner = null;
        for (ExecutorTask task : (ExecutorTask[]) value) {
            if (task != null) {
                task.input = null;
            }
        }
    }

    /**
     * Each index holds one task. The previous task is detached from the owner and cancelled with
     * interruption before the new one starts. An index outside the array throws.
     */
    public final void executeTask(ExecutorTask task, int index, String... params) {
        ExecutorTask old = ((ExecutorTask[]) value)[index];
        if (old != null) {
            old.input = null;
            old.cancel(true);
        }
        ((ExecutorTask[]) value)[index] = task;
        task.startOn(owner, AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Checks only slot 0; tasks at other indices are ignored.
     */
    public final boolean isTaskRunning() {
        AsyncTask task = ((ExecutorTask[]) value)[0];
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Only drops the reference; the task is not cancelled.
     */
    public final void clearTask(int index) {
        ((ExecutorTask[]) value)[index] = null;
    }

    /**
     * Only the value is URL-encoded as UTF-8, not the key: key a with value "x y" gives "a=x+y".
     * Locale.US keeps the output the same on every device locale.
     */
    @Override
    public final void addParam(String key, String value) throws UnsupportedEncodingException {
        ((ArrayList<String>)this.value).add(String.format(Locale.US, "%s=%s", key, URLEncoder.encode(value, "UTF-8")));
    }

    @Override
    public final void dispatchBundle(Bundle bundle, SdkException error) {
        ((WebLoginHandler) owner).onDialogComplete((LoginRequest) value, bundle, error);
    }

    /**
     * setData changes the stored Intent itself, so it keeps the last URI set.
     */
    public final void launchUri(Context callerContext, Uri uri) {
        Intent i = ((Intent) value).setData(uri);
        Bundle options = (Bundle) owner;
        // Loads the context helper class
        Object unusedLock = ContextSupport.lock;
        callerContext.startActivity(i, options);
    }

    @Override
    public final void onStatusChanged(boolean enabled) {
        // A disabled status does nothing, and failures while enabling are ignored.
        if (enabled) {
            try {
                ErrorMessages.enable((String) value);
            } catch (Exception e) {
                // fail silently
            }
        }
    }

    /**
     * Result 0 posts the typeface to the handler's thread. Any other code posts a failure that
     * carries that code.
     */
    public final void postResult(TypefaceResult content) {
        int result = content.result;
        if (result == 0) {
            CallbackHolder holder = (CallbackHolder) value;
            ((Handler) owner).post(new TypefaceRunnable(this, holder, content.typeface, 0));
        } else {
            CallbackHolder holder = (CallbackHolder) value;
            ((Handler) owner).post(new FailureRunnable(this, holder, result));
        }
    }

    /**
     * Follows the ViewModelProvider key scheme, for example class a.b.Vm is stored under
     * "androidx.lifecycle.ViewModelProvider.DefaultKey:a.b.Vm". An instance of the right class is
     * reused. Otherwise a new one replaces the stored entry.
     */
    public final ViewModel getViewModel(Class vmClass) {
        String s = vmClass.getCanonicalName();
        // Local and anonymous classes have no canonical name, so there is no key to store them
        // under.
        if (s == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        } else {
            s = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + s;
            ViewModel vm2 = (ViewModel) ((ViewModelStore) owner).a.get(s);
            if (vmClass.isInstance(vm2)) {
                ViewModelProvider.Factory factory = (ViewModelProvider.Factory) value;
                if (factory instanceof k0_2) {
                    ((k0_2) factory).b(vm2);
                }

                return vm2;
            } else {
                ViewModelProvider.Factory factory = (ViewModelProvider.Factory) value;
                if (factory instanceof k0_2) {
                    vm2 = ((k0_2) factory).a(vmClass, s);
                } else {
                    vm2 = factory.create(vmClass);
                }

                // put returns the displaced entry, which is cleared so an instance of another
                // class under the same key is released.
                ViewModel previous = (ViewModel) ((ViewModelStore) owner).a.put(s, vm2);
                if (previous != null) {
                    previous.onCleared();
                }

                return vm2;
            }
        }
    }

    /**
     * The favorites list is rebuilt on every change; keys that are not integers are skipped.
     */
    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        Iterable<DataSnapshot> fbData = dataSnapshot.child("favorites").getChildren();
        ((ArrayList) ((FavoritesStore) owner).favorites).clear();
        for (DataSnapshot child : fbData) {
            try {
                ((ArrayList) ((FavoritesStore) owner).favorites).add(Integer.parseInt(child.getKey()));
            } catch (NumberFormatException ex) {
                // noop
            }
        }
        // A missing username is stored as an empty string, never null.
        Object user = dataSnapshot.child("username").getValue();
        ((FavoritesStore) owner).username = user != null
                ? user.toString()
                : "";
        // With no holder the data is still stored, but no activity is updated.
        CallbackHolder holder = (CallbackHolder) value;
        if (holder != null)
            ((DetailViewActivity) holder.target).setFavorite(true);
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        // noop
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK and FEATURE_NOT_SUPPORTED reach the update at the end. Other codes, and a
        // RemoteException while reading, return without it.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                ReferrerDetails response;
                try {
                    response = ((InstallReferrerClient) value).getInstallReferrer();
                } catch (RemoteException e) {
                    return;
                }
                String referrerString = response.getInstallReferrer();
                // Only a referrer containing one of the two markers is saved, but any OK response
                // still triggers the update.
                boolean referrerIsValid = referrerString != null &&
                        (referrerString.contains("fb") || referrerString.contains("facebook"));
                if (referrerIsValid) {
                    ScheduledThreadPoolExecutor unusedExecutor = EventQueue.executor;
                    HashSet unusedBehaviors = SdkSettings.loggingBehaviors;
                    ErrorMessages.checkInitialized();
                    SdkSettings.applicationContext
                            .getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
                            .edit()
                            .putString("install_referrer", referrerString)
                            .apply();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                break;
            default:
                return;
        }
        ReferrerUpdater.update();
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() { }

    @Override
    public final void onFailure(Exception e) {
        // noop
    }

    /**
     * Maps the provider string to a result. Null fails with code 0. password and emailLink, in any
     * case, launch their welcome-back prompts with codes 104 and 112. Any other provider launches
     * the identity-provider prompt with code 103.
     */
    @Override
    public final void onSuccess(Object o) {
        String provider = (String) o;
        if (provider == null) {
            ((ErrorCallback) owner).setResult(Outcome.failure(new CodedException(0)));
        } else if ("password".equalsIgnoreCase(provider)) {
            // owner serves as both the result target and the argument source, so it must be both
            // types.
            ResultViewModel resultTarget = (ErrorCallback) owner;
            ArgumentsViewModel argsSource = (ErrorCallback) owner;
            Application app = argsSource.application;
            FlowSettings settings = (FlowSettings) argsSource.arguments;
            AuthProvider user = new AuthProvider("password", (String) value, null, null, null);
            AuthResponse response = new CredentialBuilder(user).build();
            int unusedPasswordPrompt = WelcomeBackPasswordPrompt.i;
            Intent intent = IntentFactory.create(app, WelcomeBackPasswordPrompt.class, settings)
                    .putExtra("extra_idp_response", response);
            resultTarget.setResult(Outcome.failure(new LaunchIntentException(104, intent)));
        } else if ("emailLink".equalsIgnoreCase(provider)) {
            ResultViewModel resultTarget = (ErrorCallback) owner;
            ArgumentsViewModel argsSource = (ErrorCallback) owner;
            Application app = argsSource.application;
            FlowSettings settings = (FlowSettings) argsSource.arguments;
            AuthProvider user = new AuthProvider("emailLink", (String) value, null, null, null);
            AuthResponse response = new CredentialBuilder(user).build();
            int unusedEmailLinkPrompt = WelcomeBackEmailLinkPrompt.f;
            Intent intent = IntentFactory.create(app, WelcomeBackEmailLinkPrompt.class, settings)
                    .putExtra("extra_idp_response", response);
            resultTarget.setResult(Outcome.failure(new LaunchIntentException(112, intent)));
        } else {
            ResultViewModel resultTarget = (ErrorCallback) owner;
            ArgumentsViewModel argsSource = (ErrorCallback) owner;
            Application app = argsSource.application;
            FlowSettings settings = (FlowSettings) argsSource.arguments;
            Intent intent = WelcomeBackIdpPrompt.v(
                    app,
                    settings,
                    new AuthProvider(provider, (String) value, null, null, null),
                    null
            );
            resultTarget.setResult(Outcome.failure(new LaunchIntentException(103, intent)));
        }
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper insets) {
        WindowInsetsWrapper defaultApplied = ViewSupport.applyInsets(view, insets);
        // Consumed insets are returned without dispatching to the pages.
        if (defaultApplied.impl.isConsumed()) {
            return defaultApplied;
        }
        // The Rect is reused across passes. Starting from the parent's values means a pager with
        // no pages returns them unchanged.
        Rect parentInsets = ((Rect) value);
        parentInsets.left = defaultApplied.left();
        parentInsets.top = defaultApplied.top();
        parentInsets.right = defaultApplied.right();
        parentInsets.bottom = defaultApplied.bottom();
        for (int i = 0, count = ((ViewPager) owner).getChildCount(); i < count; i++) {
            int dispatchedIndex = i;
            WindowInsetsWrapper childInsets = ViewSupport.dispatchInsets(((ViewPager) owner).getChildAt(dispatchedIndex), defaultApplied);
            parentInsets.left = Math.min(childInsets.left(), parentInsets.left);
            parentInsets.top = Math.min(childInsets.top(), parentInsets.top);
            parentInsets.right = Math.min(childInsets.right(), parentInsets.right);
            parentInsets.bottom = Math.min(childInsets.bottom(), parentInsets.bottom);
        }
        return defaultApplied.replace(parentInsets.left, parentInsets.top, parentInsets.right, parentInsets.bottom);
    }
}
