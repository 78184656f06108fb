/*
 * Shows an invitation screen for a players program on the given stage: a heading, a subtitle and a
 * Join button in a scroll pane that fills the stage. The text is Brazilian Portuguese when the
 * stored "locale" preference is "pt_BR", and English otherwise, including when it is unset. Each
 * row slides in from the right with a delay that grows with mRowCount. Escape, Back or the back
 * button call canceled(), and Join calls joinBetaClicked(). Both run close() first and then null
 * the listener, so only the first choice is reported.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public class BetaMenu {
    GameSkin mSkin;
    Table mBetaTable;
    Stage mStage;
    ScrollPane mScrollPane;
    float mDisplayDensity;
    InputListener mInputListener;
    ControllerListener mControllerListener;
    Button mBackButton;
    Listener mListener;
    Preferences mPrefs;
    String mLang;
    boolean mIsBrazilPortuguese;

    /**
     * Starts at 1 and is incremented per added row, giving stagger delays of 0.05 s, 0.1 s and
     * 0.15 s for the three rows.
     */
    int mRowCount = 1;

    public interface Listener {
        void canceled();
        void joinBetaClicked();
    }

    public BetaMenu(Stage stage, GameSkin skin, Listener listener) {
        mListener = listener;
        mSkin = skin;

        mBetaTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mLang = mPrefs.getString("locale", null);

        mIsBrazilPortuguese = mLang != null && mLang.equals("pt_BR");

        mScrollPane = new ScrollPane(mBetaTable);
        mScrollPane.setFillParent(true);

        mDisplayDensity = Gdx.graphics.getDensity();
        // Each cell expands horizontally, is spaced 8 density from its neighbors and 16 density to
        // the right, and the table has a 16-density margin.
        mBetaTable.pad(16 * mDisplayDensity).defaults().expandX().space(8 * mDisplayDensity).spaceRight(16 * mDisplayDensity);

        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if(keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    close();
                    if (mListener != null) {
                        mListener.canceled();
                        mListener = null;
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
        };

        stage.addListener(mInputListener);

        mBetaTable.clear();
        createText();
        createButtons();

        mBetaTable.layout();

        mBetaTable.setWidth(mBetaTable.getPrefWidth());
        mBetaTable.setHeight(mBetaTable.getPrefHeight());

        mBackButton = mSkin.createBackButton(new Runnable() {
            @Override
            public void run() {
                close();
                if (mListener != null) {
                    mListener.canceled();
                    mListener = null;
                }
            }
        });
        stage.addActor(mBackButton);

        // On platforms without touch the back button is hidden; Escape or Back still cancel
        // through the key listener.
        if(!PlatformUtil.getInstance().supportsTouch()) {
            mBackButton.setVisible(false);
        }

        // Clears any running fader action first so it can't compete with the new dim to half
        // opacity.
        mSkin.fader().clearActions();
        mSkin.fader().addAction(alpha(0.5f, 0.15f));
    }

    private void createText() {
        if(mIsBrazilPortuguese) {
            addScaledText("examplestudio_ programa de jogadores", 1.25f, 0f);
            addScaledText("Seja um dos primeiros a jogar nosso novo jogo", 0.75f, 16f * mDisplayDensity);
        }
        else {
            addScaledText("examplestudio_ players program", 1.25f, 0f);
            addScaledText("Play our new upcoming game among the first!", 0.75f, 16f * mDisplayDensity);
        }
    }

    private void addScaledText(String text, float scale, float padTop) {
        Label label = new Label(text, mSkin);
        label.setFontScale(scale);
        label.setWidth(label.getPrefWidth());

        animateActorIn(label);

        label.setPosition(mStage.getWidth()/2 - label.getWidth()/2, mStage.getHeight()/4 - label.getHeight()/2);

        mBetaTable.add(label).center().padTop(padTop).row();
        ++mRowCount;
    }

    private void createButtons() {
        // Join closes the menu before notifying the listener, like the cancel paths.
        createButton(mIsBrazilPortuguese ? "Participa tai Junte-se!" : "Join", new Runnable() {
            @Override
            public void run() {
                close();
                if (mListener != null) {
                    mListener.joinBetaClicked();
                    mListener = null;
                }
            }
        }, true, 32f * mDisplayDensity);
    }

    /**
     * Each actor starts transparent, waits its stagger delay, jumps 64 density to the right, then
     * fades in while sliding back over 0.15 s. At density 2 it ends where the layout put it after
     * a 128-pixel slide.
     */
    private void animateActorIn(Actor actor) {
        float moveBy = -64f * mDisplayDensity;
        actor.addAction(sequence(
                alpha(0f), delay(mRowCount * 0.05f),
                moveBy(-moveBy, 0f),
                parallel(
                fadeIn(0.15f),
                moveBy(moveBy, 0.0f, 0.15f))));
        // Hidden until the action first runs, so the actor does not flash at full opacity for one
        // frame.
        actor.setColor(1f, 1f, 1f, 0f);
    }

    private TextButton createButton(String text, final Runnable callback, boolean playButton) {
        return createButton(text, callback, playButton, 0f);
    }

    private TextButton createButton(String text, final Runnable callback, boolean playButton, float padTop) {
        TextButton button = new TextButton(text, mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only the first pointer (the primary touch or the mouse) triggers the callback;
                // extra touches in a multi-touch gesture are ignored.
                if(event.getPointer() > 0) {
                    return;
                }

                callback.run();
            }});

        animateActorIn(button);

        // The play-style button gets a larger font and 32-density side padding on top of the
        // skin's play decoration.
        if(playButton) {
            button.getLabel().setFontScale(1.2f);
            mSkin.decoratePlayButton(button);
            button.padRight(32f * mDisplayDensity);
            button.padLeft(32f * mDisplayDensity);
        }
        else {
            mSkin.decorateButton(button);
        }

        // row() starts a new row and returns its defaults, so centering and the top padding apply
        // to the button's cell.
        mBetaTable.row().center().padTop(padTop);
        mBetaTable.add(button);
        ++mRowCount;

        return button;
    }

    public void close() {
        // Stripping the children's listeners stops Join from being clicked again while the menu
        // fades out.
        for(Actor actor : mBetaTable.getChildren()) {
            actor.clearListeners();
        }

        // The pane fades while sliding 64 density right, and the back button slides the same
        // distance left; both remove themselves once the 0.15 s finish.
        mScrollPane.addAction(sequence(
                parallel(fadeOut(0.15f), moveBy(64f * mDisplayDensity, 0f, 0.15f)),
                removeActor()));

        mBackButton.addAction(sequence(
                parallel(fadeOut(0.15f), moveBy(-64f * mDisplayDensity, 0f, 0.15f)),
                removeActor()));
        mStage.removeListener(mInputListener);
        final BetaMenu self = this;
        // Removal from Controllers is posted with postRunnable, so it runs on the application
        // thread after the current frame's work.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Controllers.removeListener(self.mControllerListener);
            }
        });

        mSkin.fader().addAction(fadeOut(0.15f));
    }
}
