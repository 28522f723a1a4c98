/*
 * Sends one of three account requests (posting a review, uploading a place photo or importing a
 * profile) and hands the result back to the screen that started it. Each constructor fixes type
 * and adds credentials and form fields, then doInBackground and performRequest send the request
 * off the main thread. onPostExecute passes the response to handleResponse, which acts only when
 * input is the matching activity but always clears that activity's task slot 0.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.api.model.BaseResponse;
import app.api.model.Review;
import app.dialog.MessageDialogFragment;
import app.common.HttpHelper;
import app.net.request.RequestBuilder;

import com.mideto.android.ProfileActivity;
import com.mideto.android.R;
import com.mideto.android.UploadActivity;
import com.mideto.android.WriteReviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class ServerRequestTask extends RequestBuilder {

	/**
	 * 0 is profile import, 1 is photo upload, and 2 is review posting; 2 falls through to the
	 * default branches below.
	 */
	public final int type;

	// post a review
	public ServerRequestTask(final Context context, final String userId, final int placeId, final Review review) {
		super(context, "add/review", true);
		type = 2;
		addCredentialsWithCode(placeId, userId);
		putParam(review.rating,"rating");
		putParam(review.user,"user");
		putParam(review.rate,"rate");
		putParam(review.title,"title");
		putParam(review.reviewText,"review");
	}

	// upload an image for a place
	public ServerRequestTask(final Context context, final String userId, final int itemId) {
		super(context, "add/image", false);
		type = 1;
		addCredentialsWithCode(itemId, userId);
	}

	// import a profile
	public ServerRequestTask(final Context context, final String userId, final String deviceId) {
		super(context, "get/profile/import", true);
		type = 0;
		addCredentialsWithCode(0, userId);
		putParam(deviceId,"did");
	}

	@Override
	public final Object doInBackground(final Object[] params) {
		switch (type) {
		case 0:
			// Every branch casts params to String[], so the task must be executed with a String
			// array.
			return performRequest((String[]) params);
		case 1:
			return performRequest((String[]) params);
		default:
			return performRequest((String[]) params);
		}
	}

	public final BaseResponse performRequest(final String... args) {
		switch (type) {
		case 0:
			return new BaseResponse(sendPost());
		case 1:
			// The upload expects the local image path as the first argument and sends it as a
			// multipart "picture" field named picture.jpg, with the form params from the base
			// request.
			final String imagePath = args[0];
			final ArrayList<String[]> files = new ArrayList<>(2);
			final HashMap<String,String> headers = new HashMap<>(4);
			headers.put("Connection", "Keep-Alive");
			headers.put("Cache-Control", "no-cache");
			files.add(new String[]{"picture", "picture.jpg", imagePath});
			return new BaseResponse(HttpHelper.sendRequest(url, headers, params, files, "POST"));
		default:
			return new BaseResponse(sendPost());
		}
	}

	public final void handleResponse(final BaseResponse response) {
		switch (type) {
		case 0:
			if (input instanceof ProfileActivity) {
				final ProfileActivity profileActivity = (ProfileActivity) input;
				// The server message is shown, then the profile is fetched again so the imported
				// data appears.
				MessageDialogFragment.ofMessage(response.resolveMessage(profileActivity.context, null)).show(profileActivity.getSupportFragmentManager(), "ServerResponse");
				profileActivity.fetchProfile();
			}
			ProfileActivity.RESULTS.clearTask(0);
			return;
		case 1:
			if (input instanceof UploadActivity) {
				final UploadActivity uploadActivity = (UploadActivity) input;
				// The upload message strings are set before resolveMessage is called, so they
				// decide the text shown.
				response.messageResIds = new int[] {
						R.string.space,
						R.string.upload_loading,
						R.string.upload_no_data,
						R.string.upload_invalid
				};
				if (response.isOk()) {
					// On success the temporary temp.jpg is removed and RESULT_OK is returned,
					// which PlaceDetailFragment handles under request code 5001.
					new File(uploadActivity.getFilesDir(), "temp.jpg").delete();
					uploadActivity.setResult(Activity.RESULT_OK);
					uploadActivity.finish();
					Toast.makeText(uploadActivity.context, response.resolveMessage(uploadActivity.context, null), Toast.LENGTH_LONG).show();
				} else {
					// UI state 3 is chosen when response.state is non-zero, status is null or
					// status ends with "!"; a status of "x!" gives 3, while a zero state with
					// status "x" gives 1.
					final int state = response.state != 0 || response.status == null || response.status.endsWith("!") ? 3 : 1;
					uploadActivity.setUiState(state);
					MessageDialogFragment.ofMessage(response.resolveMessage(uploadActivity.context, null)).show(uploadActivity.getSupportFragmentManager(), "UploadFailed");
				}
			}
			UploadActivity.lifecycleHelper.clearTask(0);
			return;
		default:
			if (input instanceof WriteReviewActivity) {
				final WriteReviewActivity reviewActivity = (WriteReviewActivity) input;
				if (response.isOk()) {
					final Intent intent = new Intent();
					final Bundle bundle = new Bundle();
					// The raw JSON travels back as "json", and PlaceDetailFragment passes it to
					// loadReviews on request code 5002.
					bundle.putString("json", response.rawJson);
					intent.putExtras(bundle);
					reviewActivity.setResult(Activity.RESULT_OK, intent);
					reviewActivity.finish();
				} else {
					// Editing is re-enabled in both failure cases; state 2 shows the no-connection
					// dialog, and every other state shows the resolved server message.
					final boolean connectivityError = response.state == 2;
					reviewActivity.setEditable(true);
					(connectivityError ? MessageDialogFragment.fromArray(reviewActivity.getResources().getStringArray(R.array.dialog_no_connection))
							: MessageDialogFragment.ofMessage(response.resolveMessage(reviewActivity.context, null))
					).show(reviewActivity.getSupportFragmentManager(), "PostReviewFailure");
				}
			}
			WriteReviewActivity.lifecycleHelper.clearTask(0);
		}
	}

	@Override
	public final void onPostExecute(final Object result) {
		switch (type) {
		case 0:
			handleResponse((BaseResponse) result);
			return;
		case 1:
			handleResponse((BaseResponse) result);
			return;
		default:
			handleResponse((BaseResponse) result);
		}
	}

	@Override
	public final void onProgressUpdate(final Object[] values) {
		switch (type) {
		// Only uploads report progress, and the first value goes straight to the activity's
		// progress bar.
		case 1:
			final Integer[] progress = (Integer[]) values;
			if (input instanceof UploadActivity) {
				final UploadActivity activity = (UploadActivity) input;
				activity.progressBar.setProgress(progress[0]);
			}
			return;
		default:
			super.onProgressUpdate(values);
		}
	}
}
