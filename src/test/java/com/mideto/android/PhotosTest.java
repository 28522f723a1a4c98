/*
 * Robolectric tests of a campground's photos and of the upload screen against the local server.
 * Another user first posts three pictures through ServerRequestTask; the photos activity then
 * loads them with their votes, and each test lays the recycler out by hand, since nothing draws,
 * to read cell views. The photos tests cover the grid, carousel and list modes and helpful and
 * spam votes; the upload tests cover the agreement gate, gallery and camera picks, unusable picks,
 * and a failed post. setUp resets the server so pictures and votes from one test are not seen by
 * the next.
 */
package com.mideto.android;

import static com.mideto.android.DetailTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.model.Photo;
import app.api.model.PlaceMeta;
import app.auth.SettingsStore;
import app.common.HttpHelper;
import app.data.AppUtils;
import app.menu.ServerRequestTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;

import server.ApiServer;
import server.LocalRouting;
import server.LocalServer;

/**
 * Issue 9: a campground's photos in the three modes, photo votes, and the upload with its
 * agreement gate, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * The place every picture is posted for and whose photos are opened.
     */
    static final int PLACE = 1001;

    Application context;
    /**
     * The settings the activities also use, so agreement values set here reach the upload screen,
     * and its changes are seen here.
     */
    SettingsStore settings;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        ApiServer.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppUtils.getSettingsStore(context);
    }

    File jpeg(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // Writes a black 64×48 JPEG into the app's files directory and returns that file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Another user posts three pictures of the place; the server names them aa, ab, ac. */
    String postPictures() throws IOException {
        // Each post must succeed; the returned string joins the three codes the server gives, in
        // order.
        for (int i = 0; i < 3; i++)
            assertTrue(new ServerRequestTask(context, "another-user", PLACE).performRequest(jpeg("p" + i + ".jpg").getPath()).isOk());
        return "aaabac";
    }

    PhotosViewActivity openPhotos(String codes) {
        Intent intent = PhotosViewActivity.newIntent(context, "Sample camp", "Photos", new PlaceMeta(codes, 0, PLACE), false);
        PhotosViewActivity activity = Robolectric.buildActivity(PhotosViewActivity.class, intent).setup().get();
        // the votes of the place's photos come with get/images
        await(() -> activity.photos.metaById != null && activity.photos.metaById.size() == 3);
        return activity;
    }

    static void layout(RecyclerView list) {
        // An exact 1080×1920 measure and layout, so the recycler creates child views that tests
        // can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    static Photo photo(PhotosViewActivity activity, String code) {
        // metaById is keyed by the hash of the photo's code string.
        return (Photo) activity.photos.metaById.get(code.hashCode());
    }

    @Test
    public void photosLoadInGridCarouselAndList() throws Exception {
        PhotosViewActivity activity = openPhotos(postPictures());
        // opened as a grid: square cells, at least two columns
        assertEquals(R.layout.user_content_photo5, activity.adapter.viewType);
        // Opening in grid mode uses the square-cell layout and at least two columns.
        assertTrue(activity.gridLayout.getSpanCount() >= 2);
        layout(activity.recycler);
        assertEquals(3, activity.recycler.getChildCount());
        ImageView first = activity.recycler.getChildAt(0).findViewById(R.id.user_content_image);
        // the image loader fetched the picture from url_images
        await(() -> first.getDrawable() != null);

        // a tap on the second picture opens the carousel there
        ImageView second = activity.recycler.getChildAt(1).findViewById(R.id.user_content_image);
        second.performClick();
        assertEquals(0, activity.mode);
        // The second of three pictures was tapped, so the indicator reads "2/3".
        assertEquals("2/3", activity.pageIndicator.getText().toString());
        assertEquals(R.layout.user_content_photo4, activity.adapter.viewType);
        assertTrue(activity.recycler.getLayoutManager() == activity.listLayout);

        // the menu cycles carousel -> list -> grid
        shadowOf(activity).clickMenuItem(R.id.photos_menu_mode);
        // The mode cycles 0 → 1 → 2: the list is a grid layout with a single column and no page
        // indicator.
        assertEquals(1, activity.mode);
        assertEquals(R.layout.user_content_photo3, activity.adapter.viewType);
        assertEquals(1, ((GridLayoutManager) activity.recycler.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, activity.pageIndicator.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.photos_menu_mode);
        assertEquals(2, activity.mode);
    }

    @Test
    public void votesReachTheServerAndTheCountsFollowItsAnswer() throws Exception {
        PhotosViewActivity activity = openPhotos(postPictures());
        // From the grid, one menu tap gives the carousel, the mode whose cells show the "more"
        // button.
        shadowOf(activity).clickMenuItem(R.id.photos_menu_mode); // carousel, with the "more" button
        layout(activity.recycler);
        View more = activity.recycler.getChildAt(0).findViewById(R.id.user_content_more);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        View popup = ((PopupWindow) activity.popupHelper.window).getContentView();
        popup.findViewById(R.id.user_content_popup_helpful).performClick();
        // The new count comes from the server's answer, so the test waits for it before checking
        // the caption.
        await(() -> activity.photos.metaById != null && photo(activity, "aa").helpfulCount == 1);
        layout(activity.recycler);
        TextView caption = activity.recycler.getChildAt(0).findViewById(R.id.user_content_value);
        assertTrue(caption.getText().toString().endsWith(context.getString(R.string.photos_helpful, 1)));

        // the same user changes the vote to spam: the server now counts it as spam
        activity.recycler.getChildAt(0).findViewById(R.id.user_content_more).performClick();
        ((PopupWindow) activity.popupHelper.window).getContentView().findViewById(R.id.user_content_popup_spam).performClick();
        // A spam vote by the same user replaces the helpful one: status becomes -1 and the helpful
        // count goes back to 0.
        await(() -> activity.photos.metaById != null && photo(activity, "aa").status == -1);
        assertEquals(0, photo(activity, "aa").helpfulCount);
        layout(activity.recycler);
        assertEquals(View.VISIBLE, activity.recycler.getChildAt(0).findViewById(R.id.user_content_title).getVisibility());
    }

    @Test
    public void anEditedPhotoStaysEditedThroughAParcel() throws Exception {
        Photo edited = new Photo(new org.json.JSONObject("{\"id\":1,\"pid\":1001,\"num\":\"aa\",\"edit\":true}"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        edited.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, or createFromParcel would start at its end.
        parcel.setDataPosition(0);
        assertTrue(Photo.CREATOR.createFromParcel(parcel).edited);
    }

    UploadActivity openUpload(int place) {
        Intent intent = new Intent(context, UploadActivity.class).putExtra("title", "Sample camp").putExtra("itemId", place);
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    @Test
    public void uploadThroughTheAgreementAndTheGallery() throws Exception {
        // An agreement value of 0 makes the upload screen start the agreement screen first.
        settings.agreement.setSelectedValue(0);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploadActivity upload = openUpload(1003);

        // the agreement gate comes first
        Intent gate = shadowOf(upload).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), gate.getComponent().getClassName());
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, gate).setup().get();
        agreement.findViewById(R.id.agreement_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        // Handing back the accepted result sets the agreement flag in the shared settings.
        shadowOf(upload).receiveResult(gate, Activity.RESULT_OK, null);
        assertTrue(settings.agreement.isFlagSet());

        // a picture from the gallery
        upload.findViewById(R.id.upload_browse).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File picked = jpeg("gallery.jpg");
        // the gallery app (Google Photos) hands over its picture as a stream
        Uri uri = Uri.parse("content://com.google.android.apps.photos.content/0/picked.jpg");
        // The content resolver shadow serves the picked file for that URI, standing in for the
        // gallery's stream.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // A decodable picture moves the screen to state 1 and is copied to temp.jpg.
        assertEquals(1, upload.state);
        assertTrue(new File(upload.getFilesDir(), "temp.jpg").length() > 0);

        // the multipart add/image post
        upload.findViewById(R.id.upload_submit).performClick();
        await(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // the server now serves the new picture of that campground
        assertNotNull(HttpHelper.sendRequest(context.getString(R.string.url_images, 1003, "aa"), null, null, null, "GET"));
    }

    @Test
    public void unusableGalleryPicksAndACancelledRequestKeepTheChoice() {
        // With invalid data refused, text handed over as a picture fails to decode and the screen
        // stays in state 0.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does: text is no picture
        // A value of 1 skips the agreement gate.
        settings.agreement.setSelectedValue(1);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploadActivity upload = openUpload(1003);
        // a permission request cancelled by the system delivers empty arrays
        upload.onRequestPermissionsResult(5002, new String[0], new int[0]);
        upload.findViewById(R.id.upload_browse).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivity();
        // Google Photos hands over a stream that is no picture
        Uri text = Uri.parse("content://com.google.android.apps.photos.content/0/notes.txt");
        shadowOf(context.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("not a picture".getBytes()));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(text));
        assertEquals(0, upload.state);
        // a gallery whose row is gone, or has no file path
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                if (uri.getLastPathSegment().equals("7")) cursor.addRow(new Object[] {null});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // Row 6 has no row and row 7 has no path; neither picks a picture, so state stays 0.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
        assertEquals(0, upload.state);
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(0, upload.state);
    }

    @Test
    public void failedUploadShowsItsErrorAndCloseCloses() throws Exception {
        settings.agreement.setSelectedValue(1);
        // The camera feature and permission make the capture button enabled.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        UploadActivity upload = openUpload(1004);
        Button capture = upload.findViewById(R.id.upload_capture);
        assertTrue(capture.isEnabled());

        capture.performClick();
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera app leaves an empty file
        assertTrue(upload.photoFile.createNewFile() || upload.photoFile.exists());
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, upload.state);

        upload.findViewById(R.id.upload_submit).performClick();
        // A failed post moves the screen to state 3: the submit button turns into close and the
        // "UploadFailed" dialog is shown.
        await(() -> upload.state == 3);
        Button submit = upload.findViewById(R.id.upload_submit);
        assertEquals(context.getString(R.string.button_close), submit.getText().toString());
        assertNotNull(upload.getSupportFragmentManager().findFragmentByTag("UploadFailed"));
        // Close then finishes the screen with RESULT_CANCELED.
        submit.performClick();
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }
}
