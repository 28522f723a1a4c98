package app.auth3;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;
import com.firebase.ui.auth.KickoffActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.database.android.AndroidAppCheckTokenProvider;
import com.google.firebase.database.android.AndroidAuthTokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import app.auth.SettingsStore;
import app.billing.BillingManager;
import app.billing.PurchaseCallback;
import app.viewmodel.AppViewModel;

import app.listener.AuthListener;
import app.fragment.SignInFragment;
import app.fragment.EmailFragment;
import app.data.AuthOutcome;
import app.data.ErrorResult;
import app.credential.CredentialSaver;
import app.util.LogUtil;
import app.activity.KickoffHost;
import app.signin.SignInCallback;
import app.handler.ErrorCallback;

import java.util.List;

/**
 * The runtime class of target must match what the callback and type expect, or a
 * ClassCastException is thrown. Some callbacks ignore type entirely.
 */
public final class CallbackDispatcher implements 
		Continuation, OnFailureListener, OnCompleteListener, SynchronizationGuard.CriticalSection, 
		AuthListener, Observer, Deferred.DeferredHandler, PurchaseCallback {

	public final int type;

	public final Object target;

	public CallbackDispatcher(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	@Override
	public Object then(@NonNull Task task) {
		switch (type) {
			case 0: {
				AuthConstants constants = (AuthConstants) target;
				// Called for its throw: if the task failed, getResult throws and signOut never
				// runs.
				task.getResult();
				constants.auth.signOut();
				return null;
			}
			default: {
				AuthCredential credential = (AuthCredential) target;
				// On success the credential is linked to the signed-in user and that linking task
				// is returned. A failed task is returned unchanged, so its error flows on.
				return task.isSuccessful()
						? ((AuthResult) task.getResult()).getUser().linkWithCredential(credential) : task;
			}
		}
	}

	@Override
	public void onCancel() {
		((SignInFragment) target).handleCancel();
	}

	@Override
	public Object execute() {
		switch (type) {
			// Type 9 cleans up the event store, and every other type goes through
			// WorkInitializer.a.
			case 9: return ((EventStore) target).cleanUp();
			default: return WorkInitializer.a((WorkInitializer) target);
		}
	}

	@Override
	public void handle(Provider e) {
		switch (type) {
			// Type 11 is for the App Check provider, and every other type is for the auth token
			// provider.
			case 11: AndroidAppCheckTokenProvider.d((AndroidAppCheckTokenProvider) target, e); break;
			default: AndroidAuthTokenProvider.a((AndroidAuthTokenProvider) target, e); break;
		}
	}

	@Override
	public void onComplete(@NonNull Task task) {
		// Ignores type, so target must always be a CredentialSaver.
		CredentialSaver save = (CredentialSaver) target;
		AuthOutcome result;
		if (task.isSuccessful()) {
			result = AuthOutcome.forSuccess(save.response);

		} else {
			CodedException e;
			if (task.getException() instanceof ResolvableApiException) {
				ResolvableApiException exception = (ResolvableApiException) task.getException();
				// A resolvable error becomes code 100 and carries its resolution.
				e = new ErrorResult(100, exception.getResolution());

			} else {
				// Every other error is logged and wrapped with code 0 and a fixed message.
				LogUtil.logError(task.getException());
				e = new CodedException(0,
				                       "Error when saving credential.", task.getException());
			}
			result = AuthOutcome.forFailure(e);
		}
		save.setResult(result);
	}

	@Override
	public void onChanged(Object obj) {
		EmailFragment fragment = (EmailFragment) target;
		AuthOutcome result = (AuthOutcome) obj;

		// Only state 2 clears the input; every other state leaves it alone.
		if (result.state == 2) {
			fragment.inputField.setText("");
		}
	}

	@Override
	public void onFailure(@NonNull Exception e) {
		switch (type) {
			case 1: {
				KickoffHost host = (KickoffActivity) target;
				// Type 1 finishes the host with result code 0 and a request built from error code
				// 2.
				host.finishWithResult(0, AuthRequest.fromError(new CodedException(2, e)));
				break;
			}
			case 2: ((SignInCallback) target).setResult(AuthOutcome.forFailure(e)); break;
			case 6: ((ErrorCallback) target).setResult(AuthOutcome.forFailure(e)); break;
			default: {
				AppViewModel viewModel = (AppViewModel) target;
				// A collision hands its updated credential to the view model rather than reporting
				// a failure.
				if (e instanceof FirebaseAuthUserCollisionException) {
					viewModel.handleUpdatedCredential(((FirebaseAuthUserCollisionException) e).getUpdatedCredential());
				} else {
					viewModel.setResult(AuthOutcome.forFailure(e));
				}
				break;
			}
		}
	}

	@Override
	public void onPurchasesAcknowledged(List<Purchase> purchases) {
		SettingsStore target = (SettingsStore) this.target;
		Purchase proPurchase = BillingManager.findProPurchase(purchases);
		// Premium is set on every call: true only when a pro purchase is found, otherwise reset to
		// false.
		if (proPurchase != null) {
			target.setPremium(true);

			proPurchase.getOrderId();
		} else {
			target.setPremium(false);
		}
	}
}
