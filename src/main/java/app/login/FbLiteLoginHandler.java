/*
 * Launches login through another app. It builds a login intent from the request and checks that
 * the intent resolves to an activity whose package passes signature validation. Only then does it
 * start that activity for result on the login client's fragment. A fresh e2e value is generated,
 * passed into the intent and stored as an extra under "e2e". The method returns 1 when the
 * activity was started and 0 otherwise.
 */
package app.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.login.LoginManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.common.ErrorMessages;
import app.platform.LoginIntents;
import app.platform.SignatureValidator;
import app.platform.TargetApp;
import app.sdk.SdkSettings;

public final class FbLiteLoginHandler extends NativeLoginHandler {

	public static final Parcelable.Creator<FbLiteLoginHandler> CREATOR = new ParcelFactory(0);

	public FbLiteLoginHandler(Parcel source) {
		super(source);
	}

	@Override
	public final String getHandlerName() {
		return "fb_lite_login";
	}

	public FbLiteLoginHandler(LoginClient loginClient) {
		super(loginClient);
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {

		super.writeToParcel(out, flags);
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final int tryAuthorize(LoginRequest request) {

		int i;
		String jsonString = LoginClient.newE2e();
		Context context = loginClient.getActivity();
		String applicationId = request.applicationId;
		Set<String> hashSet = request.permissions;
		// Sets i to 1 as soon as any permission satisfies LoginManager.b, else 0; an empty
		// permission set gives 0, and for {"a","b"} where only "b" matches, the loop stops at "b"
		// with 1.
		Iterator<String> it = hashSet.iterator();
		while (true) {
			if (!it.hasNext()) {
				i = 0;
				break;
			}
			if (LoginManager.b(it.next())) {
				i = 1;
				break;
			}
		}
		int audience = request.audience;
		String serializedData = getClientState(request.authId);
		String authType = request.authType;
		TargetApp appInfo = new TargetApp(1, 0);
		Intent intent = LoginIntents.createLoginIntent(appInfo, applicationId, hashSet, jsonString, i != 0, audience, serializedData, authType, false);
		// Only launch when the resolved app passes the signature check
		ResolveInfo info;
		boolean can_handle_intent = true;
		// The short-circuit order matters: resolveActivity runs only for a non-null intent, and
		// the package name is read only after resolution succeeded.
		if (intent == null || (info = context.getPackageManager().resolveActivity(intent, 0)) == null || !SignatureValidator.isValid(context, info.activityInfo.packageName)) {
			can_handle_intent = false;
		}
		// The e2e extra is stored before the launch decision, so it is recorded even when 0 is
		// returned.
		addExtra(jsonString, "e2e");
		HashSet<String> behaviors = SdkSettings.loggingBehaviors;
		ErrorMessages.ensureInitialized();
		int requestCode = SdkSettings.requestCodeOffset + 0;

		if (!can_handle_intent) {
			return 0;
		}
		try {
			this.loginClient.fragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			return 0;
		}
		return 1;
	}
}
