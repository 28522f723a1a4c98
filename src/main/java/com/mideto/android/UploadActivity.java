/*
 * Lets the user take a photo with the camera or pick one from the gallery, preview it scaled to
 * the screen, and move through the upload screens. The int field state (initial, captured,
 * submitting, finished) is changed only through setUiState, which shows and hides the views for
 * each state. The current picture lives in photoFile. Camera, gallery and agreement results come
 * back through onActivityResult, and permission answers through onRequestPermissionsResult. Both
 * route into setPhotoFile or the launch methods. photoFile and state are saved with the instance
 * state and restored in onCreate, and the preview is then redrawn when the window regains focus.
 */
package com.mideto.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.auth.SettingsStore;

import app.customtabs.ResultHandler;

import images.BitmapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.menu.UploadClickListener;
import app.menu.CheckChangeHandler;

import app.data.AppUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class UploadActivity extends AppCompatActivity
{
	/**
	 * Shared by every instance: onCreate attaches it to the current activity and onDestroy
	 * detaches it.
	 */
	public static final ResultHandler lifecycleHelper = new ResultHandler(1);

	public Context context;
	public SettingsStore settings;

	public Button captureButton;
	public Button browseButton;
	public Button submitButton;
	public CheckBox storageCheckBox;

	public RelativeLayout methodsLayout;
	public ImageView pictureView;
	public ProgressBar progressBar;

	public int itemId;

	/**
	 * Activity-result codes and permission codes reuse 5001 and 5002. This does not clash, because
	 * each set arrives in its own callback.
	 */
	private static final int REQUEST_CAMERA = 5001;
	private static final int REQUEST_GALLERY = 5002;
	private static final int REQUEST_AGREEMENT = 5004;

	private static final int PERMISSION_CAMERA = 5001;
	private static final int PERMISSION_GALLERY = 5002;
	private static final int PERMISSION_STORAGE = 5003;

	/**
	 * Screen states handled by setUiState and saved under "state" in onSaveInstanceState.
	 */
	private static final int UI_INITIAL = 0;
	private static final int UI_CAPTURED = 1;
	private static final int UI_SUBMIT = 2;
	private static final int UI_FINISHED = 3;

	public final UploadActivity activity = this;
	public int state = UI_INITIAL;
	/**
	 * Picture currently shown or awaited. The camera writes into it, and the gallery branch of
	 * onActivityResult replaces it with the chosen file.
	 */
	public File photoFile;

	/**
	 * Creates only the public Pictures/Fenlenix directory, not the file, and returns a path named
	 * like IMG_yyyyMMdd_HHmmss.jpg. Returns null when the directory is missing and cannot be made.
	 */
	public static File createPhotoFile()
	{
		File photoFile = null;
		File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fenlenix");
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

		if (directory.exists() || directory.mkdirs())
			photoFile = new File(directory, "IMG_" + timestamp + ".jpg");

		return photoFile;
	}

	public final void setUiState(int nextState)
	{
		// Each known state sets the visibility of the method buttons, submit button and picture.
		// An unknown value is stored without changing any view.
		switch (nextState)
		{
			case UI_INITIAL:
				methodsLayout.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.GONE);
				pictureView.setVisibility(View.GONE);
				pictureView.setImageDrawable(null);
				break;

			case UI_CAPTURED:
				methodsLayout.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
				submitButton.setText(R.string.button_upload);
				pictureView.setVisibility(View.VISIBLE);
				break;

			case UI_SUBMIT:
			{
				// keep the current screen orientation while uploading
				int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

				// Maps the current rotation to a fixed orientation so a rotation mid-upload does
				// not recreate the activity. ROTATION_0 keeps the portrait default.
				switch (((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
				{
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;

					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;

					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
				}

				setRequestedOrientation(orientation);
				methodsLayout.setVisibility(View.GONE);
				submitButton.setVisibility(View.GONE);
				pictureView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				break;
			}

			case UI_FINISHED:
				methodsLayout.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
				submitButton.setText(R.string.button_close);
				pictureView.setVisibility(View.VISIBLE);
				break;

			// Returning early here skips the progress-bar and orientation reset below.
			default:
				state = nextState;
				return;
		}

		// Every known state except submit hides the progress bar and releases the orientation lock
		// taken by UI_SUBMIT.
		if (nextState != UI_SUBMIT)
		{
			progressBar.setVisibility(View.GONE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		state = nextState;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_activity);
		context = getBaseContext();

		settings = AppUtils.getSettingsStore(context);
		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		// The views must be found before setUiState below, because it dereferences all of them.
		captureButton = (Button)findViewById(R.id.upload_capture);
		browseButton = (Button)findViewById(R.id.upload_browse);
		submitButton = (Button)findViewById(R.id.upload_submit);

		methodsLayout = (RelativeLayout)findViewById(R.id.upload_methods);
		pictureView = (ImageView)findViewById(R.id.upload_picture);
		progressBar = (ProgressBar)findViewById(R.id.upload_progress_bar);
		storageCheckBox = (CheckBox)findViewById(R.id.upload_storage);

		final UploadClickListener clickListener = new UploadClickListener(this);
		captureButton.setOnClickListener(clickListener);
		// The capture button is disabled on devices without a camera feature. The browse button
		// stays enabled.
		captureButton.setEnabled(hasCamera);

		browseButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);

		storageCheckBox.setOnCheckedChangeListener(new CheckChangeHandler(this, 3));

		// Restores the picture path and screen state saved by onSaveInstanceState. The preview
		// bitmap itself is not saved and is redrawn in onWindowFocusChanged.
		if (savedInstanceState != null)
		{
			String image = savedInstanceState.getString("image");
			photoFile = (image != null) ? new File(image) : null;
			state = savedInstanceState.getInt("state");
		}

		setUiState(state);

		Bundle extras = getIntent().getExtras();
		// Requires the launching intent to carry extras. It also supplies the action bar title.
		itemId = extras.getInt("itemId");

		lifecycleHelper.attachOwner(this);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(extras.getString("title"));
		}

		// The storage box starts checked only when the stored flag is set and write permission is
		// still granted.
		if (settings.storage.isFlagSet())
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				storageCheckBox.setChecked(true);

		// Until the agreement flag is stored, the agreement screen opens on top with no animation.
		// Declining it closes this activity in onActivityResult.
		if (!settings.agreement.isFlagSet())
		{
			Intent intent = AgreementActivity.newIntent(context);
			startActivityForResult(intent, REQUEST_AGREEMENT);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public final void onDestroy()
	{
		lifecycleHelper.detachOwner();

		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onBackPressed()
	{
		// Removes the copy that onActivityResult writes for gallery pictures, so it is not left in
		// app storage.
		File cachedFile = new File(getFilesDir(), "temp.jpg");
		cachedFile.delete();

		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// After a restore in the captured state, the view has no bitmap. Regaining focus queues
		// the saved path for drawing unless a draw is already pending. This requires photoFile to
		// be non-null in UI_CAPTURED.
		if (state == UI_CAPTURED)
			if (hasFocus)
			{
				String pictureFilePath = photoFile.getPath();

				if (pictureView.getTag() == null)
				{
					pictureView.setTag(pictureFilePath);
					showPictureFromTag();
				}
			}
	}

	/**
	 * The view tag holds the path of a picture waiting to be drawn; a null tag means nothing is
	 * pending. The picture is decoded once the view has a size, and the tag is then cleared.
	 */
	public final void showPictureFromTag()
	{
		if (pictureView.getTag() != null)
		{
			if ((pictureView.getWidth() > 0) && (pictureView.getHeight() > 0))
			{
				String path = pictureView.getTag().toString();
				int width = pictureView.getWidth();
				int height = pictureView.getHeight();

				// read the bounds first to pick a sample size that fits the view
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = BitmapHelper.calculateSampleSize(options, width, height);
				BitmapHelper.prepareOptions(options, null);
				options.inJustDecodeBounds = false;
				pictureView.setImageBitmap(BitmapFactory.decodeFile(path, options));

				pictureView.setTag(null);
			}

			else
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showPictureFromTag();
					}
				}, 100);
		}
	}

	/**
	 * Checks the argument but previews the photoFile field, so callers assign the field first.
	 * Both callers here do: the camera result passes the field itself, and the gallery branch sets
	 * it just before calling. A file that is missing or unreadable returns the screen to its
	 * initial state and shows a toast.
	 */
	public final void setPhotoFile(File file)
	{
		if (file != null && file.isFile() && file.exists() && file.canRead())
		{
			setUiState(UI_CAPTURED);

			String pictureFilePath = photoFile.getPath();

			if (pictureView.getTag() == null)
			{
				pictureView.setTag(pictureFilePath);
				showPictureFromTag();
			}
		}

		else
		{
			setUiState(UI_INITIAL);
			Toast.makeText(context, getString(R.string.no_storage_access_toast), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// Persists the storage box as 1 or 0 each time the activity pauses.
		settings.storage.setSelectedValue(storageCheckBox.isChecked() ? 1 : 0);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each request here asks for exactly one permission. A cancelled request delivers empty
		// arrays and is ignored; any other result length throws.
		if (grantResults.length == 0)
			return;

		if (grantResults.length != 1)
			throw new IllegalArgumentException("Invalid onRequestPermissionsResult results!");

		switch (requestCode)
		{
			case PERMISSION_CAMERA:
				// A granted camera request launches the camera with photoFile. launchCamera shows
				// a toast instead if that field is null.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					launchCamera(photoFile);

				else
					Toast.makeText(context, getString(R.string.no_camera_access_toast), Toast.LENGTH_LONG).show();

				break;

			case PERMISSION_GALLERY:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					pickFromGallery();

				else
					Toast.makeText(context, getString(R.string.no_storage_access_toast), Toast.LENGTH_LONG).show();

				break;

			case PERMISSION_STORAGE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					storageCheckBox.setChecked(true);

				else
					Toast.makeText(context, getString(R.string.no_storage_access_toast), Toast.LENGTH_LONG).show();

				break;

			default:
				// Any code not requested through checkPermission with these constants throws.
				throw new IllegalArgumentException("Invalid onRequestPermissionsResult code!");
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// Accepting stores the agreement flag as 1 and saves the settings. Any other result
			// cancels and closes this screen.
			case REQUEST_AGREEMENT:
				if (resultCode == Activity.RESULT_OK)
				{
					settings.agreement.setSelectedValue(1);
					settings.saveOptions();
				}

				else
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
				}

				break;

			case REQUEST_CAMERA:
				// The camera wrote into photoFile through the EXTRA_OUTPUT URI, so only that file
				// needs checking.
				if (resultCode == Activity.RESULT_OK)
					setPhotoFile(photoFile);

				break;

			case REQUEST_GALLERY:
				if (resultCode == Activity.RESULT_OK)
				{
					Uri imageUri = data.getData();
					File imageFile = new File(getFilesDir(), "temp.jpg");

					// URIs from Google Photos or this app's own FileProvider authority, the one
					// launchCamera uses, are not resolved to a file path. Instead they are decoded
					// and re-encoded into app storage.
					if (imageUri.toString().startsWith("content://com.google.android.apps.photos.content") || imageUri.toString().startsWith("content://com.mideto.android.provider"))
					{
						boolean result = false;
						// Deletes any earlier copy before writing. If this decode fails, imageFile
						// becomes null anyway.
						imageFile.delete();

						try (InputStream in = getContentResolver().openInputStream(imageUri))
						{
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							FileOutputStream out = new FileOutputStream(imageFile);
							// Re-encodes as JPEG at quality 90. result stays false when the stream
							// does not decode to a bitmap.
							result = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

							try
							{
								out.close();
							}

							catch (IOException ex)
							{
								// the written file is still used
							}
						}

						catch (IOException ex)
						{
							// a picture that cannot be opened leaves result false, so no file is used
						}

						imageFile = result ? imageFile : null;
					}

					else
					{
						// Other URIs are resolved through the media DATA column to a file path.
						imageFile = null;
						String[] fileColumn = {MediaStore.Images.Media.DATA};
						Cursor cursor = getContentResolver().query(imageUri, fileColumn, null, null, null);

						if (cursor != null)
						{
							int columnIndex = cursor.getColumnIndexOrThrow(fileColumn[0]);
							cursor.moveToFirst();

							// Yields null when the column is out of range, the query returned no
							// rows, or the path value is null.
							imageFile = (columnIndex < 0) || (columnIndex >= cursor.getColumnCount()) || (cursor.getCount() == 0) || cursor.isNull(columnIndex) ? null : new File(cursor.getString(columnIndex));
							cursor.close();
						}
					}

					// The field is assigned before setPhotoFile because that method previews the
					// field, not its argument.
					photoFile = imageFile;
					setPhotoFile(imageFile);
				}

				break;
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		// A null photoFile is stored as a null string, and onCreate turns that back into a null
		// field.
		outState.putString("image", (photoFile != null) ? photoFile.toString() : null);
		outState.putInt("state", state);

		super.onSaveInstanceState(outState);
	}

	public final void launchCamera(File outputFile)
	{
		if (outputFile != null)
		{
			try
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The URI comes from this app's FileProvider, so the camera app can write into
				// outputFile. The result arrives as REQUEST_CAMERA.
				Uri outputUri = FileProvider.getUriForFile(context, "com.mideto.android.provider", outputFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

				startActivityForResult(intent, REQUEST_CAMERA);
			}

			catch (ActivityNotFoundException ex)
			{
			}
		}

		else
		{
			String text = getString(R.string.no_storage_access_toast);
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true when the permission is already granted. Otherwise it starts a request and
	 * returns false, and the answer reaches onRequestPermissionsResult under permissionCode.
	 */
	public final boolean checkPermission(int permissionCode, String permission)
	{
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{permission}, permissionCode);
			return false;
		}

		return true;
	}

	public final void pickFromGallery()
	{
		// The created path is discarded. The call only confirms that the Pictures directory exists
		// or can be made before the gallery opens.
		if (createPhotoFile() != null)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_GALLERY);
			}

			catch (ActivityNotFoundException ex)
			{
			}
		}

		else
		{
			String text = getString(R.string.no_storage_access_toast);
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}
}
