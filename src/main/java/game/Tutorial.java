/*
 * Runs a scripted tutorial on top of a running PlayScreen. The steps array is a flat list of small
 * step objects. The StepRunner actor on the UI stage walks it one entry per frame. Each entry
 * either changes text, hand animations, vignette, indicator dots or player flags, or holds
 * progress until a delay ends, the player passes a world x, or the control-choice overlay closes.
 * The constructor builds every actor, places them on the two stages, installs a touch listener and
 * the forward button, then calls restart to set positions, alphas and the runner index. stop fades
 * out and removes those actors and detaches the listeners; restart only resets state and never
 * re-adds actors. The "enableTouchControls" preference is shared by the overlay, the timeout
 * dialog and the step checks.
 */
package game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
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

import app.Gdx;
import app.PlatformInfo;
import app.Preferences;
import app.assets.Localizer;
import app.ui.GamepadMapper;
import app.ui.MessageDialog;
import app.ui.UiSkin;
import files.FileHandle;
import graphics.Camera;
import graphics.ScreenCamera;
import graphics.Texture;
import input.DeviceInfo;
import input.InputAdapter;
import input.InputHandler;
import input.InputManager;
import math.Interpolation;
import scene.Animation;
import scene.AnimationController;
import scene.AnimationState;
import scene.AnimationStateData;
import scene.Skeleton;
import scene.SkeletonRenderer;
import services.PlatformServices;
import util.Clock;

public class Tutorial {
	/**
	 * Pairs a texture with an atlas file handle.
	 */
	public static class TutorialAssets {
		public Texture texture;
		public FileHandle atlas;
	}

	/**
	 * Each frame copies this actor's own x into the game's camera offset, so moving the actor with
	 * an action (MoveStep) animates the camera offset.
	 */
	class PlayerSyncActor extends Actor {
		@Override
		public void act(float time) {
			super.act(time);

			game.setCameraOffset(getX());
		}
	}

	/**
	 * Skeleton-animated actor: act advances the animation controller and poses the skeleton, and
	 * draw places the skeleton at the actor's x/y and renders it tinted by the actor color.
	 */
	static class HandAnimation extends Actor {
		Skeleton skeleton;
		SkeletonRenderer skeletonRenderer;
		AnimationStateData bounds;
		AnimationController animationState;
		PlayScreen game;
		LevelData resources;
		/**
		 * Holds the screen density, not elapsed time; draw multiplies it by 80 to get the
		 * root-bone scale.
		 */
		float time;
		public LevelData.ItemAsset animationData;
		World world;

		public HandAnimation(PlayScreen game, World world, LevelData resources, String type) {
			this.game = game;
			this.world = world;
			this.resources = resources;
			this.time = Gdx.graphics.getDensity();

			// Looks up the item definition by the given type key; its atlas feeds both the
			// skeleton and the animation state.
			this.animationData = resources.itemDefs.get(type);

			skeleton = new Skeleton(animationData.atlas);
			skeletonRenderer = new SkeletonRenderer();
			skeletonRenderer.setPremultipliedAlpha(true);

			bounds = new AnimationStateData();

			AnimationState state = new AnimationState(animationData.atlas);
			animationState = new AnimationController(state);
		}

		/**
		 * True only when the track has an entry and that entry has an animation; StepRunner uses
		 * this to decide whether the hand still needs its slide-in before a new animation starts.
		 */
		public boolean isTrackActive(int index) {
			AnimationController.Track track = animationState.getCurrent(index);
			return track != null && track.getAnimation() != null;
		}

		/**
		 * Despite the name, this sets the time scale of the track's current entry, not its time.
		 * Example: a dt of 0.0333 s gives a scale of 2.0, and a dt of one 60 fps frame gives 1.0.
		 * Does nothing when the track is empty.
		 */
		public void setTrackTime(int track, float time) {
			if (animationState.getCurrent(track) != null) {
				// Converts seconds into 60 fps frame units
				animationState.getCurrent(track).setTimeScale(time / 0.016666668f);
			}
		}

		/**
		 * Unknown animation names are ignored silently, leaving the track as it was.
		 */
		public void playAnimation(String name, int track, boolean loop) {
			Animation animation = animationData.atlas.findAnimation(name);
			if (animation != null) {
				animationState.setAnimation(track, animation, loop);
			}
		}

		public void clearTrack(int track) {
			animationState.clearTrack(track);
		}

		/**
		 * Update must come before apply so the pose drawn this frame reflects this frame's time.
		 */
		@Override
		public void act(float time) {
			super.act(time);

			animationState.update(time);
			animationState.apply(skeleton);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Premultiplies RGB by alpha to match the renderer's premultiplied-alpha mode.
			// Example: white at actor alpha 0.5 and parent alpha 1 becomes (0.5, 0.5, 0.5, 0.5).
			Color color = getColor();
			float alpha = color.a * parentAlpha;
			skeleton.getColor().set(color.r * alpha, color.g * alpha, color.b * alpha, alpha);

			skeleton.setX(getX());
			skeleton.setY(getY());
			// Example: a density of 2 gives a root scale of 160.
			skeleton.getRootBone().setScale(time * 80);
			skeleton.updateWorldTransform();

			skeletonRenderer.draw(batch, skeleton);
		}

		/**
		 * Clears every track, so isTrackActive(0) turns false and the next hand step plays the
		 * slide-in again.
		 */
		public void reset() {
			animationState.clearTracks();
		}
	}

	/**
	 * Row of ten dots that shows the tilt reported by the game's MotionDetector. If the detector
	 * never triggers within 15 s of the last reset, it stops the tutorial, switches to touch
	 * controls and shows a dialog.
	 */
	class IndicatorRow extends com.badlogic.gdx.scenes.scene2d.ui.Table {
		Color warningColor = new Color(0.85f, 0.62f, 0.2f, 1.0f);
		Color completeColor = new Color(0.25f, 0.82f, 0.46f, 1.0f);
		Image fullIndicator, emptyIndicator;
		/**
		 * The loops in the constructor and act assume exactly ten entries.
		 */
		Image[] dots = new Image[10];
		PlayScreen game;
		long startTime;
		float scale;

		public IndicatorRow(PlayScreen game, UiSkin assets) {
			this.game = game;
			scale = Gdx.graphics.getDensity();

			// These two images only supply drawables for the dots and are never added to the
			// table.
			emptyIndicator = assets.createImage("indicator_notcompleted");
			fullIndicator = assets.createImage("indicator_completed");
			// Baseline for the 15-second no-sensor timeout; reset() moves it to the current time.
			startTime = Clock.millis();

			for (int i = 0; i < 10; i++) {
				Image img = new Image(emptyIndicator.getDrawable());
				img.setOrigin(img.getWidth() / 2, img.getHeight() / 2);
				Cell cell = add(img);
				// Each dot is 64 * density / 3 pixels square; for example, a density of 3 gives 64
				// px.
				cell.width(64 * (scale / 3)).height(64 * (scale / 3));

				dots[i] = img;
			}
		}

		@Override
		public void act(float time) {
			super.act(time);

			// The dots update and the timeout is checked only while a detector exists, the row is
			// fully faded in (alpha at least 0.99) and the platform has a motion sensor.
			MotionDetector detector = game.getControls();
			if (detector == null) return;

			if (getColor().a < 0.99f) return;

			if (!PlatformServices.get().hasMotionSensor()) return;

			float tilt = detector.getTilt();

			Color color = warningColor;
			// The threshold is strict: a tilt of exactly 0.7 still uses warningColor.
			if (tilt > 0.7f) color = completeColor;

			// Untriggered: every dot is empty at half alpha. Triggered: dots with i < 10 * tilt
			// are filled. Example: tilt 0.35 gives 3.5, so dots 0 to 3 are filled and the other
			// six are empty at full alpha.
			for (int i = 0; i < 10; i++) {
				if (!detector.isTriggered()) {
					dots[i].setDrawable(emptyIndicator.getDrawable());
					dots[i].setColor(1, 1, 1, 0.5f);
				} else if (i < 10 * tilt) {
					dots[i].setDrawable(fullIndicator.getDrawable());
					dots[i].setColor(color);
				} else {
					dots[i].setDrawable(emptyIndicator.getDrawable());
					dots[i].setColor(1, 1, 1, 1);
				}
			}

			// stop() fades this row, so once its alpha falls below 0.99 the early return above
			// keeps the dialog from being built a second time.
			if (!detector.isTriggered() && Clock.millis() > startTime + 15000) {
				stop();

				// Persists the switch to touch controls before the dialog appears.
				settings.putBoolean("enableTouchControls", true);
				settings.flush();

				MessageDialog dialog = new MessageDialog(stage, assets, Localizer.translate("noSensor"), Localizer.translate("ok"),
						1, new MessageDialog.DismissCallback() {
					@Override
					public void onClose() {
						game.finishLevel();
					}
				});

				// Both the close callback and this extra button end the level, so each path out of
				// the dialog calls finishLevel.
				dialog.addButton(Localizer.translate("feedback"), new Runnable() {
					@Override
					public void run() {
						Gdx.net.openURI("http://game.example/feedback");
						game.finishLevel();
					}
				});
			}
		}

		/**
		 * Called when ArrowVisibleStep shows the row and on restart, which restarts the 15 s
		 * countdown.
		 */
		@Override
		public void reset() {
			startTime = Clock.millis();
		}
	}

	/**
	 * Text for the centered message label; an empty string clears it with the same fade.
	 */
	class MessageStep {
		public MessageStep(String text) {
			this.text = text;
		}

		public String text;
	}

	/**
	 * Text for the subtitle label shown at mid-stage.
	 */
	class BottomTextStep {
		public BottomTextStep(String text) {
			this.text = text;
		}

		public String text;
	}

	/**
	 * Text for the caption label inside labelTable.
	 */
	class CaptionStep {
		public CaptionStep(String text) {
			this.text = text;
		}

		public String text;
	}

	/**
	 * Only records touchPaused and slides the forward button in or out; it does not pause the
	 * game.
	 */
	class PauseStep {
		public PauseStep(boolean pause) {
			this.paused = pause;
		}

		public boolean paused;
	}

	/**
	 * Animation name for tapHand; null slides the hand group away and clears its tracks.
	 */
	class HandStep {
		public HandStep(String name) {
			this.text = name;
		}

		public String text;
	}

	/**
	 * Target vignette alpha and fade duration in seconds. Values above 1 are used on purpose,
	 * because VignetteActor reads alpha as a radius factor as well as a tint.
	 */
	class AlphaStep {
		public AlphaStep(float alpha, float duration) {
			this.alpha = alpha;
			this.duration = duration;
		}

		public float alpha;
		public float duration;
	}

	/**
	 * The runner stays on this step while the player's x minus 190 is below x.
	 */
	class WaitForPositionStep {
		public WaitForPositionStep(float x) {
			this.x = x;
		}

		public float x;
	}

	class DelayStep {
		public float seconds;

		public DelayStep(float seconds) {
			this.seconds = seconds;
		}
	}

	/**
	 * Fades the indicator row in (and restarts its timeout) or fades it out.
	 */
	class ArrowVisibleStep {
		public boolean visible;

		public ArrowVisibleStep(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * Animation name for turnHand; null slides it down and clears its tracks.
	 */
	class TurnDeviceStep {
		public TurnDeviceStep(String text) {
			this.text = text;
		}

		public String text;
	}

	/**
	 * Switches how updateHands drives the pulse track of tapHand.
	 */
	class StateStep {
		public StateStep(PlayerState state) {
			this.state = state;
		}

		public PlayerState state;
	}

	/**
	 * The stored flag is written straight into the player's frozen field.
	 */
	class PlayerFlagStep {
		public PlayerFlagStep(boolean visible) {
			this.playerVisible = visible;
		}

		public boolean playerVisible;
	}

	class ShowControlChoiceStep {}
	/**
	 * Sets waitingForTouch, which turns stray touches into a reminder message.
	 */
	class ControlLockStep {
		public boolean locked;

		public ControlLockStep(boolean locked) {
			this.locked = locked;
		}
	}

	/**
	 * x is the target offset for playerSync and y is the move duration in seconds.
	 */
	class MoveStep {
		public MoveStep(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float x;
		public float y;
	}

	class SkipStep {
		/**
		 * When the device has no motion sensor, the runner skips this many following steps.
		 */
		public int count;

		public SkipStep(int count) {
			this.count = count;
		}
	}

	class SkipIfNoSensorStep {}

	class TapControlsCheckStep {}

	class EndStep {}

	/**
	 * NONE leaves the pulse track alone, RUNNING ties it to boosts, and JUMPING replays it on each
	 * flap.
	 */
	public enum PlayerState {
		NONE,
		RUNNING,
		JUMPING
	}

	/**
	 * Full-screen overlay that asks the player to pick a control scheme. A first-pointer tap on
	 * the left half stores enableTouchControls false; a tap on the right half stores true. While
	 * active is true, StepRunner does not advance.
	 */
	public static class ControlChoice {
		Stage stage;
		InputListener touchListener;
		Preferences settings;
		HandAnimation leftHand, rightHand;
		Label chooseLabel, changeLabel, touchLabel, tapLabel;
		float scale = Gdx.graphics.getDensity();

		boolean active;

		public ControlChoice(Stage stage, UiSkin assets, PlayScreen game, World world, LevelData resources) {
			this.stage = stage;
			active = false;
			settings = GameApp.getPrefs();

			// Both hands use the same asset set, chosen by platform.
			if (Gdx.Logger.getPlatform() == PlatformInfo.PlatformType.iOS) {
				leftHand = new HandAnimation(game, world, resources, "tutorial_hands_ios");
				rightHand = new HandAnimation(game, world, resources, "tutorial_hands_ios");

			} else {
				leftHand = new HandAnimation(game, world, resources, "tutorial_hands");
				rightHand = new HandAnimation(game, world, resources, "tutorial_hands");
			}

			chooseLabel = new Label("", assets);
			chooseLabel.setWrap(true);

			changeLabel = new Label("", assets);
			changeLabel.setWrap(true);
			changeLabel.setFontScale(assets.getFontScale() * 0.7f);

			touchLabel = new Label("", assets);
			tapLabel = new Label("", assets);

			// Starting hidden leaves active false and no listener attached.
			hide();
		}

		public void dismiss() {
			hideAll();
		}

		/**
		 * Clears pending actions first so a slide-in still running from show() cannot fight the
		 * exit slide. Each hand exits half a stage width further out; for example, with a stage
		 * width of 800 and a hand width of 100, the left hand ends at x -250 and the right at 950,
		 * and then both are removed.
		 */
		public void hideAll() {
			active = false;

			leftHand.clearActions();
			rightHand.clearActions();

			Interpolation transition = Interpolation.easeOut;
			leftHand.addAction(Actions.sequence(Actions.moveTo(stage.getWidth() / 4 - leftHand.getWidth() / 2 - stage.getWidth() / 2,
					stage.getHeight() / 2 - leftHand.getHeight() / 2, 0.3f, transition), Actions.removeActor()));
			rightHand.addAction(Actions.sequence(Actions.moveTo(stage.getWidth() * 3 / 4 - rightHand.getWidth() / 2 + stage.getWidth() / 2,
					stage.getHeight() / 2 - rightHand.getHeight() / 2, 0.3f, transition), Actions.removeActor()));

			chooseLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.3f)), Actions.removeActor()));
			changeLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f)), Actions.removeActor()));
			tapLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f)), Actions.removeActor()));
			touchLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f)), Actions.removeActor()));

			// Detaching the listener here keeps later stage touches from changing the preference
			// again.
			if (touchListener != null) {
				stage.removeListener(touchListener);
				touchListener = null;
			}
		}

		public boolean isActive() {
			return active;
		}

		public void hide() {
			hideAll();
		}

		/**
		 * Actors are re-added on each call, because hideAll removes them at the end of its
		 * actions.
		 */
		public void show() {
			stage.addActor(leftHand);
			stage.addActor(rightHand);

			active = true;
			leftHand.clearActions();
			rightHand.clearActions();

			// Starts each hand at the off-screen spot that hideAll uses, then slides it to its
			// quarter point over 0.3 s.
			leftHand.setPosition(stage.getWidth() / 4 - leftHand.getWidth() / 2 - stage.getWidth() / 2, stage.getHeight() / 2 - leftHand.getHeight() / 2);
			rightHand.setPosition(stage.getWidth() * 3 / 4 - rightHand.getWidth() / 2 + stage.getWidth() / 2, stage.getHeight() / 2 - rightHand.getHeight() / 2);

			Interpolation transition = Interpolation.easeOut;
			leftHand.addAction(Actions.moveTo(stage.getWidth() / 4 - leftHand.getWidth() / 2, stage.getHeight() / 2 - leftHand.getHeight() / 2, 0.3f, transition));
			rightHand.addAction(Actions.moveTo(stage.getWidth() * 3 / 4 - rightHand.getWidth() / 2, stage.getHeight() / 2 - rightHand.getHeight() / 2, 0.3f, transition));

			leftHand.playAnimation("run", 0, true);
			rightHand.playAnimation("touchcontrol", 0, true);

			stage.addActor(chooseLabel);
			chooseLabel.clearActions();
			chooseLabel.setText(Localizer.translate("chooseYourControls"));
			chooseLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeIn(0.3f))));
			chooseLabel.setAlignment(Align.center);
			chooseLabel.setWidth(stage.getWidth() * 0.9f);
			chooseLabel.setPosition(stage.getWidth() / 2 - chooseLabel.getWidth() / 2, stage.getHeight() - stage.getHeight() / 8);
			// The alpha(0) reset ensures the label fades in from invisible even if it was left
			// partly faded.
			chooseLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.3f)));

			stage.addActor(changeLabel);
			changeLabel.clearActions();
			changeLabel.setText(Localizer.translate("youCanChange"));
			changeLabel.setWidth(stage.getWidth() * 0.9f);
			changeLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeIn(0.15f))));
			changeLabel.setAlignment(Align.center);
			changeLabel.setPosition(stage.getWidth() / 2 - changeLabel.getWidth() / 2, stage.getHeight() / 8);
			changeLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.3f)));

			stage.addActor(tapLabel);
			tapLabel.clearActions();
			tapLabel.setText(Localizer.translate("tapControls"));
			tapLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeIn(0.15f))));
			tapLabel.setAlignment(Align.center);
			tapLabel.setPosition(stage.getWidth() / 4 - tapLabel.getWidth() / 2, stage.getHeight() / 4);
			tapLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.3f)));

			stage.addActor(touchLabel);
			touchLabel.clearActions();
			touchLabel.setText(Localizer.translate("touchControls"));
			touchLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeIn(0.15f))));
			touchLabel.setAlignment(Align.center);
			touchLabel.setPosition(stage.getWidth() * 3 / 4 - touchLabel.getWidth() / 2, stage.getHeight() / 4);
			touchLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.3f)));

			// Ignores handled events and any pointer but the first. Either choice flushes the
			// preference and dismisses the overlay, and clearing active lets StepRunner go on to
			// TapControlsCheckStep.
			touchListener = new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					if (event.isHandled()) return false;
					if (pointer > 0) return false;

					if (x < stage.getWidth() / 2) {
						settings.putBoolean("enableTouchControls", false);
						settings.flush();

						dismiss();
						return true;

					} else {
						settings.putBoolean("enableTouchControls", true);
						settings.flush();

						dismiss();
						return true;
					}
				}
			};

			stage.addListener(touchListener);
		}
	}

	PlayScreen game;
	HandAnimation tapHand, turnHand;
	Stage stage, backStage;
	UiSkin assets;
	VignetteActor vignette;
	PlayerSyncActor playerSync;
	Group group;
	IndicatorRow indicators;
	ControlChoice controlChoice;
	ForwardButton forwardButton;
	Table skipButtonTable;

	StepRunner runner;
	Label messageLabel;
	Label captionLabel;
	Label subtitleLabel;
	Table labelTable;
	float scale = Gdx.graphics.getDensity();
	Preferences settings = GameApp.getPrefs();

	/**
	 * Kept so stop() can detach exactly this listener.
	 */
	InputListener touchListener;

	/**
	 * Last value set by a PauseStep; after the game is unpaused, act uses it to slide the forward
	 * button back in.
	 */
	boolean touchPaused;
	/**
	 * While true and the game is not paused, touches to the right of the left sixteenth of the
	 * stage play an alert and show a reminder instead of passing through.
	 */
	boolean waitingForTouch;
	/**
	 * When true and the game is not paused, act shows the skip button.
	 */
	boolean skipPending;

	/**
	 * The order of entries carries meaning. TapControlsCheckStep and SkipIfNoSensorStep set index
	 * to steps.length - 6, which is ArrowVisibleStep(false); the runner's index++ then moves to
	 * PauseStep(true), so the outro runs and the arrow step is skipped. Adding or removing any of
	 * the last six entries shifts that landing point. SkipStep(3) adds 3 and then 1, jumping from
	 * the SkipStep over the disclaimer, its delay and the cleared bottom text onto the intro
	 * caption. The strings are translated when Tutorial is constructed.
	 */
	Object[] steps = new Object[] {
		new PlayerFlagStep(true),
		new PauseStep(true),
		new AlphaStep(0, 0),
		new SkipStep(3), // Skip ahead if no sensor
		new BottomTextStep(Localizer.translate("introDisclaimer")),
		new DelayStep(5),

		new BottomTextStep(""),
		new CaptionStep(Localizer.translate("tutorialIntro")),
		new DelayStep(7),
		new CaptionStep(""),

		new PauseStep(false),
		new DelayStep(1),
		new SkipIfNoSensorStep(),
		new ShowControlChoiceStep(),
		new TapControlsCheckStep(),
		new PauseStep(true),
		new TurnDeviceStep("stop"),

		new MessageStep(Localizer.translate("tutorialTryDifferent")),
		new DelayStep(3),
		new MessageStep(""),
		new DelayStep(0.25f),

		new TurnDeviceStep("turn"),

		new MessageStep(Localizer.translate("tutorialFirstTip")),
		new DelayStep(3),
		new MessageStep(""),
		new DelayStep(0.25f),

		new PauseStep(false),
		new MessageStep(Localizer.translate("tutorialRunByTapping")),
		new TurnDeviceStep(null),
		new HandStep("run"),
		new ArrowVisibleStep(true),
		new StateStep(PlayerState.RUNNING),
		new PlayerFlagStep(false),
		new ControlLockStep(true),
		new WaitForPositionStep(15),
		new AlphaStep(1, 2),
		new WaitForPositionStep(30),
		new ControlLockStep(false),
		new MessageStep(Localizer.translate("tutorialUseFingers")),

		new WaitForPositionStep(125),
		new MessageStep(""),
		new HandStep("run"),

		new WaitForPositionStep(205),
		new MessageStep(Localizer.translate("tutorialPace")),

		new WaitForPositionStep(340),
		new MoveStep(30,2),
		new MessageStep(""),

		new WaitForPositionStep(380),
		new MessageStep(Localizer.translate("tutorialJump")),
		new StateStep(PlayerState.JUMPING),
		new HandStep("jump"),

		new WaitForPositionStep(515),
		new MessageStep(""),

		new WaitForPositionStep(555),
		new AlphaStep(4, 2), new HandStep(null),
		new MessageStep(Localizer.translate("tutorialCoins")),

		new WaitForPositionStep(680),
		new MessageStep(""),
		new DelayStep(1),

		new MessageStep(Localizer.translate("tutorialGreatWork")),
		new DelayStep(3),
		new AlphaStep(0, 2),

		new MessageStep(""),
		new DelayStep(2),
		new ArrowVisibleStep(false),

		new PauseStep(true),
		new CaptionStep(Localizer.translate("tutorialOutro")),
		new DelayStep(6),
		new CaptionStep(""),

		new EndStep(),
	};

	/**
	 * Fast-forwards the runner from an on-screen button or gamepad button A, but only while
	 * enabled and the game is not paused. The gamepad handler is registered here, and hide()
	 * unregisters it.
	 */
	class ForwardButton {
		float restX;
		Stage stage;
		InputHandler inputProcessor;
		Button button;
		boolean enabled;
		float scale;

		public ForwardButton(Stage stage) {
			scale = Gdx.graphics.getDensity();
			this.stage = stage;

			button = assets.createImageButton("button_forward", false, 32 * scale, new Runnable() {
				@Override
				public void run() {
					if (isEnabled() && !game.isPaused()) {
						runner.fastForward();
					}
				}
			});

			inputProcessor = new InputAdapter(){
				@Override
				public boolean onButtonDown(DeviceInfo device, int keycode) {
					if (isEnabled() && !game.isPaused()) {
						GamepadMapper.GamepadButton button = GamepadMapper.getButton(device, keycode);

						if (button == GamepadMapper.GamepadButton.A) {
							runner.fastForward();
							return true;
						}
					}

					return false;
				}
			};

			InputManager.add(inputProcessor);

			float margin = UiSkin.sideMargin * scale;
			float top = UiSkin.topMargin * scale;

			// Rests at the stage's right edge, inset by the side margin, the button's extra width
			// beyond 64 * scale, and a further 32 * scale; restX saves this spot for slideIn.
			button.setX(stage.getWidth() - margin - (button.getWidth() - (64 * scale)) - (32 * scale));
			button.setY(stage.getHeight() - top - (32 * scale));
			button.setColor(1, 1, 1, 0);

			enabled = false;
			restX = button.getX();

			this.stage.addActor(button);
			// The button starts invisible and disabled, then slides 64 * scale to the right of
			// restX.
			slideOut();
		}

		public void hide() {
			button.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
			enabled = false;
			InputManager.remove(inputProcessor);
		}

		/**
		 * Without a motion sensor, both slide methods return at once, so the button stays
		 * invisible and disabled.
		 */
		public void slideOut() {
			if (!PlatformServices.get().hasMotionSensor()) return;

			enabled = false;
			button.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
					Actions.moveTo(restX + (64 * scale), button.getY(), 0.15f))));
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void slideIn() {
			if (!PlatformServices.get().hasMotionSensor()) return;

			enabled = true;
			button.addAction(Actions.sequence(Actions.parallel(Actions.fadeIn(0.15f),
					Actions.moveTo(restX, button.getY(), 0.15f))));
		}
	}

	/**
	 * Step interpreter, added to the stage so it gets an act call each frame. index points at the
	 * next step, and delay counts down in seconds. fastMode is set by fastForward, shortens
	 * caption fades from 0.45 s to 0.15 s, and is cleared by each text step.
	 */
	class StepRunner extends Actor {
		boolean fastMode;
		float delay;
		int index;
		Object[] steps;
		float scale;
		long pulseTime, jumpTime;
		PlayerState state;

		public StepRunner(Object[] steps){
			index = 0;
			delay = 0;
			state = PlayerState.NONE;
			this.steps = steps;
			scale = Gdx.graphics.getDensity();
		}

		/**
		 * Drives track 1 (the pulse) of tapHand. The times from the player are compared with
		 * Clock.nanos(), where 1000000000 is one second.
		 */
		private void updateHands(float dt) {
			long pulseTime = game.getPlayer().getLastBoostTime();
			long flapTime = game.getPlayer().getLastFlapTime();

			// Base time scale from the frame delta; for tapHand, the RUNNING branch overrides it
			// below.
			tapHand.setTrackTime(1, dt);
			turnHand.setTrackTime(1, dt);

			if (state == PlayerState.RUNNING) {
				// In RUNNING, a looping pulse starts once per boost that is at most 1 s old. It is
				// cleared, and this.pulseTime reset, once 1 s has passed since the last boost.
				if (pulseTime != 0 && this.pulseTime == 0 && Clock.nanos() - pulseTime <= 1000000000) {
					tapHand.playAnimation("pulse", 1, true);
					this.pulseTime = pulseTime;

				} else {
					if (Clock.nanos() - pulseTime > 1000000000) {
						tapHand.clearTrack(1);
						this.pulseTime = 0;
					}
				}

				// Half the player's frame delta; for example, 0.0333 gives 0.01667, which
				// setTrackTime turns into a scale of 1.0.
				tapHand.setTrackTime(1, game.getPlayer().getFrameDelta() / 2);

			} else if (state == PlayerState.JUMPING) {
				// A one-shot pulse replays each time the player's last flap time changes.
				if (flapTime != jumpTime) {
					this.jumpTime = flapTime;
					tapHand.playAnimation("pulse", 1, false);
				}
			}
		}

		/**
		 * Also called by the touch listener outside step order. Resetting the position first keeps
		 * interrupted animations from piling up offsets. The text is swapped by a run action
		 * between the fade-out (moving up 32 * scale) and the fade-in (moving back down).
		 */
		public void showMessage(String message) {
			messageLabel.clearActions();
			messageLabel.setPosition(stage.getWidth() / 2 - stage.getWidth() / 20, stage.getHeight() / 2 + stage.getHeight() / 6);
			messageLabel.addAction(Actions.sequence(
					Actions.parallel(Actions.fadeOut(0.15f), Actions.moveBy(0, 32 * scale, 0.15f)),
					Actions.run(new Runnable(){
						@Override
						public void run() {
							messageLabel.setText(message);
						}
					}),
					Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(0, 32 * -scale, 0.15f))
			));
			fastMode = false;
		}

		/**
		 * Ends only the current delay and speeds up caption fades; it does not pass a
		 * WaitForPositionStep.
		 */
		public void fastForward() {
			delay = 0;
			fastMode = true;
		}

		@Override
		public void act(float time) {
			super.act(time);

			// Button visibility follows the pause state every frame, whatever step is current.
			if (game.isPaused()) {
				if (forwardButton.isEnabled()) {
					forwardButton.slideOut();
				}

				if (skipButtonTable != null) {
					removeSkipButton();
				}

			} else if (!game.isPaused()) {
				if (touchPaused && !forwardButton.isEnabled()) {
					forwardButton.slideIn();
				}

				if (skipPending && skipButtonTable == null) {
					showSkipButton();
				}
			}

			// While paused, labels are dimmed to 0.25 alpha and no steps run, so delays do not
			// count down.
			if (game.isPaused()) {
				labelTable.setColor(1, 1, 1, 0.25f);
				return;
			} else {
				labelTable.setColor(1, 1, 1, 1);
			}

			updateHands(time);

			// Once index reaches the end, act keeps updating the hands but runs no more steps.
			if (index == steps.length) return;
			// A frame that consumes part of the delay does nothing else. For example, DelayStep(1)
			// at 60 fps holds for about 60 frames, and any leftover negative delay is dropped.
			if (delay > 0) {
				delay -= time;
				return;
			}

			if (controlChoice.isActive()) {
				return;
			}

			// At most one step runs per frame. A step that waits returns before the index++ at the
			// bottom, so it is checked again next frame.
			final Object current = steps[index];

			if (current instanceof DelayStep) {
				delay = ((DelayStep) current).seconds;

			} else if (current instanceof MessageStep) {
				showMessage(((MessageStep) current).text);

			} else if (current instanceof CaptionStep) {
				final CaptionStep s = (CaptionStep)current;

				captionLabel.clearActions();
				captionLabel.addAction(Actions.sequence(
						Actions.parallel(Actions.fadeOut((fastMode ? 1 : 3) * 0.15f)),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								captionLabel.setText(s.text);
							}
						}),
						Actions.parallel(Actions.fadeIn((fastMode ? 1 : 3) * 0.15f))
				));

				fastMode = false;

			} else if (current instanceof BottomTextStep) {
				final BottomTextStep s = (BottomTextStep)current;

				subtitleLabel.clearActions();
				subtitleLabel.addAction(Actions.sequence(
						Actions.parallel(Actions.fadeOut(0.15f)),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								subtitleLabel.setText(s.text);
							}
						}),
						Actions.parallel(Actions.fadeIn(0.15f))
				));

				fastMode = false;

			} else if (current instanceof HandStep) {
				HandStep step = (HandStep)current;
				if (step.text != null) {
					// Slides the hand group up from half a stage height below only when no
					// animation is playing yet; a second HandStep just swaps the animation.
					if (!tapHand.isTrackActive(0)) {
						group.addAction(Actions.sequence(
								Actions.moveTo(0, -stage.getHeight() / 2),
								Actions.parallel(Actions.fadeIn(0.15f),
										Actions.moveBy(0, stage.getHeight() / 2, 0.3f, Interpolation.easeOut))));
					}

					tapHand.playAnimation(step.text, 0, true);

				} else {
					group.addAction(Actions.sequence(
							Actions.parallel(Actions.fadeOut(0.15f),
									Actions.moveBy(0, -stage.getHeight() / 2, 0.3f, Interpolation.easeOut))));
					tapHand.reset();
				}

			} else if (current instanceof TurnDeviceStep) {
				TurnDeviceStep step = (TurnDeviceStep)current;
				if (step.text != null) {
					// Same slide-in rule as tapHand, but turnHand is moved directly because it is
					// not in the group.
					if (!turnHand.isTrackActive(0)) {
						turnHand.addAction(Actions.sequence(
								Actions.moveTo(stage.getWidth() / 2 + stage.getWidth() / 5,
										(stage.getHeight() / 2) - (stage.getHeight() / 6) - stage.getHeight() / 2),
								Actions.parallel(Actions.fadeIn(0.15f),
										Actions.moveBy(0, stage.getHeight() / 2, 0.3f, Interpolation.easeOut))));
					}

					turnHand.playAnimation(step.text, 0, true);

				} else {
					turnHand.addAction(Actions.sequence(
							Actions.parallel(Actions.fadeOut(0.15f),
									Actions.moveBy(0, -stage.getHeight() / 2, 0.3f, Interpolation.easeOut))));
					turnHand.reset();
				}

			} else if (current instanceof ArrowVisibleStep) {
				ArrowVisibleStep step = (ArrowVisibleStep)current;
				if (step.visible) {
					indicators.addAction(Actions.fadeIn(0.15f));
					indicators.reset();

				} else {
					indicators.addAction(Actions.fadeOut(0.15f));
				}

			} else if (current instanceof AlphaStep) {
				AlphaStep step = (AlphaStep)current;

				vignette.clearActions();
				vignette.addAction(Actions.alpha(step.alpha, step.duration));

			} else if (current instanceof WaitForPositionStep) {
				WaitForPositionStep step = (WaitForPositionStep) current;
				// Example: WaitForPositionStep(15) holds until the player's x reaches 205.
				if (game.getPlayer().getX() - 190 < step.x) {
					return;
				}

			} else if (current instanceof PlayerFlagStep) {
				PlayerFlagStep step = (PlayerFlagStep) current;
				game.getPlayer().frozen = step.playerVisible;

			} else if (current instanceof ControlLockStep) {
				ControlLockStep step = (ControlLockStep)current;
				waitingForTouch = step.locked;

			} else if (current instanceof PauseStep) {
				PauseStep step = (PauseStep)current;
				// The assignment records touchPaused, and its value picks the branch.
				if ((touchPaused = step.paused)) {
					forwardButton.slideIn();

				} else {
					forwardButton.slideOut();
				}

			} else if (current instanceof ShowControlChoiceStep) {
				controlChoice.show();

			} else if (current instanceof TapControlsCheckStep) {
				// If touch controls were chosen, jump to the closing block; otherwise record that
				// the sensor tutorial was seen and continue.
				if (settings.getBoolean("enableTouchControls", false)) {
					// Continue with the closing steps
					index = steps.length - 6;

				} else {
					settings.putBoolean("seenTapControlsTutorial", true);
					settings.flush();
				}

			} else if (current instanceof SkipIfNoSensorStep) {
				if (!PlatformServices.get().hasMotionSensor()) {
					index = steps.length - 6;
				}

			} else if (current instanceof SkipStep) {
				SkipStep step = (SkipStep)current;
				if (!PlatformServices.get().hasMotionSensor()) {
					index += step.count;
				}

			} else if (current instanceof EndStep) {
				// EndStep is the last entry, so the index++ below leaves index equal to
				// steps.length and no further steps run.
				game.finishLevel();

			} else if (current instanceof StateStep) {
				StateStep step = (StateStep)current;
				state = step.state;
				// Clearing the pulse track keeps a pulse from the previous mode from carrying
				// over.
				tapHand.clearTrack(1);

			} else if (current instanceof MoveStep) {
				MoveStep step = (MoveStep)current;

				playerSync.clearActions();
				// Example: MoveStep(30, 2) moves playerSync, and so the camera offset, from 12 to
				// 30 over 2 s.
				playerSync.addAction(Actions.moveTo(step.x, 0, step.y));
			}

			index++;
		}

		public void reset() {
			index = 0;
			delay = 0;
			fastMode = false;
			pulseTime = 0;
			jumpTime = 0;
			state = PlayerState.NONE;
		}
	}

	/**
	 * Construction order matters. runner must exist before the forward button's callbacks can use
	 * it, and restart() calls forwardButton.slideOut, so it runs after the button is built.
	 */
	public Tutorial(Stage backStage, Stage stage, UiSkin assets, PlayScreen game, World world, LevelData resources) {
		this.assets = assets;
		this.game = game;
		this.stage = stage;
		this.backStage = backStage;

		vignette = new VignetteActor(resources.particles.texture);
		playerSync = new PlayerSyncActor();

		group = new Group();

		if (Gdx.Logger.getPlatform() == PlatformInfo.PlatformType.iOS) {
			tapHand = new HandAnimation(game, world, resources, "tutorial_hands_ios");
			turnHand = new HandAnimation(game, world, resources, "turndevice_ios");

		} else {
			tapHand = new HandAnimation(game, world, resources, "tutorial_hands");
			turnHand = new HandAnimation(game, world, resources, "turndevice");
		}

		indicators = new IndicatorRow(game, assets);
		controlChoice = new ControlChoice(stage, assets, game, world, resources);
		runner = new StepRunner(steps);

		messageLabel = new Label("", assets);
		messageLabel.setWrap(true);
		captionLabel = new Label("", assets);
		subtitleLabel = new Label("", assets);

		labelTable = new Table();

		if (PlatformServices.get().isLargeScreen()) {
			captionLabel.setFontScale(assets.getFontScale() * 1.3f);
		}

		vignette.setColor(1, 1, 1, 0);

		// playerSync and the vignette live on the back stage; the vignette draws with its own
		// full-stage projection.
		backStage.addActor(playerSync);
		backStage.addActor(vignette);

		// tapHand is wrapped in a group so hand steps slide and fade the group while the hand
		// keeps its own position.
		group.addActor(tapHand);

		stage.addActor(group);
		stage.addActor(turnHand);
		stage.addActor(runner);
		stage.addActor(labelTable);
		stage.addActor(messageLabel);
		stage.addActor(indicators);
		stage.addActor(subtitleLabel);

		labelTable.setFillParent(true);
		labelTable.defaults().center();
		labelTable.row();
		labelTable.add(captionLabel);

		stage.addListener(touchListener = new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Touches already handled pass through, and so do all touches when touch controls
				// are enabled, so the listener never blocks gameplay taps in that mode.
				if (event.isHandled()) return false;
				if (settings.getBoolean("enableTouchControls", false)) return false;

				if (waitingForTouch && !game.isPaused() && x > stage.getWidth() / 16) {
					game.alertEffect.play();
					runner.showMessage(Localizer.translate("tutorialConcentrate"));
					return true;
				}

				return false;
			}
		});

		forwardButton = new ForwardButton(stage);
		restart();
	}

	/**
	 * The field is nulled at once while the old table animates out, so showSkipButton can build a
	 * new one on the next unpaused frame.
	 */
	private void removeSkipButton() {
		if (skipButtonTable != null) {
			skipButtonTable.clearActions();
			skipButtonTable.addAction(Actions.sequence(
					Actions.moveBy(0, -skipButtonTable.getHeight(), 0.15f, Interpolation.easeOut),
					Actions.removeActor()
			));
			skipButtonTable = null;
		}
	}

	/**
	 * Sits below the bottom edge at y = -height, waits 2 s, then slides up by its height. Only
	 * first-pointer clicks are handled, and they are marked handled so the tutorial's stage
	 * listener skips them.
	 */
	private void showSkipButton() {
		skipButtonTable = new Table();
		skipButtonTable.pad(16 * scale).defaults().expandX().space(8 * scale).spaceRight(16 * scale);

		stage.addActor(skipButtonTable);

		TextButton skipButton = new TextButton(Localizer.translate("skipLevelButton"), assets);

		skipButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0) return;

				event.handle();
				GameApp.openTutorialLink();
			}
		});

		assets.styleTextButton(skipButton);
		skipButton.getLabel().setFontScale(assets.getFontScale() * 0.7f);

		skipButton.setSize(skipButton.getPrefWidth(), skipButton.getPrefHeight());
		skipButtonTable.add(skipButton).center();

		skipButtonTable.setWidth(skipButtonTable.getPrefWidth());
		skipButtonTable.setHeight(skipButtonTable.getPrefHeight());

		skipButtonTable.setX(0);
		skipButtonTable.setY(-skipButtonTable.getHeight());

		skipButtonTable.addAction(Actions.sequence(
				Actions.delay(2),
				Actions.moveBy(0, skipButtonTable.getHeight(), 0.15f, Interpolation.easeOut)
		));
	}

	/**
	 * runner is removed at once so no further steps run, while the visible actors fade for 0.15 s
	 * before removal. forwardButton.hide also unregisters the gamepad handler.
	 */
	public void stop() {
		playerSync.clearActions();
		vignette.clearActions();
		group.clearActions();
		runner.clearActions();
		messageLabel.clearActions();
		captionLabel.clearActions();
		turnHand.clearActions();

		vignette.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
		group.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
		turnHand.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
		indicators.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
		controlChoice.dismiss();
		runner.remove();
		messageLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
		captionLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
		subtitleLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));

		forwardButton.hide();

		removeSkipButton();
		stage.removeListener(touchListener);
	}

	/**
	 * Resets layout and state for a fresh run without re-adding actors, so it relies on them still
	 * being on their stages.
	 */
	public void restart() {
		playerSync.clearActions();
		vignette.clearActions();
		group.clearActions();
		turnHand.clearActions();
		runner.clearActions();
		messageLabel.clearActions();
		captionLabel.clearActions();
		subtitleLabel.clearActions();
		forwardButton.slideOut();
		removeSkipButton();

		// The group starts invisible at the origin; HandStep's slide-in moves it from half a stage
		// height below.
		group.setColor(1, 1, 1, 0);
		group.setPosition(0, 0);
		tapHand.setPosition(stage.getWidth() / 2 + stage.getWidth() / 5, (stage.getHeight() / 2) - (stage.getHeight() / 6));
		tapHand.reset();

		turnHand.setColor(1, 1, 1, 0);
		turnHand.setPosition(stage.getWidth() / 2 + stage.getWidth() / 5, (stage.getHeight() / 2) - (stage.getHeight() / 6));
		turnHand.reset();

		messageLabel.setPosition(stage.getWidth() / 2 - stage.getWidth() / 20, stage.getHeight() / 2 + stage.getHeight() / 6);
		messageLabel.setAlignment(Align.center);
		messageLabel.setText("");
		messageLabel.setWidth(stage.getWidth() / 2);

		indicators.setWidth(indicators.getPrefWidth());
		indicators.setHeight(indicators.getPrefHeight());
		// Centers the dots on the message label's center. Example: with a stage width of 800, the
		// label starts at 360 and is 400 wide, so the center is 560; the row sits 2.5 row heights
		// below the top.
		indicators.setPosition(messageLabel.getX() + messageLabel.getWidth() / 2 - indicators.getWidth() / 2, stage.getHeight() - indicators.getHeight() * 2.5f);
		indicators.setColor(1, 1, 1, 0);
		indicators.reset();

		controlChoice.hide();

		captionLabel.setAlignment(Align.center);
		captionLabel.setText("");

		subtitleLabel.setText("");
		subtitleLabel.setFontScale(assets.getFontScale() * 0.7f);
		subtitleLabel.setAlignment(Align.center, Align.center);
		subtitleLabel.setX(stage.getWidth() / 2 - subtitleLabel.getWidth() / 2);
		subtitleLabel.setY(stage.getHeight() / 2 - subtitleLabel.getHeight() / 2);
		subtitleLabel.setAlignment(Align.center);

		vignette.setPosition(stage.getWidth() / 2 - stage.getWidth() / 4, stage.getHeight() / 2);
		vignette.addAction(Actions.fadeOut(0.15f));

		// Initial camera offset; MoveStep animates it from here.
		playerSync.setPosition(12, 0);

		// Resetting the runner last leaves the first frame to start from step 0 with the layout
		// above already in place.
		runner.reset();

		waitingForTouch = false;
		touchPaused = false;
		skipPending = false;
	}

	/**
	 * Full-stage overlay built from a circular texture whose circle follows the player. Its color
	 * alpha sets both the circle's radius and the overlay's opacity.
	 */
	class VignetteActor extends Actor {
		Texture texture;
		Camera buffer;
		float scale;

		public VignetteActor(Texture tex) {
			scale = Gdx.graphics.getDensity();
			texture = tex;

			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		}

		@Override
		public void act(float time) {
			super.act(time);

			PlayScreen game = Tutorial.this.game;

			// Eases toward the player's world x plus a twentieth of the stage width, closing 6% of
			// the gap each frame; for example, a gap of 100 moves it 6.
			float x = game.worldRectOf(game.getPlayer()).x + Tutorial.this.stage.getWidth() / 20;
			setPosition(getX() + (x - getX()) * 0.06f, getY());
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// The floor keeps the radius positive, so m below never divides by zero.
			float alpha = Math.max(0.0001f, getColor().a * parentAlpha);
			float radius = alpha * getStage().getHeight() * 0.4f;

			float srcX = getX() - radius;
			float srcY = getY() - radius;

			float srcW = getX() + radius;
			float srcH = getY() + radius;

			// Texture coordinates that stretch the vignette circle around the actor across the whole stage
			float m = 1 / (srcW - srcX);
			float bx = -(srcX * m);
			float by = -(srcY * m);

			// Maps u = 0 to x - r and u = 1 to x + r across the whole stage, so the circle spans
			// 2r and clamp-to-edge fills the rest. Example: stage 800x480 and alpha 1 give r =
			// 192, and at x = 400 u runs from about -0.54 to 1.54.
			srcW = (getStage().getWidth() - srcW) * m + 1;
			srcH = (getStage().getHeight() - srcH) * m + 1;

			// Built lazily because the stage size is only known once the actor is on a stage.
			if (buffer == null) {
				(buffer = new ScreenCamera(getStage().getWidth(), getStage().getHeight())).update();
			}

			// Opacity is 1 at alpha 0, about 0.55 at alpha 1, and 0 from 2.2 up, so AlphaStep(4,
			// 2) widens the circle while fading the overlay away.
			batch.setColor(1, 1, 1, Math.max(0.0f, 1.0f - getColor().a / 2.2f));

			// Queued sprites must be flushed before the projection changes, or they would be drawn
			// with the new matrix.
			batch.flush();
			batch.setProjectionMatrix(buffer.combined);
			batch.draw(texture, -getStage().getWidth() / 2, -getStage().getHeight() / 2, getStage().getWidth(), getStage().getHeight(), bx, by, srcW, srcH);
		}
	}
}
