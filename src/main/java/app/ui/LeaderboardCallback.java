/*
 * Completes a LeaderboardAction after sign-in by reading that action's fields and making the same
 * level-or-leaderboards choice; a failed sign-in does nothing.
 */
package app.ui;

import game.SaveData;
import game.SocialManager;

class LeaderboardCallback implements SocialManager.SignInCallback {
	final LeaderboardAction action;

	LeaderboardCallback(LeaderboardAction action) {
		this.action = action;
	}

	@Override
	public void onSignIn(boolean success) {
		if (success) {
			if (action.level != null) {
				action.social.unlockFoxAchievement(action.level, SaveData.Character.FOX);
			} else {
				action.social.showLeaderboards();
			}
		}
	}
}
