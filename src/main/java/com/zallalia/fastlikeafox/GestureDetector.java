/*
 * Turns accelerometer readings into tap and flip callbacks for a GestureListener. The owner calls
 * update() repeatedly; each call feeds the tap detector, which estimates gravity with a low-pass
 * filter, tracks decaying peaks of the remaining Z motion, and reports a tap, real or simulated at
 * a set rate, by posting onTap to the application thread. Timestamps are nanoseconds measured from
 * construction, and the last-tap and last-flip times are fields shared by both inner detectors, so
 * a recent tap also suppresses a flip.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Passively detects gestures such as button taps and flips and signals to the game
 */
public class GestureDetector {

    private GestureListener mListener;
    private boolean mLandscape = false;

    private TapDetector mTapDetector;
    /**
     * Timestamps below are measured from this start point, so a last-event time of 0 means the
     * detector's start.
     */
    private long mStartTime;
    private long mLastFlipTime;
    private long mLastTapTime;
    private long mLastJoltTime;

    // Number of nanoseconds to wait between gestures
    private static long sMinTapCooldownTime = 50000000;
    /**
     * The tap cooldown is 50 ms and the flip cooldown is 250 ms.
     */
    private static long sMinFlipCooldownTime = 250000000;

    public interface GestureListener {
        void onFlip(int direction);
        void onTap();
    }

    /**
     * Keeps the last two readings of the axis that faces the user, X in landscape and Z in
     * portrait, in a two-slot ring buffer.
     */
    private class FlipDetector {
        private int mSamplePos;
        private float[] mSamples = new float[2];

        public void update() {
            float accelerationZ;
            if (mLandscape) {
                accelerationZ = Gdx.input.getAccelerometerX();
            }
            else {
                accelerationZ = Gdx.input.getAccelerometerZ();
            }
            mSamples[mSamplePos] = accelerationZ;
            mSamplePos = (mSamplePos + 1) % mSamples.length;
            detectFlip();
        }

        float getSample(int index) {
            return mSamples[(mSamplePos + mSamples.length - index) % mSamples.length];
        }

        void detectFlip() {
            long currentTime = TimeUtils.nanoTime()-mStartTime;
            // With two slots, getSample(0) is the earlier reading and getSample(1) is the one just
            // written, so a falling axis value gives a positive delta.
            float deltaSinceLast = getSample(0) - getSample(1);

            // Detect big Z direction change
            if (!(currentTime - mLastFlipTime <= sMinFlipCooldownTime
                || currentTime - mLastTapTime <= sMinTapCooldownTime)) {
                float threshold;
                if (mLandscape) {
                    threshold = 0.6f;
                }
                else {
                    threshold = 1.f;
                }
                if (deltaSinceLast > threshold) {
                    // Flip backwards
                    mLastFlipTime = currentTime;
                    if (mListener != null) {
                        // On landscape, down side is flipped to right side
                        mListener.onFlip(mLandscape ? 1 : -1);
                    }
                }
                else if (deltaSinceLast < -threshold) {
                    // Flip forwards
                    mLastFlipTime = currentTime;
                    if (mListener != null) {
                        mListener.onFlip(mLandscape ? -1 : 1);
                    }
                }
            }
        }
    }

    /**
     * Detects taps from short swings in Z acceleration around the gravity estimate, and also
     * tracks the sample rate and whether motion data is arriving at all.
     */
    private class TapDetector {
        private float[] mGravity = new float[3];
        private float[] mSamples = new float[8];
        private int mSamplePos;
        private float mPrevValue;
        private int mValueChangeCount;
        private long mLastSampleTime = 0;
        private long mAveragePeriod = 0;
        private boolean mSimulatedTappingEnabled;
        private float mSimulatedTappingRate;

        private float mMax = 0.f;
        private float mMin = 0.f;
        private float mSmoothedMin = 0.f;
        private float mSmoothedMax = 0.f;

        public void update() {
            float accelerationZ = Gdx.input.getAccelerometerZ();
            float accelerationX = Gdx.input.getAccelerometerX();
            float accelerationY = Gdx.input.getAccelerometerY();

            // Approximate gravity
            final float alpha = 0.8f;
            // With alpha 0.8, each reading moves the gravity estimate 20% of the way toward
            // itself; starting from 0 with a steady 9.8, it reaches 1.96 after one sample.
            mGravity[0] = alpha * mGravity[0] + (1 - alpha) * accelerationX;
            mGravity[1] = alpha * mGravity[1] + (1 - alpha) * accelerationY;
            mGravity[2] = alpha * mGravity[2] + (1 - alpha) * accelerationZ;
            long currentTime = TimeUtils.nanoTime()-mStartTime;
            long deltaSinceLastSample = currentTime - mLastSampleTime;
            // Gaps of 200 ms or more, such as pauses, are left out; otherwise the average moves
            // halfway toward the new gap, e.g. from 0 with a 16 ms gap it becomes 8 ms.
            if (deltaSinceLastSample < 200000000) {
                mAveragePeriod = (long)(mAveragePeriod + (deltaSinceLastSample - mAveragePeriod) * 0.5f);
            }
            mLastSampleTime = currentTime;
            float diff = accelerationZ - mGravity[2];
            // Counting value changes lets a sensor that keeps returning the same number never
            // count as live motion data.
            if (mPrevValue != diff) {
                mPrevValue = diff;
                ++mValueChangeCount;
            }
            mSamples[mSamplePos] = diff;
            mSamplePos = (mSamplePos + 1) % mSamples.length;

            float regressionRate = 0.4f;
            if (mAveragePeriod > 0) {
                // Decay scales with the sample period: at a 16 ms period the rate is 0.4 × 0.16 =
                // 0.064 per sample, while at 100 ms or more it stays 0.4. mMax never drops below 0
                // and mMin never rises above 0.
                regressionRate *= Math.min(1.0f, mAveragePeriod / 100000000f);
            }
            // Decay towards zero so that when tapping stops, we eventually are able
            // to detect a tap again
            mMax *= regressionRate;
            mMin *= regressionRate;
            mMax = Math.max(mMax, diff);
            mMin = Math.min(mMin, diff);
            mSmoothedMin = mSmoothedMin + (mMin - mSmoothedMin) * regressionRate;
            mSmoothedMax = mSmoothedMax + (mMax - mSmoothedMax) * regressionRate;
            detectTap(currentTime);
        }

        float getSample(int index) {
            return mSamples[(mSamplePos + mSamples.length - index) % mSamples.length];
        }

        public void setSimulatedTappingEnabled(boolean enabled) {
            mSimulatedTappingEnabled = enabled;
        }

        public void setSimulatedTappingRate(float rate) {
            mSimulatedTappingRate = rate;
            // Resetting the last tap time lets the next simulated tap come as soon as the new
            // interval has passed since start.
            mLastTapTime = 0;
        }

        void detectTap(final long currentTime) {
            // Nothing fires until at least one sample gap has been averaged.
            if (mAveragePeriod == 0) return;

            // Detect tap
            if (mSimulatedTappingEnabled) {
                // The interval runs from 500 ms at rate 0 to 50 ms at rate 1, e.g. 275 ms at rate
                // 0.5; a rate of 0 or less produces no taps.
                if (mSimulatedTappingRate > 0 && currentTime - mLastTapTime >= MathUtils.lerp(500000000, 50000000, mSimulatedTappingRate)) {
                    mLastTapTime = currentTime;
                    // The callback is posted rather than called here, so the listener runs on the
                    // application's render thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) mListener.onTap();
                        }
                    });
                }
            }
            else if (mMax - mMin > 0.5f && currentTime - mLastTapTime >= sMinTapCooldownTime) {
                mMin = 0.f;
                mMax = 0.f;
                mLastTapTime = currentTime;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onTap();
                    }
                });
            }
        }

        /**
         * Sums the eight stored samples and records the time when the sum exceeds 30 and at least
         * 200 ms have passed since the last recorded jolt.
         */
        void detectJolt(final long currentTime) {
            float loudness = 0;
            for (int i = 0; i < mSamples.length; ++i) {
                loudness += getSample(i);
            }
            if (loudness > 30 && currentTime - mLastJoltTime >= 200000000) {
                mLastJoltTime = currentTime;
            }
        }

        boolean isReceivingMotionData() {
            // Live only after more than 60 distinct value changes have been seen.
            return mValueChangeCount > 60;
        }

        float motionSignalStrength() {
            // Maps the smoothed swing to the range 0 to 1, e.g. a swing of 0.25 gives 0.5 and any
            // swing of 0.5 or more gives 1.
            return Math.min(1.0f, (mSmoothedMax - mSmoothedMin) / 0.5f);
        }
    }

    public GestureDetector() {
        mTapDetector = new TapDetector();
        mStartTime = TimeUtils.nanoTime();
    }

    /**
     * Each call takes one accelerometer sample; the sample rate and therefore the decay follow how
     * often this is called.
     */
    public void update() {
        mTapDetector.update();
    }

    public void setListener(GestureListener listener) {
        mListener = listener;
    }

    public void setIsLandscape(boolean landscape) {
        mLandscape = landscape;
    }

    public boolean isReceivingMotionData() {
        return mTapDetector.isReceivingMotionData();
    }

    public float motionSignalStrength() {
        return mTapDetector.motionSignalStrength();
    }

    public void setSimulatedTappingEnabled(boolean enabled) {
        mTapDetector.setSimulatedTappingEnabled(enabled);
    }

    public void setSimulatedTappingRate(float rate) {
        mTapDetector.setSimulatedTappingRate(rate);
    }
}
