package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** The launcher starts the game, which reaches its first screens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    /** A saved NORMAL game skips the tutorial: the main menu's Play button shows. */
    @Test
    public void savedGameOpensTheMainMenu() {
        Device.writeLocalFile("game_state.json", "{\"gameType\":\"NORMAL\",\"character\":\"FOX\"}");
        device = Device.launch();
        boolean menu = device.framesUntil("\"" + I18N.__("menuPlay") + "\"", 1200);
        String screen = device.screen();
        assertTrue(screen, menu);
        assertTrue(screen, screen.contains("\"" + I18N.__("menuSettings") + "\""));
        assertTrue(screen, screen.contains("menu_logo"));
    }

    /** A saved game that queues an achievement the game does not know still opens the main menu. */
    @Test
    public void savedGameWithAnUnknownAchievementOpensTheMainMenu() {
        Device.writeLocalFile("game_state.json", "{\"gameType\":\"NORMAL\",\"character\":\"FOX\",\"pendingAchievements\":[\"NO_SUCH_ACHIEVEMENT\"]}");
        device = Device.launch();
        assertTrue(device.screen(), device.framesUntil("\"" + I18N.__("menuPlay") + "\"", 1200));
    }

    /** A fresh install plays the tutorial, which opens with its disclaimer. */
    @Test
    public void freshInstallStartsTheTutorial() {
        device = Device.launch();
        boolean tutorial = device.framesUntil("\"" + I18N.__("introDisclaimer") + "\"", 1200);
        String screen = device.screen();
        assertTrue(screen, tutorial);
        assertTrue(screen, screen.contains("Player skeleton=player"));
    }
}
