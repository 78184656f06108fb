/*
 * Builds and animates the game-over overlay on a UI stage. The constructor dims the backdrop
 * through the skin's fader and adds a centred status label, picked at random from four localised
 * texts. It then adds a retry button and a second button whose action depends on the constructor
 * flags. Each button sends one first-pointer click to its Listener method and then strips its own
 * listeners. close() reverses the entrance animations, removes each actor once it has faded, and
 * nulls the references so a repeated close() queues no further button or label actions.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Random;

import static com.zallalia.fastlikeafox.resources.I18N.__;

/**
 * Manages the elements on the game over screen.
 */
public class GameOverScreen {
    /**
     * Receives the action of a pressed button; which of the last three methods can fire depends on
     * the flags passed to the constructor.
     */
    public interface Listener {
        void restartGame();
        void goToNextLevel();
        void skipLevel();
        void exitLevel();
    }

    /**
     * Chooses which status text is shown; each screen gets its own unseeded generator.
     */
    Random mRandom = new Random();
    /**
     * Scales the 64-unit slide offsets so the entrance and exit movements cover a similar physical
     * distance on screens of different density.
     */
    float mDisplayDensity = Gdx.graphics.getDensity();

    private Stage mUiStage;
    private GameSkin mSkin;
    private Listener mListener;
    /**
     * Also decides whether the skip hint is appended to the status text.
     */
    public final boolean canSkipLevel;
    private Label mStatusLabel;
    private TextButton mNextLevelButton;
    private TextButton mRetryButton;


    /**
     * All layout uses the stage size read here, so the stage should already have its final size
     * when the screen is built.
     */
    public GameOverScreen(Stage uiStage, GameSkin skin, boolean canGoToNextLevel, boolean canSkipLevel, Listener listener) {
        mUiStage = uiStage;
        mSkin = skin;
        mListener = listener;
        this.canSkipLevel = canSkipLevel;

        // Fade in the background.
        skin.fader().addAction(Actions.alpha(0.5f, 0.15f));

        String[] statusTexts = {
                __("gameOver1"),
                __("gameOver2"),
                __("gameOver3"),
                __("gameOver4")
        };

        // nextInt(4) returns 0 to 3, so each of the four texts is equally likely.
        String statusText = statusTexts[mRandom.nextInt(statusTexts.length)];
        if (canSkipLevel) {
            statusText += " " + __("skipLevelText");
        }
        this.setStatusText(statusText);

        // Retry button
        mRetryButton = createRetryButton();
        // Sized to its preferred size before positioning, because the x position subtracts half of
        // this width.
        mRetryButton.setSize(mRetryButton.getPrefWidth(), mRetryButton.getPrefHeight());
        // Centred on the first quarter of the stage width, a sixth of the way up; with a stage 800
        // wide and a button 100 wide, x = 200 - 50 = 150.
        mRetryButton.setPosition(mUiStage.getWidth() / 4 - mRetryButton.getWidth() / 2, mUiStage.getHeight() / 6);
        // Snaps to transparent and 64*density below its place, then fades in while rising back
        // over 0.15 s, so it ends exactly where setPosition put it.
        mRetryButton.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.moveBy(0, -64 * mDisplayDensity),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(0, 64 * mDisplayDensity, 0.15f)
                )
        ));

        mUiStage.addActor(mRetryButton);
        // Retry takes keyboard focus, so key input goes to it rather than to the second button.
        mUiStage.setKeyboardFocus(mRetryButton);

        // Next level button
        if (canGoToNextLevel) {
            // Next level wins over skip, and exit is the fallback when neither is allowed.
            mNextLevelButton = createNextLevelButton();
        } else if (canSkipLevel) {
            mNextLevelButton = createSkipLevelButton();
        } else {
            mNextLevelButton = createExitButton();
        }

        if (mNextLevelButton != null) {
            mNextLevelButton.setSize(mNextLevelButton.getPrefWidth(), mNextLevelButton.getPrefHeight());
            // Centred on three quarters of the stage width. With stage 800 and button width 100: x
            // = 400 + 200 - 50 = 550.
            mNextLevelButton.setPosition(mUiStage.getWidth() / 2 + mUiStage.getWidth() / 4 - mNextLevelButton.getWidth()/2, mUiStage.getHeight() / 6);
            mNextLevelButton.addAction(Actions.sequence(
                    Actions.alpha(0),
                    Actions.moveBy(0, -64 * mDisplayDensity),
                    Actions.parallel(
                            Actions.fadeIn(0.15f),
                            Actions.moveBy(0, 64 * mDisplayDensity, 0.15f)
                    )
            ));
            mUiStage.addActor(mNextLevelButton);
        }
    }

    private TextButton createRetryButton() {
        final TextButton button = new TextButton(__("retry"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Ignores touches from a second or later finger; only pointer 0 (or the mouse)
                // activates the button.
                if (event.getPointer() > 0) return;
                // Removing the listeners before the callback stops a repeated click from calling
                // restartGame again while the screen closes.
                button.clearListeners();
                mListener.restartGame();
            }
        });
        mSkin.decorateButton(button);

        return button;
    }

    /**
     * Same once-only, first-pointer click handling as the retry button, wired to goToNextLevel.
     */
    private TextButton createNextLevelButton() {
        final TextButton button = new TextButton(__("nextLevel"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) return;
                button.clearListeners();
                mListener.goToNextLevel();
            }
        });
        mSkin.decorateButton(button);

        return button;
    }

    /**
     * Same click handling, wired to skipLevel; used only when the next level is unavailable but
     * skipping is allowed.
     */
    private TextButton createSkipLevelButton() {
        final TextButton button = new TextButton(__("skipLevelButton"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) return;
                button.clearListeners();
                mListener.skipLevel();
            }
        });
        mSkin.decorateButton(button);

        return button;
    }

    /**
     * Same click handling, wired to exitLevel; used when neither advancing nor skipping is
     * allowed.
     */
    private TextButton createExitButton() {
        final TextButton button = new TextButton(__("exitLevel"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) return;
                button.clearListeners();
                mListener.exitLevel();
            }
        });
        mSkin.decorateButton(button);

        return button;
    }

    /**
     * Wraps the text within 70% of the stage width and centres the label horizontally; with an
     * 800-wide stage the label is 560 wide at x = 120.
     */
    private void setStatusText(String text) {
        mStatusLabel = new Label(text, mSkin);
        mStatusLabel.setAlignment(Align.center, Align.center);
        mStatusLabel.setWrap(true);
        mStatusLabel.setWidth(mUiStage.getWidth() * 0.7f);
        mStatusLabel.setX(mUiStage.getWidth() / 2 - mStatusLabel.getWidth() / 2);
        mStatusLabel.setY(mUiStage.getHeight() / 2 - mStatusLabel.getHeight() / 2);
        mUiStage.addActor(mStatusLabel);

        // Mirrors the buttons: it starts 64*density above its place and drops into position while
        // fading in.
        mStatusLabel.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.moveBy(0, 64 * mDisplayDensity),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(0, -64 * mDisplayDensity, 0.15f)
                )
        ));
    }

    public void close() {
        // Fades the dimmed backdrop out together with the elements.
        mSkin.fader().addAction(Actions.fadeOut(0.15f));

        if (mNextLevelButton != null) {
            // Slides down while fading for 0.15 s, then removes itself from the stage.
            mNextLevelButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(0, -64 * mDisplayDensity, 0.15f)
                    ),
                    Actions.removeActor()
            ));

            // Nulling the field makes a second close() skip this block.
            mNextLevelButton = null;
        }

        if (mRetryButton != null) {
            mRetryButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(0, -64 * mDisplayDensity, 0.15f)
                    ),
                    Actions.removeActor()
            ));

            mRetryButton = null;
        }

        if (mStatusLabel != null) {
            // The label moves up as it fades, the opposite way to the buttons.
            mStatusLabel.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(0, 64 * mDisplayDensity, 0.15f)
                    ),
                    Actions.removeActor()
            ));

            mStatusLabel = null;
        }
    }
}
