/*
 * Rebuilds the menu in its original layout when sign-out calls back.
 */
package app.ui;

class SignOutCallback implements Runnable {
	final SignOutAction action;
	
	SignOutCallback(SignOutAction action) {
		this.action = action;
	}
	
	@Override
	public void run() {
		action.menu.buildMenu(action.leftAligned);
	}
}
