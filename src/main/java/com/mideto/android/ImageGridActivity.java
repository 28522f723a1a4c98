/*
 * Shows an item's images in a grid of square cells and opens the swipeable image view at the
 * tapped image. onCreate reads the parcelable "item" and a "title" from the intent extras, picks a
 * column count from the screen width and passes the item and cell side to ImageGridAdapter. A grid
 * tap goes through clickListener to startImageViewActivity, which copies the item's id, image
 * count, pictures string, title and the tapped position into extras for ImageViewActivity. Back
 * and the action bar's up arrow both close the activity with RESULT_CANCELED.
 */
package com.mideto.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mideto.android.common.Common;
import com.mideto.android.database.itemdata;

/**
 * <pre>
 * Grid view activity shows item images and handles click event to
 * start selected images view activity
 * </pre>
*/
public class ImageGridActivity extends AppCompatActivity {
    private static final String TAG = "GRD";
    private GridView gridView;
    private ImageGridAdapter gridAdapter;
    private itemdata item;

    /** Initialize activity's main components */
    @Override public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ImageView Activity started!");
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        setContentView(R.layout.image_grid_activity);
        // onCreate expects the starting intent to carry extras with an "item" parcelable, since
        // the bundle is used without a null check.
        item = bundle.getParcelable("item");
        // at least two columns, roughly one per 200dp of screen width
        int columns = Math.max((int) Math.round(Common.getScreenWidthDp(this, false, false) * 0.005), 2);
        // The side is roughly the pixel width divided by the columns, so the cells fill the row
        // and stay square; e.g. a 600 dp screen gives 3.0, rounded to 3 columns, and at 1080 px
        // each cell is 360 px.
        int side = Math.round(Common.getScreenWidthPx(this, false, false) / columns);
        gridView = (GridView) findViewById(R.id.image_grid_view);
        // The adapter uses this one side for both width and height of every cell.
        gridAdapter = new ImageGridAdapter(this, item, side);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new clickListener());
        gridView.setNumColumns(columns);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(bundle.getString("title"));
        }
    }

    /** Start image view activity with current position */
    public void startImageViewActivity(int pos) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        Bundle bundle = new Bundle();
        // These keys must match the ones ImageViewActivity.onCreate reads: "id", "images",
        // "position", "pictures" and "title".
        bundle.putInt("id", item.getId());
        bundle.putInt("images", item.getImageCount());
        bundle.putInt("position", pos);
        bundle.putString("pictures", item.Pictures);
        bundle.putString("title", item.getTitle());
        intent.putExtras(bundle);
        startActivity(intent);
        // Passing 0 for both animations turns off the window transition into the image view.
        overridePendingTransition(0, 0);
    }

    /** Handle back button pressed */
    @Override public void onBackPressed() {
        // Back goes through discard, so the caller gets RESULT_CANCELED rather than the default
        // back handling.
        discard();
    }

    /** Handle options menu events */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the
            // activity the same way as back.
            case android.R.id.home:
                discard();
                r = true;
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    /** Close activity with CANCELED result */
    public void discard() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    public class clickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // A grid position is the image index, because the adapter shows image pos at position
            // pos.
            startImageViewActivity(pos);
        }
    }
}
