/*
 * Runs the launch screen: after a 200 ms delay it posts a SplashRunnable with STATE_NONE.
 * checkStorageAndProceed moves on at once if the database file at storage.databasePath exists. If
 * the file is missing, it first checks for 20 MB of free space on the data partition. When space
 * is short it shows a dialog with the missing amount; otherwise it shows the progress bar and
 * starts SplashLoadTask on the thread pool. storage must be set before checkStorageAndProceed
 * runs, because that method reads its path.
 */
package com.mideto.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.SettingsStore;

import java.io.File;

import app.menu.SplashRunnable;
import app.menu.SplashLoadTask;

import app.data.AppUtils;

import app.fenlenix.MarkerManager;

import app.dialog.MessageDialogFragment;

public class SplashActivity extends AppCompatActivity {

  public static final int STATE_NONE=0;

  public Context baseContext;
  public SettingsStore settings;
  public MarkerManager storage;
  public ProgressBar progressBar;
  public boolean resumed=true;
  public boolean ready=true;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Window window=getWindow();
    // NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
    // WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

    setContentView(R.layout.splash_activity);

    baseContext=getBaseContext();

    progressBar=(ProgressBar)findViewById(R.id.splash_progress);
    progressBar.setVisibility(View.GONE);

    // Passing 0 and 0 turns off the enter animation for this screen.
    overridePendingTransition(0,0);

    Handler handler=new Handler();
    handler.postDelayed(new SplashRunnable(this,STATE_NONE),200);
  }

  @Override
  public final void onBackPressed() {
  }

  @Override
  public final void onPause() {
    // resumed follows the lifecycle: it is cleared before super.onPause and set after
    // super.onResume.
    resumed=false;
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    resumed=true;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // Outside touches are marked as handled; all other events go to the default handling.
    return (MotionEvent.ACTION_OUTSIDE == event.getAction())
      || super.onTouchEvent(event);
  }

  public final void checkStorageAndProceed() {
    if(new File(storage.databasePath).exists())
      launchNextActivity();
    else {
      File dataDirectory=Environment.getDataDirectory();
      StatFs fs=new StatFs(dataDirectory.getPath());
      // Bytes still missing for the required 20 MB of free space
      long size=20971520L-(long)fs.getAvailableBlocks()*fs.getBlockSize();
      if(size>0L) {
        MessageDialogFragment.fromFormat(
            getResources().getStringArray(R.array.dialog_insufficient_space),
            AppUtils.formatFileSize(size))
          .show(getSupportFragmentManager(),"LowDiskSpace");
      } else {
        progressBar.setVisibility(View.VISIBLE);
        new SplashLoadTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }
  }

  public final void launchNextActivity() {
    Handler handler=new Handler();
    // Uses the same 200 ms delay as onCreate, but posts the runnable with state 2 instead of
    // STATE_NONE.
    handler.postDelayed(new SplashRunnable(this,2),200);
  }

}
