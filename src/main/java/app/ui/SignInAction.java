/*
 * Starts a sign-in through the menu's social manager and passes a handler that rebuilds the menu
 * in the same layout.
 */
package app.ui;

class SignInAction implements Runnable {
	final PauseMenu menu;
	final boolean leftAligned;
	
	SignInAction(PauseMenu menu, boolean leftAligned) {
		this.menu = menu;
		this.leftAligned = leftAligned;
	}
	
	@Override
	public void run() {
		menu.playServices.signIn(new SignInResultHandler(this));
	}
}
