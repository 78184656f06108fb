/*
 * Holds a finished recording as flat parallel arrays and converts it to and from JSON with
 * Android's JsonReader and JsonWriter. load(JsonReader) fills each array from the key of the same
 * name and keeps animation names as strings. The Animation slots stay null until prepareToPlay()
 * looks the names up in a SkeletonData, so that call must come before replay. The static
 * load(String) and save(String) wrap these with libGDX file handles and report failures through
 * logs and stack traces instead of throwing.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.SkeletonData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ShadowRecording {
    /**
     * Frame timestamps in nanoseconds, one per frame.
     */
    public long[] times;
    /**
     * Six floats per entry in times: x, y, bodyX, bodyY, rotation, flags.
     */
    public float[] transforms;
    /**
     * Per-frame animation step, in the same order as times.
     */
    public float[] animationSpeeds;
    /**
     * Holds null slots after load() until prepareToPlay() fills them.
     */
    public Animation[] animations;
    /**
     * Zero for a set event, otherwise the queue delay of an add event.
     */
    public float[] animationDelays;
    /**
     * Event times in nanoseconds, with bit 0 holding the loop flag.
     */
    public long[] animationTimes;

    /**
     * Names read by load(), kept until prepareToPlay() resolves them. They are then set to null,
     * so a second call does nothing.
     */
    ArrayList<String> animationNames = new ArrayList<>();

    public void load(JsonReader reader) throws IOException {
        reader.beginObject();
        // Keys may arrive in any order, and unknown keys are skipped. A key that is absent leaves
        // its array null.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("times")) {
                // Values are collected into a boxed list first, because the array length is known
                // only at the closing bracket.
                ArrayList<Long> temp = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    temp.add(reader.nextLong());
                }
                reader.endArray();
                times = new long[temp.size()];
                for (int i = 0; i < temp.size(); ++i) {
                    times[i] = temp.get(i);
                }
            } else if (name.equals("transforms")) {
                ArrayList<Float> temp = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // JSON numbers are read as doubles and narrowed to float.
                    temp.add((float)reader.nextDouble());
                }
                reader.endArray();
                transforms = new float[temp.size()];
                for (int i = 0; i < temp.size(); ++i) {
                    transforms[i] = temp.get(i);
                }
            } else if (name.equals("animationSpeeds")) {
                ArrayList<Float> temp = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    temp.add((float)reader.nextDouble());
                }
                reader.endArray();
                animationSpeeds = new float[temp.size()];
                for (int i = 0; i < temp.size(); ++i) {
                    animationSpeeds[i] = temp.get(i);
                }
            } else if (name.equals("animationTimes")) {
                ArrayList<Long> temp = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    temp.add(reader.nextLong());
                }
                reader.endArray();
                animationTimes = new long[temp.size()];
                for (int i = 0; i < temp.size(); ++i) {
                    animationTimes[i] = temp.get(i);
                }
            } else if (name.equals("animations")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    animationNames.add(reader.nextString());
                }
                reader.endArray();
                // Only the slot array is sized here; the Animation objects are looked up later by
                // prepareToPlay().
                animations = new Animation[animationNames.size()];
            } else if (name.equals("animationDelays")) {
                ArrayList<Float> temp = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    temp.add((float)reader.nextDouble());
                }
                reader.endArray();
                animationDelays = new float[temp.size()];
                for (int i = 0; i < temp.size(); ++i) {
                    animationDelays[i] = temp.get(i);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public void prepareToPlay(SkeletonData skeletonData) {
        if (animationNames == null) { return; }
        for (int i = 0; i < animationNames.size(); ++i) {
            // Resolves the names in order, so animations[i] stays aligned with animationTimes[i]
            // and animationDelays[i].
            animations[i] = skeletonData.findAnimation(animationNames.get(i));
        }
        animationNames = null;
    }

    public void save(JsonWriter writer) throws IOException {
        // Writes the six arrays under the same keys load() reads, with each Animation written as
        // its name. Every array must be non-null.
        writer.beginObject();
        {
            writer.name("times");
            writer.beginArray();
            for (int i = 0; i < times.length; ++i) {
                writer.value(times[i]);
            }
            writer.endArray();

            writer.name("transforms");
            writer.beginArray();
            for (int i = 0; i < transforms.length; ++i) {
                writer.value(transforms[i]);
            }
            writer.endArray();

            writer.name("animationSpeeds");
            writer.beginArray();
            for (int i = 0; i < animationSpeeds.length; ++i) {
                writer.value(animationSpeeds[i]);
            }
            writer.endArray();

            writer.name("animationTimes");
            writer.beginArray();
            for (int i = 0; i < animationTimes.length; ++i) {
                writer.value(animationTimes[i]);
            }
            writer.endArray();

            writer.name("animations");
            writer.beginArray();
            for (int i = 0; i < animations.length; ++i) {
                writer.value(animations[i].getName());
            }
            writer.endArray();

            writer.name("animationDelays");
            writer.beginArray();
            for (int i = 0; i < animationDelays.length; ++i) {
                writer.value(animationDelays[i]);
            }
            writer.endArray();
        }
        writer.endObject();
    }

    public void save(String filename) {
        try {
            FileHandle file = Gdx.files.local(filename);
            // write(false) overwrites any existing file rather than appending.
            OutputStream os = file.write(false);
            try {
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(os)));
                save(writer);
                // Flushes the writer so the buffered JSON reaches the stream before finally closes
                // it.
                writer.flush();
            } finally {
                os.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ShadowRecording load(String filename) {
        try {
            FileHandle file;
            // On WebGL the file comes from the internal files rather than local storage.
            if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
                file = Gdx.files.internal(filename);
            } else {
                file = Gdx.files.local(filename);
            }
            // A missing file gives null, as does any read failure below, so callers must check the
            // result.
            if (!file.exists()) {
                Gdx.app.debug("ShadowRecording", "Unable to load recording from " + filename);
                return null;
            }
            InputStream is = file.read();
            ShadowRecording recording = new ShadowRecording();
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(is)));
                recording.load(reader);
            } finally {
                is.close();
            }
            Gdx.app.debug("ShadowRecording", "Loaded recording from " + filename);
            return recording;
        } catch (IOException e) {
            Gdx.app.debug("ShadowRecording", "Failed to load recording from " + filename + ": " + e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
