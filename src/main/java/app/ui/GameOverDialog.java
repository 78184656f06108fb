/*
 * Builds a game-over overlay on the given stage. It dims the skin's backdrop, puts a randomly
 * chosen localized fail message in the centre, and adds a retry button plus one secondary button
 * (next level, skip or exit) along the bottom sixth. Each button reports its first primary-pointer
 * click to the GameOverListener and then detaches its own listener. hide() plays the entry slides
 * in reverse, removes the actors and drops the references.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Random;

import app.assets.Localizer;

public class GameOverDialog {
	/**
	 * When true, the skip hint is appended to the message, and the skip button is chosen whenever
	 * there is no next level.
	 */
	public final boolean skipAllowed;
	private Stage stage;
	private UiSkin skin;
	private TextButton retryButton;
	private TextButton secondaryButton;
	private Label messageLabel;
	private GameOverListener listener;
	/**
	 * There is one callback per button kind, but a single dialog only ever offers one of
	 * onNextLevel, onSkip or onExit, because exactly one secondary button is built.
	 */
	public interface GameOverListener {
		void onNextLevel();

		void onRetry();

		void onSkip();

		void onExit();
	}

	public GameOverDialog(Stage stage, UiSkin skin, boolean hasNextLevel, boolean skipAllowed, GameOverDialog.GameOverListener listener) {
		this.stage = stage;
		this.skin = skin;
		this.listener = listener;
		this.skipAllowed = skipAllowed;

		// Fades the shared backdrop to half opacity over 0.15 s; hide() fades it fully out again.
		skin.getBackdrop().addAction(Actions.alpha(1f / 2f, 0.15f));

		String[] failMessages = new String[] {
				Localizer.translate("gameOver1"),
				Localizer.translate("gameOver2"),
				Localizer.translate("gameOver3"),
				Localizer.translate("gameOver4")
		};
		// Java runs field initializers before the constructor body whatever their textual
		// position, so random and slideOffset below are already set here.
		int selectedIndex = random.nextInt(failMessages.length);
		String selectedMessage = failMessages[selectedIndex];
		if (skipAllowed)
			selectedMessage += " " + Localizer.translate("skipLevelText");
		showMessage(selectedMessage);

		retryButton = createRetryButton();
		// The button is sized to its preferred size first because the centring below reads
		// getWidth().
		retryButton.setSize(retryButton.getPrefWidth(), retryButton.getPrefHeight());
		// Centres the button on the left quarter line: with a stage width of 800 and a button
		// width of 200, x = 200 - 100 = 100.
		retryButton.setPosition(stage.getWidth() * 1 / 4 - retryButton.getWidth() / 2,
				stage.getHeight() / 6);
		// The button starts invisible and 64 density-scaled units lower, then fades in while
		// rising back to the position just set, so it ends exactly there.
		retryButton.addAction(Actions.sequence(Actions.alpha(0),
				Actions.moveBy(0, slideOffset * -64),
				Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(0,
						slideOffset * 64, 0.15f))));
		stage.addActor(retryButton);
		// Keyboard focus goes to retry, so key input reaches the retry button rather than the
		// secondary one.
		stage.setKeyboardFocus(retryButton);

		// Priority is next level, then skip, then exit; hasNextLevel wins even when skipAllowed is
		// true.
		if (hasNextLevel) {
			secondaryButton = createNextButton();
		} else if (skipAllowed) {
			secondaryButton = createSkipButton();
		} else {
			secondaryButton = createExitButton();
		}
		if (secondaryButton != null) {
			secondaryButton.setSize(secondaryButton.getPrefWidth(), secondaryButton.getPrefHeight());
			// Centres the button on the three-quarter line: with a stage width of 800 it is
			// centred at 400 + 200 = 600.
			secondaryButton.setPosition(stage.getWidth() / 2 + stage.getWidth() * 1 / 4 - secondaryButton.getWidth() / 2,
					stage.getHeight() / 6);
			secondaryButton.addAction(Actions.sequence(Actions.alpha(0),
					Actions.moveBy(0, slideOffset * -64),
					Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(0,
							slideOffset * 64, 0.15f))));
			stage.addActor(secondaryButton);
		}
	}
	/**
	 * Screen density scales the 64-unit slide distances so they look alike on every screen.
	 */
	float slideOffset = Gdx.graphics.getDensity();
	Random random = new Random();

	private TextButton createExitButton() {
		final TextButton button = new TextButton(Localizer.translate("exitLevel"), skin);
		button.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Only the first pointer counts; touches from a second finger are ignored.
				if (event.getPointer() > 0)
					return;
				// Removing the listeners before the callback means a quick second click cannot
				// fire onExit twice.
				button.clearListeners();
				listener.onExit();
			}
		});
		skin.styleTextButton(button);
		return button;
	}
	private TextButton createNextButton() {
		final TextButton button = new TextButton(Localizer.translate("nextLevel"), skin);
		button.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0)
					return;
				button.clearListeners();
				listener.onNextLevel();
			}
		});
		skin.styleTextButton(button);
		return button;
	}

	private TextButton createRetryButton() {
		final TextButton button = new TextButton(Localizer.translate("retry"), skin);
		button.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0)
					return;
				button.clearListeners();
				listener.onRetry();
			}
		});
		skin.styleTextButton(button);
		return button;
	}

	private TextButton createSkipButton() {
		final TextButton button = new TextButton(Localizer.translate("skipLevelButton"), skin);
		button.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0)
					return;
				button.clearListeners();
				listener.onSkip();
			}
		});
		skin.styleTextButton(button);
		return button;
	}

	/**
	 * The message label is 70% of the stage width and wraps its text, centred on the stage. Unlike
	 * the buttons, it slides in from above.
	 */
	private void showMessage(String message) {
		messageLabel = new Label(message, skin);
		messageLabel.setAlignment(Align.center, Align.center);
		messageLabel.setWrap(true);
		messageLabel.setWidth(stage.getWidth() * 0.7f);
		messageLabel.setX(stage.getWidth() / 2 - messageLabel.getWidth() / 2);
		messageLabel.setY(stage.getHeight() / 2 - messageLabel.getHeight() / 2);

		stage.addActor(messageLabel);
		messageLabel.addAction(Actions.sequence(Actions.alpha(0),
				Actions.moveBy(0, slideOffset * 64),
				Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(0,
						slideOffset * -64, 0.15f))));
	}

	/**
	 * Buttons slide down and the message slides up while fading, then removeActor detaches each
	 * one. The fields are nulled, so a repeated call only fades the backdrop again.
	 */
	public void hide() {
		skin.getBackdrop().addAction(Actions.fadeOut(0.15f));
		if (secondaryButton != null) {
			secondaryButton
					.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
							Actions.moveBy(0, slideOffset * -64, 0.15f)),
							Actions.removeActor()));
			secondaryButton = null;
		}

		if (retryButton != null) {
			retryButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
					Actions.moveBy(0, slideOffset * -64, 0.15f)),
					Actions.removeActor()));
			retryButton = null;
		}

		if (messageLabel != null) {
			messageLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f), Actions
					.moveBy(0, slideOffset * 64, 0.15f)), Actions.removeActor()));
			messageLabel = null;
		}
	}
}
