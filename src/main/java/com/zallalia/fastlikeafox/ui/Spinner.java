/*
 * Full-screen overlay table that fades in after a short delay and shows an animated SpinnerThing,
 * a progress bar that starts hidden, and a small label for the server log. While the "offline"
 * preference is false, a timer task downloads the log through a BackgroundWorker, trims it, and
 * posts the text back to the render thread. That posted runnable also reschedules the task, so
 * each poll starts only after the previous one has finished. showImage, showText and
 * showSmallSpinnerThing swap the centred spinner for an image, an optional blinking extra image
 * and a positioned caption. close() fades everything out, detaches the touch listener and stops
 * the log timer.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.BackgroundWorker;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.Loader;

import java.io.IOException;
import java.io.InputStream;

public class Spinner extends Table {

    /**
     * Delay before the spinner and the table fade in; it is also the pause between two log polls.
     */
    private static final float SPINNER_DELAY = 0.5f;

    /**
     * Reported at most once, because onCanceled clears mListener before calling it.
     */
    public interface Listener {
        void canceled();
    }

    Button mBackButton;
    ProgressBar mProgressBar;
    Label mLabel;
    Image mImage;
    Image mExtraImage;
    float mDisplayDensity;
    /**
     * Set by showSmallSpinnerThingOnTouch and removed from the stage in close().
     */
    InputListener mInputListener;
    SpinnerThing mSpinnerThing;
    private Stage mStage;
    private GameSkin mSkin;
    private Listener mListener;
    private BackgroundWorker mUpdateWorker;
    private Timer.Task mLogUpdaterTask;
    /**
     * Stays null when the "offline" preference is true, so close() only stops it when polling was
     * started.
     */
    Timer mLogTimer;
    private final boolean mLogEnabled = true;

    public Spinner(Stage stage, final GameSkin skin, Listener listener) {
        // Null text becomes an empty label.
        this(stage, skin, null, listener);
    }

    public Spinner(final Stage stage, final GameSkin skin, String text, Listener listener) {
        super();
        mStage = stage;
        mSkin = skin;
        mListener = listener;
        mDisplayDensity = Gdx.graphics.getDensity();
        if (PlatformUtil.getInstance().isTabletDevice())
            defaults().pad(24 * mDisplayDensity);
        setFillParent(true);
        row();
        mSpinnerThing = new SpinnerThing();
        // Starts transparent and waits SPINNER_DELAY (0.5 s) before a 0.15 s fade-in, so it
        // appears about 0.65 s after construction.
        mSpinnerThing.addAction(Actions.sequence(
                Actions.alpha(0f),
                Actions.delay(SPINNER_DELAY),
                Actions.fadeIn(0.15f)));
        Cell cell = add(mSpinnerThing).pad(16 * Gdx.graphics.getDensity());
        if (PlatformUtil.getInstance().isTabletDevice())
            cell.padTop(24 * Gdx.graphics.getDensity());

        //Progress bar
        row();
        mProgressBar = new ProgressBar();
        // Alpha 0 marks the bar as not yet shown; setProgress checks it to decide whether to fade
        // in.
        mProgressBar.getColor().a = 0;
        add(mProgressBar).pad(16 * Gdx.graphics.getDensity());
        // The label is not put in a table cell; showText adds it later as a free actor with an
        // explicit position.
        mLabel = new Label(text == null ? "" : text, skin);
        mLabel.setAlignment(Align.center);

        final Label serverLogLabel = new Label("", skin);
        serverLogLabel.setAlignment(Align.left, Align.left);
        serverLogLabel.setFontScale(mSkin.getFontScale() * 0.4f);
        serverLogLabel.setWrap(true);
        serverLogLabel.setWidth(stage.getWidth());
        row();

        add(serverLogLabel).left().expandX().pad(8 * Gdx.graphics.getDensity());
        mUpdateWorker = new BackgroundWorker();
        mLogUpdaterTask = new Timer.Task() {
            // One buffer per task; the same task object is rescheduled, so the buffer is reused on
            // every poll.
            byte []mBuffer = new byte[4096];
            @Override
            public void run() {
                // The network load runs on the background worker, not on the timer thread.
                mUpdateWorker.run(new Runnable() {
                    @Override
                    public void run() {
                        Loader.loadBinary(Game.BASE_URL + "/api/tiptap/log", new Loader.BinaryParser() {
                            @Override
                            public void notModified() {
                            }

                            // Neither notModified nor failed reschedules the task, so polling ends
                            // after such a response.
                            @Override
                            public void failed() {
                            }

                            @Override
                            public void parse(InputStream inputStream) throws IOException {
                                // Once the spinner has left the stage nothing is posted, so the
                                // task is not rescheduled and polling ends.
                                if (Spinner.this.getStage() == null) {
                                    return;
                                }
                                String log = "";
                                int nbytes;
                                while ((nbytes = (inputStream.read(mBuffer))) > 0) {
                                    log += new String(mBuffer, 0, nbytes);
                                }

                                //Only print the last 10 lines
                                int lastClipIndex;
                                int nnewlines = 0;
                                // Scans back from the end and counts newlines, stopping after the
                                // 10th; the post-decrement leaves the index one before that
                                // newline. With fewer than 10 newlines the loop runs to -1, the
                                // increment gives 0 and the whole log is kept. An empty log skips
                                // the loop and yields "".
                                for (lastClipIndex = log.length() - 1; lastClipIndex >= 0 && nnewlines < 10; lastClipIndex--)
                                    if (log.charAt(lastClipIndex) == '\n') {
                                        nnewlines++;
                                    }

                                // After the increment, the kept text starts at the 10th newline
                                // from the end.
                                lastClipIndex++;
                                final String trimmedLog = log.substring(lastClipIndex);

                                // Label changes happen on the render thread, where scene2d actors
                                // are updated. Scheduling here keeps polls from overlapping.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        serverLogLabel.setText(trimmedLog);
                                        mLogTimer.scheduleTask(mLogUpdaterTask, SPINNER_DELAY);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };

        // The preference defaults to true, so polling runs only when "offline" is explicitly
        // false.
        if (!App.getPreferences().getBoolean("offline", true)) {
            mLogTimer = new Timer();
            mLogTimer.postTask(mLogUpdaterTask);
        }

        if (mListener != null) {
            // The back button exists only when a listener was given, and it routes through
            // onCanceled.
            mBackButton = mSkin.createBackButton(2.0f, new Runnable() {
                @Override
                public void run() {
                    onCanceled();
                }
            });
            addActor(mBackButton);
        }
        // The whole table uses the same delayed fade as the spinner, so the polling label and back
        // button also stay invisible for the first 0.5 s.
        setColor(1, 1, 1, 0);
        addAction(Actions.sequence(
                Actions.alpha(0f),
                Actions.delay(SPINNER_DELAY),
                Actions.fadeIn(0.15f)));
    }

    /**
     * The listener is cleared before it is called, so a second back press or a close() from inside
     * canceled() cannot report twice.
     */
    private void onCanceled() {
        if (mListener != null) {
            Listener listener = mListener;
            mListener = null;
            listener.canceled();
        }
        close();
    }

    /**
     * Clearing the listener means a back press during the fade-out can no longer report a cancel.
     * Table and spinner are removed after a 0.15 s fade. Log polling stops here, because the log
     * timer is cleared and stopped.
     */
    public void close() {
        mListener = null;
        if (mBackButton != null) {
            // Slides the back button left by 64 density units while it fades, then removes it.
            mBackButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(-64 * mDisplayDensity, 0, 0.15f)),
                    Actions.removeActor()));
        }

        if (mLabel != null) {
            // The text label disappears at once, without the fade.
            removeActor(mLabel);
        }

        addAction(Actions.sequence(
                Actions.fadeOut(0.15f),
                Actions.removeActor()));
        mSpinnerThing.addAction(Actions.sequence(
                Actions.fadeOut(0.15f),
                Actions.removeActor()));
        if (mInputListener != null) {
            // Without this, a later touch on the stage would still call showSmallSpinnerThing on
            // the closed spinner.
            mStage.removeListener(mInputListener);
            mInputListener = null;
        }
        if (mLogTimer != null) {
            mLogTimer.clear();
            mLogTimer.stop();
        }
    }

    public void setText(CharSequence text) {
        setText(text, 1.0f);
    }

    public void setText(final CharSequence text, final float scale)
    {
        // An equal text returns here, so the label is not hidden and re-queued.
        if (mLabel.textEquals(text))
            return;  // text already set --> do nothing
        // Drops a pending text change or fade. The label stays hidden; the new scale and text are
        // applied on the next act, and only showText makes it visible again.
        mLabel.clearActions();
        mLabel.setVisible(false);
        mLabel.addAction(Actions.run(new Runnable() {
            @Override
            public void run() {
                mLabel.setFontScale(scale);
                mLabel.setText(text);
            }
        }));
    }

    public void setProgress(float progress)
    {
        // Fades in only the first time, or again after clearProgress has faded it back to alpha 0.
        if (mProgressBar.getColor().a == 0)
            mProgressBar.addAction(Actions.fadeIn(0.15f));
        mProgressBar.setProgress(progress);
    }

    public void clearProgress()
    {
        mProgressBar.addAction(Actions.fadeOut(0.15f));
    }

    /**
     * If an image is already shown, it fades out over 0.5 s and is then removed, and this method
     * is called again with the same arguments, so the new image appears only after the old one is
     * gone. The extra image fades out too, and the caption fades out. A null region restores the
     * label and centred spinner instead of showing an image. cancelImageChange stops the pending
     * re-call.
     */
    public void showImage(final TextureRegion region, final TextureRegion extraRegion, final String text, final float textScale, final int alignement, final float sizeFactor, final float offset_y)
    {
        final Spinner spinner = this;
        if (mImage != null) {
            mImage.addAction(Actions.sequence(
                    Actions.fadeOut(0.5f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            Image oldImage = mImage;
                            mImage = null;
                            oldImage.remove();
                            spinner.showImage(region, extraRegion, text, textScale, alignement, sizeFactor, offset_y);
                        }
                    })
            ));
            if (mExtraImage != null) {
                mExtraImage.addAction(Actions.sequence(
                        Actions.fadeOut(0.5f),
                        Actions.removeActor()));
                mExtraImage = null;
            }
            hideText();
            return;
        }
        if (region == null) {
            mLabel.setVisible(true);
            mSpinnerThing.setVisible(true);
            return;
        } else {
            mLabel.setVisible(false);
            mSpinnerThing.setVisible(false);
        }

        Image image = new Image(region);
        // Example: stage width 1000, sizeFactor 0.5, preferred width 250 give factor 2, so the
        // image is 500 wide; offset_y is multiplied by the same factor.
        float factor = (float) (mStage.getWidth() * sizeFactor / image.getPrefWidth());  // 'normalize' width to desired fraction of screen width
        image.setScaling(Scaling.fit);
        image.setColor(1, 1, 1, 0);
        image.addAction(Actions.fadeIn(0.5f));
        image.setSize(image.getPrefWidth() * factor, image.getPrefHeight() * factor);
        // Centred on the stage, then shifted up by offset_y * factor.
        image.setPosition(mStage.getWidth() / 2 - image.getWidth()/2, mStage.getHeight() / 2 - image.getHeight()/2 + offset_y*factor);
        addActor(image);
        image.layout();  // ensure that width and height are set accordingly
        mImage = image;
        // Moved behind the other children so the label and small spinner draw over it.
        mImage.toBack();

        if (extraRegion != null)
        {
            Image extraImage = new Image(extraRegion);
            addActor(extraImage);
            // Same on-screen scale as the base image, taken from its final width.
            float extraFactor = image.getWidth() / region.getRegionWidth();  // scaling factor should be the same as the base image
            extraImage.setSize(extraImage.getWidth() * extraFactor, extraImage.getHeight() * extraFactor);
            // Placed to the right of the image with a gap of 28 * factor; its y is the image
            // bottom plus its own height.
            extraImage.setPosition(image.getX() + image.getWidth() + 28 * factor, image.getY() + extraImage.getHeight());
            // After a 0.5 s fade-in it blinks forever in a 0.6 s cycle: 0.1 s out, 0.2 s hold, 0.1
            // s in, 0.2 s hold.
            extraImage.addAction(Actions.sequence(
                    Actions.fadeIn(0.5f),
                    Actions.forever(Actions.sequence(
                            Actions.fadeOut(0.1f),
                            Actions.delay(0.2f),
                            Actions.fadeIn(0.1f),
                            Actions.delay(0.2f)
                    ))));
            // Actions run on the next act, so setting alpha to 0 here still makes the fade-in
            // start from transparent.
            extraImage.setColor(1, 1, 1, 0);
            mExtraImage = extraImage;
        }

        if (text != null)
        {
            // setText hides the label, so the visibility check in showText passes and the caption
            // is shown.
            setText(text, textScale);
            showText(alignement);
        }
    }

    public void showSmallSpinnerThing()
    {
        // showImage hides the spinner, so this shows it again only after an image has replaced it.
        if (mSpinnerThing.isVisible())  // avoid repetition of animation
            return;

        // Re-adding with addActor instead of add keeps it out of the table's cells, so the
        // explicit size and position stick, and it draws last, above the image.
        removeActor(mSpinnerThing);
        addActor(mSpinnerThing);

         // fade in a smaller spinner near the bottom right corner
        mSpinnerThing.setColor(1, 1, 1, 0);
        mSpinnerThing.setSize(30 * mDisplayDensity, 30 * mDisplayDensity);
        // At density 1 it is a 30 x 30 square whose left edge is 60 from the right edge and whose
        // bottom is 15 up.
        mSpinnerThing.setPosition(mStage.getWidth() - mSpinnerThing.getWidth() * 2, mSpinnerThing.getHeight() / 2);
         mSpinnerThing.setVisible(true);
         mSpinnerThing.addAction(Actions.fadeIn(0.15f));
    }

    public void showText(final int alignment)
    {
        // Returns if the label is already visible; setText makes it invisible, so calling setText
        // first lets the caption animate in.
        if (mLabel.isVisible())  // avoid repetition of animation
            return;

        mLabel.setColor(1, 1, 1, 0);
        // Positioning runs as an action, after any run queued by setText, so the min and preferred
        // sizes reflect the new text and scale.
        mLabel.addAction(Actions.parallel(Actions.run(new Runnable() {
            @Override
            public void run() {
                mLabel.setSize(mLabel.getMinWidth(), mLabel.getMinHeight());
                // The bottomRight and topLeft cases read mImage, so they need an image on screen.
                if (alignment == Align.bottomRight)
                {
                    mLabel.setPosition(mImage.getWidth() + mImage.getX() - mLabel.getPrefWidth() - mImage.getWidth() / 15, mImage.getY() + mImage.getPrefHeight()/3 - mLabel.getPrefHeight() - 4 * mDisplayDensity);
                    // Drifts right by one fifteenth of the image width over 4 s.
                    mLabel.addAction(Actions.moveBy(mImage.getWidth() / 15, 0, 4));
                } else if (alignment == Align.topLeft) {
                    mLabel.setPosition(mImage.getX(), mImage.getY() + mImage.getHeight() + 4 * mDisplayDensity);
                    mLabel.addAction(Actions.moveBy(mImage.getWidth() / 15, 0, 4));
                } else if (alignment == Align.top) {
                    // With stage height 1000 and label height 40, y = 1000 - (200 - 20) = 820,
                    // about a fifth of the screen below the top; the default case gives 200 - 20 =
                    // 180.
                    mLabel.setPosition(mStage.getWidth() / 2 - mLabel.getPrefWidth()/2, mStage.getHeight() - (mStage.getHeight() / 5 - mLabel.getHeight()/2));
                } else {
                    mLabel.setPosition(mStage.getWidth() / 2 - mLabel.getPrefWidth()/2, mStage.getHeight() / 5 - mLabel.getHeight()/2);
                }
            }
        }), Actions.fadeIn(0.5f)));
        // Added on its first display, as a free actor rather than a table cell.
        if (!mLabel.hasParent())
          addActor(mLabel);
        mLabel.setVisible(true);
    }

    public void hideText()
    {
        // Also drops a pending text change from setText. Visibility stays true, so a later
        // showText returns early unless setText hides the label first.
        mLabel.clearActions();
        mLabel.addAction(Actions.fadeOut(0.5f));
    }

    public void cancelImageChange()
    {
        // Clearing actions stops an old image's fade-out and its queued re-call of showImage. The
        // old image stays at its current alpha, and mImage keeps pointing to it.
        if (mImage != null) {
            mImage.clearActions();
        }
    }

    public void showSmallSpinnerThingOnTouch()
    {
        // Only one touch listener is attached at a time; close() clears it.
        if (mInputListener != null)  // already added
            return;
        mInputListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                showSmallSpinnerThing();
                // Returning true marks the touch-down as handled.
                return true;
            }
        };
        mStage.addListener(mInputListener);
    }

}
