/*
 * Shows the chat for one Park, which arrives in the intent extra "item". Messages cached by the
 * MarkerManager appear first, and then a ServerCommandTask refreshes them from the server. Typed
 * text goes through the same refreshMessages path as a plain refresh. The SwipeRefreshLayout's
 * refreshing flag works as the only lock: while it is set, new refreshes and sends are dropped.
 * showMessages turns each ChatMessage into a coloured bubble followed by a date label.
 * onConfigurationChanged saves the scroll position as a fraction, and a layout listener restores
 * it.
 */
package com.mideto.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.SettingsStore;

import app.fenlenix.ChatMessage;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;

import app.data.AppUtils;

import app.menu.ActivityListener;
import app.menu.ServerCommandTask;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MessengerActivity extends AppCompatActivity
{
  /**
   * Passed as the flags argument of hideSoftInputFromWindow; 0 asks for no special hide behaviour.
   */
  public static final int noFlags = 0;

  public final int textColor = Color.rgb(34, 34, 34);
  /**
   * Background of bubbles whose sender is neither 1 nor 2.
   */
  public final int peachColor = Color.rgb(255, 211, 168);
  /**
   * Background of bubbles from sender 2.
   */
  public final int blueColor = Color.rgb(193, 216, 255);
  public final int steelBlueColor = Color.rgb(128, 176, 224);
  public final int redColor = Color.rgb(255, 121, 121);
  public final MessengerActivity activity = this;

  public ScrollView scrollView;
  public SwipeRefreshLayout refreshLayout;
  /**
   * Park from the "item" extra; its pkId selects the cached messages and its title becomes the
   * action bar subtitle.
   */
  public Park location;
  public EditText messageInput;
  public ImageButton sendButton;
  public TextView infoView;

  public MarkerManager repository;
  public SettingsStore store;
  /**
   * Scroll offset divided by content height. 0 means there is nothing to restore, so the layout
   * listener does nothing.
   */
  public float scrollFraction;

  /*
   * Activity overrides.
   */

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.messenger_activity);

    // Get location from arguments.
    Bundle arguments = getIntent().getExtras();
    // The activity must be started with extras that hold a Park under "item"; location is used
    // below without a null check.
    location = arguments.getParcelable("item");

    // Get settings.
    repository = AppUtils.getParkingDataStore(this);
    store = AppUtils.getSettingsStore(this);

    scrollView = (ScrollView)findViewById(R.id.messenger_scroll_view);

    refreshLayout = (SwipeRefreshLayout)findViewById(R.id.messenger_swipe_refresh);
    refreshLayout.setOnRefreshListener(new ActivityListener(this));
    // After a configuration change the next layout restores the scroll fraction saved in
    // onConfigurationChanged.
    refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      if (scrollFraction > 0)
      {
        // Example: a saved fraction of 0.25 with new content height 2000 px scrolls to y = 500.
        scrollView.scrollTo(0, Math.round(scrollFraction * scrollView.getChildAt(0).getHeight()));
        // Reset so that later layouts, such as the keyboard opening or messages being added, do
        // not jump back to the old position.
        scrollFraction = 0;
      }
    });

    infoView = (TextView)findViewById(R.id.messenger_info);
    messageInput = (EditText)findViewById(R.id.messenger_text);
    sendButton = (ImageButton)findViewById(R.id.messenger_send);

    // Action bar.
    ActionBar bar = getSupportActionBar();

    if (bar != null)
    {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setTitle(R.string.messenger);
      bar.setSubtitle(location.title);
    }

    // clear is true so the window starts from the cached list only; the server refresh below runs
    // after it.
    showMessages(repository.loadMessages(location.pkId), true);

    // The newest messages are at the bottom.
    scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));

    // Refresh messages.
    refreshMessages(null);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.messenger_menu, menu);
    return true;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Height of the scroll content; the ratio taken below makes the position independent of the
    // new screen size.
    int bottom = scrollView.getChildAt(0).getHeight();
    int top = scrollView.getScrollY();

    // Calculate fractional scroll position.
    scrollFraction = (top * 1.0f) / bottom;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    String target;

    switch (item.getItemId())
    {
    case android.R.id.home:
      // Up goes through the same logic as Back, so a task-root chat also returns to the splash
      // screen.
      onBackPressed();
      return true;

    case R.id.messenger_menu_refresh:
      refreshMessages(null);
      // Breaks instead of returning, so the item still reaches super.onOptionsItemSelected.
      break;

    case R.id.messenger_menu_call:
      // The phone link is parsed as the URI for the dial intent.
      target = location.getPhoneLink();

      try
      {
        // Launch phone dialer.
        intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(target));

        // ACTION_DIAL opens the dialer on the number and needs no phone permission. If no
        // activity handles it, the exception is swallowed and the menu item does nothing.
        startActivity(intent);
      }
      catch (ActivityNotFoundException e)
      {

      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onBackPressed()
  {
    Intent intent;

    // Test if this is first activity.
    if (isTaskRoot())
    {
      // Close this activity.
      finish();

      // Restart the splash activity.
      intent = new Intent(this, SplashActivity.class);
      // CLEAR_TOP closes any activities above an existing SplashActivity in the task instead of
      // stacking another copy on top.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      startActivity(intent);

      // Disable exit animation.
      overridePendingTransition(0, 0);
    }
    else
    {
      // The caller gets RESULT_CANCELED whenever it started this activity for a result.
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  /** -----------------------------------------------------------------------------------------------------------------
   * Callbacks.
   */

  public void sendMessage(View view)
  {
    // Empty text sends nothing and leaves the keyboard open. While a refresh runs no task can
    // start, so the text stays in the input to be sent again.
    String message = messageInput.getText().toString();

    if (message.isEmpty() || refreshLayout.isRefreshing())
    {
      return;
    }

    // A null view has no window token to pass, so hiding the keyboard is skipped.
    if (view != null)
    {
      InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(view.getWindowToken(), noFlags);
    }

    // Reset fields.
    messageInput.setText(null);

    // The input is already cleared here; the text is handed to the task as its message argument.
    refreshMessages(message);
  }

  /** -----------------------------------------------------------------------------------------------------------------
   * Methods.
   */

  public final void refreshMessages(String message)
  {
    // Allows one task at a time. sendMessage checks the same flag first, so typed text is not
    // cleared and then dropped here.
    if (refreshLayout.isRefreshing())
    {
      return;
    }

    // ServerCommandTask receives the typed text from sendMessage, or null for a plain refresh.
    refreshLayout.setRefreshing(true);

    ServerCommandTask task = new ServerCommandTask(this, message);

    // The thread pool executor lets the task run beside other AsyncTasks instead of waiting on the
    // default serial executor.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Appends two views per message to messenger_window_layout, the text bubble and then its date.
   * clear=false keeps the existing views, so new messages are added at the bottom.
   */
  public final void showMessages(List<ChatMessage> messages, boolean clear)
  {
    LinearLayout layout = findViewById(R.id.messenger_window_layout);
    // dp values are converted to pixels because margins, padding and corner radii take pixels.
    int corners = AppUtils.dpToPx(5);
    int padding = AppUtils.dpToPx(12);
    int indent = AppUtils.dpToPx(50);

    // GradientDrawable radii come as eight values: x/y pairs for the top-left, top-right,
    // bottom-right and bottom-left corners.
    float[] regularCorners = new float[] {
      corners, corners, corners, corners, corners, corners, corners, corners
    };

    // The top-left corner is square, for bubbles on the left side.
    float[] leftSquareCorners = new float[] {
      0, 0, corners, corners, corners, corners, corners, corners
    };

    // The top-right corner is square, for bubbles on the right side.
    float[] rightSquareCorners = new float[] {
      corners, corners, 0, 0, corners, corners, corners, corners
    };

    // Clean out controls.
    if (clear)
    {
      layout.removeAllViews();
    }

    // Each message gets one params object, shared by its bubble and its date label so both have
    // the same margins.
    for (ChatMessage message : messages)
    {
      // Create drawable.
      GradientDrawable background = new GradientDrawable();
      background.setShape(GradientDrawable.RECTANGLE);

      // Create initial layout parameters.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      // Create views.
      TextView message_view = new TextView(this);
      TextView date_view = new TextView(this);

      switch (message.sender)
      {
      // Sender 2: margins of 12 dp on the left and 50 dp on the right keep the bubble to the left.
      case 2:
        // Left justify.
        background.setCornerRadii(leftSquareCorners);
        background.setColor(blueColor);

        // Layout parameters.
        params.setMargins(padding, 0, indent, 0);

        date_view.setGravity(Gravity.START);
        break;

      // Any other sender value: centred bubble, centred bold text, equal 12 dp margins.
      default:
        // Mid-justify.
        background.setCornerRadii(regularCorners);
        background.setColor(peachColor);

        // Layout parameters.
        params.setMargins(padding, 0, padding, 0);

        // Bold text.
        date_view.setGravity(Gravity.CENTER_HORIZONTAL);
        message_view.setGravity(Gravity.CENTER_HORIZONTAL);
        message_view.setTypeface(null, Typeface.BOLD);
        break;

      // Sender 1 is the last case, so it needs no break: the bubble is white and pushed to the
      // right by a 50 dp left margin.
      case 1:
        // Right justify.
        background.setCornerRadii(rightSquareCorners);
        background.setColor(Color.WHITE);

        // Layout parameters.
        params.setMargins(indent, 0, padding, 0);

        date_view.setGravity(Gravity.END);
      }

      // Message view.
      message_view.setLayoutParams(params);
      message_view.setPadding(padding, padding, padding, padding);
      message_view.setTextColor(textColor);
      message_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      message_view.setBackgroundDrawable(background);
      message_view.setText(message.message);

      layout.addView(message_view);

      // Date view.
      date_view.setLayoutParams(params);
      // Only bottom padding, which separates the date from the next message's bubble.
      date_view.setPadding(0, 0, 0, padding);
      date_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      date_view.setTypeface(null, Typeface.ITALIC);

      // Format date.
      SimpleDateFormat format_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      SimpleDateFormat format_out = new SimpleDateFormat("EEE hh:mma", Locale.US);

      String date = message.createdAt;

      try
      {
        // If parsing fails, date keeps the raw createdAt text and that text is shown.
        date = format_out.format(format_in.parse(date));
      }
      catch (Exception e)
      {

      }

      // Lower-cases the marker, so "Tue 03:05PM" becomes "Tue 03:05pm"; this also applies to
      // unparsed raw text.
      date = date.replace("AM", "am"); date = date.replace("PM", "pm");

      date_view.setText(date);

      layout.addView(date_view);
    }
  }
}
