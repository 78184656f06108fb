package com.zallalia.fastlikeafox.rendering;

public class Scheduler {
	/** Snaps the given time onto the tick grid that starts at currentTime. */
	public static long snapToNextTick(long currentTime, long time, long tickingInterval) {
	    // Java % keeps the sign of time − currentTime; negatives get one interval added, so (100,
	    // 50, 30) gives 110.
	    long dt = (time - currentTime) % tickingInterval;
	    if (dt != 0 && time < currentTime) {
	        dt += tickingInterval;
	    }
	    return currentTime + dt;
	}
}
