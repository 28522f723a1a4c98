/*
 * Authorizes a login request by showing a device-auth dialog on the login client's activity and
 * passing the request to it. Parcel reads and writes go entirely to the base handler, which adds
 * no fields of its own.
 */
package app.login;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import app.weather.ParcelCreator;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class DeviceAuthHandler extends LoginHandler
{
	public static final Parcelable.Creator<DeviceAuthHandler> CREATOR = new ParcelCreator(1);
	public static ScheduledThreadPoolExecutor executor;

	@Override public final int describeContents()
	{
		return 0;
	}

	@Override public final String getHandlerName()
	{
		return "device_auth";
	}

	public DeviceAuthHandler(LoginClient loginClient)
	{
		super(loginClient);
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flag)
	{
		super.writeToParcel(parcel, flag);
	}

	@Override
	public final int tryAuthorize(LoginRequest request)
	{
		FragmentActivity activity = loginClient.getActivity();
		if (activity != null && !activity.isFinishing())
		{
			DeviceAuthDialog dialog = new DeviceAuthDialog();
			dialog.show(activity.getSupportFragmentManager(), "login_with_facebook");
			dialog.startLogin(request);
		}
		// Returns 1 in both branches, so the caller sees the same result when the activity is null
		// or finishing and no dialog is shown.
		return 1;
	}

	public DeviceAuthHandler(Parcel source)
	{
		super(source);
	}
}
