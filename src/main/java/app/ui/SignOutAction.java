/*
 * Starts a sign-out through the menu's social manager and passes a callback that rebuilds the menu
 * in the same layout.
 */
package app.ui;

class SignOutAction implements Runnable {
	final PauseMenu menu;
	final boolean leftAligned;
	
	SignOutAction(PauseMenu menu, boolean leftAligned) {
		this.menu = menu;
		this.leftAligned = leftAligned;
	}
	
	@Override
	public void run() {
		menu.playServices.signOut(new SignOutCallback(this));
	}
}
