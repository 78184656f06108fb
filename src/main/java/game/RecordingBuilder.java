/*
 * Builds a Recording incrementally by storing samples in fixed-size chunks of parallel arrays, so
 * growing never copies earlier data. Each advance appends a time step, and setTransform and
 * setAnimationSpeed then fill in the step just added, so they must follow advance. addAnimation
 * and addAnimationWithSpeed log animation events stamped with the current time. Once either chunk
 * list is full, the overflowed flag stops all further recording. build concatenates the filled
 * part of every chunk into flat arrays.
 */
package game;

import java.util.ArrayList;

import scene.Animation;

/** Utility class to help build a shadow recording over time. */
public class RecordingBuilder {
    /** Creates an empty recording builder. */
    public RecordingBuilder() {
        // The constructor allocates one chunk of each kind, so the chunk lists are never empty and
        // the count formulas can safely subtract one from the list sizes.
        addTimeChunk();
        addAnimationChunk();
    }

    private boolean addAnimationChunk() {
        // Caps animation storage at 8 chunks of 4096, which is 32768 events. Returning false lets
        // the caller set overflowed instead of growing further.
        if (animationTimesChunks.size() >= MAX_ANIM_CHUNKS)
            return false;
        animationTimesChunk = new long[ANIM_CHUNK_SIZE];
        animationTimesChunks.add(animationTimesChunk);
        animationsChunk = new Animation[ANIM_CHUNK_SIZE];
        animationsChunks.add(animationsChunk);
        animationDelaysChunk = new float[ANIM_CHUNK_SIZE];
        animationDelaysChunks.add(animationDelaysChunk);
        animationCount = 0;
        return true;
    }

    private boolean addTimeChunk() {
        // The time, transform and speed chunks are added together, so the three lists always have
        // the same size and share the sampleCount index.
        if (timesChunks.size() >= MAX_TIME_CHUNKS)
            return false;
        timesChunk = new long[TIME_CHUNK_SIZE];
        timesChunks.add(timesChunk);
        transformsChunk = new float[TRANSFORMS_CHUNK_SIZE];
        transformsChunks.add(transformsChunk);
        animationSpeedsChunk = new float[TIME_CHUNK_SIZE];
        animationSpeedsChunks.add(animationSpeedsChunk);
        sampleCount = 0;
        return true;
    }

    /** Advances the recording time by the given number of seconds and records a new time step.
     *  The time is advanced even when no more time steps can be stored.
     */
    public void advance(float seconds) {
        // Overflow is permanent, so after it the time stops advancing as well.
        if (this.overflowed)
            return;

        // The time is kept in nanoseconds and the product is truncated. For example, 0.016 seconds
        // adds 16,000,000 ns.
        time = (long)(time + seconds*1e9);

        // A full chunk has sampleCount equal to 4096. The new chunk resets sampleCount to 0, so
        // this step is written at index 0 of that chunk.
        if (sampleCount == TIME_CHUNK_SIZE) {
            if (!addTimeChunk()) {
                overflowed = true;
                return;
            }
        }

        timesChunk[sampleCount++] = time;
    }

    /** Returns the total number of animations recorded across all animation chunks */
    public int getAnimationCount() {
        // Every chunk except the last is full. For example, 3 chunks with animationCount 10 give
        // 2*4096+10 = 8202.
        return (animationTimesChunks.size()-1)*ANIM_CHUNK_SIZE + animationCount;
    }

    /** Returns a built recording. */
    public Recording build() {
        Recording recording = new Recording();
        int i,p;
        recording.times = new long[getSampleCount()];
        for (i = 0, p = 0; i < timesChunks.size(); ++i) {
            // Only the last chunk is partly filled, so it contributes sampleCount entries and each
            // earlier chunk contributes all 4096.
            int count = (i == timesChunks.size()-1) ? sampleCount : TIME_CHUNK_SIZE;
            for (int j = 0; j < count; ++j)
                recording.times[p++] = timesChunks.get(i)[j];
        }

        recording.transforms = new float[getSampleCount()*TRANSFORM_SIZE];
        for (i = 0, p = 0; i < transformsChunks.size(); ++i) {
            int count = (i == transformsChunks.size()-1) ? sampleCount : TIME_CHUNK_SIZE;
            for (int j = 0; j < count; ++j) {
                for (int t = 0; t < TRANSFORM_SIZE; ++t) {
                    // Each sample occupies TRANSFORM_SIZE consecutive floats, both in the chunk
                    // and in the output.
                    recording.transforms[p++] = transformsChunks.get(i)[j*TRANSFORM_SIZE+t];
                }
            }
        }

        recording.animationSpeeds = new float[getSampleCount()];
        for (i = 0, p = 0; i < animationSpeedsChunks.size(); ++i) {
            int count = (i == animationSpeedsChunks.size()-1) ? sampleCount : TIME_CHUNK_SIZE;
            for (int j = 0; j < count; ++j) {
                recording.animationSpeeds[p++] = animationSpeedsChunks.get(i)[j];
            }
        }

        recording.animationTimes = new long[getAnimationCount()];
        for (i = 0, p = 0; i < animationTimesChunks.size(); ++i) {
            int count = (i == animationTimesChunks.size()-1) ? animationCount : ANIM_CHUNK_SIZE;
            for (int j = 0; j < count; ++j)
                recording.animationTimes[p++] = animationTimesChunks.get(i)[j];
        }

        recording.animations = new Animation[getAnimationCount()];
        for (i = 0, p = 0; i < animationsChunks.size(); ++i) {
            int count = (i == animationsChunks.size()-1) ? animationCount : ANIM_CHUNK_SIZE;
            for (int j = 0; j < count; ++j)
                recording.animations[p++] = animationsChunks.get(i)[j];
        }

        recording.animationDelays = new float[getAnimationCount()];
        for (i = 0, p = 0; i < animationDelaysChunks.size(); ++i) {
            int count = (i == animationDelaysChunks.size()-1) ? animationCount : ANIM_CHUNK_SIZE;
            for (int j = 0; j < count; ++j)
                recording.animationDelays[p++] = animationDelaysChunks.get(i)[j];
        }

        return recording;
    }

    /** Adds an animation with the given delay to the active animations list. The delay is kept at least 0.001 away from zero. */
    public void addAnimationWithSpeed(Animation animation, boolean loop, float delay) {
        if (overflowed || animation == null)
            return;
        if (animationCount == ANIM_CHUNK_SIZE) {
            if (!addAnimationChunk()) {
                overflowed = true;
                return;
            }
        }
        // Bit 0 of the time is replaced by the loop flag, which costs the stamp 1 ns of precision.
        // For example, time 1001 with loop true is stored as 1001, and with loop false as 1000.
        animationTimesChunk[animationCount] = (time & 0xfffffffffffffffeL) | (loop ? 1l : 0l);
        animationsChunk[animationCount] = animation;
        // Zero takes the positive branch, so a delay of 0 becomes 0.001 and -0.0005 becomes
        // -0.001. The stored value is therefore never exactly 0, unlike the delays written by
        // addAnimation.
        if (delay < 0)
            animationDelaysChunk[animationCount] = Math.min(delay, -0.001f);
        else
            animationDelaysChunk[animationCount] = Math.max(delay, 0.001f);
        ++animationCount;
    }

    /** Sets the speed of the most recent time step that was added. */
    public void setAnimationSpeed(float speed) {
        if (overflowed)
            return;
        // Before the first advance, and right after a new chunk is started, sampleCount is 0, so
        // the call is ignored.
        int i = sampleCount-1;
        if (i < 0)
            return;
        animationSpeedsChunk[i] = speed;
    }

    /** Adds an animation to the active animations list. */
    public void addAnimation(Animation animation, boolean loop) {
        if (overflowed || animation == null)
            return;
        if (animationCount == ANIM_CHUNK_SIZE) {
            if (!addAnimationChunk()) {
                overflowed = true;
                return;
            }
        }
        animationTimesChunk[animationCount] = (time & 0xfffffffffffffffeL) | (loop ? 1l : 0l);
        animationsChunk[animationCount] = animation;
        // A zero delay marks an event added without a speed, since addAnimationWithSpeed never
        // stores 0.
        animationDelaysChunk[animationCount] = 0f;
        ++animationCount;
    }

    /** Sets the transform of the most recent time step that was added. */
    public void setTransform(float tx,float ty,float tz, float rx,float ry, boolean flashlight, boolean nightvision) {
        if (overflowed)
            return;
        int i = sampleCount-1;
        if (i < 0)
            return;

        int offset = TRANSFORM_SIZE *i;
        transformsChunk[offset+0] = tx;
        transformsChunk[offset+1] = ty;
        transformsChunk[offset+2] = tz;
        transformsChunk[offset+3] = rx;
        transformsChunk[offset+4] = ry;

        // The flags are packed as a bit sum: flashlight adds 1 and nightvision adds 2, so both on
        // gives 3.
        transformsChunk[offset+5] = (flashlight?1:0) + (nightvision?2:0);
    }

    /** Sets the time of the recording builder explicitly. Do not call this unless you know what you are doing. */
    public void setTime(long time) {
        // This adds no sample. The next advance adds its seconds to this value.
        this.time = time;
    }

    /** Returns the number of recorded time steps. */
    public int getSampleCount() {
        return (timesChunks.size()-1)*TIME_CHUNK_SIZE + sampleCount;
    }

    /**
     * This is the running time in nanoseconds that stamps samples and animations.
     */
    private long time;
    /**
     * This is the index of the next free slot in the current time chunk, not a total count.
     */
    private int sampleCount;
    private boolean overflowed;

    static final int TRANSFORM_SIZE = 6;
    static final int TIME_CHUNK_SIZE         = 4096;
    /**
     * Each time chunk holds 4096*6 = 24576 transform floats.
     */
    static final int TRANSFORMS_CHUNK_SIZE   = TIME_CHUNK_SIZE*TRANSFORM_SIZE;
    static final int ANIM_CHUNK_SIZE         = 4096;
    /**
     * With 8 chunks, at most 8*4096 = 32768 time steps can be recorded.
     */
    static final int MAX_TIME_CHUNKS = 8;
    static final int MAX_ANIM_CHUNKS = 8;

    /**
     * These fields refer to the last chunk in each list. All writes go through them, and build
     * reads the same arrays from the lists.
     */
    private long[] timesChunk;
    private float[] transformsChunk;
    private float[] animationSpeedsChunk;
    private long[] animationTimesChunk;
    private Animation[] animationsChunk;
    private float[] animationDelaysChunk;
    private int animationCount;
    private ArrayList<long[]> timesChunks = new ArrayList<>();
    private ArrayList<float[]> transformsChunks = new ArrayList<>();
    private ArrayList<float[]> animationSpeedsChunks = new ArrayList<>();
    private ArrayList<long[]> animationTimesChunks = new ArrayList<>();
    private ArrayList<Animation[]> animationsChunks = new ArrayList<>();
    private ArrayList<float[]> animationDelaysChunks = new ArrayList<>();
}
