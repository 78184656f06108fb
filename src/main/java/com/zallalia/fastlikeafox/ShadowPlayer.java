/*
 * Replays a ShadowRecording as a translucent Spine skeleton inside a scene2d stage. Once start()
 * unpauses it, each act() advances a nanosecond clock, moves a frame cursor through the recorded
 * times and an event cursor through the recorded animation events, then interpolates position and
 * body point between the two surrounding frames and steps the AnimationState by that frame's
 * recorded delta. draw() places the skeleton at the actor's position and rotation and renders it
 * at 40% of the combined alpha. reset() rewinds both cursors and pauses again, so setStartTime()
 * and start() are needed before the next replay.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;

public class ShadowPlayer extends Actor {
    private Skeleton mSkeleton;
    private SkeletonRenderer mSkeletonRenderer;
    private ShadowRecording mRecording;
    private AnimationState mAnimationState;
    /**
     * Index of the next animation event not yet applied; every event before it has already been
     * pushed to track 0.
     */
    private int mAnimTimeIndex;
    /**
     * Index of the recorded frame at or before mTime; act() interpolates between it and the
     * following frame.
     */
    private int mTimeIndex;
    /**
     * Playback clock in nanoseconds, in the same units as the recorded times.
     */
    private long mTime;
    private boolean mFlipX;
    private float mBodyX;
    private float mBodyY;
    private boolean mHide;
    private boolean mPaused = true;
    private boolean mIsMirroredToRealPlayer;
    private boolean mPermanentlyHidden;

    public ShadowPlayer(Level level, GameState.Character character, ShadowRecording recording,
                        AnimationStateData data, float w, float h) {
        // Uses the rooster or golden sprite when the level has one for that character, otherwise
        // the default "player" sprite.
        Level.Sprite sprite = null;
        if (character == GameState.Character.ROOSTER) {
            sprite = level.sprites.get("player_rooster");
        } else if (character == GameState.Character.GOLDEN_FOX) {
            sprite = level.sprites.get("player_golden");
        }
        if (sprite == null) {
            sprite = level.sprites.get("player");
        }
        if (sprite == null) { return; }

        mSkeleton = new Skeleton(sprite.skeletonData);
        mSkeletonRenderer = new SkeletonRenderer();
        mSkeletonRenderer.setPremultipliedAlpha(true);
        mAnimationState = new AnimationState(data);
        setWidth(w);
        setHeight(h);
        mRecording = recording;
    }

    public AnimationState animationState() {
        return mAnimationState;
    }

    public boolean isHidden() {
        return mHide;
    }

    public void start() {
        mPaused = false;
    }

    public void setStartTime(long time) {
        mTime = time;
    }

    public void reset() {
        mTime = 0;
        mTimeIndex = 0;
        mAnimTimeIndex = 0;
        mAnimationState.clearTracks();
        mHide = false;
        mPaused = true;
    }

    public void setIsMirroredToRealPlayer(boolean value) {
        mIsMirroredToRealPlayer = value;
    }

    public void setPermanentlyHidden(boolean value) {
        mPermanentlyHidden = value;
    }

    /**
     * Converts delta seconds to nanoseconds and moves the frame cursor forward while the next
     * recorded time has already passed. With times {0, 16e6, 33e6} and mTime 20e6, the cursor
     * stops at 1.
     */
    private void advanceTime(float delta) {
        mTime += (delta * 1e9);

        while (mTimeIndex < mRecording.times.length - 1 &&
                mRecording.times[mTimeIndex + 1] < mTime) {
            mTimeIndex++;
        }

        // Applies, in order, every animation event recorded before mTime, so several can fire in
        // one call. Bit 0 of each stored time holds the loop flag, which moves the compared time
        // by at most one nanosecond.
        while (mAnimTimeIndex < mRecording.animationTimes.length &&
                mRecording.animationTimes[mAnimTimeIndex] < mTime) {
            boolean loop = (mRecording.animationTimes[mAnimTimeIndex] & 0x1) > 0;
            float delay = mRecording.animationDelays[mAnimTimeIndex];
            Animation animation = mRecording.animations[mAnimTimeIndex];
            // A zero delay marks a set event, which replaces track 0 at once. The recorder stores
            // add delays at least 0.001 away from zero, so any nonzero delay means a queued entry.
            if (delay != 0) {
                mAnimationState.addAnimation(0, animation, loop, delay);
            } else {
                mAnimationState.setAnimation(0, animation, loop);
            }
            mAnimTimeIndex++;
        }
    }

    public boolean flip() {
        return mFlipX;
    }

    @Override
    public void act(float delta) {
        if (mPaused) { return; }
        advanceTime(delta);
        // Once the cursor reaches the last frame there is no next frame to interpolate toward, so
        // the actor keeps its last pose.
        if (mTimeIndex >= mRecording.times.length - 1) { return; }

        // Fraction of the way from this frame to the next: with times 16e6 and 33e6 and mTime
        // 20e6, t = 4e6 / 17e6 ≈ 0.235.
        float t = (mTime - mRecording.times[mTimeIndex]);
        t /= (mRecording.times[mTimeIndex + 1] - mRecording.times[mTimeIndex]);
        try {
            // Each frame holds six floats: x, y, bodyX, bodyY, rotation and flags. Position and
            // body point are interpolated, while rotation and flags come from the earlier frame.
            float x1 = mRecording.transforms[(mTimeIndex * 6) + 0];
            float y1 = mRecording.transforms[(mTimeIndex * 6) + 1];
            float x2 = mRecording.transforms[((mTimeIndex + 1) * 6) + 0];
            float y2 = mRecording.transforms[((mTimeIndex + 1) * 6) + 1];
            float rot = mRecording.transforms[(mTimeIndex * 6) + 4];
            int flags = (int)mRecording.transforms[(mTimeIndex * 6) + 5];
            // Bit 0 of flags is horizontal flip and bit 1 is hide, matching how ShadowRecorder
            // packs them; a value of 3 means flipped and hidden.
            mFlipX = (flags & 1) != 0;
            mHide = (flags & 2) != 0;
            setPosition(lerp(x1, x2, t), lerp(y1, y2, t));
            setRotation(rot);
            mSkeleton.setFlipX(mFlipX);
            x1 = mRecording.transforms[(mTimeIndex * 6) + 2];
            y1 = mRecording.transforms[(mTimeIndex * 6) + 3];
            x2 = mRecording.transforms[((mTimeIndex + 1) * 6) + 2];
            y2 = mRecording.transforms[((mTimeIndex + 1) * 6) + 3];
            mBodyX = lerp(x1, x2, t);
            mBodyY = lerp(y1, y2, t);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // Setting the index past the last frame makes every later act() return at the
            // end-of-recording check, and isFinished() then reports the end.
            mTimeIndex = mRecording.times.length;
            return;
        }

        // Steps by the delta recorded for this frame rather than the live delta, so the replayed
        // animation keeps its recorded pacing.
        mAnimationState.update(mRecording.animationSpeeds[mTimeIndex]);
        mAnimationState.apply(mSkeleton);
    }

    /**
     * An empty recording counts as finished at once, because its last index is -1.
     */
    public boolean isFinished() {
        return mTimeIndex >= mRecording.times.length - 1;
    }

    public float bodyX() { return mBodyX; }
    public float bodyY() { return mBodyY; }

    @Override
    public void draw(Batch batch, float alpha) {
        // Draws nothing while the recording marks the player hidden, while paused, while mirrored
        // to the real player, or while permanently hidden.
        if (mHide || mPaused || mIsMirroredToRealPlayer || mPermanentlyHidden) { return; }
        Color color = getColor();
        // Keeps the actor's tint but scales its alpha by the parent alpha and 0.4, so at full
        // opacity the shadow shows at 40%.
        mSkeleton.getColor().set(color.r, color.g, color.b, color.a * alpha * 0.4f);
        // The actor position is the box's bottom-left corner, and the skeleton origin is set to
        // its bottom centre.
        mSkeleton.setX(getX() + (getWidth() / 2));
        mSkeleton.setY(getY());
        // The world transform is recomputed after moving and rotating the root bone, so the bones
        // draw in the new pose.
        mSkeleton.getRootBone().setRotation(getRotation());
        mSkeleton.updateWorldTransform();
        mSkeletonRenderer.draw(batch, mSkeleton);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
