package com.zallalia.fastlikeafox.platform;

import com.zallalia.fastlikeafox.cast.CastBackend;

import java.io.File;

/**
 * Per-platform services reached through one process-wide instance.
 */
public abstract class PlatformUtil {
    public interface ExpansionFileListener {
        void onExpansionFileProgress(float progress);
        void onExpansionFilesLoaded(String mainFileName, String patchFileName);
        void onExpansionFilesFailedToLoad();
    }

    public interface ScreenshotPermissionsListener {
        void onPermission();
        void onNoPermission();
    }

    /**
     * Assigned by a subclass; getInstance returns null until one does so.
     */
    protected static PlatformUtil sInstance;
    public static PlatformUtil getInstance() {
        return sInstance;
    }

    /**
     * Called once by the app before it uses the platform. Nothing needs to be done here.
     */
    public void init() {
    }

    /**
     * True when the game runs as a native app on the device, as the Android build does.
     */
    public abstract boolean isNativeApp();
    public abstract boolean supportsTouch();
    public abstract boolean isTabletDevice();
    public abstract boolean isLowEndDevice();
    public abstract File getCacheDir();
    public abstract String getAppVersion();
    public abstract float getDisplayRefreshPeriod();
    public abstract String getLaunchParameter(String parameterName);
    public abstract CastBackend getCastBackend();
    public abstract Tracing getTracing();
    public abstract SocialSupport getSocialSupport();
    public abstract ShareSupport getShareSupport();
    /**
     * The listener gets progress updates, then either the loaded file names or a failure call.
     */
    public abstract void prepareExpansionFiles(int mainVersion, int patchVersion,
        int mainSize, int patchSize, ExpansionFileListener listener);

    /**
     * Set the scheduling priority for the current thread to a background level.
     */
    public abstract void setThreadPriorityToBackground();
    public abstract String deflateAndBase64Encode(byte[] data);
    public abstract void checkScreenshotPermissions(ScreenshotPermissionsListener listener);
}
