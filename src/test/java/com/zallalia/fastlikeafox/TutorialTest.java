package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** The tutorial a fresh install plays, skipped through from its intro to its end. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    private boolean shows(String key, int frames) {
        return device.framesUntil("\"" + I18N.__(key) + "\"", frames);
    }

    /**
     * The disclaimer, the intro (both skipped with button_forward), the choice of controls; choosing
     * touch controls skips to the outro, after which the main menu opens.
     */
    @Test
    public void skipThroughTheScriptWithTouchControls() {
        device = Device.launch();
        assertTrue(device.screen(), shows("introDisclaimer", 1200));
        device.frames(30).tap(769, 34);
        assertTrue(device.screen(), shows("tutorialIntro", 120));
        device.frames(30).tap(769, 34);
        assertTrue(device.screen(), shows("chooseYourControls", 300));
        String screen = device.screen();
        assertTrue(screen, screen.contains("tutorial_hands animation=run"));
        assertTrue(screen, screen.contains("tutorial_hands animation=touchcontrol"));
        device.tap(600, 240);
        assertTrue(device.screen(), shows("tutorialOutro", 300));
        device.frames(30).tap(769, 34);
        assertTrue(device.screen(), shows("menuPlay", 600));
        assertTrue(device.screen(), !device.screen().contains("ScriptReader"));
    }

    /**
     * A device without an accelerometer, tap controls chosen: 15 s after the speedometer shows, touch
     * controls are switched on and noSensor is shown; OK ends the level, and the main menu opens.
     */
    @Test
    public void noMotionDataSwitchesToTouchControls() {
        device = Device.launch(AndroidLauncher.class, null, Device.WIDTH, Device.HEIGHT, false);
        assertTrue(device.screen(), shows("introDisclaimer", 1200));
        device.frames(30).tap(769, 34);
        assertTrue(device.screen(), shows("tutorialIntro", 120));
        device.frames(30).tap(769, 34);
        assertTrue(device.screen(), shows("chooseYourControls", 300));
        device.tap(200, 240);
        assertTrue(device.screen(), shows("tutorialTryDifferent", 120));
        device.frames(20).tap(769, 34);
        assertTrue(device.screen(), shows("tutorialFirstTip", 120));
        device.frames(20).tap(769, 34);
        assertTrue(device.screen(), shows("tutorialRunByTapping", 120));
        assertTrue(!App.getPreferences().getBoolean("enableTouchControls", false));
        assertTrue(device.screen(), shows("noSensor", 15 * 60 + 120));
        assertTrue(App.getPreferences().getBoolean("enableTouchControls", false));
        device.tap(289, 427);
        assertTrue(device.screen(), shows("menuPlay", 600));
    }
}
