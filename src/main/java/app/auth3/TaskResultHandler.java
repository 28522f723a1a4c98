package app.auth3;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.database.collection.ImmutableSortedMap;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import java.util.List;

/**
 * One object serves several callback interfaces, and type picks the branch in each.
 */
public final class TaskResultHandler implements Continuation<Object, Object>, OnFailureListener,
		LibraryVersionComponent.VersionExtractor, ImmutableSortedMap.Builder.KeyTranslator,
		AcknowledgePurchaseResponseListener {
	public final int type;

	public TaskResultHandler(int type) {
		this.type = type;
	}

	public Object then(@NonNull Task<Object> task) {
		switch (this.type) {
			case 0: {
				Exception ex = task.getException();
				// A failure with ApiException status 16 yields null. Any other failure makes
				// getResult throw.
				return ex instanceof ApiException && ((ApiException) ex).getStatusCode() == 16 ? null : task.getResult();
			}
			default: {
				// A failure passes on as a failed task. On success the result must be a
				// List<String>, and the first name comes back, or null if the list is empty.
				if (!task.isSuccessful()) {
					return Tasks.forException(task.getException());
				}

				List<String> names = (List<String>) task.getResult();
				return Tasks.forResult(!names.isEmpty() ? names.get(0) : null);
			}
		}
	}

	@Override
	public void onFailure(@NonNull Exception e) {

	}

	@NonNull
	@Override
	public String extract(Object obj) {
		// obj must be a Context. Types 3, 4 and 5 choose b, c and d, and every other type falls
		// back to a.
		switch (type) {
			case 3: return FirebaseCommonRegistrar.b((Context) obj);
			case 4: return FirebaseCommonRegistrar.c((Context) obj);
			case 5: return FirebaseCommonRegistrar.d((Context) obj);
			default: return FirebaseCommonRegistrar.a((Context) obj);
		}
	}

	@Override
	public @NonNull Object translate(@NonNull Object value) {
		return ImmutableSortedMap.Builder.a(value);
	}

	@Override
	public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {

	}
}
