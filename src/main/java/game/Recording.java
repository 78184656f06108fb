package game;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.gson.stream.JsonWriter;
import scene.Animation;
import scene.Model;

/** Represents the time, transform and animation data of a recording. */
public class Recording {
    /** Loads a recording from a file and returns its object representation.
     * @param recordingName The path of the recording file.
     * @return The recording, or null if there was a problem.
     */
    public static Recording load(String recordingName) {
        try {
            String filename = recordingName;

            FileHandle file = null;
            // WebGL builds read the bundled internal files, because the local store is not
            // available there. Other platforms read the writable local store.
            if (Gdx.app.getType() == Application.ApplicationType.WebGL)
                file = Gdx.files.internal(filename);
            else
                file = Gdx.files.local(filename);

            // A missing file is logged and reported as null rather than thrown.
            if (!file.exists()) {
                Gdx.app.log("ShadowRecording", "Unable to load recording from " + filename);
                return null;
            }

            InputStream inputStream = file.read();

            Recording recording = new Recording();
            // Animation names stay unresolved here. The caller must call resolveAnimations with a
            // model afterwards.
            try {
                recording.readFrom(new JsonReader(new InputStreamReader(new BufferedInputStream(inputStream))));
            } finally {
                inputStream.close();
            }
            Gdx.app.log("ShadowRecording", "Loaded recording from " + filename);
            return recording;
        } catch (IOException ex) {
            Gdx.app.log("ShadowRecording", "Failed to load recording from " + recordingName + ": " + ex.toString());
            ex.printStackTrace();
            return null;
        }
    }

    /** Reads and parses the recording from a JSON reader. */
    public void readFrom(JsonReader reader) throws IOException {
        // Keys may come in any order. Keys that are absent leave their array null.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("times")) {
                ArrayList<Long> times = new ArrayList<Long>();
                reader.beginArray();
                while (reader.hasNext()) {
                    times.add(reader.nextLong());
                }
                reader.endArray();
                this.times = new long[times.size()];
                for (int i = 0; i < times.size(); ++i)
                    this.times[i] = times.get(i);
            } else if (name.equals("transforms")) {
                ArrayList<Float> transforms = new ArrayList<Float>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // JSON numbers are read as doubles and narrowed to float, matching how they
                    // are stored.
                    transforms.add((float)reader.nextDouble());
                }
                reader.endArray();
                this.transforms = new float[transforms.size()];
                for (int i = 0; i < transforms.size(); ++i)
                    this.transforms[i] = transforms.get(i);
            } else if (name.equals("animationSpeeds")) {
                ArrayList<Float> speeds = new ArrayList<Float>();
                reader.beginArray();
                while (reader.hasNext()) {
                    speeds.add((float)reader.nextDouble());
                }
                reader.endArray();
                this.animationSpeeds = new float[speeds.size()];
                for (int i = 0; i < speeds.size(); ++i)
                    this.animationSpeeds[i] = speeds.get(i);
            } else if (name.equals("animationTimes")) {
                ArrayList<Long> animationTimes = new ArrayList<Long>();
                reader.beginArray();
                while (reader.hasNext()) {
                    animationTimes.add(reader.nextLong());
                }
                reader.endArray();
                this.animationTimes = new long[animationTimes.size()];
                for (int i = 0; i < animationTimes.size(); ++i)
                    this.animationTimes[i] = animationTimes.get(i);
            } else if (name.equals("animations")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Names are appended to animationNames. The array below only gets its size
                    // here, and its entries are filled in once a model is known.
                    animationNames.add(reader.nextString());
                }
                reader.endArray();
                this.animations = new Animation[animationNames.size()]; // filled by resolveAnimations()
            } else if (name.equals("animationDelays")) {
                ArrayList<Float> delays = new ArrayList<Float>();
                reader.beginArray();
                while (reader.hasNext()) {
                    delays.add((float)reader.nextDouble());
                }
                reader.endArray();
                this.animationDelays = new float[delays.size()];
                for (int i = 0; i < delays.size(); ++i)
                    this.animationDelays[i] = delays.get(i);
            } else {
                // Unknown keys are skipped, so extra fields in the file do not stop loading.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /** Resolves saved animation names to references in a model. Do this after 'readFrom' or 'load()' */
    public void resolveAnimations(Model model) {
        // animationNames is cleared after resolving, so a second call does nothing.
        if (animationNames == null)
            return;
        int i = 0;
        for (i = 0; i < animationNames.size(); ++i)
            animations[i] = model.getAnimation(animationNames.get(i));
        animationNames = null;
    }

    /** Saves out the recording timeline as JSON.
     *  @param writer   Receives serialized JSON-formatted output of the recording.
     */
    public void write(JsonWriter writer) throws IOException {
        // The keys written here are the same names readFrom looks for, so a saved file loads back
        // unchanged.
        writer.beginObject();
        int i;
        writer.name("times");
        writer.beginArray();
        for (i = 0; i < times.length; ++i) {
            writer.value(times[i]);
        }
        writer.endArray();
        writer.name("transforms");
        writer.beginArray();
        for (i = 0; i < transforms.length; ++i) {
            writer.value(transforms[i]);
        }
        writer.endArray();
        writer.name("animationSpeeds");
        writer.beginArray();
        for (i = 0; i < animationSpeeds.length; ++i) {
            writer.value(animationSpeeds[i]);
        }
        writer.endArray();
        writer.name("animationTimes");
        writer.beginArray();
        for (i = 0; i < animationTimes.length; ++i)
            writer.value(animationTimes[i]);
        writer.endArray();
        writer.name("animations");
        writer.beginArray();
        for (i = 0; i < animations.length; ++i)
            writer.value(animations[i].getName());
        writer.endArray();
        writer.name("animationDelays");
        writer.beginArray();
        for (i = 0; i < animationDelays.length; ++i)
            writer.value(animationDelays[i]);
        writer.endArray();
        writer.endObject();
    }

    /** Saves out the recording timeline to a JSON file.
     *  @param recordingName    Path of the recording file.
     */
    public void save(String recordingName) {
        try {
            String filename = recordingName;
            // write(false) replaces any existing file instead of appending to it.
            OutputStream stream = Gdx.files.local(filename).write(false);
            try {
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(stream)));
                write(writer);
                // The JSON passes through the writer and two buffers. It has to be flushed before the
                // raw stream is closed, or the tail of the output is lost.
                writer.flush();
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException ex) { 
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Parallel array of times in nanoseconds, which represent the timeline of the recording. */
    public long[] times;

    /** Six floats per entry of 'times': x, y, z, two rotations and a flags value. */
    public float[] transforms;

    /** Parallel array of times in nanoseconds at which the animations start; the lowest bit marks a looping animation. */
    public long[] animationTimes;

    /** Parallel array of delays of the animations in 'animations'. */
    public float[] animationDelays;

    /** Parallel array of floats representing the relative time step speed for each captured time step of the recording. */
    public float[] animationSpeeds;

    /** Parallel array of animations that are active for animationTimes,animationDelays. */
    public Animation[] animations;

    /** Parallel array of names of animations, used when saving/loading. */
    ArrayList<String> animationNames = new ArrayList<String>();
};
