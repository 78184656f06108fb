/*
 * Turns accelerometer readings into trigger events delivered to a Listener. Each update(), unless
 * disabled, has the inner filter read all three axes, low-pass them, and take the raw z reading
 * minus its smoothed value as a motion sample. The filter then tracks a decaying peak and trough
 * of that sample and decides whether to fire. Firing is rate-limited through lastTriggerTime,
 * which the outer class owns and the filter both reads and writes. The listener call is posted as
 * a Runnable rather than run inline.
 */
package game;

import app.Gdx;
import math.MathUtils;
import time.Clock;

public class MotionDetector {
    private Listener listener;
    /**
     * Timestamp of the last trigger, on the filter's clock (nanoseconds since startTime), so 0
     * means no trigger has happened yet.
     */
    private long lastTriggerTime;
    /**
     * When false, update() skips sampling entirely, so all filter state, including the interval
     * estimate, stays frozen.
     */
    private boolean enabled = true;
    private MotionFilter filter = new MotionFilter();
    private long startTime = Clock.nanos();

    public boolean isSettled() {
        return this.filter.isSettled();
    }

    public float getConfidence() {
        return this.filter.getConfidence();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.filter.setActive(active);
    }

    public void setThreshold(float threshold) {
        this.filter.setThreshold(threshold);
    }

    public void update() {
        if (!this.enabled) return;
        this.filter.update();
    }

    public interface Listener {
        void onTrigger();
    }

    private class MotionFilter {
        /**
         * Low-pass filtered x, y and z; only the z value feeds the motion sample.
         */
        private float[] history = new float[3];
        private float[] window = new float[8];
        private int windowIndex;
        private long lastSampleTime = 0L;
        private long smoothedInterval = 0L;
        private float lastSample;
        private float peak = 0.0f;
        private float trough = 0.0f;
        private int changeCount;
        private float smoothedTrough = 0.0f;
        private float smoothedPeak = 0.0f;
        private boolean active;
        private float threshold;

        /**
         * Fires nothing until at least one sample gap under 0.2 s has been measured. Active mode
         * fires on a timer alone, ignoring the motion sample. Inactive mode fires only on a
         * peak-to-trough swing above 0.5.
         */
        void checkTrigger(long nanos) {
            if (this.smoothedInterval == 0L) {
                return;
            }
            if (this.active) {
                if (this.threshold <= 0.0f) return;
                // Minimum gap shrinks as threshold grows: threshold 0 gives 500 ms, 1 gives 50 ms,
                // and 0.5 gives 275 ms.
                if (nanos - lastTriggerTime < MathUtils.lerp(500000000.0f, 50000000.0f, this.threshold)) return;
                lastTriggerTime = nanos;
                Gdx.Logger.postRunnable(new Runnable(){

                    @Override
                    public void run() {
                        // The listener is read when the Runnable runs, not when it is posted, so a
                        // listener cleared in between is skipped.
                        if (listener != null) {
                            listener.onTrigger();
                        }
                    }
                });
                return;
            } else {
                if (this.peak - this.trough <= 0.5f) return;
                if (nanos - lastTriggerTime < 50000000L) return;
                // Zeroing both extremes means the next trigger needs a fresh swing rather than the
                // decaying remains of this one.
                this.trough = 0.0f;
                this.peak = 0.0f;
                lastTriggerTime = nanos;
                Gdx.Logger.postRunnable(new Runnable(){

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTrigger();
                        }
                    }
                });
            }
        }

        boolean isSettled() {
            // Becomes true after more than 60 updates in which the sample value changed.
            return this.changeCount > 60;
        }

        float getConfidence() {
            // Maps a smoothed swing of 0.5 or more to 1; a span of 0.25 gives 0.5.
            return Math.min(1.0f, (this.smoothedPeak - this.smoothedTrough) / 0.5f);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setThreshold(float f) {
            this.threshold = f;
            // Resetting lastTriggerTime keeps an earlier trigger from holding back the first one
            // at the new rate.
            lastTriggerTime = 0L;
        }

        public void update() {
            float ax = Gdx.input.getAccelerometerX();
            float ay = Gdx.input.getAccelerometerY();
            float az = Gdx.input.getAccelerometerZ();
            // Exponential smoothing that keeps 80% of the old value and takes 20% of the new
            // reading each update.
            this.history[0] = this.history[0] * 0.8f + ax * 0.19999999f;
            this.history[1] = this.history[1] * 0.8f + ay * 0.19999999f;
            this.history[2] = this.history[2] * 0.8f + az * 0.19999999f;
            long nanos = Clock.nanos() - startTime;
            long dt = nanos - this.lastSampleTime;
            // Gaps of 0.2 s or more, such as pauses, are ignored; otherwise the estimate moves
            // halfway to dt, so 0 then 16 ms gives 8 ms.
            if ((double)dt < 2.0E8) {
                this.smoothedInterval = (long)((float)this.smoothedInterval + (float)(dt - this.smoothedInterval) * 0.5f);
            }
            this.lastSampleTime = nanos;
            float sample = az - this.history[2];
            if (this.lastSample != sample) {
                this.lastSample = sample;
                this.changeCount++;
            }
            // With a 50 ms interval, decay is 0.4 × 0.5 = 0.2. The same factor both shrinks peak
            // and trough and eases the smoothed values toward them.
            float decay = 0.4f;
            if (this.smoothedInterval > 0L) {
                decay *= Math.min(1.0f, (float)this.smoothedInterval / 1.0E8f);
            }
            this.peak *= decay;
            this.trough *= decay;
            // Since peak starts at 0 and only shrinks toward 0 or takes a larger sample, it stays
            // non-negative; trough likewise stays non-positive.
            this.peak = Math.max(this.peak, sample);
            this.trough = Math.min(this.trough, sample);
            this.smoothedTrough += (this.trough - this.smoothedTrough) * decay;
            this.smoothedPeak += (this.peak - this.smoothedPeak) * decay;
            // Eight-slot ring buffer; windowIndex wraps from 7 back to 0.
            this.window[this.windowIndex] = sample;
            this.windowIndex = (this.windowIndex + 1) % this.window.length;
            this.checkTrigger(nanos);
        }
    }
}
