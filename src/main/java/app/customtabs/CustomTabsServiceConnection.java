/*
 * Adapts an Android service connection so that subclasses receive a ready ServiceBinding instead
 * of a raw binder. When the system delivers the binder, onServiceConnected checks that
 * applicationContext has been set. It converts the binder into a CustomTabsService through
 * asInterface, wraps that with this connection, the component name and the context, and hands the
 * result to onServiceReady.
 */
package app.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import support.ServiceBinding;
import tabsservice.CustomTabsConstants;
import tabsservice.CustomTabsService;
import tabsservice.CustomTabsServiceProxy;

public abstract class CustomTabsServiceConnection implements ServiceConnection {
  /**
   * Must be assigned before the binding completes, because onServiceConnected throws
   * IllegalStateException while it is null.
   */
  public Context applicationContext;

  public abstract void onServiceReady(ServiceBinding session);

  @Override public final void onServiceConnected(ComponentName name, IBinder service) {
    if (applicationContext == null) {
      throw new IllegalStateException("Custom Tabs Service connected before an applicationcontext has been provided.");
    }

    CustomTabsService client = asInterface(service);
    ServiceBinding session = new ServiceBinding(this, client, name, applicationContext);
    onServiceReady(session);
  }

  private static CustomTabsService asInterface(IBinder service) {
    // Loads the constants class
    int unusedId = CustomTabsConstants.id;
    if (service == null) {
      return null;
    }

    // A binder that lives in this process returns its own local object, which is used as is; any
    // other binder is wrapped in a proxy. A null binder yields null.
    IInterface iInterface = service.queryLocalInterface("android.support.customtabs.ICustomTabsService");
    if ((iInterface != null) && (iInterface instanceof CustomTabsService)) {
      return (CustomTabsService) iInterface;
    }

    return new CustomTabsServiceProxy(service);
  }
}
