/*
 * Browses the photos of a PlaceMeta in one of three modes: 0 is a horizontal carousel that snaps,
 * with a page indicator; 1 is a vertical list; 2 is a grid. updateLayout applies the current mode
 * to the RecyclerView and the adapter. The photos object and the mode come from the intent, or
 * from saved state after recreation, so the position and mode survive. The menu button cycles
 * through the modes, and its icon follows the mode through onPrepareOptionsMenu. Clicks open a
 * photo's popup, switch from the grid to the carousel, or send a helpfulness or spam vote through
 * a ServerCommandTask.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.api.model.Photo;
import app.api.model.PlaceMeta;

import app.auth.SettingsStore;

import app.content.PhotoGridAdapter;

import app.data.AppUtils;

import app.images.ImageFetcher;

import app.menu.ActivityListener;
import app.menu.ServerCommandTask;

public class PhotosViewActivity extends AppCompatActivity implements View.OnClickListener
{
  /**
   * Indexed by mode. Its length of 3 also sets how many modes the menu cycles through.
   */
  public static final int[] modeIcons = { R.drawable.ic_view_carousel_white_24dp, R.drawable.ic_view_day_white_24dp,
    R.drawable.ic_view_module_white_24dp };

  public Context context;

  public TextView pageIndicator;
  public RecyclerView recycler;

  // Helpers.
  public ImageFetcher photoLoader;
  public SettingsStore settings;
  /**
   * Shows the popup for a photo; sendVote dismisses the window it holds.
   */
  public ActivityListener popupHelper;

  // Layout manager.
  public LinearLayoutManager listLayout;
  public GridLayoutManager gridLayout;
  public PagerSnapHelper snapHelper;
  public PhotoGridAdapter adapter;

  // Content and options.
  public PlaceMeta photos;
  /**
   * Shared parcel of photos. Its position field is the current carousel page.
   */
  public int mode;
  public int screenWidth;
  public int screenWidthPx;

  /** -----------------------------------------------------------------------------------------------------------------
   * Activity overrides.
   */

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photos_view_activity);

    // Get arguments or saved instance.
    Bundle arguments = getIntent().getExtras();
    // Saved state is used first, so mode and position survive recreation. Title and subtitle are
    // always read from the intent.
    Bundle instance = savedInstanceState;

    if (instance == null)
    {
      instance = arguments;
    }

    // Load instance data.
    photos = instance.getParcelable("photos");
    mode = instance.getInt("mode");

    // Get helpers.
    context = getBaseContext();
    photoLoader = AppUtils.getImageLoader(this);
    settings = AppUtils.getSettingsStore(context);

    // Page indicator.
    pageIndicator = (TextView)findViewById(R.id.photos_view_page);

    // Popup helper.
    popupHelper = new ActivityListener();

    // Calculate size of images for grid view.
    screenWidth = AppUtils.getScreenWidthDp(this, false, false);
    // screenWidth is in dp and sets the grid column count. screenWidthPx is the screen width in
    // pixels and sets grid cell size.
    screenWidthPx = AppUtils.getScreenWidthPx(this, false, false);

    // Create layout managers.
    listLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    // Starts with one column; updateLayout sets the real span count.
    gridLayout = new GridLayoutManager(this, 1);

    // Image snapper.
    snapHelper = new PagerSnapHelper();

    // Photo list adapter.
    adapter = new PhotoGridAdapter(context, photoLoader, R.layout.user_content_photo4, photos, this);

    recycler = (RecyclerView)findViewById(R.id.photos_view_recycler);
    recycler.setHasFixedSize(true);
    recycler.setAdapter(adapter);
    recycler.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(RecyclerView view, int newState)
      {
        // In the carousel the snapped photo becomes the current one, and the indicator follows.
        View snapView = snapHelper.findSnapView(listLayout);

        // Reads the snapped child only when the carousel stops. Its adapter position becomes the
        // page, shown 1-based: index 2 of 10 shows 3 and 10.
        if (mode == 0 && newState == RecyclerView.SCROLL_STATE_IDLE && snapView != null)
        {
          photos.position = listLayout.getPosition(snapView);
          pageIndicator.setText(getString(R.string.combine_with_slash, photos.position + 1, photos.getCount()));
        }
      }
    });

    // Set layout.
    updateLayout();

    // Action bar.
    ActionBar bar = getSupportActionBar();

    if (bar != null)
    {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setTitle(arguments.getString("title"));
      bar.setSubtitle(arguments.getString("subtitle"));
    }

    // Update photo votes.
    ServerCommandTask task = new ServerCommandTask(this, context, settings.userId, photos.placeId);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public final void onSaveInstanceState(Bundle outState)
  {
    // Save instance.
    outState.putParcelable("photos", photos);
    outState.putInt("mode", mode);

    super.onSaveInstanceState(outState);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.photos_menu, menu);
    return true;
  }

  @Override
  public final boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem mode_item = menu.findItem(R.id.photos_menu_mode);
    // mode must stay within 0 to 2 to index modeIcons.
    mode_item.setIcon(modeIcons[mode]);

    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case android.R.id.home:
      finish();
      return true;

    case R.id.photos_menu_mode:
      // Cycles 0 to 1 to 2 and back to 0; from 2, (2 + 1) % 3 = 0. With no break, the item then
      // goes to super.onOptionsItemSelected.
      mode = (mode + 1) % modeIcons.length;
      updateLayout();
    }

    return super.onOptionsItemSelected(item);
  }

  /** -----------------------------------------------------------------------------------------------------------------
   * Click listener!
   */

  @Override
  public void onClick(View view)
  {
    int vote;

    switch (view.getId())
    {
    case R.id.user_content_more:
      // The adapter must tag the view with its position under R.id.position.
      int position = (Integer)view.getTag(R.id.position);
      SparseArray meta = photos.metaById;
      // Looks up the Photo by the hash code of the code at that position. With no meta or no entry
      // the popup is not shown.
      Photo photo = meta != null ? (Photo)meta.get(photos.getCodeAt(position).hashCode()) : null;

      if (photo != null)
      {
        popupHelper.show(view, photo.status, photo.edited, photo, this);
      }
      break;

    case R.id.user_content_image:
      // Change mode.
      if (mode == 2)
      {
        mode = 0;

        // Update page.
        photos.position = (Integer)view.getTag(R.id.position);

        // Redraw RecyclerView.
        updateLayout();
      }
      break;

    case R.id.user_content_popup_not_helpful:
    case R.id.user_content_popup_not_spam:
      // Not helpful and not spam both send 0; helpful sends 1 and spam sends -1.
      vote = 0;
      sendVote(view, vote);
      break;

    case R.id.user_content_popup_helpful:
      vote = 1;
      sendVote(view, vote);
      break;

    case R.id.user_content_popup_spam:
      vote = -1;
      sendVote(view, vote);
      break;

    default:
      return;
    }
  }

  /** -----------------------------------------------------------------------------------------------------------------
   * Methods.
   */

  public final void updateLayout()
  {
    int columns;

    switch (mode)
    {
    /*
     * Carousel mode.
     */

    case 0:
      // Set indicator message.
      pageIndicator.setVisibility(View.VISIBLE);
      // Shown 1-based: position 0 of 5 shows 1 and 5.
      pageIndicator.setText(getString(R.string.combine_with_slash, photos.position + 1, photos.getCount()));

      // Update settings.
      adapter.viewType = R.layout.user_content_photo4;
      adapter.itemSize = 0;

      recycler.setLayoutManager(listLayout);
      // Snapping is attached only in the carousel; the other modes detach it with null so they
      // scroll freely.
      snapHelper.attachToRecyclerView(recycler);
      // Offset 0 aligns the current photo with the start of the list.
      listLayout.scrollToPositionWithOffset(photos.position, 0);
      break;

    /*
     * Vertical list mode.
     */

    case 1:
      // Hide indicator.
      pageIndicator.setVisibility(View.GONE);

      // Update settings.
      adapter.viewType = R.layout.user_content_photo3;
      adapter.itemSize = 0;

      recycler.setLayoutManager(gridLayout);
      snapHelper.attachToRecyclerView(null);
      gridLayout.setSpanCount(1);
      break;

    /*
     * Grid mode.
     */

    case 2:
      // Set number of columns (based on DP!).
      columns = Math.max((int)Math.round(screenWidth * 0.005), 2);

      // Hide indicator.
      pageIndicator.setVisibility(View.GONE);

      // Update settings.
      adapter.viewType = R.layout.user_content_photo5;
      // Square cells across the pixel width: 1080 px over 2 columns gives 540 px.
      adapter.itemSize = screenWidthPx / columns;

      recycler.setLayoutManager(gridLayout);
      snapHelper.attachToRecyclerView(null);
      gridLayout.setSpanCount(columns);
      break;
    }

    // Redraw menu.
    invalidateOptionsMenu();
  }

  public final void sendVote(View view, int vote)
  {
    // The popup button's plain tag, without a key, must hold the Photo being voted on.
    Photo photo = (Photo)view.getTag();
    PopupWindow popup = (PopupWindow)popupHelper.window;

    // Close popup window.
    if (popup != null)
    {
      popup.dismiss();
    }

    // Update meta data.
    photos.parseMeta(null);

    // Update adapter data.
    adapter.notifyDataSetChanged();

    // Create new report task.
    ServerCommandTask task = new ServerCommandTask(context, "add/image/helpfulness", false);
    // Sends the place id and user id as credentials, with the photo's id, number and vote as the
    // "id", "iid" and "value" params.
    task.addCredentialsWithCode(photo.placeId, settings.userId);
    task.putParam(photo.id, "id");
    task.putParam(photo.number, "iid");
    task.putParam(vote, "value");
    task.listener = new ActivityListener(this);

    // Execute task.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // Toast message.
    Toast toast = Toast.makeText(context, getString(R.string.thanks2_toast), Toast.LENGTH_SHORT);
    // The thanks toast appears as soon as the task starts, without waiting for its result.
    toast.show();
  }

  public static Intent newIntent(Context context, String name, String notes, PlaceMeta photos, boolean carousel)
  {
    Intent intent = new Intent(context, PhotosViewActivity.class);
    Bundle arguments = new Bundle();

    // Store photos.
    arguments.putParcelable("photos", photos);

    // Set title and sub-title.
    arguments.putString("title", name);
    arguments.putString("subtitle", notes);

    // Set mode.
    arguments.putInt("mode", carousel ? 0 : 2);

    intent.putExtras(arguments);

    return intent;
  }
}
