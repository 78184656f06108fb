/*
 * Supplies the game's platform services on Android. init stores a new instance in the static
 * instance field. The constructor creates a Handler on the main looper before the SocialSupport
 * that posts work to it, plus the storage and trace objects that the getters return. Device
 * queries read the context, display or /proc/meminfo on each call, except the touchscreen flag,
 * which is read once here. The launcher forwards activity and permission results, which go to the
 * social layer or to one-shot callbacks.
 */
package com.zallalia.fastlikeafox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import game.ShareManager;
import game.TraceSink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.PlatformServices;
import platform.Profiler;
import platform.ShareService;
import platform.SocialService;

import store.StoreAdapter;

public class AndroidPlatform extends PlatformServices {
  AndroidLauncher launcher;
  Context appContext;
  RelativeLayout rootLayout;
  ShareManager storage;
  SocialSupport social;
  TraceSink analytics;
  /**
   * Read once from the package manager at construction; hasTouchscreenInput returns this cached
   * value.
   */
  boolean hasTouchscreen;
  Handler mainHandler;

  AndroidPlatform(AndroidLauncher launcher, RelativeLayout rootLayout) {
    appContext = launcher.getApplicationContext();
    this.rootLayout = rootLayout;
    mainHandler = new Handler(appContext.getMainLooper());
    this.launcher = launcher;
    social = new SocialSupport(launcher, mainHandler);
    storage = new ShareManager(launcher, appContext);
    hasTouchscreen = launcher.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    analytics = new TraceSink();
  }

  static void init(AndroidLauncher launcher, RelativeLayout rootLayout) {
    instance = new AndroidPlatform(launcher, rootLayout);
  }

  @Override
  public void runOnPlatform(PlatformTask task) {
    // Runs the task at once on the calling thread; nothing is posted to mainHandler.
    task.run();
  }

  @Override
  public String getVersionName() {
    try {
      PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
      // The result is the version name, a space and the version code in parentheses, with " debug"
      // added when the package name ends in .debug; a failed package lookup returns an empty
      // string.
      String versionName = info.versionName + " (" + info.versionCode + ")";
      if (info.packageName.endsWith(".debug")) { versionName += " debug"; }
      return versionName;
    }
    catch (PackageManager.NameNotFoundException error) {
      return "";
    }
  }

  @Override
  public File getCacheDirectory() {
    return appContext.getCacheDir();
  }

  @Override
  public StoreAdapter getStoreAdapter() {
    return null;
  }

  @Override
  public float getFrameTime() {
    WindowManager mgr = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = mgr.getDefaultDisplay();
    float frequency = display.getRefreshRate();
    // Implausibly low refresh rates fall back to 60 Hz
    if (frequency < 20f) frequency = 60f;
    // Frame time in seconds: a 60 Hz display gives 1/60, about 0.0167, and a reported 0 Hz is
    // treated as 60 Hz.
    return 1f / frequency;
  }

  @Override
  public String getLaunchArgument(String key) {
    // Only the key "path" is answered, with the path part of the launching intent's data URI, or
    // null when there is no intent or URI.
    if (key.equals("path")) {
      if (launcher.getIntent() == null) return null;
      Uri intentUri = launcher.getIntent().getData();
      return intentUri == null ? null : intentUri.getPath();
    }
    return null;
  }

  @Override
  public ShareService getStorage() {
    return storage;
  }

  @Override
  public SocialService getSocial() {
    return social;
  }

  @Override
  public Profiler getAnalytics() {
    return analytics;
  }

  @Override
  public boolean isLowMemory() {
    int limitMb = 512;
    // The limit is 512 * 1024 = 524288 kB, matching the kB value read; an unreadable or
    // implausible total becomes 0, so it also counts as low memory.
    return readTotalMemoryMb() < limitMb * 1024;
  }

  @Override
  public boolean isTablet() {
    // The masked size class is compared with LARGE, so large and extra-large screens count as
    // tablets.
    return (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
      >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  @Override
  public void boostThreadPriority() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
  }

  @Override
  public boolean hasTouchscreenInput() {
    return hasTouchscreen;
  }

  void handleCreate() {
  }

  void handleResume() {
  }

  void handlePause() {
  }

  void handleStart() {
  }

  void handleDestroy() {
  }

  void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Results are forwarded only after SocialSupport.initialize has set its listener, because the
    // sign-in runnables call it.
    if (social.isReady()) social.handleActivityResult(requestCode, resultCode, data);
  }

  // Returns the MemTotal value of /proc/meminfo in kB, or 0 when it can't be read
  private static int readTotalMemoryMb() {
    int memTotal = 0;
    // The whole line must be MemTotal:, whitespace, digits and " kB"; for "MemTotal:  3891236 kB"
    // the group is 3891236.
    Pattern pattern = Pattern.compile("^MemTotal:\\s+([0-9]+) kB$");
    try {
      FileReader rawReader = new FileReader("/proc/meminfo");
      try {
        BufferedReader reader = new BufferedReader(rawReader);
        try {
          while (true) {
            String line = reader.readLine();
            if (line == null) break;
            Matcher match = pattern.matcher(line);
            if (match.find()) {
              memTotal = Integer.parseInt(match.group(1));
              // Implausibly small totals count as unknown
              if (memTotal <= 1024) memTotal = 0;
              break;
            }
          }
        }
        finally {
          reader.close();
        }
      }
      finally {
        rawReader.close();
      }
    }
    catch (Exception error) {
      // Any read or parse error, including a number too large for int, gives 0.
      memTotal = 0;
    }
    return memTotal;
  }

  private Runnable storagePermissionCallback = null;
  private Runnable snapshotPermissionGranted = null;
  private Runnable snapshotPermissionDenied = null;

  public void handlePermissionResult(int reqCode, String permissions[], int[] grantResults) {
    switch (reqCode) {
      // The stored storage callback runs whatever the grant result and is then cleared, so it
      // fires at most once.
      case 7077:
        if (storagePermissionCallback != null) {
          storagePermissionCallback.run();
          storagePermissionCallback = null;
        }
        break;
      case 7078:
        // An empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (snapshotPermissionGranted != null) snapshotPermissionGranted.run();
        }
        else {
          if (snapshotPermissionDenied != null) snapshotPermissionDenied.run();
        }
        // Both snapshot callbacks are cleared after either outcome, so a later result finds none.
        snapshotPermissionGranted = null;
        snapshotPermissionDenied = null;
        break;
    }
  }

}
