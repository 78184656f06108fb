/*
 * Rebuilds the menu in its original layout once sign-in reports a result, whether it succeeded or
 * failed.
 */
package app.ui;

import game.SocialManager;

class SignInResultHandler implements SocialManager.SignInCallback {
	final SignInAction action;
	
	SignInResultHandler(SignInAction action) {
		this.action = action;
	}
	
	@Override
	public void onResult(boolean success) {
		action.menu.buildMenu(action.leftAligned);
	}
}
