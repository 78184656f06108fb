/*
 * Records a player's run as frames plus animation events for later replay by ShadowPlayer.
 * Per-frame data (times, six-float transforms, animation deltas) and animation events (time with
 * loop bit, Animation, delay) live in two separate sets of 4096-entry blocks, at most 8 per set,
 * which holds 32768 entries per set. When either set would need a ninth block, mIsFull stops all
 * further recording. Each frame starts with advanceTime(), which appends a timestamp, and
 * recordTransform() and recordAnimationUpdate() then fill that same slot. getRecording()
 * concatenates the blocks into the flat arrays of a ShadowRecording.
 */
package com.zallalia.fastlikeafox;

import com.esotericsoftware.spine.Animation;

import java.util.ArrayList;

// Stores a history of things a player did. During playback, the player's actions are re-run.
public class ShadowRecorder {
    /**
     * Transform layout per frame: x, y, bodyX, bodyY, rotation, flags.
     */
    public static final int FLOATS_PER_TRANSFORM = 6;
    /**
     * Recording clock in nanoseconds, advanced by each frame delta.
     */
    private long mTime;
    /**
     * Set once either block set overflows. After that every record method returns early, so the
     * recording keeps only what came before.
     */
    private boolean mIsFull;

    private static final int BLOCK_SIZE = 4096;
    private static final int MAX_BLOCKS = 8;
    /**
     * Each list holds its blocks in order, and the matching Block field points at the last block,
     * which is the one being filled.
     */
    private ArrayList<long[]> mTimeList = new ArrayList<>();
    private long[] mTimeBlock;
    private ArrayList<float[]> mTransformList = new ArrayList<>();
    private float[] mTransformBlock;
    private ArrayList<float[]> mAnimSpeedList = new ArrayList<>();
    private float[] mAnimSpeedBlock;
    private ArrayList<long[]> mAnimTimeList = new ArrayList<>();
    private long[] mAnimTimeBlock;
    private ArrayList<Animation[]> mAnimList = new ArrayList<>();
    private Animation[] mAnimBlock;
    private ArrayList<float[]> mAnimDelayList = new ArrayList<>();
    private float[] mAnimDelayBlock;
    /**
     * Count of filled slots in the current per-frame block, which is also the next write position.
     */
    private int mFrameBlockIndex;
    /**
     * Count of filled slots in the current animation-event block.
     */
    private int mAnimBlockIndex;

    public ShadowRecorder() {
        allocPerFrameBlocks();
        allocAnimBlocks();
    }

    /**
     * Adds one block to each of the three per-frame lists together, so they always have equal
     * block counts, and restarts the write index. At the 8-block limit it returns false and
     * changes nothing.
     */
    private boolean allocPerFrameBlocks() {
        if (mTimeList.size() >= MAX_BLOCKS) { return false; }
        mTimeBlock = new long[BLOCK_SIZE];
        mTimeList.add(mTimeBlock);
        mTransformBlock = new float[FLOATS_PER_TRANSFORM * BLOCK_SIZE];
        mTransformList.add(mTransformBlock);
        mAnimSpeedBlock = new float[BLOCK_SIZE];
        mAnimSpeedList.add(mAnimSpeedBlock);
        mFrameBlockIndex = 0;
        return true;
    }

    /**
     * Same as allocPerFrameBlocks() for the three animation-event lists, which fill and grow
     * independently of the frame lists.
     */
    private boolean allocAnimBlocks() {
        if (mAnimTimeList.size() >= MAX_BLOCKS) { return false; }
        mAnimTimeBlock = new long[BLOCK_SIZE];
        mAnimTimeList.add(mAnimTimeBlock);
        mAnimBlock = new Animation[BLOCK_SIZE];
        mAnimList.add(mAnimBlock);
        mAnimDelayBlock = new float[BLOCK_SIZE];
        mAnimDelayList.add(mAnimDelayBlock);
        mAnimBlockIndex = 0;

        return true;
    }

    public void setStartTime(long time) {
        mTime = time;
    }

    public void advanceTime(float delta) {
        if (mIsFull) { return; }

        mTime += (delta * 1e9);
        // A block is replaced only when the next frame arrives, so an exactly full block stays
        // current and still counts: after 4096 frames, size() is 0 * 4096 + 4096.
        if (mFrameBlockIndex == BLOCK_SIZE) {
            if (!allocPerFrameBlocks()) {
                mIsFull = true;
                return;
            }
        }
        mTimeBlock[mFrameBlockIndex++] = mTime;
    }

    /**
     * Full blocks before the current one plus the filled part of the current one; 3 blocks with
     * index 10 give 2 * 4096 + 10 = 8202.
     */
    public int size() {
        return (mTimeList.size() - 1) * BLOCK_SIZE + mFrameBlockIndex;
    }

    public int animationSize() {
        return (mAnimTimeList.size() - 1) * BLOCK_SIZE + mAnimBlockIndex;
    }

    // This and recordAnimationUpdate() should be called once each per frame.
    public void recordTransform(float x, float y, float bodyX, float bodyY, float rot,
                                boolean flip, boolean hide) {
        if (mIsFull) { return; }

        // Writes into the slot of the frame last opened by advanceTime(). Before the first
        // advanceTime() there is no slot, so the call is ignored, and a second call in the same
        // frame overwrites the first.
        final int i = mFrameBlockIndex - 1;
        if (i < 0) {
            return;
        }

        mTransformBlock[(i * FLOATS_PER_TRANSFORM) + 0] = x;
        mTransformBlock[(i * FLOATS_PER_TRANSFORM) + 1] = y;
        mTransformBlock[(i * FLOATS_PER_TRANSFORM) + 2] = bodyX;
        mTransformBlock[(i * FLOATS_PER_TRANSFORM) + 3] = bodyY;
        mTransformBlock[(i * FLOATS_PER_TRANSFORM) + 4] = rot;
        // Flip goes in bit 0 and hide in bit 1, stored as a float: flip and hide together give
        // 3.0.
        mTransformBlock[(i * FLOATS_PER_TRANSFORM) + 5] = (flip ? 1 : 0) + (hide ? 2 : 0);
    }

    // This and recordTransform() should be called once each per frame.
    public void recordAnimationUpdate(float delta) {
        if (mIsFull) { return; }

        final int i = mFrameBlockIndex - 1;
        if (i < 0) {
            return;
        }

        // ShadowPlayer later replays this stored delta as its AnimationState step for the frame.
        mAnimSpeedBlock[i] = delta;
    }

    public void recordSetAnimation(Animation animation, boolean loop) {
        if (mIsFull) { return; }
        // Null animations are dropped, so the event arrays never hold null.
        if (animation == null) { return; }

        if (mAnimBlockIndex == BLOCK_SIZE) {
            if (!allocAnimBlocks()) {
                mIsFull = true;
                return;
            }
        }

        // The event time is the current clock with bit 0 replaced by the loop flag, which costs at
        // most one nanosecond: time 1000 with loop true stores 1001.
        mAnimTimeBlock[mAnimBlockIndex] = (mTime & (~1)) | (loop ? 1 : 0);
        mAnimBlock[mAnimBlockIndex] = animation;
        // A zero delay is what marks a set event for ShadowPlayer.
        mAnimDelayBlock[mAnimBlockIndex] = 0;
        mAnimBlockIndex++;
    }

    public void recordAddAnimation(Animation animation, boolean loop, float delay) {
        if (mIsFull) { return; }
        if (animation == null) { return; }

        if (mAnimBlockIndex == BLOCK_SIZE) {
            if (!allocAnimBlocks()) {
                mIsFull = true;
                return;
            }
        }

        mAnimTimeBlock[mAnimBlockIndex] = (mTime & (~1)) | (loop ? 1 : 0);
        mAnimBlock[mAnimBlockIndex] = animation;
        // Delays are pushed at least 0.001 away from zero, keeping their sign, so an add event
        // never reads as a set on playback: 0 becomes 0.001 and -0.0005 becomes -0.001.
        if (delay < 0) {
            mAnimDelayBlock[mAnimBlockIndex] = Math.min(delay, -0.001f);
        } else {
            mAnimDelayBlock[mAnimBlockIndex] = Math.max(delay, 0.001f);
        }
        mAnimBlockIndex++;
    }

    /**
     * Copies each block list into one flat array of exactly size() or animationSize() entries.
     * Earlier blocks are copied whole, and only the current block is cut at its write index. The
     * blocks themselves are left as they are, so recording can continue after this call.
     */
    public ShadowRecording getRecording() {
        ShadowRecording recording = new ShadowRecording();

        recording.times = new long[size()];
        {
            int index = 0;
            for (int i = 0; i < mTimeList.size(); ++i) {
                int maxSize = (i == mTimeList.size() - 1) ? mFrameBlockIndex : BLOCK_SIZE;
                for (int j = 0; j < maxSize; ++j) {
                    recording.times[index++] = mTimeList.get(i)[j];
                }
            }
        }

        recording.transforms = new float[size() * FLOATS_PER_TRANSFORM];
        {
            int index = 0;
            for (int i = 0; i < mTransformList.size(); ++i) {
                int maxSize = (i == mTransformList.size() - 1) ? mFrameBlockIndex : BLOCK_SIZE;
                for (int j = 0; j < maxSize; ++j) {
                    // Each frame contributes its six transform floats, so the transform array is
                    // six times the frame count.
                    for (int k = 0; k < 6; ++k) {
                        recording.transforms[index++] = mTransformList.get(i)[j * 6 + k];
                    }
                }
            }
        }

        recording.animationSpeeds = new float[size()];
        {
            int index = 0;
            for (int i = 0; i < mAnimSpeedList.size(); ++i) {
                int maxSize = (i == mAnimSpeedList.size() - 1) ? mFrameBlockIndex : BLOCK_SIZE;
                for (int j = 0; j < maxSize; ++j) {
                    recording.animationSpeeds[index++] = mAnimSpeedList.get(i)[j];
                }
            }
        }

        recording.animationTimes = new long[animationSize()];
        {
            int index = 0;
            for (int i = 0; i < mAnimTimeList.size(); ++i) {
                int maxSize = (i == mAnimTimeList.size() - 1) ? mAnimBlockIndex : BLOCK_SIZE;
                for (int j = 0; j < maxSize; ++j) {
                    recording.animationTimes[index++] = mAnimTimeList.get(i)[j];
                }
            }
        }

        recording.animations = new Animation[animationSize()];
        {
            int index = 0;
            for (int i = 0; i < mAnimList.size(); ++i) {
                int maxSize = (i == mAnimList.size() - 1) ? mAnimBlockIndex : BLOCK_SIZE;
                for (int j = 0; j < maxSize; ++j) {
                    recording.animations[index++] = mAnimList.get(i)[j];
                }
            }
        }

        recording.animationDelays = new float[animationSize()];
        {
            int index = 0;
            for (int i = 0; i < mAnimDelayList.size(); ++i) {
                int maxSize = (i == mAnimDelayList.size() - 1) ? mAnimBlockIndex : BLOCK_SIZE;
                for (int j = 0; j < maxSize; ++j) {
                    recording.animationDelays[index++] = mAnimDelayList.get(i)[j];
                }
            }
        }

        return recording;
    }
}
