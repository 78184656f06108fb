/*
 * Builds a scrolling credits screen on the given stage and closes it with a short fade. The
 * constructor stacks centered labels in a table, wraps the table in a scroll pane centered on the
 * stage, dims the skin's shared fader, and adds a letterboxer, an auto-scrolling actor and a back
 * button. Escape, Back or the back button all go through close(), then notify the listener. The
 * listener is nulled after its first call, so canceled() fires at most once.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.I18N;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public class AboutMenu {
    GameSkin mSkin;
    Table mAboutTable;
    Stage mStage;
    ScrollPane mScrollPane;
    /**
     * Screen density factor that multiplies every padding and the auto-scroll speed, so spacing
     * scales with the display.
     */
    float mDisplayDensity;
    InputListener mInputListener;
    Letterboxer mLetterBoxer;
    AutoScroller mAutoScroller;
    Button mBackButton;
    Listener mListener;

    public interface Listener {
        void canceled();
    }

    public AboutMenu(Stage stage, GameSkin skin, ShaderManager shaderMan, Listener listener) {
        mListener = listener;
        mSkin = skin;

        mAboutTable = new Table();
        mStage = stage;

        mScrollPane = new ScrollPane(mAboutTable);

        mDisplayDensity = Gdx.graphics.getDensity();
        // The 16-density outer padding frames the whole table, while defaults().pad(0) removes
        // padding from each cell.
        mAboutTable.pad(16*mDisplayDensity).defaults().pad(0);

        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);

        Image logoImage = mSkin.getLogoImage();

        // Scales the logo to half the stage width: a 1280-wide stage and a 320-wide logo give
        // scale 2, so the drawable's minimum becomes 640.
        float scale = mStage.getWidth() / 2 / logoImage.getPrefWidth();
        logoImage.setOrigin(logoImage.getPrefWidth()/2, logoImage.getPrefHeight()/2);
        logoImage.getDrawable().setMinWidth(logoImage.getPrefWidth() * scale);
        logoImage.getDrawable().setMinHeight(logoImage.getPrefHeight() * scale);
        // Image's preferred size comes from its drawable's minimum size, so these reads already
        // return the scaled size set just above.
        logoImage.setWidth(logoImage.getPrefWidth());
        logoImage.setHeight(logoImage.getPrefHeight());

        // A blank cell one stage-height tall places the credits below the visible area, so they
        // scroll up into view from the bottom.
        mAboutTable.add().height(mStage.getHeight()).row();

        mAboutTable.add(logoImage).pad(0).center().row();
        mAboutTable.add(getScaledLabel("a game by Example Studio Ltd.", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Copyright (C) 2019", 0.75f)).center().row();
        // row() opens the next row and applies padTop to it, which sets a 16-density gap before
        // each section heading.
        mAboutTable.row().padTop(16*mDisplayDensity);
        mAboutTable.add(getScaledLabel("Alex Example", 1.25f)).center().row();
        mAboutTable.add(getScaledLabel("programming", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("game design, graphics", 0.75f)).center().row();
        mAboutTable.row().padTop(16*mDisplayDensity);
        mAboutTable.add(getScaledLabel("Jordan Sample", 1.25f)).center().row();
        mAboutTable.add(getScaledLabel("game, level and character design, graphics", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("music and sounds", 0.75f)).center().row();
        mAboutTable.row().padTop(16*mDisplayDensity);
        mAboutTable.add(getScaledLabel("Morgan Placeholder", 1.25f)).center().row();
        mAboutTable.add(getScaledLabel("graphics, ui programming", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("game design", 0.75f)).center().row();
        mAboutTable.row().padTop(16*mDisplayDensity);
        mAboutTable.add(getScaledLabel("Special Thanks", 1.25f)).center().row();
        mAboutTable.add(getScaledLabel("Taylor Demo", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Casey Example", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Secret Character", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Friends and Families", 0.75f)).center().row();
        mAboutTable.row().padTop(16*mDisplayDensity);
        mAboutTable.add(getScaledLabel("Made With", 1.25f)).center().row();
        mAboutTable.add(getScaledLabel("libGDX 1.9.10", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Spine", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Box2D", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Inkscape", 0.75f)).center().row();
        mAboutTable.row().padTop(16*mDisplayDensity);
        mAboutTable.add(getScaledLabel("Originally published by Sample Publisher", 1.25f)).center().row();
        mAboutTable.add(getScaledLabel("Riley Testname", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Jamie Mockname", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Drew Fakename", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Quinn Sample", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Avery Demo", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Parker Example", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Reese Placeholder", 0.75f)).center().row();
        mAboutTable.add(getScaledLabel("Skyler Testname", 0.75f)).center().row();
        // A half-stage spacer above and a slightly shorter one below the closing line let it stop
        // near the vertical middle when the pane is scrolled to the end.
        mAboutTable.add().height(mStage.getHeight() / 2).row();
        mAboutTable.add(getScaledLabel(I18N.__("thanksForPlaying"), 1.25f)).center().row();
        mAboutTable.row();
        mAboutTable.add().height(mStage.getHeight() / 2 - 32f * mDisplayDensity).row();

        // Lays out the table and fixes its size to the preferred size, so the scroll pane below
        // can take its width from the table.
        mAboutTable.layout();

        mAboutTable.setWidth(mAboutTable.getPrefWidth());
        mAboutTable.setHeight(mAboutTable.getPrefHeight());

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Returning true consumes Escape and Back so no other stage listener handles them,
                // while other keys pass through.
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

        mScrollPane.setWidth(mAboutTable.getWidth());
        mScrollPane.setHeight(mStage.getHeight());
        // Centers the pane horizontally; it is as wide as the content and as tall as the stage.
        mScrollPane.setX(mStage.getWidth()/2 - mScrollPane.getWidth()/2);
        // Starts the pane fully transparent so the fade-in below has something to animate from.
        mScrollPane.setColor(1f, 1f, 1f, 0f);
        mScrollPane.addAction(fadeIn(0.15f));

        // Dims the skin's shared fader to half opacity over 0.15 s; close() fades it back out.
        mSkin.fader().addAction(alpha(0.5f, 0.15f));

        mLetterBoxer = new Letterboxer(mStage);
        mStage.addActor(mLetterBoxer);
        mLetterBoxer.enable();

        mAutoScroller = new AutoScroller();
        mStage.addActor(mAutoScroller);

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
    }

    /**
     * Sets the label's width to its preferred width after scaling the font, so the table sizes the
     * cell from the scaled text.
     */
    private Label getScaledLabel(String text, float scale) {
        Label label = new Label(text, mSkin);
        label.setFontScale(scale);
        label.setWidth(label.getPrefWidth());
        return label;
    }

    /**
     * Tears the screen down over the same 0.15 s the fade-in used: the pane and back button fade
     * and then remove themselves.
     */
    private void close() {
        mScrollPane.addAction(sequence(
                parallel(
                        fadeOut(0.15f)
                ),
                removeActor()));
        mBackButton.addAction(sequence(
                parallel(
                        fadeOut(0.15f)
                ),
                removeActor()));
        // Removing the key listener at once stops a second Escape from running close() again
        // during the fade.
        mStage.removeListener(mInputListener);

        mSkin.fader().addAction(fadeOut(0.15f));

        mLetterBoxer.disable();
        // The letterboxer is disabled now but closed only after the 0.15 s delay, in step with the
        // fades, and then removed.
        mLetterBoxer.addAction(sequence(
                delay(0.15f),
                run(new Runnable() {
                    public void run() {
                        mLetterBoxer.close();
                    }}),
                removeActor()));

        // The auto-scroller is removed right away so it stops setting the scroll position while
        // the pane fades.
        mAutoScroller.remove();
    }

    // Scrolls the credits with increasing speed while the user is not touching the scroll pane
    class AutoScroller extends Actor {
        float mPosition;
        float mSpeed;

        @Override
        public void act(float delta) {
            // While the user drags, flings or pans, it follows the user's scroll position and
            // resets speed, so auto-scrolling resumes from there and ramps up from zero.
            if(mScrollPane.isDragging() || mScrollPane.isFlinging() || mScrollPane.isPanning()) {
                mPosition = mScrollPane.getScrollY();
                mSpeed = 0f;
                return;
            }

            // Speed rises by 5 density per second until it reaches one density. At density 1 and
            // 60 fps it gains about 0.083 a frame and gets there in about 12 frames.
            if(mSpeed < 1f * mDisplayDensity) {
                mSpeed += delta * 5f * mDisplayDensity;
            }

            // Position advances by the speed once per act call, not scaled by delta, so the
            // distance scrolled per second follows the frame rate.
            mPosition += mSpeed;
            mScrollPane.setScrollY(mPosition);
        }
    }
}
