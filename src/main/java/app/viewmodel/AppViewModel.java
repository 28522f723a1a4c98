/*
 * A view model that adds nothing to BaseAuthViewModel beyond passing the Application to its
 * constructor.
 */
package app.viewmodel;

import android.app.Application;

import authviewmodel.BaseAuthViewModel;

public final class AppViewModel extends BaseAuthViewModel {
    public AppViewModel(Application application) {
        super(application);
    }
}
