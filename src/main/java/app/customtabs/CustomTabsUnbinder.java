/*
 * A one-shot connection: once the service is ready, it sends a single transaction to the bound
 * service and then unbinds itself from the context. It casts the session's service to the proxy
 * type to reach the raw remote binder.
 */
package app.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;
import android.os.RemoteException;

import support.ServiceBinding;
import tabsservice.CustomTabsConstants;
import tabsservice.CustomTabsServiceProxy;

public final class CustomTabsUnbinder extends CustomTabsServiceConnection {
  public final Context context;

  public CustomTabsUnbinder(Context context) {
    this.context = context;
  }

  @Override public final void onServiceReady(ServiceBinding session) {
    try {
      CustomTabsServiceProxy service = (CustomTabsServiceProxy) session.service;
      // Both parcels come from the system pool and are returned in the finally block, whether or
      // not the transaction throws.
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
        // Transaction 2 with a zero flags argument
        data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
        data.writeLong(0L);
        if (!service.remote.transact(2, data, reply, 0)) {
          // Loads the constants class
          int unusedId = CustomTabsConstants.id;
        }
        // readException rethrows any exception that the service wrote into the reply. A
        // RemoteException is caught and ignored so that the unbind below still runs.
        reply.readException();
        reply.readInt();
      } finally {
        reply.recycle();
        data.recycle();
      }
    } catch (RemoteException ignored) {
    }

    // Unbinding follows both a completed call and a RemoteException, so the connection is released
    // after its one transaction.
    context.unbindService(this);
  }

  @Override public final void onServiceDisconnected(ComponentName name) {
  }
}
