package com.zallalia.fastlikeafox;

/**
 * Implemented by objects that are advanced from an update thread, receiving the elapsed time on
 * each update.
 */
public interface ThreadUpdatable {
	/** Is called on an update thread.
	 * @param deltaTime The time that passed to this update */
	void updateOnThread(float deltaTime);
}
