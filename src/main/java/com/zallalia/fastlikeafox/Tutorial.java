/*
 * Runs a scripted tutorial on top of a live level. A ScriptReader actor on the UI stage walks the
 * mScript array of small action objects, handling one item per frame. It holds on delay items, on
 * player-position waits and while the control-choice screen is open. Each item changes shared
 * state on the enclosing Tutorial: text, hint and fullscreen labels, hand and device skeletons, a
 * speedometer, a spotlight and a camera-distance actor on the background stage, and flags that
 * block jumping or show the skip button. reset() restores all of this before a run, and close()
 * fades everything out and detaches the listeners it added.
 */
package com.zallalia.fastlikeafox;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;
import static com.zallalia.fastlikeafox.resources.I18N.__;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.ui.ControllerUtils;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.MessageDialog;

/**
 * Owns every tutorial actor and the listeners it installs; the non-static inner classes read and
 * write these fields directly, so they only work inside one Tutorial instance.
 */
public class Tutorial
{
    // ---------------------------------------------------------------------------------------------

    public static class Resources
    {
        /**
         * Read by the Tutorial constructor through level.tutorialResources and passed to
         * Spotlight, which switches it to linear filtering and clamp-to-edge wrapping.
         */
        public Texture spotlightTexture;

        public FileHandle spotlightTextureHandle;
    }

    // ---------------------------------------------------------------------------------------------

    public enum FeedbackMode {
        /**
         * Track 1 of the hands is left alone.
         */
        NONE,
        /**
         * Hands pulse on track 1 while the player's last run time is under a second old, at a
         * speed taken from the player's animation speed.
         */
        RUNNING,
        /**
         * Hands play one non-looping pulse each time the player's last jump time changes.
         */
        JUMPING
    }

    // ---------------------------------------------------------------------------------------------

    class InhibitMovementAction
    {
        /**
         * Copied into the player's inhibitMovemement flag when the item runs.
         */
        public boolean inhibit;

        public InhibitMovementAction(boolean inhibit)
        {
            this.inhibit = inhibit;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class AllowSkipAction
    {
        /**
         * Sets mShowSkipButton and shows or hides the skip button at once; while true, act() also
         * brings the button back after a pause has hidden it.
         */
        public boolean allow;

        public AllowSkipAction(boolean allow)
        {
            this.allow = allow;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class SpotlightAction
    {
        /**
         * Target colour alpha for the spotlight; Spotlight.draw reads that alpha as a radius
         * factor, so values above 1 widen the lit circle, e.g. 4.0 gives a radius of 1.6 stage
         * heights.
         */
        public float alpha;

        /**
         * Passed as the duration in seconds of the alpha action, not as a wait before it starts.
         */
        public float delay;

        public SpotlightAction(float alpha, float delay)
        {
            this.alpha = alpha;
            this.delay = delay;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class SkipIfNoTouchSupport
    {
        /**
         * Number of following items jumped over on devices without touch support; the 3 at the
         * start of the script skips the disclaimer hint, its 5 second delay and the hint clear.
         */
        public int actionsToSkip;

        public SkipIfNoTouchSupport(int actionsToSkip)
        {
            this.actionsToSkip = actionsToSkip;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class HintTextAction
    {
        /**
         * Faded into the small centred hint label; an empty string clears it.
         */
        public String text;

        public HintTextAction(String text)
        {
            this.text = text;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class DelayAction
    {
        /**
         * Seconds the reader waits before taking the next item; skipForward() can cut the
         * remainder to zero.
         */
        public float seconds;

        public DelayAction(float seconds)
        {
            this.seconds = seconds;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class FullscreenTextAction
    {
        /**
         * Faded into the stage-filling centred label; an empty string clears it.
         */
        public String text;

        public FullscreenTextAction(String text)
        {
            this.text = text;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class TextAction
    {
        /**
         * Shown through ScriptReader.showText; an empty string runs the same fade with no text.
         */
        public String text;

        public TextAction(String text)
        {
            this.text = text;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class DeviceAction
    {
        /**
         * Looped on track 0 of the turning-device skeleton; null slides the device down out of
         * view and clears its tracks.
         */
        public String animationName;

        public DeviceAction(String animationName)
        {
            this.animationName = animationName;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class HandAction
    {
        /**
         * Looped on track 0 of the hands skeleton; null slides the hands down out of view and
         * clears their tracks.
         */
        public String animationName;

        public HandAction(String animationName)
        {
            this.animationName = animationName;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class SpeedometerAction
    {
        /**
         * True fades the speedometer in and restarts its 15 second motion timeout; false fades it
         * out.
         */
        public boolean visible;

        public SpeedometerAction(boolean visible)
        {
            this.visible = visible;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class SetFeedbackMode
    {
        /**
         * New mode for updateAnimations; switching also stops track 1 of the hands so a pulse from
         * the old mode does not carry over.
         */
        public FeedbackMode mode;

        public SetFeedbackMode(FeedbackMode mode)
        {
            this.mode = mode;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class InhibitJumpingAction
    {
        /**
         * While true, taps on the UI stage right of its leftmost sixteenth are refused with an
         * error sound and a hint.
         */
        public boolean inhibit;

        public InhibitJumpingAction(boolean inhibit)
        {
            this.inhibit = inhibit;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class WaitForPositionAction
    {
        /**
         * The script waits until player x minus 190 reaches this value, so 15 needs the player at
         * x 205 or more.
         */
        public float position;

        public WaitForPositionAction(float position)
        {
            this.position = position;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class SkipToEndIfNoTouchSupport
    {

    }

    // ---------------------------------------------------------------------------------------------

    class SkipToEndIfUsingTouchControls
    {

    }

    // ---------------------------------------------------------------------------------------------

    class ChooseControlsAction
    {

    }

    // ---------------------------------------------------------------------------------------------

    class ZoomCameraAction
    {
        /**
         * Target x of the CameraController actor, whose x is handed each frame to
         * Game.setTutorialCameraDistance; reset() starts it at 12.
         */
        public float depth;

        /**
         * Duration in seconds of the move to the new depth.
         */
        public float delay;

        public ZoomCameraAction(float depth, float delay)
        {
            this.depth = depth;
            this.delay = delay;
        }
    }

    // ---------------------------------------------------------------------------------------------

    class QuitGameAction
    {

    }

    // ---------------------------------------------------------------------------------------------

    Object[] mScript = new Object[]
    {
        new InhibitMovementAction(true),
        new AllowSkipAction(true),
        new SpotlightAction(0.0f, 0.0f),
        new SkipIfNoTouchSupport(3),
        new HintTextAction(__("introDisclaimer")),
        new DelayAction(5.0f),
        new HintTextAction(""),
        new FullscreenTextAction(__("tutorialIntro")),
        new DelayAction(7.0f),
        new FullscreenTextAction(""),
        new AllowSkipAction(false),
        new DelayAction(1.0f),
        new SkipToEndIfNoTouchSupport(),
        new ChooseControlsAction(),
        new SkipToEndIfUsingTouchControls(),
        new AllowSkipAction(true),
        new DeviceAction("stop"),
        new TextAction(__("tutorialTryDifferent")),
        new DelayAction(3.0f),
        new TextAction(""),
        new DelayAction(0.25f),
        new DeviceAction("turn"),
        new TextAction(__("tutorialFirstTip")),
        new DelayAction(3.0f),
        new TextAction(""),
        new DelayAction(0.25f),
        new AllowSkipAction(false),
        new TextAction(__("tutorialRunByTapping")),
        new DeviceAction(null),
        new HandAction("run"),
        new SpeedometerAction(true),
        new SetFeedbackMode(FeedbackMode.RUNNING),
        new InhibitMovementAction(false),
        new InhibitJumpingAction(true),
        new WaitForPositionAction(15.0f),
        new SpotlightAction(1.0f, 2.0f),
        new WaitForPositionAction(30.0f),
        new InhibitJumpingAction(false),
        new TextAction(__("tutorialUseFingers")),
        new WaitForPositionAction(125.0f),
        new TextAction(""),
        new HandAction("run"),
        new WaitForPositionAction(205.0f),
        new TextAction(__("tutorialPace")),
        new WaitForPositionAction(340.0f),
        new ZoomCameraAction(30.0f, 2.0f),
        new TextAction(""),
        new WaitForPositionAction(380.0f),
        new TextAction(__("tutorialJump")),
        new SetFeedbackMode(FeedbackMode.JUMPING),
        new HandAction("jump"),
        new WaitForPositionAction(515.0f),
        new TextAction(""),
        new WaitForPositionAction(555.0f),
        new SpotlightAction(4.0f, 2.0f),
        new HandAction(null),
        new TextAction(__("tutorialCoins")),
        new WaitForPositionAction(680.0f),
        new TextAction(""),
        new DelayAction(1.0f),
        new TextAction(__("tutorialGreatWork")),
        new DelayAction(3.0f),
        new SpotlightAction(0.0f, 2.0f),
        new TextAction(""),
        new DelayAction(2.0f),
        new SpeedometerAction(false),
        new AllowSkipAction(true),
        new FullscreenTextAction(__("tutorialOutro")),
        new DelayAction(6.0f),
        new FullscreenTextAction(""),
        new QuitGameAction()
    };

    // ---------------------------------------------------------------------------------------------

    private static final int SKIP_TO_END_OFFSET = 6;

    // ---------------------------------------------------------------------------------------------

    float mDisplayDensity;

    GameSkin mSkin;

    /**
     * Holds the hands, device, labels, speedometer, skip button, ScriptReader and the tap
     * listener; its width and height drive the placement of almost everything.
     */
    Stage mUiStage;

    /**
     * Holds the CameraController and Spotlight, so they act and draw with the background stage
     * rather than the UI.
     */
    Stage mBackgroundStage;

    Spotlight mSpotlight;

    CameraController mCameraController;

    /**
     * Parent of mHands, so the slide and fade actions move the group while the hands keep their
     * own anchor inside it.
     */
    Group mHandGroup;

    Animation mHands;

    Animation mDevice;

    Speedometer mSpeedometer;

    ChooseControlsScreen mChooseControlsScreen;

    /**
     * Interprets mScript; as an actor on the UI stage it advances only when that stage acts, and
     * it stops once close() removes it.
     */
    ScriptReader mScriptReader;

    Label mTextLabel;

    Label mFullscreenTextLabel;

    Label mHintTextLabel;

    /**
     * Fills the stage to centre the fullscreen label; ScriptReader drops its alpha to 0.25 while
     * the game is paused.
     */
    Table mFullscreenTable;

    /**
     * Kept so close() can remove the same listener from the UI stage.
     */
    InputListener mInputListener;

    SkipButton mSkipButton;

    /**
     * Set only by InhibitJumpingAction and read by the tap listener.
     */
    boolean mInhibitJumping;

    /**
     * Whether the script wants the skip button up; act() re-shows it after a pause because pausing
     * hides it.
     */
    boolean mShowSkipButton;

    /**
     * Whether act() should build the video link while not paused.
     */
    boolean mShowVideoLinkButton;

    Game mGame;

    Preferences mPrefs;

    /**
     * Null whenever no video link is on screen; act() checks it so a second link is never built
     * while one exists.
     */
    Table mVideoLinkTable;

    // ---------------------------------------------------------------------------------------------

    public Tutorial(Stage backgroundStage,
                    Stage uiStage,
                    GameSkin skin,
                    Game game,
                    World world,
                    Level level)
    {
        mDisplayDensity = Gdx.graphics.getDensity();

        mPrefs = App.getPreferences();

        mSkin = skin;

        mGame = game;

        mUiStage = uiStage;

        mBackgroundStage = backgroundStage;

        mSpotlight = new Spotlight(level.tutorialResources.spotlightTexture);

        mCameraController = new CameraController();

        mHandGroup = new Group();

        // iOS uses its own sprite names for the hands and device skeletons; each name must exist
        // in level.sprites, since Animation reads skeletonData straight from the lookup.
        if (Gdx.app.getType() == ApplicationType.iOS)
        {
            mHands = new Animation(mGame, world, level, "tutorial_hands_ios");

            mDevice = new Animation(mGame, world, level, "turndevice_ios");
        }
        else
        {
            mHands = new Animation(mGame, world, level, "tutorial_hands");

            mDevice = new Animation(mGame, world, level, "turndevice");
        }

        mSpeedometer = new Speedometer(mGame, mSkin);

        mChooseControlsScreen = new ChooseControlsScreen(uiStage, mSkin, mGame, world, level);

        // mScript is built by its field initializer before this constructor body runs, so every __
        // call in the script has already been evaluated here.
        mScriptReader = new ScriptReader(mScript);

        mTextLabel = new Label("", mSkin);
        // Wrapping, together with the width of half the stage set in reset(), keeps long tutorial
        // text inside that width.
        mTextLabel.setWrap(true);

        mFullscreenTextLabel = new Label("", mSkin);

        mHintTextLabel = new Label("", mSkin);

        mFullscreenTable = new Table();

        // Tablets get fullscreen text 1.3 times the skin's font scale.
        if (PlatformUtil.getInstance().isTabletDevice())
        {
            mFullscreenTextLabel.setFontScale(skin.getFontScale() * 1.3f);
        }

        // Alpha 0 also collapses the spotlight radius to its floor in Spotlight.draw.
        mSpotlight.setColor(1.0f, 1.0f, 1.0f, 0.0f);

        mBackgroundStage.addActor(mCameraController);
        mBackgroundStage.addActor(mSpotlight);

        mHandGroup.addActor(mHands);

        // Stage children draw in the order they are added, so the hint label, added last, ends up
        // above the other UI actors.
        mUiStage.addActor(mHandGroup);
        mUiStage.addActor(mDevice);
        mUiStage.addActor(mScriptReader);
        mUiStage.addActor(mFullscreenTable);
        mUiStage.addActor(mTextLabel);
        mUiStage.addActor(mSpeedometer);
        mUiStage.addActor(mHintTextLabel);

        mFullscreenTable.setFillParent(true);
        mFullscreenTable.defaults().center();
        mFullscreenTable.row();
        mFullscreenTable.add(mFullscreenTextLabel);

        mUiStage.addListener(mInputListener = new InputListener()
        {
            boolean didReport;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                // Touches another listener has already handled are passed over.
                if (event.isHandled())
                {
                    return false;
                }

                // When the enableTouchControls preference is on, this listener never blocks
                // anything.
                if (mPrefs.getBoolean("enableTouchControls", false))
                {
                    return false;
                }

                // Blocks only while jumping is inhibited and the game is running; touches in the
                // leftmost sixteenth pass, e.g. on a 1280-wide stage x up to 80 is let through.
                if (mInhibitJumping && !mGame.isPaused() &&
                    x > mUiStage.getWidth() / 16.0f)
                {
                    mGame.errorSounds.play();

                    mScriptReader.showText(__("tutorialConcentrate"));

                    // Returning true marks the touch as handled for the rest of the stage's
                    // listeners.
                    return true;
                }

                return false;
            }


        });

        mSkipButton = new SkipButton(uiStage);

        // reset() calls mSkipButton.hide(), so the skip button has to exist before this call.
        reset();
    }

    // ---------------------------------------------------------------------------------------------

    public void close()
    {
        // Queued actions are dropped first so a slide or fade still running cannot fight the
        // closing fade-outs added below.
        mCameraController.clearActions();
        mSpotlight.clearActions();
        mHandGroup.clearActions();
        mScriptReader.clearActions();
        mTextLabel.clearActions();
        mFullscreenTextLabel.clearActions();
        mDevice.clearActions();

        // Each actor fades for 0.15 s and then removes itself from its stage.
        mSpotlight.addAction(sequence(fadeOut(0.15f), removeActor()));
        mHandGroup.addAction(sequence(fadeOut(0.15f), removeActor()));
        mDevice.addAction(sequence(fadeOut(0.15f), removeActor()));
        mSpeedometer.addAction(sequence(fadeOut(0.15f), removeActor()));
        mChooseControlsScreen.close();
        // Removed at once rather than faded, so no further script item runs during the fade-outs.
        mScriptReader.remove();
        mTextLabel.addAction(sequence(fadeOut(0.15f), removeActor()));
        mFullscreenTextLabel.addAction(sequence(fadeOut(0.15f), removeActor()));
        mHintTextLabel.addAction(sequence(fadeOut(0.15f), removeActor()));
        // Also unregisters the skip button's controller listener.
        mSkipButton.close();

        hideVideoLink();

        // Without this the tap-blocking listener would keep acting on the UI stage after the
        // tutorial is gone.
        mUiStage.removeListener(mInputListener);
    }

    // ---------------------------------------------------------------------------------------------

    public void reset()
    {
        // Cancels fades and slides left from an earlier run before positions and alphas are set
        // directly below.
        mCameraController.clearActions();
        mSpotlight.clearActions();
        mHandGroup.clearActions();
        mDevice.clearActions();
        mScriptReader.clearActions();
        mTextLabel.clearActions();
        mFullscreenTextLabel.clearActions();
        mHintTextLabel.clearActions();

        mSkipButton.hide();
        hideVideoLink();

        // Hands start invisible at the group origin; the first named HandAction slides them in.
        mHandGroup.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        mHandGroup.setPosition(0.0f, 0.0f);

        // Hands and device share one anchor right of centre and below the middle: (W/2 + W/5, H/2
        // - H/6), which is (896, 240) on a 1280x720 stage.
        mHands.setPosition(mUiStage.getWidth() / 2.0f + mUiStage.getWidth() / 5.0f,
                           mUiStage.getHeight() / 2.0f  - mUiStage.getHeight() / 6.0f);
        mHands.reset();

        mDevice.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        mDevice.setPosition(mUiStage.getWidth() / 2.0f + mUiStage.getWidth() / 5.0f,
                mUiStage.getHeight() / 2.0f  - mUiStage.getHeight() / 6.0f);
        mDevice.reset();

        // The text label starts at (W/2 - W/20, H/2 + H/6), (576, 480) on 1280x720; with its width
        // of W/2 = 640 its centre lands at x 896, straight above the hands.
        mTextLabel.setPosition(mUiStage.getWidth() / 2.0f - mUiStage.getWidth() / 20.0f,
                mUiStage.getHeight() / 2.0f  + mUiStage.getHeight() / 6.0f);
        mTextLabel.setAlignment(Align.center);
        mTextLabel.setText("");
        mTextLabel.setWidth(mUiStage.getWidth() / 2.0f);

        // Sized to its preferred size so its width can be used to centre it on the text label's
        // middle, 2.5 of its own heights below the stage top.
        mSpeedometer.setWidth(mSpeedometer.getPrefWidth());
        mSpeedometer.setHeight(mSpeedometer.getPrefHeight());

        mSpeedometer.setPosition(mTextLabel.getX() + mTextLabel.getWidth() / 2.0f - mSpeedometer.getWidth() / 2.0f,
                                 mUiStage.getHeight() - mSpeedometer.getHeight() * 2.5f);

        // Starts transparent; SpeedometerAction fades it in, and Speedometer.act does nothing
        // until its alpha reaches 0.99.
        mSpeedometer.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        mSpeedometer.reset();

        mChooseControlsScreen.reset();

        mFullscreenTextLabel.setAlignment(Align.center);
        mFullscreenTextLabel.setText("");

        mHintTextLabel.setText("");
        mHintTextLabel.setFontScale(mSkin.getFontScale() * 0.7f);
        mHintTextLabel.setAlignment(Align.center, Align.center);
        // Centred on the stage using the size the label has at this point.
        mHintTextLabel.setX(mUiStage.getWidth() / 2.0f - mHintTextLabel.getWidth() / 2.0f);
        mHintTextLabel.setY(mUiStage.getHeight() / 2.0f - mHintTextLabel.getHeight() / 2.0f);
        mHintTextLabel.setAlignment(Align.center);

        // Starts at a quarter of the stage width and mid-height; Spotlight.act then eases its x
        // toward the player every frame.
        mSpotlight.setPosition(mUiStage.getWidth() / 2.0f - mUiStage.getWidth() / 4.0f,
                mUiStage.getHeight() / 2.0f);
        // Fading to 0 also shrinks the spotlight radius to its floor.
        mSpotlight.addAction(fadeOut(0.15f));

        // Starting camera distance; the script's ZoomCameraAction later moves it from here to 30
        // over 2 s.
        mCameraController.setPosition(12.0f, 0.0f);

        mScriptReader.reset();

        // Tutorial-level flags return to their defaults together with the reader's own state reset
        // just above.
        mInhibitJumping = false;
        mShowSkipButton = false;
        mShowVideoLinkButton = false;
    }

    // ---------------------------------------------------------------------------------------------

    private void showVideoLink()
    {
        // Builds a fresh table on each call; act() only calls this while mVideoLinkTable is null,
        // so at most one link is on screen.
        mVideoLinkTable = new Table();
        mVideoLinkTable.pad(16.0f * mDisplayDensity);
        mVideoLinkTable.defaults().expandX().space(8.0f * mDisplayDensity).spaceRight(16.0f * mDisplayDensity);
        mUiStage.addActor(mVideoLinkTable);

        final TextButton button = new TextButton(__("skipLevelButton"), mSkin);
        button.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // Clicks from any pointer other than the first are ignored.
                if (event.getPointer() > 0)
                {
                    return;
                }

                event.handle();

                App.openVideoTutorial();
            }
        });
        mSkin.decorateButton(button);
        button.getLabel().setFontScale(mSkin.getFontScale() * 0.7f);
        button.setSize(button.getPrefWidth(), button.getPrefHeight());

        mVideoLinkTable.add(button).center();

        // The table is sized to its content and parked just below the bottom edge at y = -height.
        mVideoLinkTable.setWidth(mVideoLinkTable.getPrefWidth());
        mVideoLinkTable.setHeight(mVideoLinkTable.getPrefHeight());
        mVideoLinkTable.setX(0.0f);
        mVideoLinkTable.setY(-mVideoLinkTable.getHeight());

        // After 2 s it slides up by its own height in 0.15 s, ending with its bottom on the
        // stage's bottom edge.
        mVideoLinkTable.addAction(sequence(delay(2.0f),
                                           moveBy(0.0f, mVideoLinkTable.getHeight(), 0.15f, Interpolation.pow2)));
    }

    // ---------------------------------------------------------------------------------------------

    private void hideVideoLink()
    {
        // Does nothing when no link is showing, so reset(), close() and the paused branch of act()
        // may call it at any time.
        if (mVideoLinkTable != null)
        {
            mVideoLinkTable.clearActions();
            // Slides down by its height and removes itself; the action lives on the table actor,
            // so nulling the field below does not stop it.
            mVideoLinkTable.addAction(sequence(moveBy(0.0f, -mVideoLinkTable.getHeight(), 0.15f, Interpolation.pow2),
                                               removeActor()));

            mVideoLinkTable = null;
        }
    }

    // ---------------------------------------------------------------------------------------------

    public class ScriptReader extends Actor
    {
        Object[] mScript;

        /**
         * Index of the next item; equals mScript.length once QuitGameAction has run, after which
         * act() only updates animations.
         */
        int mScriptIndex = 0;

        float mDisplayDensity;

        /**
         * Seconds left before the next item may run, counted down by frame deltas, so a 1.0 delay
         * at 60 fps lasts about 60 frames.
         */
        float mNextActionDelay = 0.0f;

        FeedbackMode mFeedbackMode = FeedbackMode.NONE;

        /**
         * Run time that started the current looping pulse, or 0 while no pulse is running.
         */
        long mLastSeenRunTime;

        /**
         * Last jump time already answered with a pulse.
         */
        long mLastSeenJumpTime;

        /**
         * Set by skipForward() and cleared by the next text item; while set, the next fullscreen
         * text fade takes 0.15 s instead of 0.45 s.
         */
        boolean mSkippedForward;

        public ScriptReader(Object[] script)
        {
            mScript = script;

            mDisplayDensity = Gdx.graphics.getDensity();
        }

        /**
         * Fades the main label out while lifting it 32 * density, swaps the text once it is
         * invisible, then fades it back in while lowering it by the same amount. The label is
         * first snapped back to its anchor, so an interrupted animation cannot leave it drifted.
         * The tap listener also calls this for its warning text.
         */
        public void showText(final String text)
        {
            mTextLabel.clearActions();

            mTextLabel.setPosition(mUiStage.getWidth() / 2.0f - mUiStage.getWidth() / 20.0f,
                                   mUiStage.getHeight() / 2.0f  + mUiStage.getHeight() / 6.0f);
            mTextLabel.addAction(sequence(parallel(fadeOut(0.15f), Actions.moveBy(0.0f, 32.0f * mDisplayDensity, 0.15f)),
                                          run(new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  mTextLabel.setText(text);
                                              }
                                          }),
                                          parallel(fadeIn(0.15f), Actions.moveBy(0.0f, -32.0f * mDisplayDensity, 0.15f))));

            mSkippedForward = false;
        }

        /**
         * Cuts only the current delay; a WaitForPositionAction still waits for the player.
         */
        public void skipForward()
        {
            mNextActionDelay = 0.0f;

            mSkippedForward = true;
        }

        @Override
        public void act(float delta)
        {
            super.act(delta);

            // Pausing hides the skip button and video link; after unpausing they return if the
            // flags still ask for them, because the script item that raised the flag has already
            // run.
            if (mGame.isPaused())
            {
                if (mSkipButton.isVisible())
                {
                    mSkipButton.hide();
                }

                if (mVideoLinkTable != null)
                {
                    hideVideoLink();
                }
            }
            else if (!mGame.isPaused())
            {
                if (mShowSkipButton && !mSkipButton.isVisible())
                {
                    mSkipButton.show();
                }

                if (mShowVideoLinkButton && mVideoLinkTable == null)
                {
                    showVideoLink();
                }
            }

            // Dimming the fullscreen text and returning here freezes both the script and the
            // animation-speed updates while paused.
            if (mGame.isPaused())
            {
                mFullscreenTable.setColor(1.0f, 1.0f, 1.0f, 0.25f);

                return;
            }

            mFullscreenTable.setColor(1.0f, 1.0f, 1.0f, 1.0f);

            updateAnimations(delta);

            if (mScriptIndex == mScript.length)
            {
                return;
            }

            // A running delay uses up the frame; the next item runs on the first frame after the
            // count has reached zero or below.
            if (mNextActionDelay > 0.0f)
            {
                mNextActionDelay -= delta;

                return;
            }

            // Checked after the delay, so a delay still running ends before the hold starts.
            if (mChooseControlsScreen.isVisible())
            {
                // hold off when the user chooses the control scheme
                return;
            }

            // One item is handled per frame; every branch falls through to the increment at the
            // end unless it returns early.
            final Object itemRef = mScript[mScriptIndex];

            if (itemRef instanceof DelayAction)
            {
                DelayAction item = (DelayAction)itemRef;

                mNextActionDelay = item.seconds;
            }
            else if (itemRef instanceof TextAction)
            {
                final TextAction item = (TextAction)itemRef;

                showText(item.text);
            }
            else if (itemRef instanceof FullscreenTextAction)
            {
                final FullscreenTextAction item = (FullscreenTextAction)itemRef;

                // Fades out, swaps the text and fades in, 0.45 s each way normally or 0.15 s each
                // way right after a skip.
                mFullscreenTextLabel.clearActions();

                mFullscreenTextLabel.addAction(sequence(parallel(fadeOut((mSkippedForward ? 1 : 3) * 0.15f)),
                        run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mFullscreenTextLabel.setText(item.text);
                            }
                        }),
                        parallel(fadeIn((mSkippedForward ? 1 : 3) * 0.15f))));

                mSkippedForward = false;
            }
            else if (itemRef instanceof HintTextAction)
            {
                final HintTextAction item = (HintTextAction)itemRef;

                // Same fade-swap-fade as the fullscreen label, always at 0.15 s each way.
                mHintTextLabel.clearActions();

                mHintTextLabel.addAction(sequence(parallel(fadeOut(0.15f)),
                                                  run(new Runnable()
                                                  {
                                                       @Override
                                                       public void run()
                                                       {
                                                           mHintTextLabel.setText(item.text);
                                                       }
                                                  }),
                                                  parallel(fadeIn(0.15f))));

                mSkippedForward = false;
            }
            else if (itemRef instanceof HandAction)
            {
                HandAction item = (HandAction)itemRef;

                // Slides the hands in only when track 0 is empty, so a HandAction while they are
                // already shown just switches the looped animation.
                if (item.animationName != null)
                {
                    if (!mHands.hasAnimation(0))
                    {
                        // The group jumps half a stage height down, then fades in while rising
                        // back to y 0 over 0.3 s.
                        mHandGroup.addAction(sequence(moveTo(0.0f, -mUiStage.getHeight() / 2.0f),
                                                      parallel(fadeIn(0.15f),
                                                                Actions.moveBy(0.0f,
                                                                        mUiStage.getHeight() / 2.0f,
                                                                0.3f,
                                                                Interpolation.pow2))));
                    }

                    mHands.startAnimation(item.animationName, 0, true);
                }
                else
                {
                    // Fades out while dropping half a stage height; clearing the tracks at once
                    // means the next named HandAction slides the hands in again.
                    mHandGroup.addAction(sequence(parallel(fadeOut(0.15f),
                                         Actions.moveBy(0.0f, -mUiStage.getHeight() / 2.0f, 0.3f, Interpolation.pow2))));

                    mHands.reset();
                }
            }
            else if (itemRef instanceof DeviceAction)
            {
                DeviceAction item = (DeviceAction)itemRef;

                if (item.animationName != null)
                {
                    if (!mDevice.hasAnimation(0))
                    {
                        // Starts half a stage height below the shared anchor (y = 240 - 360 = -120
                        // on a 720-high stage) and rises back to the anchor.
                        mDevice.addAction(sequence(moveTo(mUiStage.getWidth() / 2.0f + mUiStage.getWidth() / 5.0f,
                                mUiStage.getHeight() / 2.0f  - mUiStage.getHeight() / 6.0f - mUiStage.getHeight() / 2.0f),
                                parallel(fadeIn(0.15f),
                                        Actions.moveBy(0.0f,
                                               mUiStage.getHeight() / 2.0f,
                                               0.3f,
                                               Interpolation.pow2))));
                    }

                    mDevice.startAnimation(item.animationName, 0, true);
                }
                else
                {
                    mDevice.addAction(sequence(parallel(fadeOut(0.15f),
                            Actions.moveBy(0.0f, -mUiStage.getHeight() / 2.0f, 0.3f, Interpolation.pow2))));

                    mDevice.reset();
                }
            }
            else if (itemRef instanceof SpeedometerAction)
            {
                SpeedometerAction item = (SpeedometerAction)itemRef;

                // Restarting the speedometer timer as it appears gives the motion sensor 15 s from
                // this point before the no-sensor dialog.
                if (item.visible)
                {
                    mSpeedometer.addAction(fadeIn(0.15f));
                    mSpeedometer.reset();
                }
                else
                {
                    mSpeedometer.addAction(fadeOut(0.15f));
                }
            }
            else if (itemRef instanceof SpotlightAction)
            {
                SpotlightAction item = (SpotlightAction)itemRef;

                // Eases colour alpha to item.alpha over item.delay seconds; since alpha also
                // drives the radius, SpotlightAction(1, 2) widens the light over 2 s.
                mSpotlight.clearActions();
                mSpotlight.addAction(alpha(item.alpha, item.delay));
            }
            else if (itemRef instanceof WaitForPositionAction)
            {
                WaitForPositionAction item = (WaitForPositionAction)itemRef;

                // Returning keeps mScriptIndex on this item, so it is checked again each frame
                // until player x - 190 reaches the position; 680 needs x 870.
                if (mGame.player().getX() - 190.0f < item.position)
                {
                    return;
                }
            }
            else if (itemRef instanceof InhibitMovementAction)
            {
                InhibitMovementAction item = (InhibitMovementAction)itemRef;

                mGame.player().inhibitMovemement = item.inhibit;
            }
            else if (itemRef instanceof InhibitJumpingAction)
            {
                InhibitJumpingAction item = (InhibitJumpingAction)itemRef;

                mInhibitJumping = item.inhibit;
            }
            else if (itemRef instanceof AllowSkipAction)
            {
                AllowSkipAction item = (AllowSkipAction)itemRef;

                // The flag is kept as well as acted on, so act() can restore the button after a
                // pause.
                mShowSkipButton = item.allow;
                if (item.allow)
                {
                    mSkipButton.show();
                }
                else
                {
                    mSkipButton.hide();
                }
            }
            else if (itemRef instanceof ChooseControlsAction)
            {
                // The reader then holds at the visibility check above until the screen's tap
                // choice closes it.
                mChooseControlsScreen.show();
            }
            else if (itemRef instanceof SkipToEndIfUsingTouchControls)
            {
                // Reads the choice just saved by the choice screen: touch controls jump to the
                // closing part, tap controls mark the tap tutorial as seen and carry on.
                if (mPrefs.getBoolean("enableTouchControls", false))
                {
                    // Index length - 6 plus the increment at the end resumes at length - 5, the
                    // AllowSkipAction(true) before the outro text; the SpeedometerAction(false) at
                    // length - 6 is passed over.
                    mScriptIndex = mScript.length - SKIP_TO_END_OFFSET;
                }
                else
                {
                    mPrefs.putBoolean("seenTapControlsTutorial", true);
                    mPrefs.flush();
                }
            }
            else if (itemRef instanceof SkipToEndIfNoTouchSupport)
            {
                if (!PlatformUtil.getInstance().supportsTouch())
                {
                    // The same jump to the closing part, for devices without touch support, which
                    // never reach the choice screen.
                    mScriptIndex = mScript.length - SKIP_TO_END_OFFSET;
                }
            }
            else if (itemRef instanceof SkipIfNoTouchSupport)
            {
                SkipIfNoTouchSupport item = (SkipIfNoTouchSupport)itemRef;

                if (!PlatformUtil.getInstance().supportsTouch())
                {
                    // Adding actionsToSkip and then the usual increment skips exactly that many
                    // following items.
                    mScriptIndex += item.actionsToSkip;
                }
            }
            else if (itemRef instanceof QuitGameAction)
            {
                // Last item of the script; after the increment below mScriptIndex equals
                // mScript.length.
                mGame.didReachGoal();
            }
            else if (itemRef instanceof SetFeedbackMode)
            {
                SetFeedbackMode item = (SetFeedbackMode)itemRef;

                mFeedbackMode = item.mode;

                mHands.stopAnimation(1);
            }
            else if (itemRef instanceof ZoomCameraAction)
            {
                ZoomCameraAction item = (ZoomCameraAction)itemRef;

                mCameraController.clearActions();
                // Moves the camera actor's x to item.depth over item.delay seconds, replacing any
                // move still running.
                mCameraController.addAction(moveTo(item.depth, 0.0f, item.delay));
            }

            mScriptIndex++;
        }

        /**
         * Rewinds to the first item and clears delay, skip and feedback state; Tutorial.reset()
         * calls it after resetting the actors.
         */
        public void reset()
        {
            mScriptIndex = 0;

            mLastSeenRunTime = 0;
            mLastSeenJumpTime = 0;

            mNextActionDelay = 0.0f;
            mSkippedForward = false;

            mFeedbackMode = FeedbackMode.NONE;
        }

        private void updateAnimations(float delta)
        {
            long runTime = mGame.player().lastRunTime();
            long jumpTime = mGame.player().lastJumpTime();

            // Track 1 time scale follows the frame time each frame, delta * 60, so 1 at 60 fps and
            // 2 at 30 fps; running mode overrides the hands' value below.
            mHands.setAnimationSpeed(1, delta);
            mDevice.setAnimationSpeed(1, delta);

            if (mFeedbackMode == FeedbackMode.RUNNING)
            {
                // A non-zero run time within one second of now starts the looping pulse and is
                // remembered. The pulse then keeps going as long as the latest run time stays
                // within one second of now. Run times are compared with TimeUtils.nanoTime(), so
                // 1000000000 is one second.
                if (runTime != 0 && mLastSeenRunTime == 0
                    && TimeUtils.nanoTime() - runTime <= 1000000000)
                {
                    mHands.startAnimation("pulse", 1, true);

                    mLastSeenRunTime = runTime;
                }
                else if (TimeUtils.nanoTime() - runTime > 1000000000)
                {
                    mHands.stopAnimation(1);

                    mLastSeenRunTime = 0;
                }

                // Time scale becomes animationSpeed() / 2 * 60, e.g. a player animation speed of
                // 0.1 gives 3.
                mHands.setAnimationSpeed(1, mGame.player().animationSpeed() / 2.0f);
            }
            else if (mFeedbackMode == FeedbackMode.JUMPING)
            {
                // Any change in jump time, including the first one seen after entering this mode,
                // plays one non-looping pulse.
                if (jumpTime != mLastSeenJumpTime)
                {
                    mLastSeenJumpTime = jumpTime;

                    mHands.startAnimation("pulse", 1, false);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    static class Animation extends Actor
    {
        Game mGame;

        World mWorld;

        Level mLevel;

        float mDisplayDensity;

        /**
         * Level sprite the skeleton data comes from; looked up by name in the constructor.
         */
        public Level.Sprite sprite;

        Skeleton mSkeleton;

        SkeletonRenderer mSkeletonRenderer;

        SkeletonRendererDebug mSkeletonRendererDebug;

        AnimationState mAnimationState;

        /**
         * Builds a Spine skeleton and animation state from a level sprite; nothing plays until
         * startAnimation().
         */
        public Animation(Game game, World world, Level level, String animationName)
        {
            mGame = game;
            mWorld = world;
            mLevel = level;
            mDisplayDensity = Gdx.graphics.getDensity();

            sprite = mLevel.sprites.get(animationName);

            mSkeleton = new Skeleton(sprite.skeletonData);

            mSkeletonRenderer = new SkeletonRenderer();
            // Premultiplied alpha is why draw() multiplies the RGB by alpha before rendering.
            mSkeletonRenderer.setPremultipliedAlpha(true);

            mSkeletonRendererDebug = new SkeletonRendererDebug();

            AnimationStateData stateData = new AnimationStateData(sprite.skeletonData);

            mAnimationState = new AnimationState(stateData);
        }

        /**
         * Unknown animation names are ignored, leaving the track as it was.
         */
        public void startAnimation(String animationName, int track, boolean looping)
        {
            final com.esotericsoftware.spine.Animation animation = sprite.skeletonData.findAnimation(animationName);
            if (animation != null)
            {
                mAnimationState.setAnimation(track, animation, looping);
            }
        }

        /**
         * Clearing every track makes hasAnimation(0) false, which the script uses to decide
         * whether to slide the actor in.
         */
        public void reset()
        {
            mAnimationState.clearTracks();
        }

        /**
         * True only when the track has an entry holding an animation.
         */
        public boolean hasAnimation(int track)
        {
            if (mAnimationState.getCurrent(track) != null &&
                mAnimationState.getCurrent(track).getAnimation() != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public void stopAnimation(int track)
        {
            mAnimationState.clearTrack(track);
        }

        /**
         * Spine time scale is speed divided by 1/60, i.e. speed * 60; calls for an empty track do
         * nothing.
         */
        public void setAnimationSpeed(int track, float speed)
        {
            if (mAnimationState.getCurrent(track) != null)
            {
                mAnimationState.getCurrent(track).setTimeScale(speed / (1 / 60.0f));
            }
        }

        @Override
        public void act(float delta)
        {
            super.act(delta);

            // Advances the Spine state by the frame time and poses the skeleton; draw() only
            // places and renders it.
            mAnimationState.update(delta);
            mAnimationState.apply(mSkeleton);
        }

        @Override
        public void draw(Batch batch, float parentAlpha)
        {
            // Actor alpha times parent alpha tints the skeleton in premultiplied form, so fading
            // this actor or mHandGroup fades the skeleton.
            Color color = getColor();
            float alpha = color.a * parentAlpha;

            mSkeleton.getColor().set(color.r * alpha, color.g * alpha, color.b * alpha, alpha);

            mSkeleton.setX(getX());
            mSkeleton.setY(getY());

            // Root bone scale is 80 times the display density.
            mSkeleton.getRootBone().setScale(80.0f * mDisplayDensity);

            // World transforms are recomputed after the position and scale change, before
            // rendering.
            mSkeleton.updateWorldTransform();

            mSkeletonRenderer.draw(batch, mSkeleton);
        }
    }

    // ---------------------------------------------------------------------------------------------

    class Speedometer extends Table
    {
        /**
         * Ten dots; for strength s, dots with index below 10 * s are filled, e.g. 0.45 fills
         * indices 0 to 4.
         */
        private static final int DOTS = 10;

        Image[] mImages = new Image[DOTS];

        Image mHollowImage;

        Image mFilledImage;

        float mDisplayDensity;

        Game mGame;

        /**
         * Fill colour while strength is 0.7 or below.
         */
        Color mBaseColor = new Color(0.85f, 0.62f, 0.2f, 1.0f);

        /**
         * Fill colour once strength exceeds 0.7.
         */
        Color mGoodColor = new Color(0.25f, 0.82f, 0.46f, 1.0f);

        /**
         * Start of the no-motion timeout; set on construction and by reset().
         */
        long mStartTimeMillis;

        public Speedometer(Game game, GameSkin skin)
        {
            mGame = game;

            mDisplayDensity = Gdx.graphics.getDensity();

            mHollowImage = skin.createImage("indicator_notcompleted");
            mFilledImage = skin.createImage("indicator_completed");

            mStartTimeMillis = TimeUtils.millis();

            // Cells are 64 * density / 3 on each side, about 21 pixels at density 1.
            float density = mDisplayDensity / 3.0f;

            for (int i = 0; i < DOTS; ++i)
            {
                // Each dot starts with the hollow drawable and swaps drawables in act(); its
                // origin is centred on the image.
                Image image = new Image(mHollowImage.getDrawable());

                image.setOrigin(image.getWidth() / 2.0f, image.getHeight() / 2.0f);

                Cell cell = add(image);
                cell.width(64.0f * density).height(64.0f * density);

                mImages[i] = image;
            }
        }

        /**
         * Overrides Table.reset() without calling super, so the dot cells stay and only the
         * timeout restarts.
         */
        @Override
        public void reset()
        {
            mStartTimeMillis = TimeUtils.millis();
        }

        @Override
        public void act(float delta)
        {
            super.act(delta);

            GestureDetector gestureDetector = mGame.gestureDetector();

            if (gestureDetector == null)
            {
                return;
            }

            // Nothing updates until the speedometer is fully faded in, so the timeout check also
            // waits for that.
            if (getColor().a < 0.99f)
            {
                return;
            }

            if (!PlatformUtil.getInstance().supportsTouch())
            {
                return;
            }

            // Strength picks both the fill colour and how many dots are filled.
            float strength = gestureDetector.motionSignalStrength();

            final Color color;

            if (strength > 0.7f)
            {
                color = mGoodColor;
            }
            else
            {
                color = mBaseColor;
            }

            for (int i = 0; i < DOTS; ++i)
            {
                // With no motion data every dot is drawn hollow at half alpha.
                if (!gestureDetector.isReceivingMotionData())
                {
                    mImages[i].setDrawable(mHollowImage.getDrawable());
                    mImages[i].setColor(1.0f, 1.0f, 1.0f, 0.5f);
                }
                else if (i < DOTS * strength)
                {
                    mImages[i].setDrawable(mFilledImage.getDrawable());
                    mImages[i].setColor(color);
                }
                else
                {
                    mImages[i].setDrawable(mHollowImage.getDrawable());
                    mImages[i].setColor(1.0f, 1.0f, 1.0f, 1.0f);
                }
            }

            // More than 15000 ms after the last reset with no motion data, the tutorial closes,
            // touch controls are switched on in the preferences and a dialog is shown.
            if (!gestureDetector.isReceivingMotionData()
                && TimeUtils.millis() > mStartTimeMillis + 15000)
            {
                // Once close() has faded this table below 0.99 alpha, the alpha check near the top
                // returns early, so this block does not run again.
                close();

                mPrefs.putBoolean("enableTouchControls", true);
                mPrefs.flush();

                MessageDialog messageDialog = new MessageDialog(mUiStage,
                                                                mSkin,
                                                                __("noSensor"),
                                                                __("ok"),
                                                                1.0f,
                                                                new MessageDialog.Listener()
                {
                    @Override
                    public void acknowledged()
                    {
                        // Acknowledging the dialog calls didReachGoal on the game.
                        mGame.didReachGoal();
                    }
                });
                messageDialog.addSecondaryButton(__("feedback"), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Opens a URI through Gdx.net, then calls didReachGoal as the main button
                        // does.
                        Gdx.net.openURI("http://game.example/feedback");

                        mGame.didReachGoal();
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    class CameraController extends Actor
    {
        @Override
        public void act(float delta)
        {
            super.act(delta);

            // Each frame hands its x, set by reset() and moved by ZoomCameraAction, to the game as
            // the tutorial camera distance.
            mGame.setTutorialCameraDistance(getX());
        }
    }

    // ---------------------------------------------------------------------------------------------

    class Spotlight extends Actor
    {
        Texture mTexture;

        /**
         * Own camera, created on the first draw from the stage size at that moment and centred on
         * the origin.
         */
        Camera mCamera;

        float mDisplayDensity;

        public Spotlight(Texture texture)
        {
            mTexture = texture;

            mDisplayDensity = Gdx.graphics.getDensity();

            mTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            mTexture.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
        }

        @Override
        public void draw(Batch batch, float parentAlpha)
        {
            // Colour alpha sets the radius: radius = alpha * 0.4 * stage height, with alpha
            // floored at 0.0001; on a 720-high stage alpha 1 gives 288.
            float radius = Math.max(0.0001f, getColor().a * parentAlpha) * getStage().getHeight() * 0.4f;
            float left = getX() - radius;
            float bottom = getY() - radius;
            float right = getX() + radius;
            float top = getY() + radius;
            float width = right - left;

            // UVs map the square from (left, bottom) with side width onto the texture's 0..1 range
            // and stretch past it across the stage, where clamp-to-edge repeats the border texels.
            // E.g. 1280x720 with the spotlight at (400, 360) and alpha 1: left 112, width 576, u =
            // -0.19, u2 = 2.03, v = -0.125, v2 = 1.125.
            float scale = 1.0f / width;

            float u = -left * scale;
            float v = -bottom * scale;
            float u2 = ((getStage().getWidth() - right) * scale) + 1.0f;
            float v2 = ((getStage().getHeight() - top) * scale) + 1.0f;

            if (mCamera == null)
            {
                mCamera = new OrthographicCamera(getStage().getWidth(), getStage().getHeight());
                mCamera.update();
            }

            // Overlay alpha is 1 - a / 2.2: 1 at a = 0, about 0.55 at a = 1, and 0 from 2.2 up, so
            // SpotlightAction(4, 2) both widens the circle and fades the overlay away.
            batch.setColor(1.0f, 1.0f, 1.0f, Math.max(0.0f, 1.0f - getColor().a / 2.2f));

            batch.enableBlending();

            // Draws in its own camera's space, where the stage spans -W/2..W/2 and -H/2..H/2,
            // hence the offsets passed below.
            batch.setProjectionMatrix(mCamera.combined);

            batch.draw(mTexture,
                    -getStage().getWidth() / 2.0f, // x
                    -getStage().getHeight() / 2.0f, // y
                    getStage().getWidth(), // width
                    getStage().getHeight(), // height
                    u,
                    v,
                    u2,
                    v2);
        }

        @Override
        public void act(float delta)
        {
            super.act(delta);

            // Aims at the player's view x plus a twentieth of the stage width.
            float targetX = mGame.actorPositionInViewCoords(mGame.player()).x + mUiStage.getWidth() / 20.0f;

            // Covers 6% of the remaining gap each frame: from x 100 toward 300 it moves to 112,
            // then about 123.3.
            setPosition(getX() + (targetX - getX()) * 0.06f, getY());
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static class ChooseControlsScreen
    {
        Stage mStage;

        /**
         * Left-side hands, looping the "run" animation while shown.
         */
        Animation mTapControls;

        /**
         * Right-side hands, looping the "touchcontrol" animation while shown.
         */
        Animation mTouchControls;

        /**
         * True from show() until hide(); ScriptReader holds the script while it is true.
         */
        boolean mVisible;

        /**
         * Non-null only while shown; hide() removes and nulls it.
         */
        InputListener mInputListener;

        Preferences mPrefs;

        float mDisplayDensity;

        Label mTitle;

        Label mHint;

        Label mTouchControlsLabel;

        Label mTapControlsLabel;

        public ChooseControlsScreen(Stage uiStage,
                                    GameSkin skin,
                                    Game game,
                                    World world,
                                    Level level)
        {
            mDisplayDensity = Gdx.graphics.getDensity();

            mStage = uiStage;

            mVisible = false;

            mPrefs = App.getPreferences();

            if (Gdx.app.getType() == ApplicationType.iOS)
            {
                mTapControls = new Animation(game, world, level, "tutorial_hands_ios");
                mTouchControls = new Animation(game, world, level, "tutorial_hands_ios");
            }
            else
            {
                mTapControls = new Animation(game, world, level, "tutorial_hands");
                mTouchControls = new Animation(game, world, level, "tutorial_hands");
            }

            mTitle = new Label("", skin);
            mTitle.setWrap(true);

            mHint = new Label("", skin);
            mHint.setWrap(true);
            mHint.setFontScale(skin.getFontScale() * 0.7f);

            mTouchControlsLabel = new Label("", skin);
            mTapControlsLabel = new Label("", skin);

            // reset() calls hide() before anything is on the stage; the null check in hide()
            // covers the listener not existing yet.
            reset();
        }

        public void show()
        {
            mStage.addActor(mTapControls);
            mStage.addActor(mTouchControls);

            mVisible = true;

            mTapControls.clearActions();
            mTouchControls.clearActions();

            // Each hand starts half a stage width outside its final spot, the left one to the left
            // and the right one to the right, and both slide in over 0.3 s to the quarter and
            // three-quarter marks.
            mTapControls.setPosition(mStage.getWidth() / 4.0f - mTapControls.getWidth() / 2.0f - mStage.getWidth() / 2.0f,
                                     mStage.getHeight() / 2.0f - mTapControls.getHeight() / 2.0f);
            mTouchControls.setPosition(mStage.getWidth() * 3.0f / 4.0f - mTouchControls.getWidth() / 2.0f + mStage.getWidth() / 2.0f,
                                     mStage.getHeight() / 2.0f - mTouchControls.getHeight() / 2.0f);

            mTapControls.addAction(moveTo(mStage.getWidth() / 4.0f - mTapControls.getWidth() / 2.0f,
                                          mStage.getHeight() / 2.0f - mTapControls.getHeight() / 2.0f,
                                          0.3f,
                                          Interpolation.pow2));
            mTouchControls.addAction(moveTo(mStage.getWidth() * 3.0f / 4.0f - mTouchControls.getWidth() / 2.0f,
                                            mStage.getHeight() / 2.0f - mTouchControls.getHeight() / 2.0f,
                                            0.3f,
                                            Interpolation.pow2));

            mTapControls.startAnimation("run", 0, true);
            mTouchControls.startAnimation("touchcontrol", 0, true);

            // Title near the top, hint near the bottom and the two choice labels at a quarter
            // height under their hands, each fading in from alpha 0.
            mStage.addActor(mTitle);
            mTitle.clearActions();
            mTitle.setText(__("chooseYourControls"));
            mTitle.addAction(sequence(parallel(fadeIn(0.3f))));
            mTitle.setAlignment(Align.center);
            mTitle.setPosition(mStage.getWidth() / 2.0f - mTitle.getWidth() / 2.0f,
                    mStage.getHeight() - mStage.getHeight() / 8.0f);
            mTitle.addAction(sequence(alpha(0.0f), fadeIn(0.3f)));

            mStage.addActor(mHint);
            mHint.clearActions();
            mHint.setText(__("youCanChange"));
            mHint.addAction(sequence(parallel(fadeIn(0.15f))));
            mHint.setAlignment(Align.center);
            mHint.setPosition(mStage.getWidth() / 2.0f - mHint.getWidth() / 2.0f,
                    mStage.getHeight() / 8.0f);
            mHint.addAction(sequence(alpha(0.0f), fadeIn(0.3f)));

            mStage.addActor(mTapControlsLabel);
            mTapControlsLabel.clearActions();
            mTapControlsLabel.setText(__("tapControls"));
            mTapControlsLabel.addAction(sequence(parallel(fadeIn(0.15f))));
            mTapControlsLabel.setAlignment(Align.center);
            mTapControlsLabel.setPosition(mStage.getWidth() / 4.0f - mTapControlsLabel.getWidth() / 2.0f,
                    mStage.getHeight() / 4.0f);
            mTapControlsLabel.addAction(sequence(alpha(0.0f), fadeIn(0.3f)));

            mStage.addActor(mTouchControlsLabel);
            mTouchControlsLabel.clearActions();
            mTouchControlsLabel.setText(__("touchControls"));
            mTouchControlsLabel.addAction(sequence(parallel(fadeIn(0.15f))));
            mTouchControlsLabel.setAlignment(Align.center);
            mTouchControlsLabel.setPosition(mStage.getWidth() * 3.0f / 4.0f - mTouchControlsLabel.getWidth() / 2.0f,
                    mStage.getHeight() / 4.0f);
            mTouchControlsLabel.addAction(sequence(alpha(0.0f), fadeIn(0.3f)));

            // The listener is on the whole stage, so any first-pointer touch makes the choice: the
            // left half picks tap controls and the right half touch controls, each saved and
            // flushed at once.
            mStage.addListener(mInputListener = new InputListener()
            {
                @Override
                public boolean touchDown(InputEvent event,
                                         float x,
                                         float y,
                                         int pointer,
                                         int button)
                {
                    if (event.isHandled())
                    {
                        return false;
                    }

                    // Only the first pointer counts.
                    if (pointer > 0)
                    {
                        return false;
                    }

                    if (x < mStage.getWidth() / 2.0f)
                    {
                        mPrefs.putBoolean("enableTouchControls", false);
                        mPrefs.flush();

                        // close() hides the screen, which clears mVisible so the script continues,
                        // and removes this listener.
                        close();

                        return true;
                    }
                    else
                    {
                        mPrefs.putBoolean("enableTouchControls", true);
                        mPrefs.flush();

                        close();

                        return true;
                    }
                }
            });
        }

        /**
         * Slides both hands back out the way they came and removes them, and fades out and removes
         * the four labels.
         */
        public void hide()
        {
            mVisible = false;

            mTapControls.clearActions();
            mTouchControls.clearActions();

            mTapControls.addAction(sequence(moveTo(mStage.getWidth() / 4.0f - mTapControls.getWidth() / 2.0f - mStage.getWidth() / 2.0f,
                                                   mStage.getHeight() / 2.0f - mTapControls.getHeight() / 2.0f,
                                                   0.3f,
                                                   Interpolation.pow2),
                                            removeActor()));
            mTouchControls.addAction(sequence(moveTo(mStage.getWidth() * 3.0f / 4.0f - mTouchControls.getWidth() / 2.0f + mStage.getWidth() / 2.0f,
                                                     mStage.getHeight() / 2.0f - mTouchControls.getHeight() / 2.0f,
                                                     0.3f,
                                                     Interpolation.pow2),
                    removeActor()));

            mTitle.addAction(sequence(fadeOut(0.3f), removeActor()));
            mHint.addAction(sequence(fadeOut(0.15f), removeActor()));
            mTapControlsLabel.addAction(sequence(fadeOut(0.15f), removeActor()));
            mTouchControlsLabel.addAction(sequence(fadeOut(0.15f), removeActor()));

            if (mInputListener != null)
            {
                mStage.removeListener(mInputListener);
                mInputListener = null;
            }
        }

        /**
         * Returns the screen to hidden; the Tutorial constructor and Tutorial.reset() both reach
         * this path.
         */
        public void reset()
        {
            hide();
        }

        public boolean isVisible()
        {
            return mVisible;
        }

        /**
         * Same as hide(); Tutorial.close() and the choice listener use it.
         */
        public void close()
        {
            hide();
        }
    }

    // ---------------------------------------------------------------------------------------------

    public class SkipButton
    {
        Button mButton;

        float mDisplayDensity;

        Stage mStage;

        /**
         * Registered with Controllers in the constructor; close() removes it.
         */
        ControllerListener mControllerListener;

        /**
         * Stays false on devices without touch support because show() returns before setting it,
         * so neither tap nor controller skip does anything there.
         */
        boolean mVisible;

        /**
         * X of the shown position; the hidden position is 64 * density further right.
         */
        float mPositionX;

        public SkipButton(Stage stage)
        {
            mDisplayDensity = Gdx.graphics.getDensity();

            mStage = stage;

            mButton = mSkin.createCrystalIconButton("button_forward",
                                                    false,
                                                    32.0f * mDisplayDensity,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Taps only skip while the button counts as shown and the game is not
                            // paused.
                            if (SkipButton.this.isVisible() && !mGame.isPaused())
                            {
                                mScriptReader.skipForward();
                            }
                        }
                    });

            Controllers.addListener(mControllerListener = new ControllerAdapter()
            {
                @Override
                public boolean buttonDown(Controller controller, int buttonCode)
                {
                    if (SkipButton.this.isVisible() && !mGame.isPaused())
                    {
                        // Only controller button A skips; any other button returns false.
                        if (ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.A)
                        {
                            mScriptReader.skipForward();

                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            });

            final float marginX = GameSkin.MARGIN_X * mDisplayDensity;
            final float marginY = GameSkin.MARGIN_Y * mDisplayDensity;

            // Places the button near the top-right inside the skin margins, at x = W - marginX -
            // buttonWidth + 32 * density.
            mButton.setX(mUiStage.getWidth() - marginX - (mButton.getWidth() - 64.0f * mDisplayDensity) - 32.0f * mDisplayDensity);
            mButton.setY(mUiStage.getHeight() - marginY - 32.0f * mDisplayDensity);
            mButton.setColor(1.0f, 1.0f, 1.0f, 0.0f);

            mVisible = false;

            mPositionX = mButton.getX();

            mStage.addActor(mButton);

            // Starts hidden and off to the right, so the first show() slides it in.
            hide();
        }

        public void show()
        {
            if (!PlatformUtil.getInstance().supportsTouch())
            {
                return;
            }

            mVisible = true;

            // Fades in while sliding back to mPositionX over 0.15 s.
            mButton.addAction(sequence(parallel(fadeIn(0.15f), moveTo(mPositionX, mButton.getY(), 0.15f))));
        }

        public void hide()
        {
            if (!PlatformUtil.getInstance().supportsTouch())
            {
                return;
            }

            mVisible = false;

            // Fades out while sliding 64 * density to the right over 0.15 s.
            mButton.addAction(sequence(parallel(fadeOut(0.15f), moveTo(mPositionX + 64.0f * mDisplayDensity, mButton.getY(), 0.15f))));
        }

        public boolean isVisible()
        {
            return mVisible;
        }

        public void close()
        {
            // Unlike hide(), this runs on every device and removes the button from its stage after
            // the fade.
            mButton.addAction(sequence(fadeOut(0.15f), removeActor()));
            mVisible = false;

            Controllers.removeListener(mControllerListener);
        }
    }
}
