/*
 * Full-screen pager over an item's images, with a page counter and a menu action that flags the
 * current image. onCreate reads the item id, image count, starting position and pictures string
 * from the extras. The pager adapter builds one ImageViewFragment per page from those values plus
 * the page index. PageChangeListener keeps the position field and the page label in step with the
 * visible page, and the spam action reports the image at that position.
 */
package com.mideto.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.mideto.android.common.Common;
import com.mideto.android.common.Config;
import com.mideto.android.common.ServerAccess;

public class ImageViewActivity extends AppCompatActivity {
    private static final String TAG = "IMG";
    private int itemId;
    private int images;
    private int position;
    private String pictures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ImageView Activity started!");
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        setContentView(R.layout.image_view_activity);
        itemId = bundle.getInt("id");
        // images is both the number of pager pages and the total shown in the page label.
        images = bundle.getInt("images");
        position = bundle.getInt("position");
        pictures = bundle.getString("pictures");
        ViewPager mPager = (ViewPager) findViewById(R.id.ImageViewPager);
        // The label is also set directly after setCurrentItem, so it does not rely on a page
        // change callback for the starting page.
        mPager.setOnPageChangeListener(new PageChangeListener());
        mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
        mPager.setCurrentItem(position);
        updatePageNumber(position);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(bundle.getString("title"));
        }
    }

    public void updatePageNumber(int position) {
        // Keeping the page here lets the spam action report the image that is on screen.
        this.position = position;
        TextView txtPageNum = (TextView) findViewById(R.id.image_view_page_number);
        if (txtPageNum != null) {
            // The page is shown one-based over the total, e.g. position 2 with 7 images fills the
            // format with 3 and 7.
            txtPageNum.setText(getString(R.string.combine_with_shash, position + 1, images));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.images_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ServerAccess server;
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.images_menu_spam:
                // Sends this user's helpfulness of -1 for the current image of this item; the
                // thank-you toast shows right after execute, without waiting for a server reply.
                server = new ServerAccess(getBaseContext(), "add_image_helpfulness", false);
                server.setIds(Common.getUserId(this), String.valueOf(itemId));
                server.addParam("imageid", Config.getImageId(position, pictures));
                server.addParam("helpfulness", -1L);
                server.execute();
                Toast.makeText(this, getString(R.string.thanks2_toast), Toast.LENGTH_SHORT).show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /** Instantinate fragment on adapter's request */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment whose arguments carry everything it needs, since the
            // state pager adapter may ask again for a page whose fragment it dropped.
            Fragment result = new ImageViewFragment();
            Bundle args = new Bundle();
            args.putInt("id", itemId);
            args.putInt("images", images);
            args.putInt("position", position);
            // These keys match the ones ImageViewFragment reads to build the image URL.
            args.putString("pictures", pictures);
            result.setArguments(args);
            return result;
        }

        @Override
        public int getCount() {
            // The page count is the image count from the extras, so the pager allows positions 0
            // to images - 1.
            return images;
        }
    }


    /** handles page change event */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /** Implement page change callback to update currect position */
        @Override
        public void onPageSelected(int position) {
            // Keeps the stored position and the label on the page the user swiped to.
            updatePageNumber(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // empty
        }

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {
            // empty
        }
    }
}
