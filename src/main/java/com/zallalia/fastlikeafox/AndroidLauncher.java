/*
 * Sets up the platform layer before libGDX starts: onCreate initializes AndroidPlatformUtil with
 * the layout, takes the shared PlatformUtil instance back as that type, and only then mounts App's
 * view in the same layout. Each lifecycle and result callback calls its superclass first and
 * forwards to the platform after.
 */
package com.zallalia.fastlikeafox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

/**
 * The game's Activity. It installs AndroidPlatformUtil, shows App in a RelativeLayout and hands
 * the lifecycle, activity results and permission results on to the platform.
 */
public class AndroidLauncher extends AndroidApplication {
    AndroidPlatformUtil mPlatform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        // Has to run before getInstance on the next line, whose result is cast to
        // AndroidPlatformUtil.
        AndroidPlatformUtil.initialize(this, layout);
        // Every later callback uses mPlatform; Android calls onCreate before any of them, so the
        // field is set by the time they run.
        mPlatform = (AndroidPlatformUtil) PlatformUtil.getInstance();

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // GestureDetector reads the accelerometer; nothing reads the compass.
        config.useAccelerometer = true;
        config.useCompass = false;
        // initializeForView returns the libGDX view without making it the content view, which lets
        // it sit inside the shared layout.
        layout.addView(initializeForView(new App(), config));
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPlatform.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlatform.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlatform.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPlatform.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The superclass tears libGDX down first, and only then is the platform told.
        mPlatform.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPlatform.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
