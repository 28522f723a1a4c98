/*
 * Drives a Custom Tabs browser service through raw Binder transactions rather than a generated
 * client. When the service binds, onServiceReady stores the binding in the static connection
 * field, sends a warm-up call and then opens a session. prefetch creates that session lazily if
 * needed and then sends a URL hint tagged with the session's id. The static session and connection
 * fields are the only shared state, and createSession can succeed only after onServiceReady has
 * set connection. A RemoteException is swallowed everywhere, so a failed call just leaves session
 * null.
 */
package app.login;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.aidl.CustomTabsCallbackStub;
import app.aidl.CustomTabsConstants;
import app.aidl.CustomTabsService;
import app.aidl.CustomTabsServiceProxy;
import app.aidl.ICustomTabsCallback;
import app.client.ServiceBinding;
import app.core.CustomTabsSession;
import app.customtabs.CustomTabsServiceConnection;
import app.customtabs.SessionCallbackStub;

import java.util.List;

public final class CustomTabsSessionHelper extends CustomTabsServiceConnection {
    /**
     * Null until a session-creation transaction reports success; createSession is the only method
     * that assigns it.
     */
    public static CustomTabsSession session;
    /**
     * Set by onServiceReady; while it is null, createSession returns at once, so prefetch before
     * binding sends nothing.
     */
    public static ServiceBinding connection;

    public static void prefetch(Uri url) {

        if (session == null)
            createSession();

        if (session != null) {

            Bundle extras = new Bundle();
            PendingIntent sessionId = (PendingIntent) session.sessionId;

            // The extras carry the session id only when the session has one; otherwise an empty
            // bundle is still written.
            if (sessionId != null)
                extras.putParcelable("android.support.customtabs.extra.SESSION_ID", sessionId);

            // Always null here, so writeTypedList writes a -1 length, which the reader takes as no
            // list.
            List<Bundle> parts = null;

            try {
                CustomTabsServiceProxy proxy = (CustomTabsServiceProxy) (CustomTabsService) session.service;
                ICustomTabsCallback callback = (ICustomTabsCallback) session.callback;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? (CustomTabsCallbackStub) callback : null);
                    // A flag int of 1 followed by the Uri, or a lone 0 for a null url, lets the
                    // service tell an absent value from a present one.
                    if (url != null) {
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The extras bundle is never null, so its presence flag is always 1.
                    data.writeInt(1);
                    extras.writeToParcel(data, 0);
                    data.writeTypedList(parts);
                    // transaction 4: hint the service about a likely URL
                    if (!proxy.remote.transact(4, data, reply, 0)) {
                        int fallback = CustomTabsConstants.FALLBACK;
                    }
                    // Any failure the service reported is raised before the result int is read;
                    // that result is then discarded.
                    reply.readException();
                    reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException remoteException) {
            }
        }
    }

    public static void createSession() {
        if (session != null || connection == null)
            return;

        // A fresh callback binder is made for each attempt and becomes the session's callback only
        // if the service accepts it.
        SessionCallbackStub callBack = new SessionCallbackStub();
        Object service = connection.service;
        CustomTabsSession newSession = null;

        try {
            CustomTabsServiceProxy proxy = (CustomTabsServiceProxy) (CustomTabsService) service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean created;
            try {
                data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                data.writeStrongBinder(callBack);
                IBinder remote = proxy.remote;
                // transaction 3: open a new session for the callback
                if (!remote.transact(3, data, reply, 0)) {
                    int fallback = CustomTabsConstants.FALLBACK;
                }
                reply.readException();
                // Any nonzero reply counts as the session being created.
                created = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
            if (created)
                newSession = new CustomTabsSession((CustomTabsService) service, callBack,
                                                   (ComponentName) connection.componentName);
        } catch (RemoteException e) {
        }

        // On failure this stores null, so the next prefetch tries again.
        session = newSession;
    }

    @Override
    public final void onServiceReady(ServiceBinding binder) {
        // Stored first because createSession reads connection.
        connection = binder;

        try {
            CustomTabsServiceProxy proxy = (CustomTabsServiceProxy) (CustomTabsService) binder.service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                // The single long argument of the warm-up call, passed as 0.
                data.writeLong(0L);
                // transaction 2: warm up the browser
                if (!proxy.remote.transact(2, data, reply, 0)) {
                    int fallback = CustomTabsConstants.FALLBACK;
                }
                reply.readException();
                reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException remoteException) {
        }

        // Runs whether or not the warm-up succeeded.
        createSession();
    }

    /**
     * Leaves session and connection as they are.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
