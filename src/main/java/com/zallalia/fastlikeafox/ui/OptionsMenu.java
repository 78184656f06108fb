/*
 * Builds a scrollable options menu on a scene2d Stage, used either from the menu screen or paused
 * in a level, as chosen by the isInGame flag passed to the constructor. The constructor fills the
 * option rows through createOptions and adds a back or play button. On touch platforms outside a
 * level it also adds a side column of share buttons and a version label. Preference rows write
 * their value straight into the app Preferences and flush. Navigation rows call close(), then one
 * Listener method, then null mListener. close() strips click listeners, fades out and removes each
 * actor the constructor added, and unregisters the key and controller listeners.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.cast.CastBackend;
import com.zallalia.fastlikeafox.cast.CastManager;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;

import static com.zallalia.fastlikeafox.resources.I18N.__;

/** UI for choosing options on the menu screen and in game */
public class OptionsMenu {
    /**
     * Values passed to Listener.debugTriggerActivated by the debug rows, which createOptions adds
     * only in non-release builds outside a level.
     */
    public enum DebugTrigger {
        SHOW_ENDING,
        SHOW_ROOSTER_ENDING,
        SHOW_WORLD_UNLOCK,
        SHOW_RATE_DIALOG,
    }

    GameSkin mSkin;
    Stage mStage;
    Table mOptionsTable;
    ScrollPane mScrollPane;
    /**
     * Starts at 1 and rises by one per added row, so each row waits mRowCount * 0.05 s before
     * sliding in; the third row added waits 0.15 s. It is not reset when createOptions rebuilds
     * the table, so rebuilt rows start later in the stagger.
     */
    int mRowCount = 1;
    /**
     * Taken from Gdx.graphics.getDensity and used as the unit for every pad, space and slide
     * distance below, so layout scales with screen density.
     */
    float mDisplayDensity;
    Preferences mPrefs;
    InputListener mInputListener;
    /**
     * Receives the menu's outcome; navigation paths set it to null after reporting, so the back
     * key, controller and back button cannot report a second exit afterwards.
     */
    Listener mListener;
    Button mBackButton;
    /**
     * Stays null unless the menu screen is shown on a touch platform; close() and the tap-controls
     * callback check for that.
     */
    Table mSocialMediaButtonsTable;
    Label mVersionLabel;
    /**
     * May be null; the music row then only stores the preference.
     */
    Music mCurrentMusic;
    TextButton mOfflineButton;
    TextButton mQuickStartButton;
    TextButton mNerdStatsButton;
    TextButton mRenderDebuggingButton;
    TextButton mUplinkButton;
    TextButton mUnlockButton;
    TextButton mMusicButton;
    TextButton mSoundButton;
    TextButton mGhostButton;
    TextButton mQuickResetButton;
    TextButton mTapControlsButton;
    TextButton mRestartGameButton;
    TextButton mExitGameButton;

    /**
     * Null when the platform offers no share support, in which case the side column holds only the
     * like button.
     */
    ShareSupport mShareSupport = null;
    /**
     * Assigned only when isInGame is true; close() removes it from Controllers on the next frame.
     */
    ControllerListener mControllerListener;
    boolean mIsInGame;

    SocialManager mSocialManager;
    CastManager mCastManager;
    int mMusicToggleCount;

    /**
     * Outcome callbacks; except debugTriggerActivated, each is fired only after close() has
     * started the exit animation.
     */
    public interface Listener {
        void canceled();
        void likeMenuEntered();
        void languageMenuEntered();
        void aboutMenuEntered();
        void tutorialStarted();
        void gameRestarted();
        void gameExited();
        void debugTriggerActivated(DebugTrigger trigger);
        void showPrivacyClicked();
    }

    /**
     * Adds everything to the given stage during construction, so the menu shows as soon as the
     * object exists; close() takes it all down again.
     */
    public OptionsMenu(Stage stage, GameSkin skin, boolean isInGame, Music currentMusic, CastManager castManager, SocialManager socialManager, Listener listener) {
        mListener = listener;
        mSkin = skin;
        mOptionsTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mCurrentMusic = currentMusic;
        mIsInGame = isInGame;
        mSocialManager = socialManager;
        mCastManager = castManager;
        mShareSupport = PlatformUtil.getInstance().getShareSupport();

        // The scroll pane wraps the options table and fills its parent, so an option list taller
        // than the screen can be scrolled.
        mScrollPane = new ScrollPane(mOptionsTable);
        mScrollPane.setFillParent(true);

        mDisplayDensity = Gdx.graphics.getDensity();

        // 16 density units of padding around the table, 8 between cells and 16 to the right of
        // each; expandX gives each cell the full width, so the per-row left or right alignment
        // decides where buttons sit.
        mOptionsTable.pad(mDisplayDensity * 16)
                .defaults().expandX()
                .space(mDisplayDensity * 8)
                .spaceRight(mDisplayDensity * 16);
        mStage.addActor(mScrollPane);
        // Key events are fired at the keyboard-focus actor and bubble up through its parents to
        // the stage root, where the listener below is attached.
        mStage.setKeyboardFocus(mScrollPane);

        // Back or Escape closes the menu as a cancel; returning true marks the key as handled.
        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    close();
                    if (mListener != null) {
                        mListener.canceled();
                        mListener = null;
                    }
                    return true;
                }
                return false;
            }
        };
        mStage.addListener(mInputListener);

        // Rows are built before mBackButton exists; the tap-controls callback touches mBackButton
        // only on a click, after construction has finished.
        createOptions(isInGame);

        // In a level the button resumes play through canceled(), and gamepads get a listener for
        // the same cancel.
        if(isInGame){
            mBackButton = mSkin.createPlayButton(new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.canceled();
                        mListener = null;
                    }
                }
            });

            mControllerListener = new ControllerAdapter() {
                @Override
                public boolean buttonDown(Controller controller, int buttonCode) {
                    // ControllerUtils.getButton maps the raw code to a logical button; Pause, Back
                    // or B cancel. Unlike the key listener, close() runs here only while mListener
                    // is still set, so a later press just reports the button as handled.
                    if (ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.PAUSE ||
                            ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.BACK ||
                            ControllerUtils.getButton(controller,buttonCode) == ControllerUtils.Button.B) {
                        if (mListener != null) {
                            close();
                            mListener.canceled();
                            mListener = null;
                        }
                        return true;
                    }
                    return false;
                }
            };
            Controllers.addListener(mControllerListener);
        }
        else {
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
        }


        // In a level the button starts transparent and fades in over 0.15 s; clearActions first so
        // only this fade runs on it.
        if(isInGame){
            mBackButton.clearActions();
            mBackButton.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.15f)));
        }
        mStage.addActor(mBackButton);
        // Without touch support the back button stays on the stage but hidden, and leaving goes
        // through the Back/Escape key or a controller button.
        if(!PlatformUtil.getInstance().supportsTouch())
           { mBackButton.setVisible(false);}

        // The share column and version label appear only on the menu screen of touch platforms.
        if(!isInGame && PlatformUtil.getInstance().supportsTouch())
        {
            mSocialMediaButtonsTable = new Table();

            // The like button is the only social button that closes the menu and reports an exit;
            // the share buttons below leave the menu open.
            addSocialButton("fb_like", new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.likeMenuEntered();
                        mListener = null;
                    }
                }
            });
            // Each target-specific share button is added only when the platform reports support
            // for that target, and the generic share button always comes last in the column.
            if (mShareSupport != null) {
                if (mShareSupport.supports(ShareSupport.AppType.FACEBOOK)) {
                    addSocialButton("fb_logo", new Runnable() {
                        @Override
                        public void run() {
                            mShareSupport.shareTo(ShareSupport.AppType.FACEBOOK, __("shareIntro", "http://runner-game.example"), null);
                        }
                    });
                }
                if (mShareSupport.supports(ShareSupport.AppType.WHATSAPP)) {
                    addSocialButton("whatsapp_logo", new Runnable() {
                        @Override
                        public void run() {
                            mShareSupport.shareTo(ShareSupport.AppType.WHATSAPP, __("shareIntro", "http://runner-game.example"), null);
                        }
                    });
                }
                if (mShareSupport.supports(ShareSupport.AppType.TWITTER)) {
                    addSocialButton("twitter_logo", new Runnable() {
                        @Override
                        public void run() {
                            mShareSupport.shareTo(ShareSupport.AppType.TWITTER, __("shareIntro", "http://runner-game.example"), null);
                        }
                    });
                }
                // The generic share icon follows the running platform: iOS gets its own image and
                // every other platform gets the Android one.
                addSocialButton(Gdx.app.getType() == Application.ApplicationType.iOS ? "share_ios" : "share_android", new Runnable() {
                    @Override
                    public void run() {
                        mShareSupport.share(__("shareIntro", "http://runner-game.example"), __("chooseShareApp"), null);
                    }
                });
            }
            mStage.addActor(mSocialMediaButtonsTable);

            // Sizing the table to its preferred size lets setPosition center it vertically on the
            // left edge: y = (stageHeight - prefHeight) / 2, so a 720 high stage and a 300 high
            // column give y = 210.
            mSocialMediaButtonsTable.setWidth(mSocialMediaButtonsTable.getPrefWidth());
            mSocialMediaButtonsTable.setHeight(mSocialMediaButtonsTable.getPrefHeight());
            mSocialMediaButtonsTable.setPosition(0, (mStage.getHeight() - mSocialMediaButtonsTable.getPrefHeight())/2);
            // Jumps 64 density units left, then moves back over 0.15 s, ending at the position set
            // above.
            mSocialMediaButtonsTable.addAction(Actions.sequence(Actions.moveBy(mDisplayDensity * -64, 0), Actions.moveBy(mDisplayDensity * 64, 0, 0.15f)));

            // Add version label to menu screen
            mVersionLabel = new Label("", mSkin);
            // Drawn at half the skin's font scale near the bottom-left corner, offset by 6 and 12
            // density units.
            mVersionLabel.setAlignment(Align.left, Align.left | Align.top);
            mVersionLabel.setFontScale(mSkin.getFontScale() * 0.5f);
            // With no PlatformUtil instance the text stays empty; a trailing space is appended in
            // either case.
            if(PlatformUtil.getInstance() != null)
                mVersionLabel.setText(PlatformUtil.getInstance().getAppVersion());
            mVersionLabel.setText(mVersionLabel.getText() + " ");
            mVersionLabel.setX(mDisplayDensity * 6);
            mVersionLabel.setY(mDisplayDensity * 12);
            mStage.addActor(mVersionLabel);
        }
        // The skin's shared fader dims to half alpha over 0.15 s behind the menu; close() fades it
        // out again.
        mSkin.fader().clearActions();
        mSkin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    /**
     * Clears and refills mOptionsTable. It runs from the constructor and again after sign-in,
     * sign-out or a sign-out noticed at click time, so callbacks read state from preferences or
     * the social manager rather than from locals captured at build time. isInGame is final so
     * nested callbacks can pass it back in.
     */
    private void createOptions(final boolean isInGame) {
        // Top padding of 16 density units that opens a new group of rows; rows added with no
        // spaceTop follow the row above with only the table's default spacing. In a level the
        // restart row gets twice this.
        final float listSpace = mDisplayDensity * 16;

        mOptionsTable.clear();

        if (isInGame) {
            mRestartGameButton = addOption(__("restartLevel"), new Runnable() {
                @Override
                public void run() {
                    // Removing the button's own listeners before close() keeps a second click from
                    // firing another restart during the fade-out.
                    mRestartGameButton.clearListeners();
                    close();
                    if (mListener != null) {
                        mListener.gameRestarted();
                        mListener = null;
                    }
                }
            }, listSpace * 2);

            mExitGameButton = addOption(__("exitLevel"), new Runnable() {
                @Override
                public void run() {
                    mExitGameButton.clearListeners();
                    close();
                    if (mListener != null) {
                        mListener.gameExited();
                        mListener = null;
                    }
                }
            });
        }
        else {
            addOption(__("playTutorialAgain"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.tutorialStarted();
                        mListener = null;
                    }
                }
            }, listSpace);
            addOption(__("chooseLanguage"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.languageMenuEntered();
                        mListener = null;
                    }
                }
            });
        }

        // Checked only when the stored volume is exactly 100, which is also the default when
        // unset; the row itself stores only 100 or 0.
        mMusicButton = addCheckboxOption(__("musicVolume"), mPrefs.getInteger("musicVolume", 100) == 100, new Runnable() {
            @Override
            public void run() {
                int vol = mMusicButton.isChecked() ? 100 : 0;

                if (mCurrentMusic != null) {
                    // Playing music is set to 70% of the stored volume: checked gives 1.0 * 0.7 =
                    // 0.7, unchecked gives 0.
                    mCurrentMusic.setVolume((vol / 100f) * 0.7f);
                }

                mPrefs.putInteger("musicVolume", vol);
                mPrefs.flush();
            }
        }, listSpace);

        // Only stores the preference; spaceTop 0 keeps this row directly under the music row.
        mSoundButton = addCheckboxOption(__("soundVolume"), mPrefs.getInteger("soundVolume", 100) == 100, new Runnable() {
            @Override
            public void run() {
                int vol = mSoundButton.isChecked() ? 100 : 0;

                mPrefs.putInteger("soundVolume", vol);
                mPrefs.flush();
            }
        }, 0);

        if (PlatformUtil.getInstance().supportsTouch()) {
            // The first toggle is checked when enableTouchControls is false, so the stored flag is
            // always the opposite of that toggle's state.
            mTapControlsButton = addToggleOption(__("tapControls"), __("touchControls"), !mPrefs.getBoolean("enableTouchControls", false), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("enableTouchControls", !mTapControlsButton.isChecked());
                    // Every change of control scheme also clears seenTouchControls.
                    mPrefs.putBoolean("seenTouchControls", false);
                    mPrefs.flush();
                    // Switching to the first toggle before seenTapControlsTutorial is set: the
                    // menu parts fade out and a dialog asks. OK closes the menu and reports
                    // tutorialStarted; Skip records the tutorial as seen and fades the menu back
                    // in.
                    if (mTapControlsButton.isChecked() && !mPrefs.getBoolean("seenTapControlsTutorial", false)) {
                        mOptionsTable.addAction(Actions.fadeOut(0.15f));
                        if (mSocialMediaButtonsTable != null) {
                            mSocialMediaButtonsTable.addAction(Actions.fadeOut(0.15f));
                        }
                        mBackButton.addAction(Actions.fadeOut(0.15f));
                        MessageDialog msgDlg = new MessageDialog(mStage, mSkin, __("wouldYouLikeTap"), __("ok"), new MessageDialog.Listener() {
                            @Override
                            public void acknowledged() {
                                close();
                                if (mListener != null) {
                                    mListener.tutorialStarted();
                                    mListener = null;
                                }
                            }
                        });
                        msgDlg.addSecondaryButton(__("skip"), new Runnable() {
                            @Override
                            public void run() {
                                mPrefs.putBoolean("seenTapControlsTutorial", true);
                                mPrefs.flush();
                                mOptionsTable.addAction(Actions.fadeIn(0.15f));
                                if (mSocialMediaButtonsTable != null) {
                                    mSocialMediaButtonsTable.addAction(Actions.fadeIn(0.15f));
                                }
                                mBackButton.addAction(Actions.fadeIn(0.15f));
                            }
                        });
                    }
                }
            }, listSpace);
        }

        // Ghost defaults to on when the preference is unset.
        mGhostButton = addCheckboxOption(__("ghost"), mPrefs.getBoolean("ghost", true), new Runnable() {
            @Override
            public void run() {
                mPrefs.putBoolean("ghost", mGhostButton.isChecked());
                mPrefs.flush();
            }
        }, listSpace);

        // Quick reset is offered only on touch platforms and defaults to on.
        if (PlatformUtil.getInstance().supportsTouch()) {
            mQuickResetButton = addCheckboxOption(__("quickReset"), mPrefs.getBoolean("quickReset", true), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("quickReset", mQuickResetButton.isChecked());
                    mPrefs.flush();
                }
            }, listSpace);
        }

        // The social rows reflect the sign-in state when the table is built. Signed out, a sign-in
        // row is shown except on iOS. Signed in, top scores and achievements are shown, plus
        // sign-out except on iOS. On iOS the leading character in front of each label is omitted.
        if (mSocialManager != null) {
            if (!mSocialManager.isSignedIn()) {
                if (Gdx.app.getType() != Application.ApplicationType.iOS)
                    addOption("\ue00c" + __("signIn"), new Runnable() {
                    @Override
                    public void run() {
                        mSocialManager.signIn(new SocialManager.SignInListener() {
                            @Override
                            public void signInCompleted(boolean signedIn) {
                                // Rebuilds whether sign-in succeeded or not, so the rows match the
                                // resulting state.
                                createOptions(isInGame);
                            }
                        });
                    }
                }, listSpace);
            }
            else {
                addOption("" + (Gdx.app.getType() != Application.ApplicationType.iOS ? "\ue010" : "") + __("showTopScores"), new Runnable() {
                    @Override
                    public void run() {
                        // State is checked again at click time, since it can change after the
                        // table was built.
                        if (!mSocialManager.isSignedIn()) {
                            // Signed out meanwhile: rebuild the options
                            createOptions(isInGame);
                        }
                        else {
                            mSocialManager.showTopScores();
                        }
                    }
                }, listSpace);

                addOption("" + (Gdx.app.getType() != Application.ApplicationType.iOS ? "\ue014" : "") + __("showAchievements"), new Runnable() {
                    @Override
                    public void run() {
                        if (!mSocialManager.isSignedIn()) {
                            // Signed out meanwhile: rebuild the options
                            createOptions(isInGame);
                        }
                        else {
                            mSocialManager.showAchievements();
                        }
                    }
                });

                if (Gdx.app.getType() != Application.ApplicationType.iOS)
                    addOption("\ue00c" + __("signOut"), new Runnable() {
                    @Override
                    public void run() {
                        // The rebuild runs from the sign-out callback, once the social manager
                        // reports it has finished.
                        mSocialManager.signOut(new Runnable() {
                            @Override
                            public void run() {
                                createOptions(isInGame);
                            }
                        });
                    }
                });
            }
        }

        // Privacy and about are offered only on the menu screen.
        if (!isInGame) {
            addOption(__("privacyButton"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.showPrivacyClicked();
                        mListener = null;
                    }
                }
            }, listSpace);
            addOption(__("about"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.aboutMenuEntered();
                        mListener = null;
                    }
                }
            });
        }

        // Non-release builds get development rows; a release build on the menu screen gets only
        // the cheat-mode row.
        if (!App.isReleaseMode()) {
            mOfflineButton = addOption(offlineText(), new Runnable() {
                @Override
                public void run() {
                    // Offline defaults to true when unset. Each click flips the stored flag, and
                    // the label is then rebuilt from the new value through offlineText.
                    mPrefs.putBoolean("offline", !mPrefs.getBoolean("offline", true));
                    mPrefs.flush();
                    mOfflineButton.setText(offlineText());
                }
            }, listSpace);

            // spaceTop 0 keeps this row directly under the offline row.
            mQuickStartButton = addCheckboxOption("QuickStart", mPrefs.getBoolean("quickStart", false), new Runnable() {
                @Override
                public void run() {
                    boolean checked = mQuickStartButton.isChecked();
                    mPrefs.putBoolean("quickStart", checked);
                    mPrefs.flush();
                }
            }, 0);

            mNerdStatsButton = addOption(nerdStatsText(), new Runnable() {
                @Override
                public void run() {
                    // Nerd stats, render debugging and uplink each flip their stored flag, default
                    // off, and relabel from the stored value.
                    mPrefs.putBoolean("nerdStats", !mPrefs.getBoolean("nerdStats", false));
                    mPrefs.flush();
                    mNerdStatsButton.setText(nerdStatsText());
                }
            });

            mRenderDebuggingButton = addOption(renderDebuggingText(), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("renderDebugging", !mPrefs.getBoolean("renderDebugging", false));
                    mPrefs.flush();
                    mRenderDebuggingButton.setText(renderDebuggingText());
                }
            });

            mUplinkButton = addOption(uplinkText(), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("uplinkEnabled", !mPrefs.getBoolean("uplinkEnabled", false));
                    mPrefs.flush();
                    mUplinkButton.setText(uplinkText());
                }
            });

            // The debug rows exist only on the menu screen; each closes the menu and reports its
            // DebugTrigger to the listener.
            if (!isInGame) {
                addOption("Debug: show ending", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_ENDING);
                    }
                });

                addOption("Debug: show rooster ending", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_ROOSTER_ENDING);
                    }
                });

                addOption("Debug: show world unlock", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_WORLD_UNLOCK);
                    }
                });


                addOption("Debug: show rate dialog", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_RATE_DIALOG);
                    }
                });

                addOption("Debug: crash", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        throw null;
                    }
                });

            }

            // One row per route returned at build time. A click while connected calls update(0)
            // instead of selecting that row's route.
            if (mCastManager != null) {
                for(final CastBackend.Route route : mCastManager.availableRoutes())
                    addOption("Cast: " + route.name, new Runnable() {
                        @Override
                        public void run() {
                            if (mCastManager.isConnected()) {
                                mCastManager.update(0);
                            } else {
                                mCastManager.selectRoute(route);
                            }
                        }
                    });
            }


            mUnlockButton = addOption(unlockText(), new Runnable() {
                @Override
                public void run() {
                    // Flips unlockEverything and relabels from the stored value, default off.
                    mPrefs.putBoolean("unlockEverything", !mPrefs.getBoolean("unlockEverything", false));
                    mPrefs.flush();
                    mUnlockButton.setText(unlockText());
                }
            });
        }
        else if (!isInGame) {
            // Cheat button for release builds
            mUnlockButton = addOption(cheatModeText(), new Runnable() {
                @Override
                public void run() {
                    // Same unlockEverything preference as the non-release unlock row, shown under
                    // a different label.
                    mPrefs.putBoolean("unlockEverything", !mPrefs.getBoolean("unlockEverything", false));
                    mPrefs.flush();
                    mUnlockButton.setText(cheatModeText());
                }
            }, listSpace);
        }
    }

    /**
     * Reads the stored flag, default true, so an unset preference shows the offline label.
     */
    private String offlineText() {
        return mPrefs.getBoolean("offline", true) ? __("offline") : __("online");
    }

    private String nerdStatsText() {
        // Each on/off label helper builds the translated name, ": ", then the translated on or off
        // word, from a flag that defaults to false.
        String ret = __("statsForNerds") + ": ";
        return mPrefs.getBoolean("nerdStats", false) ? ret + __("on") : ret + __("off");
    }

    private String renderDebuggingText() {
        String ret = __("renderDebugging") + ": ";
        return mPrefs.getBoolean("renderDebugging", false) ? ret + __("on") : ret + __("off");
    }

    private String uplinkText() {
        String ret = __("uplink") + ": ";
        return mPrefs.getBoolean("uplinkEnabled", false) ? ret + __("on") : ret + __("off");
    }

    private String unlockText() {
        String ret = __("unlockEverything") + ": ";
        return mPrefs.getBoolean("unlockEverything", false) ? ret + __("on") : ret + __("off");
    }

    /**
     * Reads the same unlockEverything key as unlockText, so both labels always agree on the state.
     */
    private String cheatModeText() {
        String ret = __("cheatMode") + ": ";
        return mPrefs.getBoolean("unlockEverything", false) ? ret + __("on") : ret + __("off");
    }

    private Slider addSliderOption(Label label, float right, ChangeListener changeListener) {
        Table sliderTable = new Table();

        Slider slider = new Slider(0, 100, 1, false, mSkin);
        slider.addListener(changeListener);
        mSkin.decorateSlider(slider);

        Cell<Label> midCell = sliderTable.add(label).padRight(mDisplayDensity * 8).padLeft(mDisplayDensity * 16).center().right();
        sliderTable.add(slider).width(mStage.getWidth() / 3).center().padTop(mDisplayDensity * 3).padRight(mDisplayDensity * 4);

        if (mIsInGame) {
            midCell.width(right);
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity);
        } else {
            mOptionsTable.row().right();
        }

        mSkin.decorateSliderTable(sliderTable);
        sliderTable.layout();
        sliderTable.setWidth(sliderTable.getPrefWidth());

        mOptionsTable.add(sliderTable);

        animateActorIn(sliderTable);

        mRowCount++;

        return slider;
    }

    /**
     * The actor starts transparent, waits mRowCount * 0.05 s, then jumps back by slideDist and
     * fades in while sliding forward by it over 0.15 s. In a level slideDist is +64 density units,
     * so rows come in from the left; on the menu it is -64, so rows come in from the right.
     */
    private void animateActorIn(Actor actor) {
        float slideDist = mDisplayDensity * (mIsInGame ? 64 : -64);

        actor.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.delay(mRowCount * 0.05f),
                Actions.moveBy(-slideDist, 0),
                Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(slideDist, 0, 0.15f))
        ));
        // Setting alpha 0 directly hides the actor even before the stage first acts on it and runs
        // the sequence.
        actor.setColor(1,1,1,0);
    }

    /**
     * Adds a row with no extra top padding.
     */
    private TextButton addOption(String text, final Runnable callback) {
        return addOption(text, callback, 0);
    }

    /**
     * Creates a button row, animates it in with the current mRowCount, aligns it left with a 64
     * density unit indent in a level or right on the menu, and then counts the row.
     */
    private TextButton addOption(String text, final Runnable callback, float spaceTop) {
        TextButton textButton = new TextButton(text, mSkin);

        textButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Pointer indexes above 0 are second or later touches, so only the first pointer
                // triggers a row.
                if(event.getPointer() > 0)
                    return;

                callback.run();
            }
        });

        animateActorIn(textButton);
        mSkin.decorateButton(textButton);

        if (mIsInGame) {
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity).padTop(spaceTop);
        } else {
            mOptionsTable.row().right().padTop(spaceTop);
        }

        mOptionsTable.add(textButton);

        mRowCount++;

        return textButton;
    }

    /**
     * Like addOption, but with a StrikeThroughCheckbox preset to isChecked. The checkbox refreshes
     * through updateState before the callback, which then reads isChecked to choose the value to
     * store.
     */
    private TextButton addCheckboxOption(String text, boolean isChecked, final Runnable callback, float spaceTop) {
        final StrikeThroughCheckbox checkBox = new StrikeThroughCheckbox(text, mSkin);
        checkBox.setChecked(isChecked);
        checkBox.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(event.getPointer() > 0)
                    return;


                checkBox.updateState();

                callback.run();
            }
        });

        animateActorIn(checkBox);
        mSkin.decorateButton(checkBox);

        if (mIsInGame) {
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity).padTop(spaceTop);
        } else {
            mOptionsTable.row().right().padTop(spaceTop);
        }

        mRowCount++;

        mOptionsTable.add(checkBox);

        return checkBox;
    }

    /**
     * Two checkboxes in one row, kept opposite: a click on either sets the other to the reverse of
     * the clicked one's new state, then runs the shared callback. With toggle1Default true,
     * clicking the second toggle checks it and unchecks the first. It returns the first toggle,
     * whose state the caller reads, and counts as one row although both toggles share one
     * animation delay.
     */
    private TextButton addToggleOption(String option1, String option2, boolean toggle1Default, final Runnable callback, float spaceTop) {
        final StrikeThroughCheckbox toggle1 = new StrikeThroughCheckbox(option1, mSkin);
        final StrikeThroughCheckbox toggle2 = new StrikeThroughCheckbox(option2, mSkin);

        toggle1.setChecked(toggle1Default);
        toggle1.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(event.getPointer() > 0)
                    return;

                toggle2.setChecked(!toggle1.isChecked());
                toggle1.updateState();

                callback.run();
            }
        });
        toggle2.setChecked(!toggle1Default);
        toggle2.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(event.getPointer() > 0)
                    return;

                toggle1.setChecked(!toggle2.isChecked());
                toggle2.updateState();

                callback.run();
            }
        });

        animateActorIn(toggle1);
        animateActorIn(toggle2);
        mSkin.decorateButton(toggle1);
        mSkin.decorateButton(toggle2);

        if (mIsInGame) {
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity).padTop(spaceTop);
        } else {
            mOptionsTable.row().right().padTop(spaceTop);
        }

        mRowCount++;

        // Both toggles sit in one nested table cell; close() walks into nested tables to clear
        // their listeners.
        Table toggleTable = new Table();
        toggleTable.add(toggle1);
        toggleTable.add(toggle2);

        mOptionsTable.add(toggleTable);

        return toggle1;
    }

    /**
     * Each icon button is sized to its background's minimum size and placed on its own row, so the
     * side column stacks vertically. Its origin is set to its center, so any scale or rotation
     * applied to it pivots there.
     */
    private void addSocialButton(String imageName, final Runnable callback) {
        final Button btn = mSkin.createIconButton(imageName, false, 0, callback, mDisplayDensity * 0.3f);
        Drawable bkg = btn.getBackground();
        btn.setWidth(bkg.getMinWidth());
        btn.setHeight(bkg.getMinHeight());
        btn.setOrigin(btn.getWidth()/2, btn.getHeight()/2);
        mSocialMediaButtonsTable.row();
        mSocialMediaButtonsTable.add(btn);
    }

    /**
     * Listeners are cleared first so nothing can be clicked during the 0.15 s fade-out; each actor
     * then removes itself when its fade finishes.
     */
    public void close() {
        for(Actor actor : mOptionsTable.getChildren()) {
            actor.clearListeners();
            // Toggle pairs and sliders sit in a nested table.
            if (actor instanceof Table)
                for (Actor inner : ((Table) actor).getChildren())
                    inner.clearListeners();
        }

        // The scroll pane slides 64 density units right while fading. The share column and back
        // button slide 64 units left on the menu and stay in place in a level.
        mScrollPane.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(64 * mDisplayDensity, 0, 0.15f)
                        ),
                Actions.removeActor()
        ));
        if (mSocialMediaButtonsTable != null) {
            for(Actor actor : mSocialMediaButtonsTable.getChildren())
                actor.clearListeners();

            mSocialMediaButtonsTable.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy((mIsInGame ? 0 : mDisplayDensity * -64), 0, 0.15f)
                    ),
                    Actions.removeActor()
            ));
        }
        mBackButton.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy((mIsInGame ? 0 : mDisplayDensity * -64), 0, 0.15f)
                ),
                Actions.removeActor()
        ));
        if (mVersionLabel != null) {
            mVersionLabel.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor()
            ));
        }
        // The stage key listener is removed at once, so Back/Escape stops acting immediately.
        mStage.removeListener(mInputListener);

        // Removal is deferred through postRunnable, so it runs outside the current controller
        // callback when close() is called from one.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Controllers.removeListener(mControllerListener);
            }
        });

        // Fades the shared fader to alpha 0 over 0.15 s, undoing the half-alpha dim set in the
        // constructor.
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
    }
}
