package app.menu;

import android.Manifest;
import android.view.View;

import com.mideto.android.R;
import com.mideto.android.UploadActivity;

import java.io.File;

/**
 * Upload click handler
 */
public final class UploadClickListener implements View.OnClickListener
{
	public final UploadActivity activity;

	public UploadClickListener(UploadActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.upload_capture:
				// When the storage box is checked, the photo goes to a new file. Otherwise every
				// capture reuses temp.jpg in app storage.
				activity.photoFile = activity.storageCheckBox.isChecked() ? UploadActivity.createPhotoFile()
						: new File(activity.getFilesDir(), "temp.jpg");

				// The camera launches only when checkPermission returns true.
				if (activity.checkPermission(5001, Manifest.permission.CAMERA)) {
					activity.launchCamera(activity.photoFile);
				}
				break;
			case R.id.upload_browse:
				if (activity.checkPermission(5002, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					activity.pickFromGallery();
				}
				break;
			case R.id.upload_submit:
				// State 1 submits the photo and moves to state 2. The button is shown otherwise only
				// in state 3, where it reads Close and closes the screen.
				if (activity.state == 1) {
					activity.setUiState(2);

					UploadActivity.lifecycleHelper.executeTask(new ServerRequestTask(activity.context, activity.settings.userId, activity.itemId), 0, activity.photoFile.getPath());
				} else {
					activity.onBackPressed();
				}
				break;
		}
	}
}
