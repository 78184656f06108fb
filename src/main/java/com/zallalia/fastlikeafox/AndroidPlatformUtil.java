/*
 * Android side of the game's platform layer: it answers device queries such as version, memory,
 * refresh rate, screen size, touch and launch URI, and owns the social, share and tracing helpers
 * built in its constructor. Its main job is expansion files: prepareExpansionFiles deletes stray
 * .obb files, then either checks that the files are readable or starts the downloader service and
 * binds a client stub that reports progress, completion or failure to the listener on the libGDX
 * thread. The activity must forward its lifecycle calls, activity results and permission results
 * here, because onResume and onStop rebind the stub and a deferred permission request resumes in
 * onRequestPermissionsResult.
 */
package com.zallalia.fastlikeafox;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.zallalia.fastlikeafox.cast.CastBackend;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class AndroidPlatformUtil extends PlatformUtil {
    /**
     * Request codes that route a permission result back to its request in
     * onRequestPermissionsResult; they must differ from each other and from any other request
     * codes the activity uses.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 7077;
    private static final int REQUEST_SCREENSHOT_PERMISSION = 7078;

    AndroidSocialSupport mSocialSupport;
    AndroidShareSupport mShareSupport;
    AndroidLauncher mLauncher;
    Handler mMainHandler;
    Context mContext;
    RelativeLayout mLayout;
    Tracing mTracing;
    CastBackend mCastBackend;
    IStub mDownloaderClientStub;
    IDownloaderService mRemoteService;
    boolean mSupportsTouch;
    AgeSignalsManager ageSignals;
    /**
     * Continuation set when reading the main expansion file fails without read permission; it runs
     * once when the permission result arrives and is then cleared.
     */
    private Runnable mPendingExpansionFileCallback = null;
    /**
     * Screenshot permission outcome callbacks; onRequestPermissionsResult runs at most one of them
     * and then clears both.
     */
    private Runnable mPendingScreenshotPermissionsGrantedCallback = null;
    private Runnable mPendingScreenshotPermissionsNotGrantedCallback = null;

    /**
     * The handler and most helpers use the application context, while the launcher activity itself
     * is kept for intents, permission calls and the package manager.
     */
    AndroidPlatformUtil(AndroidLauncher launcher, RelativeLayout layout) {
        mContext = launcher.getApplicationContext();
        mLayout = layout;
        mMainHandler = new Handler(mContext.getMainLooper());

        mLauncher = launcher;
        mSocialSupport = new AndroidSocialSupport(mLauncher, mMainHandler);
        mShareSupport = new AndroidShareSupport(mLauncher, mContext);

        // Touch support is read once here and cached for supportsTouch.
        mSupportsTouch = mLauncher.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN);
        // Starts an asynchronous age-signals check whose outcome is only logged; nothing here
        // waits for the result or stores it.
        ageSignals = AgeSignalsManagerFactory.create(mContext);
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        ageSignals.checkAgeSignals(request).addOnSuccessListener(signals -> Log.i("AndroidPlatformUtil",
                "Age signals manager check ok, install id: " + signals.installId() + ", result: " + signals.result()))
                .addOnFailureListener(error -> Log
                .w("AndroidPlatformUtil", "Age signals manager check failed, result: " + error));

        // Platform tracing needs API 18 (JELLY_BEAN_MR2); older devices get a tracer whose begin
        // and end do nothing, so callers never need a null check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mTracing = new AndroidTracing();
        } else {
            mTracing = new Tracing() {
                @Override
                public void begin(String s) {
                }

                @Override
                public void end() {
                }
            };
        }
    }

    /**
     * Stores the new instance in the inherited static sInstance, replacing any earlier one.
     */
    static void initialize(AndroidLauncher launcher, RelativeLayout layout) {
        sInstance = new AndroidPlatformUtil(launcher, layout);
    }

    /**
     * Gives "versionName (versionCode)", for example "1.4 (14)", with " debug" appended when the
     * package name ends in ".debug"; if the package lookup fails it returns an empty string.
     */
    @Override
    public String getAppVersion() {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            String result = pi.versionName + " (" + pi.versionCode + ")";
            if (pi.packageName.endsWith(".debug")) {
                result += " debug";
            }

            return result;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return "";
    }

    @Override
    public File getCacheDir() {
        return mContext.getCacheDir();
    }

    /**
     * A version of 0 means there is no file of that kind, so the result is null, and
     * getExpansionFileNameWithPath and the listener pass that null on.
     */
    private String getExpansionFileName(int version, boolean isMain) {
        if (version == 0) {
            return null;
        } else {
            return Helpers.getExpansionAPKFileName(mContext, isMain, version);
        }
    }

    private String getExpansionFileNameWithPath(final String fileName) {
        if (fileName == null) {
            return null;
        } else {
            return Helpers.getSaveFilePath(mContext) + "/" + fileName;
        }
    }

    /**
     * True only if every listed permission is granted; a null or empty array counts as granted.
     */
    private boolean testPermissions(String permissions[]) {
        if (permissions != null) {
            for (String permission : permissions) {
                int hasWriteExternalPermission = ActivityCompat.checkSelfPermission(mLauncher,
                        permission);
                if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void checkScreenshotPermissions(final ScreenshotPermissionsListener listener) {
        listener.onPermission();
    }

    @Override
    public void prepareExpansionFiles(final int expansionFilesVersion,
                                      final int expansionFilesFileSize, final int expansionFilesPatchVersion,
                                      final int expansionFilesPatchFileSize,
                                      final ExpansionFileListener listener) {
        // Expected file names for these versions; either one is null when its version is 0.
        final String mainFile = getExpansionFileName(expansionFilesVersion, true);
        final String patchFile = getExpansionFileName(expansionFilesPatchVersion, false);

        // Deletes every .obb file in the save directory except the expected main and patch files;
        // the two empty branches keep the matching files, and files without the .obb suffix are
        // never touched.
        FileHandle dir = Gdx.files.absolute(Helpers.getSaveFilePath(mContext));
        for (FileHandle file : dir.list()) {
            if (mainFile != null && file.name().equals(mainFile)) {
            } else if (patchFile != null && file.name().equals(patchFile)) {
            } else {
                if (file.name().endsWith(".obb")) {
                    file.delete();
                }
            }
        }

        // A download is needed when any requested file, meaning one whose version is not 0, is not
        // found with its expected size.
        if ((expansionFilesVersion != 0 && !Helpers.doesFileExist(mContext, mainFile,
                expansionFilesFileSize, false)) ||
                (expansionFilesPatchVersion != 0 && !Helpers.doesFileExist(mContext, patchFile,
                        expansionFilesPatchFileSize, false))) {
            // Posted through mMainHandler so the download start runs on the main thread, whatever
            // thread called prepareExpansionFiles.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startExpansionFileDownload(mainFile, patchFile, listener);
                }
            });
        } else {
            // The files are already present, so only readability is checked, and the listener is
            // called on the current thread.
            checkExpansionFilesReadable(mainFile, patchFile, listener);
        }
    }

    private void startExpansionFileDownload(final String mainFile,
                                            final String patchFile, final ExpansionFileListener listener) {
        // Rebuilds the intent that launched the activity, with the same action and categories, so
        // the downloader's PendingIntent reopens this activity; CLEAR_TOP brings back an existing
        // instance instead of stacking a new one.
        Intent intent = mLauncher.getIntent();
        Intent launchIntent = new Intent(mContext, mLauncher.getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setAction(intent.getAction());
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                launchIntent.addCategory(category);
            }
        }
        PendingIntent launchPendingIntent = PendingIntent.getActivity(mLauncher, 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int startResult = 0;
        try {
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext,
                    launchPendingIntent, AndroidDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When the library reports nothing to download, the listener gets both full paths at once;
        // otherwise a client stub is bound to follow the service.
        if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            listener.onExpansionFilesLoaded(getExpansionFileNameWithPath(mainFile),
                    getExpansionFileNameWithPath(patchFile));
        } else {

            // The stub forwards service callbacks to this anonymous client; mDidComplete makes
            // sure completion is acted on only once, even if STATE_COMPLETED is reported again.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
                boolean mDidComplete;

                @Override
                public void onServiceConnected(Messenger m) {
                    // Once bound, the proxy is told to allow downloads over cellular data and is
                    // given this stub's messenger, so the service sends its state and progress
                    // here.
                    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
                    mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

                }

                @Override
                public void onDownloadStateChanged(int newState) {
                    if (!mDidComplete && newState == IDownloaderClient.STATE_COMPLETED) {
                        mDidComplete = true;
                        // On completion the readability check runs on the libGDX thread, the same
                        // path taken when the files already existed.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                checkExpansionFilesReadable(mainFile, patchFile, listener);
                            }
                        });
                    } else if (newState > IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE) {
                        // Failure states end the download attempt
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.onExpansionFilesFailedToLoad();
                            }
                        });
                        // The stub is disconnected after a failure but the field keeps it, so a
                        // later onResume connects it again.
                        mDownloaderClientStub.disconnect(mContext);
                    }
                }

                @Override
                public void onDownloadProgress(final DownloadProgressInfo progress) {
                    // Reports the overall fraction done; for example 30 MB of 120 MB gives 0.25.
                    // Because this is float division, a total of 0 gives NaN or infinity instead
                    // of an exception.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.onExpansionFileProgress(
                                    (float) progress.mOverallProgress / progress.mOverallTotal);
                        }
                    });
                }
            }, AndroidDownloaderService.class);

            // From here on, onResume and onStop reconnect and disconnect this stub in step with
            // the activity.
            mDownloaderClientStub.connect(mContext);
        }
    }

    /**
     * Tests that the main file can be opened and its first character read; the patch file is never
     * tested. A null main file (version 0) skips the test and reports only the patch path.
     */
    void checkExpansionFilesReadable(final String mainFile, final String patchFile,
                                     final ExpansionFileListener listener) {

        if (mainFile == null) {
            listener.onExpansionFilesLoaded(null, getExpansionFileNameWithPath(patchFile));
            return;
        }

        try {
            BufferedReader bufferedReader = new BufferedReader(
                    new FileReader(getExpansionFileNameWithPath(mainFile)));
            bufferedReader.read();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();

            // After a read failure, a missing READ_EXTERNAL_STORAGE grant defers the listener
            // until the permission result arrives. If the permission is already granted, the
            // failure is only logged and the listener still gets both paths below.
            int hasReadExternalPermission = ContextCompat.checkSelfPermission(mLauncher,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadExternalPermission != PackageManager.PERMISSION_GRANTED) {
                //Continue executing after permission given
                mPendingExpansionFileCallback = new Runnable() {
                    @Override
                    public void run() {
                        listener.onExpansionFilesLoaded(getExpansionFileNameWithPath(mainFile),
                                getExpansionFileNameWithPath(patchFile));
                    }
                };

                // The answer arrives asynchronously in onRequestPermissionsResult under
                // REQUEST_READ_EXTERNAL_STORAGE_PERMISSION.
                ActivityCompat.requestPermissions(mLauncher,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);

                return;
            }
        }

        listener.onExpansionFilesLoaded(getExpansionFileNameWithPath(mainFile),
                getExpansionFileNameWithPath(patchFile));
    }

    void onStart() {
    }

    /**
     * Rebinds the downloader stub while the activity is in the foreground; the stub exists only
     * after a download has been started.
     */
    void onResume() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(mContext);
        }
    }

    void onPause() {
    }

    /**
     * Unbinds from the service while the activity is stopped.
     */
    void onStop() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(mContext);
        }
    }

    void onDestroy() {
    }

    /**
     * Activity results go to social support only after it has been initialized; before that they
     * are dropped.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSocialSupport.isInitialized()) {
            mSocialSupport.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The deferred expansion callback runs whether or not the permission was granted, then
            // is cleared so a later result cannot run it a second time.
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION:
                if (mPendingExpansionFileCallback != null) {
                    mPendingExpansionFileCallback.run();
                    mPendingExpansionFileCallback = null;
                }

                break;
            case REQUEST_SCREENSHOT_PERMISSION:
                // Only the first grant result decides; an empty array, as when the request is
                // cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mPendingScreenshotPermissionsGrantedCallback != null) {
                        mPendingScreenshotPermissionsGrantedCallback.run();
                    }
                } else {
                    if (mPendingScreenshotPermissionsNotGrantedCallback != null) {
                        mPendingScreenshotPermissionsNotGrantedCallback.run();
                    }
                }

                mPendingScreenshotPermissionsGrantedCallback = null;
                mPendingScreenshotPermissionsNotGrantedCallback = null;
                break;
            default:
                break;
        }
    }

    @Override
    public CastBackend getCastBackend() {
        return mCastBackend;
    }

    @Override
    public float getDisplayRefreshPeriod() {
        // Refresh rates under 20 Hz, including 0, are treated as 60 Hz; a 60 Hz display therefore
        // gives 1/60, about 0.0167 s.
        float FPS = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
        if (FPS < 20.0f) {
            FPS = 60.0f;
        }

        return 1.0f / FPS;
    }

    @Override
    public Tracing getTracing() {
        return mTracing;
    }

    @Override
    public boolean isLowEndDevice() {
        // 512 * 1024 KB is 512 MiB; because an unreadable /proc/meminfo yields 0, such a device
        // counts as low-end.
        return amountOfPhysicalMemoryKB() < 512 * 1024;
    }

    /**
     * Returns MemTotal from /proc/meminfo in kB; for example "MemTotal:  2048000 kB" gives
     * 2048000. A value of 1024 or less, a missing line, and any read or parse failure (including a
     * number too large for int) all give 0.
     */
    private static int amountOfPhysicalMemoryKB() {
        final Pattern PROC_MEMINFO_TOTAL =
                Pattern.compile("^MemTotal:\\s+([0-9]+) kB$");

        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            try {
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                    // Reads line by line and stops at the first MemTotal match; the pattern's ^
                    // and $ apply to each line because readLine strips the line ending.
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (null == line) {
                            return 0;
                        }

                        Matcher matcher = PROC_MEMINFO_TOTAL.matcher(line);
                        if (matcher.find()) {
                            int value = Integer.parseInt(matcher.group(1));
                            if (value > 1024) {
                                return value;
                            } else {
                                return 0;
                            }
                        }
                    }
                } finally {
                    // The nested finally blocks close both readers even on the early returns
                    // inside the loop.
                    bufferedReader.close();
                }
            } finally {
                fileReader.close();
            }
        } catch (Exception e) {
        }

        return 0;
    }

    @Override
    public boolean isTabletDevice() {
        // True for the large and xlarge screen size classes, that is, any size value at or above
        // SCREENLAYOUT_SIZE_LARGE.
        return (mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void setThreadPriorityToBackground() {
        // Changes the priority of the calling thread only.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public String getLaunchParameter(String key) {
        // Only the key "path" is recognised: it returns the path part of the launch intent's data
        // URI. Any other key, a missing intent or a missing URI gives null, and a null key throws
        // NullPointerException.
        if (key.equals("path")) {
            if (mLauncher.getIntent() == null) {
                return null;
            }
            Uri uri = mLauncher.getIntent().getData();
            if (uri == null) {
                return null;
            }
            return uri.getPath();
        }

        return null;
    }

    @Override
    public String deflateAndBase64Encode(byte[] data) {
        // A default Deflater writes zlib-wrapped output (with header and checksum) at default
        // compression. The loop drains it in 8 KB chunks until it is finished, and end frees the
        // native zlib state. NO_WRAP keeps the Base64 text on a single line, and even empty input
        // yields a short non-empty string.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buffer);
            byteArrayOutputStream.write(buffer, 0, byteCount);
        }
        deflater.end();

        byte[] encoded = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(encoded, 0, encoded.length, Base64.NO_WRAP);
    }

    @Override
    public SocialSupport getSocialSupport() {
        return mSocialSupport;
    }

    @Override
    public ShareSupport getShareSupport() {
        return mShareSupport;
    }

    @Override
    public boolean isNativeApp() {
        return true;
    }

    @Override
    public boolean supportsTouch() {
        return mSupportsTouch;
    }
}
