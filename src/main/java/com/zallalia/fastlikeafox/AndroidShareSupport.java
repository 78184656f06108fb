/*
 * Shares text and optional PNG images through ACTION_SEND, either straight to one of four known
 * apps by package name or through the system chooser. Which of those apps can take plain-text
 * shares is found lazily, on the first supports or shareTo call, by a single package-manager query
 * whose results are cached in appSupports. Images reach the receiving app as a FileProvider
 * content URI with read grants.
 */
package com.zallalia.fastlikeafox;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.platform.ShareSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidShareSupport implements ShareSupport {

    /**
     * Set once initializePackageSupport has run; the query is never repeated, so apps installed
     * later are not picked up.
     */
    boolean initialized = false;
    Activity mActivity;
    Context mContext;
    String mStoreLink;
    /**
     * Maps each known AppType to its package name and to whether a matching share target was
     * found.
     */
    private Map<AppType, AppSupport> appSupports = new HashMap<AppType, AppSupport>();

    public AndroidShareSupport(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
        appSupports.put(AppType.WHATSAPP, new AppSupport("com.whatsapp"));
        appSupports.put(AppType.FACEBOOK, new AppSupport("com.facebook.katana"));
        appSupports.put(AppType.FACEBOOK_MESSENGER, new AppSupport("com.facebook.orca"));
        appSupports.put(AppType.TWITTER, new AppSupport("com.twitter.android"));

        // Get correct package
        mStoreLink = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
    }

    private void initializePackageSupport() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = mContext.getPackageManager();
        // Lists every activity that accepts a text/plain ACTION_SEND. A package matches if its
        // name contains an AppSupport package name as a substring, and each package marks at most
        // one app type. initialized is set even when nothing matches.
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        if (!activityList.isEmpty()) {
            for (ResolveInfo resolveInfo : activityList) {
                String packageName = resolveInfo.activityInfo.packageName;
                for (AppType appType : appSupports.keySet()) {
                    AppSupport appSupport = appSupports.get(appType);
                    if (packageName.contains(appSupport.packageName)) {
                        appSupport.supported = true;
                        appSupports.put(appType, appSupport);
                        break;
                    }
                }

            }
        }
        initialized = true;
    }

    private void startIntent(String sText, String packageName, String title, String imageLocation) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sText);

        if (imageLocation != null) {
            sendIntent.setType("image/png");
            FileHandle fileHandle = Gdx.files.local(imageLocation);
            // The authority must match a FileProvider declared for this app; the image is a libGDX
            // local file, so imageLocation is relative to the app's local storage.
            Uri screenshotUri = FileProvider.getUriForFile(
                    mActivity,
                    "com.zallalia.fastlikeafox.provider",
                    fileHandle.file());
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            // Setting ClipData as well as the stream extra lets the read-grant flags below apply
            // to the URI.
            sendIntent.setClipData(ClipData.newRawUri("", screenshotUri));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            }
        } else {
            sendIntent.setType("text/plain");
        }

        // With a package name the intent goes straight to that app; without one, the system
        // chooser opens with the given title.
        if (packageName != null) {
            sendIntent.setPackage(packageName);
            mActivity.startActivity(sendIntent);
        } else {
            Intent shareIntent = Intent.createChooser(sendIntent, title);
            mActivity.startActivity(shareIntent);
        }
    }

    @Override
    public boolean supports(AppType appType) {
        // Types missing from the map return false without running the package query.
        if (appSupports.containsKey(appType)) {
            if (!initialized) {
                initializePackageSupport();
            }
            return appSupports.get(appType).supported;
        } else {
            return false;
        }
    }

    @Override
    public void shareTo(AppType appType, String text, String imageLocation) {
        // Unknown types do nothing. A known type is sent to its package without checking the
        // supported flag, so callers check supports first.
        if (appSupports.containsKey(appType)) {
            if (!initialized) {
                initializePackageSupport();
            }

            startIntent(text, appSupports.get(appType).packageName, null, imageLocation);
        }
    }

    @Override
    public void share(String text, String title, String imageLocation) {
        startIntent(text, null, title, imageLocation);
    }

    @Override
    public String getStoreLink() {
        return mStoreLink;
    }

    /**
     * Per-app record; supported starts false and only initializePackageSupport sets it.
     */
    private class AppSupport {
        public String packageName;
        public boolean supported;


        AppSupport(String packageName) {
            this.packageName = packageName;
            this.supported = false;
        }
    }

}
