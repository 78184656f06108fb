// Stand-in for holding the device in your hands: starts the game (AndroidLauncher) on the device stand-in
// under Robolectric and drives it with typed commands, from a file or standard input, one a line:
//   tap X Y | drag X1 Y1 X2 Y2 | hold X Y MS | key NAME [MS] | back | shake [N] | frames N | wait MS | screen | quit
//   signin NAME|cancel (answer the Play Games sign-in screen) | opened (the activities the app started: share
//   sheets, Play Games screens) | install PACKAGE (an app that takes shared text, e.g. com.whatsapp)
//   pad connect (plug in a game pad) | pad A|B|BACK|START|UP|DOWN|LEFT|RIGHT | pause | resume (leave the app and come back)
// X and Y are screen pixels from the top left (screen prints actor bounds the same way); '#' starts a comment.
// Options, before the script file: --size WxH, --link URL (a VIEW intent, e.g. http://quickgame.example/play/1_/01),
// --save JSON (the local game_state.json before launch), --file PATH=CONTENT (any local file), --tv (start
// AndroidTVLauncher), --no-sensor (a device without an accelerometer), --quiet (no log).
package device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

public class Play {
    static final String PREFIX = "device.play.";

    public static void main(String[] args) {
        List<String> files = new ArrayList<>();
        String script = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--size") && i + 1 < args.length) {
                System.setProperty(PREFIX + "size", args[++i]);
            } else if (arg.equals("--link") && i + 1 < args.length) {
                System.setProperty(PREFIX + "link", args[++i]);
            } else if (arg.equals("--save") && i + 1 < args.length) {
                files.add("game_state.json=" + args[++i]);
            } else if (arg.equals("--file") && i + 1 < args.length) {
                files.add(args[++i]);
            } else if (arg.equals("--tv")) {
                System.setProperty(PREFIX + "tv", "true");
            } else if (arg.equals("--no-sensor")) {
                System.setProperty(PREFIX + "nosensor", "true");
            } else if (arg.equals("--quiet")) {
                System.setProperty(PREFIX + "quiet", "true");
            } else if (arg.startsWith("-") && !arg.equals("-")) {
                System.err.println("usage: play [--size WxH] [--link URL] [--save JSON] [--file PATH=CONTENT] [--tv] [--no-sensor] [--quiet] [SCRIPT|-]");
                System.exit(2);
            } else {
                script = arg;
            }
        }
        System.setProperty(PREFIX + "files", String.join("\u0000", files));
        if (script != null && !script.equals("-")) System.setProperty(PREFIX + "script", script);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        // the game's worker threads do not end by themselves
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs commands against a device until the input ends, "quit", or the app finishes. */
    public static void run(Device device, BufferedReader in, PrintStream out) throws IOException {
        String line;
        while (!device.isFinished() && (line = in.readLine()) != null) {
            String command = line.replaceAll("#.*", "").trim();
            if (command.isEmpty()) continue;
            out.println("> " + command);
            String[] w = command.split("\\s+");
            try {
                switch (w[0]) {
                case "tap":
                    device.tap(f(w[1]), f(w[2]));
                    break;
                case "drag":
                    device.drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]));
                    break;
                case "hold":
                    device.hold(f(w[1]), f(w[2]), Long.parseLong(w[3]));
                    break;
                case "key":
                    if (w.length > 2) device.key(w[1], Long.parseLong(w[2]));
                    else device.key(w[1]);
                    break;
                case "back":
                    device.back();
                    break;
                case "shake":
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                        device.shake();
                        device.frames(3);
                    }
                    break;
                case "frames":
                    device.frames(Integer.parseInt(w[1]));
                    break;
                case "wait":
                    device.waitMillis(Long.parseLong(w[1]));
                    break;
                case "screen":
                    out.print(device.screen());
                    break;
                case "signin":
                    if (!device.answerSignIn(w[1].equals("cancel") ? null : w[1])) out.println("? no sign-in screen is open");
                    break;
                case "opened":
                    for (Intent intent : device.startedActivities()) out.println("opened " + describe(intent));
                    break;
                case "install":
                    Device.installShareApp(w[1]);
                    break;
                case "pad":
                    if (w[1].equals("connect")) device.connectPad(); else device.pad(w[1]);
                    break;
                case "pause":
                    device.pause();
                    break;
                case "resume":
                    device.resume();
                    break;
                case "quit":
                case "exit":
                    device.finish();
                    break;
                default:
                    out.println("? unknown command; commands: tap X Y, drag X1 Y1 X2 Y2, hold X Y MS, key NAME [MS], back, "
                            + "shake [N], frames N, wait MS, screen, signin NAME|cancel, opened, install PACKAGE, pad connect|BUTTON, pause, resume, quit");
                }
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                out.println("? " + (e.getMessage() == null ? "missing argument" : e.getMessage()));
            }
            out.flush();
        }
        if (device.isFinished()) {
            out.println("app finished");
        } else {
            device.finish();
        }
    }

    /** An intent's action, package, type and extras (a chooser's intent inside brackets). */
    static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        if (intent.getPackage() != null) s.append(" package=").append(intent.getPackage());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        if (intent.getExtras() != null) {
            for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) {
                Object value = intent.getExtras().get(key);
                s.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=');
                if (value instanceof Intent) s.append('[').append(describe((Intent) value)).append(']');
                else if (value instanceof long[]) s.append(java.util.Arrays.toString((long[]) value));
                else if (value instanceof Object[]) s.append(java.util.Arrays.toString((Object[]) value));
                else s.append(value);
            }
        }
        return s.toString();
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Session {
        @Test
        public void play() throws IOException {
            PrintStream out = System.out;
            Device.setLog(Boolean.getBoolean(PREFIX + "quiet") ? null : out);
            String files = System.getProperty(PREFIX + "files", "");
            for (String file : files.split("\u0000")) {
                int eq = file.indexOf('=');
                if (eq > 0) Device.writeLocalFile(file.substring(0, eq), file.substring(eq + 1));
            }
            int width = Device.WIDTH, height = Device.HEIGHT;
            String size = System.getProperty(PREFIX + "size");
            if (size != null) {
                String[] wh = size.toLowerCase().split("x");
                width = Integer.parseInt(wh[0]);
                height = Integer.parseInt(wh[1]);
            }
            String script = System.getProperty(PREFIX + "script");
            InputStream input = script == null ? System.in : new FileInputStream(script);
            BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            Device device = Device.launch(Boolean.getBoolean(PREFIX + "tv") ? com.zallalia.fastlikeafox.AndroidTVLauncher.class
                    : com.zallalia.fastlikeafox.AndroidLauncher.class, System.getProperty(PREFIX + "link"), width, height,
                    !Boolean.getBoolean(PREFIX + "nosensor"));
            out.println("device ready: " + width + "x" + height + "; type commands (tap X Y, key NAME, back, shake, frames N, screen, quit)");
            run(device, in, out);
        }
    }
}
