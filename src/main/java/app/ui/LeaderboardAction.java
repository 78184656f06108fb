/*
 * A Runnable behind the leaderboard button. When signed in, it unlocks the FOX achievement for a
 * given level or, with no level, shows the leaderboards. Otherwise it starts sign-in with a
 * callback that repeats that choice.
 */
package app.ui;

import game.Level;
import game.SaveData;
import game.SocialManager;

class LeaderboardAction implements Runnable {
	final UiSkin uiSkin;
	final SocialManager social;
	final Level level;

	LeaderboardAction(UiSkin uiSkin, SocialManager social, Level level) {
		this.uiSkin = uiSkin;
		this.social = social;
		this.level = level;
	}

	@Override
	public void run() {
		if (social.isSignedIn()) {
			if (level != null) {
				social.unlockFoxAchievement(level, SaveData.Character.FOX);
			} else {
				social.showLeaderboards();
			}
		}
		else
			social.signIn(new LeaderboardCallback(this));
	}
}
