/*
 * A Runnable that, when run, silences the menu's playback control by setting its volume to zero if
 * it is playing, and otherwise plays the given track.
 */
package app.ui;

import playback.Playlist;

class PlaybackToggle implements Runnable {
	final PauseMenu menu;
	final Playlist.Track track;
	
	PlaybackToggle(PauseMenu menu, Playlist.Track track) {
		this.menu = menu;
		this.track = track;
	}
	
	@Override
	public void run() {
		if (menu.playbackControl.isPlaying()) {
			menu.playbackControl.setVolume(0);
		} else {
			menu.playbackControl.play(track);
		}
	}
}
