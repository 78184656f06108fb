package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** Share the game, screenshot of a result. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    /** Taps the middle of the first actor line showing this region name. */
    static void tapRegion(Device device, String region) {
        Matcher m = Pattern.compile("[ (=]" + region + "\\)? @(-?\\d+),(-?\\d+) (\\d+)x(\\d+)").matcher(device.screen());
        assertTrue(region + " in " + device.screen(), m.find());
        device.tap(Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2f, Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2f);
    }

    static Intent only(List<Intent> started) {
        assertEquals(started.toString(), 1, started.size());
        return started.get(0);
    }

    /**
     * The settings show a button for each installed app that takes shared text (here WhatsApp only) and
     * the chooser button; WhatsApp gets the text directly, the chooser is titled chooseShareApp.
     */
    @Test
    public void shareTheGameFromTheSettings() {
        Device.installShareApp("com.whatsapp");
        device = SocialTest.launch(null);
        SocialTest.openSettings(device);
        assertTrue(device.framesUntil("share_android", 300));
        device.frames(30);
        String screen = device.screen();
        assertTrue(screen, screen.contains("whatsapp_logo"));
        assertFalse(screen, screen.contains("fb_logo") || screen.contains("twitter_logo"));
        String text = I18N.__("shareIntro", "http://runner-game.example");

        tapRegion(device, "whatsapp_logo");
        Intent send = only(device.startedActivities());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        tapRegion(device, "share_android");
        Intent chooser = only(device.startedActivities());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(I18N.__("chooseShareApp"), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(null, send.getPackage());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A frame captured during the run is shown on the results card; tapping the card opens the share
     * view, whose share button writes the card as a PNG and shares it through the FileProvider with the
     * level's link; the PNG is deleted when the results close.
     */
    @Test
    public void screenshotOfAResultIsSharedAndDeleted() throws Exception {
        // a result with every medal already: no unlock badge takes the card's place
        File scores = SocialTest.local("1_World/01_First/scores.json");
        scores.getParentFile().mkdirs();
        Files.write(scores.toPath(), LolCrypto.encode(SocialTest.BOARD));
        device = SocialTest.launch("http://quickgame.example/play/1_/01");
        // the frame is caught at a random moment of the run (on this short level: 1 knock in 100), so a run may lack one
        boolean card = false;
        for (int run = 0; run < 4 && !card; run++) {
            if (run > 0) SocialTest.tap(device, I18N.__("retry"));
            assertTrue(device.screen(), SocialTest.runToGoal(device));
            device.waitMillis(1000);
            card = device.screen().contains("Image texture 640x480");
        }
        assertTrue(device.screen(), card);
        tapRegion(device, "texture 640x480");
        device.waitMillis(500);
        assertTrue(device.screen(), device.screen().contains("\"" + I18N.__("world1_1") + "\"") && device.screen().contains("menu_logo"));
        tapRegion(device, "share_android");
        File png = SocialTest.local("fast_like_a_fox_screenshot.png");
        for (int i = 0; i < 30 && !png.exists(); i++) device.frames(5);
        device.frames(5);
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertEquals("\u0089PNG", new String(Arrays.copyOf(bytes, 4), "ISO-8859-1"));

        Intent chooser = only(device.startedActivities());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(I18N.__("shareResult"), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(I18N.__("shareText", "http://quickgame.example/play/1/01"), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zallalia.fastlikeafox.provider", uri.getAuthority());
        assertTrue(uri.toString(), uri.getPath().endsWith("/fast_like_a_fox_screenshot.png"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        SocialTest.tap(device, I18N.__("nextLevel"));
        device.frames(30);
        assertFalse(png.exists());
    }
}
