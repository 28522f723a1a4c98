package app.auth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import checks.ErrorMessages;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mideto.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import strings.StringBuilderUtil;

import app.auth3.AuthConstants;
import app.auth3.ProviderConfig;
import app.auth3.ProviderConfigBuilder;
import app.auth3.TypedProviderConfigBuilder;

import signin.SignInFlowParams;

import intents.IntentFactory;

public abstract class AuthHelper {

    public final FirebaseAuth auth;
    public FirebaseUser currentUser;
    public boolean pendingSignIn;
    
    public AuthHelper()
    {
        auth = FirebaseAuth.getInstance();
        // currentUser is a snapshot taken here; isSignedIn reflects it until the field is
        // reassigned.
        currentUser = auth.getCurrentUser();
        pendingSignIn = false;
    }
    
    public static void startSignIn(AppCompatActivity activity, int requestCode)
    {
        List list = Arrays.asList(new ProviderConfig[] {new ProviderConfigBuilder().build(), new TypedProviderConfigBuilder(1).build()});
        AuthConstants authConstants = AuthConstants.getInstance(FirebaseApp.getInstance());
        ArrayList arraylist = new ArrayList();
        ErrorMessages.checkNotNull(list, "idpConfigs cannot be null");
        // A single guest provider is rejected because it needs no sign-in UI.
        if(list.size() == 1 && ((ProviderConfig)list.get(0)).providerId.equals("anonymous"))
            throw new IllegalStateException("Sign in as guest cannot be the only sign in method. In this case, sign the user in anonymously your self; no UI is needed.");
        arraylist.clear();
        Iterator iterator = list.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ProviderConfig provider = (ProviderConfig)iterator.next();
            // Duplicates are detected with ProviderConfig equality and rejected rather than
            // silently dropped.
            if(!arraylist.contains(provider)) {

                arraylist.add(provider);
                continue;
            }
            throw new IllegalArgumentException(StringBuilderUtil.concat(new StringBuilder("Each provider can only be set once. "), provider.providerId, " was set twice."));
        } while(true);
        FirebaseApp firebaseApp = authConstants.app;
        Context context = firebaseApp.getApplicationContext();
        Object[] aobj = {};
        try
        {
            // Fails fast if the theme id is not a style; a missing resource is rethrown as the
            // same IllegalArgumentException.
            if(!"style".equals(context.getResources().getResourceTypeName(R.style.AppTheme_NoTitle)))
                throw new IllegalArgumentException(String.format("theme identifier is unknown or not a style definition", aobj));
        }
        catch(Resources.NotFoundException notfoundexception)
        {
            throw new IllegalArgumentException(String.format("theme identifier is unknown or not a style definition", aobj));
        }
        String s = activity.getString(R.string.url_terms_of_service);
        String s1 = activity.getString(R.string.url_privacy_policy);
        // Guarantees the flow gets at least one provider.
        if (arraylist.isEmpty())
            arraylist.add(new TypedProviderConfigBuilder(0).build());
        Context context1 = firebaseApp.getApplicationContext();
        SignInFlowParams flowParams = new SignInFlowParams(firebaseApp.getName(), arraylist, null, R.style.AppTheme_NoTitle, R.drawable.logo, s, s1, true, true, false, false, false, null, null, null);
        Intent intent = IntentFactory.createIntent(context1, KickoffActivity.class, flowParams);
        // The outcome arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public final boolean isSignedIn() {
        return currentUser != null;
    }
}
