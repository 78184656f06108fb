/*
 * Builds an in-game options overlay on a scene2d Stage and runs it until it closes. It shows a
 * scrolling table of buttons and toggles plus a back or play button; in the right-aligned layout
 * on supported platforms it also adds a side column of share buttons and a small status label.
 * Every toggle writes straight into the shared Settings and flushes. Actions that leave the menu
 * call closeMenu, report once through MenuListener and then null the listener, so no later path
 * reports again. buildMenu depends on the table, scale and prefs set earlier in the constructor,
 * and it can run again to rebuild the table in place after sign-in changes.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

import app.Engine;
import app.PlatformInfo.PlatformType;
import app.Settings;
import app.assets.Localizer;
import audio.MusicPlayer;
import input.BackHandler;
import input.BackListener;
import input.BackStack;
import input.DeviceInfo;
import playback.PlaybackControl;
import platform.PlatformServices;
import platform.ShareService;
import platform.ShareService.SharePlatform;
import game.GameApp;
import game.SocialManager;

public class PauseMenu {
	
	/**
	 * Horizontal distance in unscaled units, always multiplied by scale: it is the left indent of
	 * rows in the left layout and the slide distance of every animation; at density 2 it becomes
	 * 128 px.
	 */
	private static final float MARGIN_X = 64f;
	/**
	 * Multiplier on the group margin for the restart row's top padding: 2 × (16 × scale) gives 32
	 * px at scale 1.
	 */
	private static final float BUTTON_GAP = 2f;
	
	/**
	 * Set to null after the first report, and each handler checks for null first, so only one of
	 * close, like, restart and the other actions reaches the owner.
	 */
	MenuListener listener;
	UiSkin screen;
	Stage stage;
	SocialManager playServices;
	MusicPlayer music;
	PlaybackControl playbackControl;
	Settings prefs;
	Button backButton;
	Table table, shareTable;
	ScrollPane scroll;
	ShareService shareService = null;
	InputListener keyListener;
	BackHandler backHandler;
	
	/**
	 * Chooses between two layouts: left-aligned, with restart, exit and a play button, or
	 * right-aligned, with tutorial, language, share column, privacy and about.
	 */
	boolean leftAligned;
	/**
	 * Staggers the entrance animation: it starts at 1 and grows after each row, so the first row
	 * waits 0.05 s, the second 0.1 s and the third 0.15 s.
	 */
	int rowIndex = 1;
	/**
	 * Display density; every pixel size and offset in the menu is multiplied by it.
	 */
	float scale;
	
	/**
	 * Kept as fields so click handlers can read their checked state or reset their text; a field
	 * stays null when its branch adds no row.
	 */
	TextButton musicToggle, soundToggle, offlineToggle, unlockToggle, statsToggle, renderDebugToggle, uplinkToggle;
	TextButton quickStartToggle, restartButton, exitLevelButton, ghostToggle, quickResetToggle, touchControlsToggle;
	
	Label infoLabel;
	
	/**
	 * Callbacks to the owner; apart from onDebugEvent, each firing path clears the listener
	 * afterwards.
	 */
	public interface MenuListener {
		public void onClose();
		public void onLike();
		public void onRestart();
		public void onExitLevel();
		public void onPlayTutorial();
		public void onChooseLanguage();
		public void onAbout();
		public void onPrivacy();
		public void onDebugEvent(DebugEvent event);
	}
	
	/**
	 * Sent through onDebugEvent by debug rows, which appear only when GameApp.isCompatible() is
	 * false and the layout is right-aligned.
	 */
	public enum DebugEvent {
		SHOW_ENDING,
		SHOW_ROOSTER_ENDING,
		SHOW_WORLD_UNLOCK,
		SHOW_RATE_DIALOG
	}
	
	public PauseMenu(Stage stage, UiSkin screen, boolean leftAligned, MusicPlayer music, PlaybackControl playbackControl, SocialManager playServices, MenuListener listener) {
		this.listener = listener;
		this.screen = screen;
		this.table = new Table();
		this.stage = stage;
		this.prefs = GameApp.getPrefs();
		this.music = music;
		this.leftAligned = leftAligned;
		this.playServices = playServices;
		this.playbackControl = playbackControl;
		this.shareService = PlatformServices.getInstance().getShareService();
		// The scroll pane wraps the table and fills the stage, so a list taller than the screen
		// can scroll.
		this.scroll = new ScrollPane(table);
		scroll.setFillParent(true);
		scale = Engine.Display.getDensity();
		table.pad(scale * 16f).defaults().expandX().space(scale * 8f).spaceRight(scale * 16f);
		stage.addActor(scroll);
		stage.setKeyboardFocus(scroll);
		keyListener = new InputListener() {
			@Override
			public boolean keyDown(InputEvent event, int keycode) {
				// Back or Escape always closes the menu, but onClose is reported only while the
				// listener is still set; returning true marks the key as handled.
				if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
					closeMenu();
					if (PauseMenu.this.listener != null) {
						PauseMenu.this.listener.onClose();
						PauseMenu.this.listener = null;
					}
					return true;
				}
				return false;
			}
		};
		stage.addListener(keyListener);
		buildMenu(leftAligned);
		if (leftAligned) {
			// The left layout uses a play button and also listens for gamepad presses through the
			// back stack.
			backButton = screen.createPlayButton(new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (PauseMenu.this.listener != null) {
						PauseMenu.this.listener.onClose();
						PauseMenu.this.listener = null;
					}
				}
			});
			backHandler = new BackListener() {
				@Override
				public boolean onBack(DeviceInfo device, int keyCode) {
					// Pause, Back and B all close the menu. Unlike the key listener, closeMenu
					// runs here only while the listener is set, so a later press is consumed
					// without closing again.
					if (GamepadMapper.getButton(device, keyCode) == GamepadMapper.GamepadButton.PAUSE ||
					    GamepadMapper.getButton(device, keyCode) == GamepadMapper.GamepadButton.BACK ||
					    GamepadMapper.getButton(device, keyCode) == GamepadMapper.GamepadButton.B) {
						if (PauseMenu.this.listener != null) {
							closeMenu();
							PauseMenu.this.listener.onClose();
							PauseMenu.this.listener = null;
						}
						return true;
					}
					return false;
				}
			};
			// Registered here and removed on the main thread in closeMenu.
			BackStack.register(backHandler);
		} else {
			backButton = screen.createBackButton(new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (PauseMenu.this.listener != null) {
						PauseMenu.this.listener.onClose();
						PauseMenu.this.listener = null;
					}
				}
			});
		}
		if (leftAligned) {
			// Any earlier action is cleared so the button reliably starts at alpha 0 and fades in
			// over 0.15 s.
			backButton.clearActions();
			backButton.addAction(Actions.sequence(
					Actions.alpha(0f),
					Actions.fadeIn(0.15f)
					));
		}
		stage.addActor(backButton);
		// Hidden rather than left out, so closeMenu can still animate and remove it.
		if (!PlatformServices.getInstance().isSupported()) backButton.setVisible(false);
		if (!leftAligned && PlatformServices.getInstance().isSupported()) {
			shareTable = new Table();
			// Like the other actions, this clears the listener, so a later close cannot also
			// report onClose.
			addShareButton("fb_like", new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (PauseMenu.this.listener != null) {
						PauseMenu.this.listener.onLike();
						PauseMenu.this.listener = null;
					}
				}
			});
			// Each platform button appears only if the share service supports that platform; the
			// generic chooser is added whenever a service exists, with an icon picked for iOS or
			// Android.
			if (shareService != null) {
				if (shareService.supports(SharePlatform.FACEBOOK)) {
					addShareButton("fb_logo", new Runnable() {
						@Override
						public void run() {
							shareService.shareTo(SharePlatform.FACEBOOK, Localizer.translateFormat("shareIntro", "http://game.example"), null);
						}
					});
				}
				if (shareService.supports(SharePlatform.WHATSAPP)) {
					addShareButton("whatsapp_logo", new Runnable() {
						@Override
						public void run() {
							shareService.shareTo(SharePlatform.WHATSAPP, Localizer.translateFormat("shareIntro", "http://game.example"), null);
						}
					});
				}
				if (shareService.supports(SharePlatform.TWITTER)) {
					addShareButton("twitter_logo", new Runnable() {
						@Override
						public void run() {
							shareService.shareTo(SharePlatform.TWITTER, Localizer.translateFormat("shareIntro", "http://game.example"), null);
						}
					});
				}
				addShareButton(Engine.Logger.getPlatform() == PlatformType.iOS? "share_ios" : "share_android", new Runnable() {
					@Override
					public void run() {
						shareService.shareChooser(Localizer.translateFormat("shareIntro", "http://game.example"), Localizer.translate("chooseShareApp"), null);
					}
				});
			}
			stage.addActor(shareTable);
			// Sized to its preferred size and centred vertically at the left edge: with a stage
			// height of 720 and a preferred height of 320, y is 200.
			shareTable.setWidth(shareTable.getPrefWidth());
			shareTable.setHeight(shareTable.getPrefHeight());
			shareTable.setPosition(0, (stage.getHeight() - shareTable.getPrefHeight()) / 2);
			// Jumps left by the margin and then slides back over 0.15 s, so the column enters from
			// the left.
			shareTable.addAction(Actions.sequence(
					Actions.moveBy(-MARGIN_X * scale, 0),
					Actions.moveBy(MARGIN_X * scale, 0, 0.15f)
					));
			infoLabel = new Label("", screen);
			infoLabel.setAlignment(Align.left, Align.topLeft);
			// Drawn at half the skin's font scale.
			infoLabel.setFontScale(screen.getFontScale() * 0.5f);
			if (PlatformServices.getInstance() != null) infoLabel.setText(PlatformServices.getInstance().getStatusText()); 
			infoLabel.setText(infoLabel.getText() + " ");
			infoLabel.setX(scale * 6f);
			infoLabel.setY(scale * 12f);
			stage.addActor(infoLabel);
		}
		// The backdrop dims to half alpha over 0.15 s; closeMenu fades it out again.
		screen.getBackdrop().clearActions();
		screen.getBackdrop().addAction(Actions.alpha(0.5f, 0.15f));
	}
	
	/**
	 * The initial checked state comes from prefs; on click the image is refreshed before onChange,
	 * which reads isChecked to decide what to store.
	 */
	private TextButton addToggle(String text, final boolean checked, final Runnable onChange, float marginTop) {
		final ToggleImageButton tb = new ToggleImageButton(text, screen);
		tb.setChecked(checked);
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Only the primary pointer (index 0) triggers; extra touches are ignored.
				if (event.getPointer() > 0) return;
				
				tb.updateImage();
				onChange.run();
			}
		});
		animateIn(tb);
		screen.styleTextButton(tb);
		if (leftAligned) {
			// The left layout indents each row by the scaled margin; the right layout right-aligns
			// each row.
			table.row().left().padLeft(MARGIN_X * scale).padTop(marginTop);
		} else {
			table.row().right().padTop(marginTop);
		}
		rowIndex++;
		table.add(tb);
		return tb;
	}
	
	private TextButton addButton(String text, final Runnable action) {
		return addButtonAt(text, action, 0);
	}
	
	/**
	 * marginTop adds padding above the new row to separate groups; addButton passes 0 so the row
	 * packs under the previous one.
	 */
	private TextButton addButtonAt(String text, final Runnable action, float marginTop) {
		TextButton tb = new TextButton(text, screen);
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0) return;
				action.run();
			}
		});
		animateIn(tb);
		screen.styleTextButton(tb);
		if (leftAligned) {
			table.row().left().padLeft(MARGIN_X * scale).padTop(marginTop);
		} else {
			table.row().right().padTop(marginTop);
		}
		table.add(tb);
		rowIndex++;
		return tb;
	}
	
	private void addShareButton(String image, final Runnable action) {
		// The image is drawn at 0.3 × scale and the button is sized to its background's minimum
		// size; the origin is centred so scaling works from the middle.
		Button button = screen.createScaledImageButton(image, false, 0, action, scale * 0.3f);
		Drawable drawable = button.getBackground();
		button.setWidth(drawable.getMinWidth());
		button.setHeight(drawable.getMinHeight());
		button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);
		// Each share button gets its own row, so the column stacks vertically.
		shareTable.row();
		shareTable.add(button);
	}
	
	/**
	 * Two toggles are kept mutually exclusive: a click sets the partner to the opposite of the
	 * clicked button's state. The first button is returned, so callers read its isChecked; with
	 * checked true, A starts on and B off.
	 */
	private TextButton addTogglePair(String textA, String textB, final boolean checked, final Runnable onChange, float marginTop) {
		final ToggleImageButton tbA = new ToggleImageButton(textA, screen);
		final ToggleImageButton tbB = new ToggleImageButton(textB, screen);
		
		tbA.setChecked(checked);
		tbA.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0) return;
				tbB.setChecked(!tbA.isChecked());
				tbA.updateImage();
				onChange.run();
			}
		});
		
		tbB.setChecked(!checked);
		tbB.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0) return;
				tbA.setChecked(!tbB.isChecked());
				tbB.updateImage();
				onChange.run();
			}
		});
		animateIn(tbA);
		animateIn(tbB);
		screen.styleTextButton(tbA);
		screen.styleTextButton(tbB);
		if (leftAligned) {
			table.row().left().padLeft(MARGIN_X * scale).padTop(marginTop);
		} else {
			table.row().right().padTop(marginTop);
		}
		// Both buttons share one row inside a nested table; closeMenu also strips listeners from
		// that nested table's children.
		rowIndex++;
		Table pairTable = new Table();
		pairTable.add(tbA);
		pairTable.add(tbB);
		table.add(pairTable);
		return tbA;
	}
	
	private void animateIn(Actor button) {
		// Positive in the left layout, so the button starts to the left of its place; negative in
		// the right layout, so it starts to the right.
		float offset = MARGIN_X * scale * (leftAligned ? 1 : -1);
		button.addAction(Actions.sequence(
				Actions.alpha(0f),
				Actions.delay(rowIndex * 0.05f),
				Actions.moveBy(-offset, 0),
				Actions.parallel(
						Actions.fadeIn(0.15f),
						Actions.moveBy(offset, 0, 0.15f)
				)
		));
		// Alpha is set to 0 at once because the alpha(0f) action takes effect only on the next
		// act, which would leave a visible frame first.
		button.setColor(1, 1, 1, 0);
	}
	
	/**
	 * Builds "<cheatMode>: on/off" from unlockEverything, which defaults to off.
	 */
	private String cheatModeLabel() {
		String label = Localizer.translate("cheatMode") + ": ";
		if (prefs.getBoolean("unlockEverything", false)) {
			label += Localizer.translate("on");
		} else {
			label += Localizer.translate("off");
		}		
		return label;
	}
	
	/**
	 * Clears and refills the table from the current prefs and sign-in state; it runs from the
	 * constructor and again after sign-in, sign-out, or when a scores button finds the session
	 * gone.
	 */
	final void buildMenu(boolean leftAligned) {
		// The group margin, 16 × scale, is used as top padding before each new group of rows.
		float margin = scale * 16f;
		table.clear();
		if (leftAligned) {
			restartButton = addButtonAt(Localizer.translate("restartLevel"), new Runnable() {
				@Override
				public void run() {
					// Clearing the listeners first stops a second click from repeating the restart
					// while the menu fades out.
					restartButton.clearListeners();
					closeMenu();
					if (listener != null) {
						listener.onRestart();
						listener = null;
					}
				}
			}, BUTTON_GAP * margin);
			exitLevelButton = addButton(Localizer.translate("exitLevel"), new Runnable() {
				@Override
				public void run() {
					exitLevelButton.clearListeners();
					closeMenu();
					if (listener != null) {
						listener.onExitLevel();
						listener = null;
					}
				}
			});
		} else {
			addButtonAt(Localizer.translate("playTutorialAgain"), new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (listener != null) {
						listener.onPlayTutorial();
						listener = null;
					}
				}
			}, margin);
			addButton(Localizer.translate("chooseLanguage"), new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (listener != null) {
						listener.onChooseLanguage();
						listener = null;
					}
				}
			});
		}
		
		// Volume is stored only as 0 or 100; the toggle is checked only at exactly 100, so any
		// other stored value shows as off.
		int musicVolume = prefs.getInteger("musicVolume", 100);
		musicToggle = addToggle(Localizer.translate("musicVolume"), musicVolume == 100, new Runnable() {
			@Override
			public void run() {
				int volume = musicToggle.isChecked() ? 100 : 0;
				// The player gets 70 % of the stored level: 100 gives 0.7 and 0 gives 0.
				if (music != null) music.setVolume((volume / 100f) * 0.7f);
				prefs.putInteger("musicVolume", volume);
				prefs.flush();
			}
		}, margin);
		
		int soundVolume = prefs.getInteger("soundVolume", 100);
		soundToggle = addToggle(Localizer.translate("soundVolume"), soundVolume == 100, new Runnable() {
			@Override
			public void run() {
				int volume = soundToggle.isChecked() ? 100 : 0;
				prefs.putInteger("soundVolume", volume);
				prefs.flush();
			}
		}, 0);
		
		if (PlatformServices.getInstance().isSupported()) {
			// The first button means tap controls and is checked when enableTouchControls is
			// false; the stored flag is always the inverse of that button.
			touchControlsToggle = addTogglePair(Localizer.translate("tapControls"), Localizer.translate("touchControls"), !prefs.getBoolean("enableTouchControls", false), new Runnable() {
				@Override
				public void run() {
					prefs.putBoolean("enableTouchControls", !touchControlsToggle.isChecked());
					// seenTouchControls is reset on every change of control scheme.
					prefs.putBoolean("seenTouchControls", false);
					prefs.flush();
					// On the first switch to tap controls, the menu fades out and a dialog is
					// shown: its dismiss callback closes the menu and reports onPlayTutorial,
					// while the skip button marks the tutorial as seen and fades the menu back in.
					if (touchControlsToggle.isChecked() && !prefs.getBoolean("seenTapControlsTutorial", false)) {
						table.addAction(Actions.fadeOut(0.15f));
						if (shareTable != null) shareTable.addAction(Actions.fadeOut(0.15f));
						backButton.addAction(Actions.fadeOut(0.15f));
						MessageDialog dialog = new MessageDialog(stage, screen, Localizer.translate("wouldYouLikeTap"), Localizer.translate("ok"), new MessageDialog.DismissCallback() {
							@Override
							public void onClose() {
								closeMenu();
								if (listener != null) {
									listener.onPlayTutorial();
									listener = null;
								}
							}
						});
						dialog.addButton(Localizer.translate("skip"), new Runnable() {
							@Override
							public void run() {
								prefs.putBoolean("seenTapControlsTutorial", true);
								prefs.flush();
								table.addAction(Actions.fadeIn(0.15f));
								if (shareTable != null) shareTable.addAction(Actions.fadeIn(0.15f));
								backButton.addAction(Actions.fadeIn(0.15f));
							}
						});
					}
				}
			}, margin);
		}

		// Ghost defaults to on when no preference is stored.
		ghostToggle = addToggle(Localizer.translate("ghost"), prefs.getBoolean("ghost", true), new Runnable() {
			@Override
			public void run() {
				prefs.putBoolean("ghost", ghostToggle.isChecked());
				prefs.flush();
			}
		}, margin);
		
		if (PlatformServices.getInstance().isSupported()) {
			quickResetToggle = addToggle(Localizer.translate("quickReset"), prefs.getBoolean("quickReset", true), new Runnable() {
				@Override
				public void run() {
					prefs.putBoolean("quickReset", quickResetToggle.isChecked());
					prefs.flush();
				}
			}, margin);
		}
		
		// outside iOS the labels get a private-use Unicode glyph prefix
		if (playServices != null) {
			// When signed out, only a sign-in row is offered (not on iOS); when signed in, the
			// rows are scores, achievements and, outside iOS, sign-out.
			if (!playServices.isSignedIn()) {
				if (Engine.Logger.getPlatform() != PlatformType.iOS) {
					addButtonAt("\ue00c" + Localizer.translate("signIn"), new SignInAction(this, leftAligned), margin);
				}
			} else {
				addButtonAt((Engine.Logger.getPlatform() != PlatformType.iOS ? "\ue010" : "") + Localizer.translate("showTopScores"), new Runnable() {
					@Override
					public void run() {
						// Sign-in is checked again on click: if the session has ended, the table
						// is rebuilt to show the sign-in row instead.
						if (!playServices.isSignedIn()) {
							buildMenu(leftAligned);
						} else {
							playServices.showLeaderboards();
						}
					}
				}, margin);
				addButton((Engine.Logger.getPlatform() != PlatformType.iOS ? "\ue014" : "") + Localizer.translate("showAchievements"), new Runnable() {
					@Override
					public void run() {
						if (!playServices.isSignedIn()) {
							buildMenu(leftAligned);
						} else {
							playServices.showAchievements();
						}
					}
				});
				if (Engine.Logger.getPlatform() != PlatformType.iOS) {
					addButton("\ue00c" + Localizer.translate("signOut"), new SignOutAction(this, leftAligned));
				}
			}
		}
		if (!leftAligned) {
			addButtonAt(Localizer.translate("privacyButton"), new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (listener != null) {
						listener.onPrivacy();
						listener = null;
					}
				}
			}, margin);
			addButton(Localizer.translate("about"), new Runnable() {
				@Override
				public void run() {
					closeMenu();
					if (listener != null) {
						listener.onAbout();
						listener = null;
					}
				}
			});
		}
		
		// If isCompatible is false, developer rows follow: offline, QuickStart, stats, render
		// debugging, uplink, debug events in the right layout, and unlock. Otherwise only the
		// cheat-mode row appears, and only in the right layout.
		if (!GameApp.isCompatible()) {
			offlineToggle = addButtonAt(onlineLabel(), new Runnable() {
				@Override
				public void run() {
					// Offline defaults to true; the flag is flipped and then the label is rebuilt
					// from the stored value.
					prefs.putBoolean("offline", !prefs.getBoolean("offline", true));
					prefs.flush();
					offlineToggle.setText(onlineLabel());
				}
			}, margin);
			quickStartToggle = addToggle("QuickStart", prefs.getBoolean("quickStart", false), new Runnable() {
				@Override
				public void run() {
					boolean quickStart = quickStartToggle.isChecked();
					prefs.putBoolean("quickStart", quickStart);
					prefs.flush();
				}
			}, 0);
			statsToggle = addButton(statsLabel(), new Runnable() {
				@Override
				public void run() {
					prefs.putBoolean("nerdStats", !prefs.getBoolean("nerdStats", false));
					prefs.flush();
					statsToggle.setText(statsLabel());
				}
			});
			renderDebugToggle = addButton(renderDebugLabel(), new Runnable() {
				@Override
				public void run() {
					prefs.putBoolean("renderDebugging", !prefs.getBoolean("renderDebugging", false));
					prefs.flush();
					renderDebugToggle.setText(renderDebugLabel());
				}
			});
			uplinkToggle = addButton(uplinkLabel(), new Runnable() {
				@Override
				public void run() {
					prefs.putBoolean("uplinkEnabled", !prefs.getBoolean("uplinkEnabled", false));
					prefs.flush();
					uplinkToggle.setText(uplinkLabel());
				}
			});
			if (!leftAligned) {
				addButton("Debug: show ending", new Runnable() {
					@Override
					public void run() {
						closeMenu();
						listener.onDebugEvent(DebugEvent.SHOW_ENDING);
					}
				});
				addButton("Debug: show rooster ending", new Runnable() {
					@Override
					public void run() {
						closeMenu();
						listener.onDebugEvent(DebugEvent.SHOW_ROOSTER_ENDING);
					}
				});
				addButton("Debug: show world unlock", new Runnable() {
					@Override
					public void run() {
						closeMenu();
						listener.onDebugEvent(DebugEvent.SHOW_WORLD_UNLOCK);
					}
				});
				addButton("Debug: show rate dialog", new Runnable() {
					@Override
					public void run() {
						closeMenu();
						listener.onDebugEvent(DebugEvent.SHOW_RATE_DIALOG);
					}
				});
				addButton("Debug: crash", new Runnable() {
					@Override
					public void run() {
						closeMenu();
						Object obj = null;
						obj.toString();
					}
				});
			}
			// Same unlockEverything key as the cheat-mode row, with a different label.
			unlockToggle = addButton(unlockLabel(), new Runnable() {
				@Override
				public void run() {
					prefs.putBoolean("unlockEverything", !prefs.getBoolean("unlockEverything", false));
					prefs.flush();
					unlockToggle.setText(unlockLabel());
				}
			});
		} else {
			if (!leftAligned) {
				unlockToggle = addButtonAt(cheatModeLabel(), new Runnable() {
					@Override
					public void run() {
						prefs.putBoolean("unlockEverything", !prefs.getBoolean("unlockEverything", false));
						prefs.flush();
						unlockToggle.setText(cheatModeLabel());
					}
				}, margin);
			}
		}
	}
	
	/**
	 * Builds "<statsForNerds>: on/off" from nerdStats, which defaults to off.
	 */
	private String statsLabel() {
		String label = Localizer.translate("statsForNerds") + ": ";
		if (prefs.getBoolean("nerdStats", false)) {
			label += Localizer.translate("on");
		} else {
			label += Localizer.translate("off");
		}		
		return label;
	}
	
	/**
	 * With no stored value this reads offline, matching the default used by the toggle.
	 */
	private String onlineLabel() {
		if (prefs.getBoolean("offline", true)) {
			return Localizer.translate("offline");
		} else {
			return Localizer.translate("online");
		}
	}

	private String renderDebugLabel() {
		String label = Localizer.translate("renderDebugging") + ": ";
		if (prefs.getBoolean("renderDebugging", false)) {
			label += Localizer.translate("on");
		} else {
			label += Localizer.translate("off");
		}
		return label;
	}

	private String unlockLabel() {
		String label = Localizer.translate("unlockEverything") + ": ";
		if (prefs.getBoolean("unlockEverything", false)) {
			label += Localizer.translate("on");
		} else {
			label += Localizer.translate("off");
		}
		return label;
	}
	
	private String uplinkLabel() {
		String label = Localizer.translate("uplink") + ": ";
		if (prefs.getBoolean("uplinkEnabled", false)) {
			label += Localizer.translate("on");
		} else {
			label += Localizer.translate("off");
		}
		return label;
	}
	
	/**
	 * Strips listeners from every row and from nested pair children so clicks during the 0.15 s
	 * fade do nothing. It then slides the scroll pane right while fading and removes it; the share
	 * column and back button slide left in the right layout and fade in place in the left. It
	 * leaves the listener field alone, because callers clear it.
	 */
	public void closeMenu() {
		for (Actor child : table.getChildren()) {
			child.clearListeners();
			if (child instanceof Table) {
				for (Actor inner : ((Table) child).getChildren()) {
					inner.clearListeners();
				}
			}
		}
		scroll.addAction(Actions.sequence(
				Actions.parallel(
						Actions.fadeOut(0.15f),
						Actions.moveBy(scale * MARGIN_X, 0, 0.15f)
				), Actions.removeActor()
		));
		if (shareTable != null) {
			for (Actor child : shareTable.getChildren()) {
				child.clearListeners();
			}
			shareTable.addAction(Actions.sequence(
					Actions.parallel(
							Actions.fadeOut(0.15f),
							Actions.moveBy(leftAligned ? 0 :  scale * -MARGIN_X, 0, 0.15f)
							), Actions.removeActor()
					));
		}
		backButton.addAction(Actions.sequence(
				Actions.parallel(
						Actions.fadeOut(0.15f),
						Actions.moveBy(leftAligned ? 0 :  scale * -MARGIN_X, 0, 0.15f)
				), Actions.removeActor()
		));
		if (infoLabel != null) {
			infoLabel.addAction(Actions.sequence(
					Actions.fadeOut(0.15f), Actions.removeActor()
			));
		}
		// Removed at once so Back or Escape no longer reaches this menu.
		stage.removeListener(keyListener);
		// The back-stack unregister is posted to the main thread through
		// Engine.Logger.runOnMainThread instead of running during this call.
		Engine.Logger.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				BackStack.unregister(backHandler);
			}
		});
		screen.getBackdrop().addAction(Actions.fadeOut(0.15f));
	}
}
