package com.zallalia.fastlikeafox;

import static com.zallalia.fastlikeafox.MenuJobsTest.prefs;
import static com.zallalia.fastlikeafox.MenuJobsTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;
import android.view.KeyEvent;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** The settings, the cheat row and the menus around them: rating, like, language, privacy and credits. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    void launch(String save) {
        Device.writeLocalFile("game_state.json", save);
        device = Device.launch();
    }

    void tap(String text) {
        MenuJobsTest.tap(device, text);
    }

    void expect(String text) {
        if (!device.framesUntil(text, 200)) fail("no " + text + " on\n" + device.screen());
    }

    List<String> opened() {
        List<String> links = new ArrayList<>();
        for (Intent intent : device.startedActivities()) links.add(String.valueOf(intent.getData()));
        return links;
    }

    void openSettings() {
        launch(MenuJobsTest.SAVED);
        tap(q("menuSettings"));
        expect(q("playTutorialAgain"));
    }

    /** The settings rows; music off is stored; touch controls, then tap controls offer the tutorial (Skip); the cheat row; back. */
    @Test
    public void settingsStoreTheChoices() {
        openSettings();
        String rows = device.frames(30).screen();
        for (String key : new String[] {"chooseLanguage", "musicVolume", "soundVolume", "tapControls", "touchControls", "ghost", "quickReset",
                "signIn", "privacyButton", "about"}) {
            assertTrue(key + "\n" + rows, rows.contains(I18N.__(key)));
        }
        tap(q("musicVolume"));
        assertEquals(0, prefs().getInt("musicVolume", 100));
        tap(q("soundVolume"));
        assertEquals(0, prefs().getInt("soundVolume", 100));
        tap(q("touchControls"));
        assertTrue(prefs().getBoolean("enableTouchControls", false));
        tap(q("tapControls"));
        assertFalse(prefs().getBoolean("enableTouchControls", true));
        expect(q("wouldYouLikeTap"));
        tap(q("skip"));
        assertTrue(prefs().getBoolean("seenTapControlsTutorial", false));
        device.frames(30).drag(700, 400, 700, 60);
        tap("\"" + I18N.__("cheatMode") + ": " + I18N.__("off") + "\"");
        expect("\"" + I18N.__("cheatMode") + ": " + I18N.__("on") + "\"");
        assertTrue(prefs().getBoolean("unlockEverything", false));
        // Back: the unlock check sees the characters the cheat opened
        device.back();
        expect(q("youUnlockedGoldenFox"));
        tap(q("continue"));
        expect(q("menuPlay"));
    }

    /** The like menu's two links; the privacy link; the credits, and back to the settings. */
    @Test
    public void extrasPrivacyAndCredits() {
        launch(MenuJobsTest.SAVED);
        tap("(fb_like)");
        tap(q("likeFastLikeAFox"));
        tap("(fb_like)");
        tap(q("likeZallaLia"));
        assertEquals(List.of("https://social.example/first-page", "https://social.example/second-page"), opened());
        tap(q("menuSettings"));
        device.frames(30).drag(700, 400, 700, 60);
        tap(q("privacyButton"));
        assertEquals(List.of("http://game.example/privacy"), opened());
        device.frames(30).drag(700, 400, 700, 60);
        tap(q("about"));
        expect(q("thanksForPlaying"));
        device.back();
        expect(q("playTutorialAgain"));
    }

    /** The choice is stored; the texts follow it; a Cyrillic language loads the Cyrillic skin; Default forgets it. */
    @Test
    public void languageChangesTextsAndSkin() {
        openSettings();
        tap(q("chooseLanguage"));
        tap("\"Deutsch\"");
        expect("\"Sprache\"");
        assertEquals("de", prefs().getString("locale", null));
        assertEquals("Einstellungen", I18N.__("menuSettings"));
        tap("\"Sprache\"");
        device.frames(60).drag(700, 400, 700, 20);
        tap("\"Rossiya\"");
        expect("\"Язык\"");
        assertEquals("ru", prefs().getString("locale", null));
        boolean cyrillic = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) cyrillic |= item.msg.startsWith("uiskin-cyrillic-160dpi.json");
        assertTrue(cyrillic);
        tap("\"Язык\"");
        tap("\"По умолчанию\"");
        expect(q("chooseLanguage"));
        assertFalse(prefs().contains("locale"));
        assertEquals("Language", I18N.__("chooseLanguage"));
        // BACK and a language tapped in the same frame: the chooser ends once, and the choice is stored
        tap(q("chooseLanguage"));
        float[] deutsch = MenuJobsTest.bounds(device, "\"Deutsch\"", 0);
        device.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        device.tap(deutsch[0] + deutsch[2] / 2, deutsch[1] + deutsch[3] / 2);
        device.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        device.frames(30);
        assertEquals("de", prefs().getString("locale", null));
    }

    /** The prompt before a level once 10 minutes passed and an achievement is fresh; Not now, OK, Never; its rules. */
    @Test
    public void ratingPromptRules() throws Exception {
        MenuJobsTest.saveScores("10_Cloud_Temple/01_Sky", GameState.Character.FOX);
        launch("{\"gameType\":\"NORMAL\",\"character\":\"FOX\",\"currentWorldPath\":\"10_Cloud_Temple\"}");
        expect("Path mRegion=bar");
        App app = (App) device.app();
        Field last = App.class.getDeclaredField("lastRatingPromptMillis");
        last.setAccessible(true);
        last.setLong(app, System.currentTimeMillis() - 600_001);
        app.saveData.didGetAchievement();
        MenuJobsTest.tap(device, "Table background=ExtendedCrystalDrawable", 1);
        expect(q("rateThisGame"));
        tap(q("notNowButton"));
        expect("Player");
        assertTrue(System.currentTimeMillis() - last.getLong(app) < 60_000);

        // the rules, on the prompt itself
        Method prompt = App.class.getDeclaredMethod("showRatingPrompt", World.Level.class, boolean.class, Runnable.class);
        prompt.setAccessible(true);
        World world10 = app.saveData.worlds.get(2), world0 = app.saveData.worlds.get(0);
        boolean[] ran = new boolean[1];
        Runnable run = () -> ran[0] = true;
        // not 10 minutes since "not now"
        prompt.invoke(app, world10.levels.get(1), false, run);
        assertTrue(ran[0]);
        last.setLong(app, System.currentTimeMillis() - 600_001);
        // the tutorial world (ordinal 0) is never asked about
        ran[0] = false;
        prompt.invoke(app, world0.levels.get(0), false, run);
        assertTrue(ran[0]);
        // OK: never again, and the store page opens
        ran[0] = false;
        prompt.invoke(app, world10.levels.get(1), false, run);
        assertFalse(ran[0]);
        tap(q("ok"));
        assertTrue(ran[0]);
        assertFalse(prefs().getBoolean("askAboutRating", true));
        assertEquals(List.of("https://play.google.com/store/apps/details?id=com.zallalia.fastlikeafox"), opened());
        ran[0] = false;
        prompt.invoke(app, world10.levels.get(1), false, run);
        assertTrue(ran[0]);
        // Never: asked again only when forced, and then off for good
        prefs().edit().putBoolean("askAboutRating", true).commit();
        ran[0] = false;
        prompt.invoke(app, null, true, run);
        tap(q("neverButton"));
        assertTrue(ran[0]);
        assertFalse(prefs().getBoolean("askAboutRating", true));
    }
}
