/*
 * Builds a character-selection menu on a shared scene2d Stage. It has a scrolling table with one
 * button per GameState.Character value, a title label, a back button and a store table that slides
 * in from the bottom. The constructor places the static actors and a key listener, then runs
 * prepareAvailableCharacters on the asset manager's loader thread. That method reads the unlocked
 * characters and posts the button building back to the render thread through Gdx.app.postRunnable.
 * Picking an unlocked character, the back button, and the Back or Escape key all end in close,
 * which animates and removes the actors and detaches the key listener; each path also notifies the
 * Listener.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Interpolation;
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
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.ArrayList;

public class CharacterChooser {

    /**
     * Callbacks for the menu's outcome; the only characterChosen call in this class passes isNew
     * as true.
     */
    public interface Listener {
        void characterChosen(GameState.Character character, boolean isNew);
        void canceled();
    }

    Listener mListener;

    InputListener mInputListener;

    Stage mStage;

    ScrollPane mScrollPane;
    Table mCharacterTable;

    GameSkin mSkin;
    Preferences mPrefs;
    GameAssetManager mAssetManager;
    ArrayList<World> mWorlds;
    GameState mGameState;
    float mDisplayDensity;

    /**
     * Every character button, kept so close can strip their click listeners during the exit
     * animation.
     */
    ArrayList<TextButton> mButtons = new ArrayList<TextButton>();

    Button mBackButton;
    Label mTitleLabel;

    Table mStoreTable;

    public CharacterChooser(Stage stage,
                            GameState gameState,
                            GameSkin skin,
                            GameAssetManager assetManager,
                            GameState.GameType type,
                            ArrayList<World> worlds,
                            Listener listener) {

        mListener = listener;
        mSkin = skin;
        mCharacterTable = new Table();
        mStage = stage;
        mWorlds = worlds;
        mPrefs = App.getPreferences();
        mAssetManager = assetManager;
        mGameState = gameState;

        mScrollPane = new ScrollPane(mCharacterTable);
        mScrollPane.setFillParent(true);

        mDisplayDensity = Gdx.graphics.getDensity();
        // Padding and spacing scale with screen density; at density 2 this gives 32 px padding, 16
        // px spacing and 32 px right spacing.
        mCharacterTable.pad(16 * mDisplayDensity)
                .defaults().expandX()
                .space(8 * mDisplayDensity)
                .spaceRight(16 * mDisplayDensity);

        mTitleLabel = mSkin.createMenuTitleLabel();

        mStage.addActor(mScrollPane);
        mStage.addActor(mTitleLabel);
        mStage.setKeyboardFocus(mScrollPane);

        mStoreTable = new Table();
        mStoreTable.pad(16 * mDisplayDensity)
                .defaults().expandX()
                .space(8 *  mDisplayDensity)
                .spaceRight(16 * mDisplayDensity);
        mStage.addActor(mStoreTable);
        // The store table is sized to its preferred size and pinned to the stage's bottom-right
        // corner.
        mStoreTable.setWidth(mStoreTable.getPrefWidth());
        mStoreTable.setHeight(mStoreTable.getPrefHeight());
        mStoreTable.setX(mStage.getWidth() - mStoreTable.getWidth());
        mStoreTable.setY(0);

        // It first jumps down by its own height, waits half a second, then slides back up to y = 0
        // over 0.15 s.
        mStoreTable.addAction(Actions.sequence(
                Actions.moveBy(0, -mStoreTable.getHeight()),
                Actions.delay(.5f),
                Actions.moveBy(0, mStoreTable.getHeight(), .15f, Interpolation.pow2)));

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Only Back and Escape fall through to the cancel; any other key returns false, so
                // the event stays unhandled.
                switch (keycode) {
                    case Keys.BACK:
                    case Keys.ESCAPE:
                        break;

                    default:
                        return false;
                }
                didCancelLoading();
                return true;
            }
        };
        mStage.addListener(mInputListener);

        // Reading the unlocked characters happens off the render thread; all actor changes are
        // posted back by prepareAvailableCharacters.
        assetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                prepareAvailableCharacters();
            }
        });
    }

    private void didCancelLoading() {
        // A null listener means a cancel was already reported, so repeated key presses do nothing.
        if (mListener == null) {
            return;
        }
        // Before loading finishes, mBackButton is still null and equals the null sender, so the
        // pane slides down; afterwards it slides sideways.
        close(null);
        mStage.removeListener(mInputListener);
        mListener.canceled();
        mListener = null;
    }

    private void prepareAvailableCharacters() {
        // in loader thread

        final ArrayList<GameState.Character> unlockedCharacters = mGameState.getUnlockedCharacters();
        // Scene2d actors are changed only on the render thread, so the UI work is posted there.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // All enum values are listed in declaration order, locked ones included, so the
                // menu layout is the same for every player.
                for (final GameState.Character c : GameState.Character.values()) {
                    boolean unlocked = unlockedCharacters.contains(c);
                    addOption(c, unlocked);
                }
                // The back button is assigned here, after the options, and the option click
                // handlers fade it; before this task runs it is null.
                mBackButton = mSkin.createBackButton(new Runnable() {
                    @Override
                    public void run() {
                        close(mBackButton);
                        if (mListener != null) {
                            mListener.canceled();
                            mListener = null;
                        }
                    }
                });
                mStage.addActor(mBackButton);

                mTitleLabel.setText(I18N.__("chooseCharacter"));
                mTitleLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(.15f)));

                // The pane starts one stage height below its place and rises into view over 0.7 s.
                mScrollPane.addAction(Actions.sequence(
                        Actions.moveBy(0, -mStage.getHeight()),
                        Actions.moveBy(0, mStage.getHeight(), .7f, Interpolation.pow2)
                ));
            }
        });
    }

    private void addOption(final GameState.Character character, final boolean unlocked) {
        String text = characterName(character, unlocked);
        Drawable d = mSkin.createCharacterDrawable(character);

        // This button's text is blank: its label only carries the character picture as a
        // background, and the name sits in a second button added in a row beneath it.
        final TextButton button = new TextButton(" ", mSkin);

        final TextButton buttonText = new TextButton(text, mSkin);

        button.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                /* disregard other pointers */
                if (event.getPointer() > 0) {
                    return;
                }

                if (unlocked) {
                    // Listeners are cleared before reporting, so a fast second tap cannot report
                    // the choice twice.
                    button.clearListeners();
                    if (mListener != null) {
                        mListener.characterChosen(character, true);
                    }
                    close(button);
                    return;
                }
                // A locked character fades the menu out, shows a message dialog, and fades
                // everything back in once it is acknowledged.
                mScrollPane.addAction(Actions.fadeOut(.15f));
                mTitleLabel.addAction(Actions.fadeOut(.15f));
                mBackButton.addAction(Actions.fadeOut(.15f));
                mStoreTable.addAction(Actions.fadeOut(.15f));
                new MessageDialog(
                        mStage,
                        mSkin,
                        I18N.__("sorryCharactersIsLocked"), I18N.__("continue"),
                        new MessageDialog.Listener() {
                            @Override
                            public void acknowledged() {
                                mScrollPane.addAction(Actions.fadeIn(.15f));
                                mTitleLabel.addAction(Actions.fadeIn(.15f));
                                mBackButton.addAction(Actions.fadeIn(.15f));
                                mStoreTable.addAction(Actions.fadeIn(.15f));
                            }
                        }
                );
            }
        });

        // These insets set the space around the blank text where the picture is drawn: at density
        // 1 that is 200 px of width and 100 px of height in addition to the text size.
        d.setLeftWidth(100 * mDisplayDensity);
        d.setRightWidth(100 * mDisplayDensity);
        d.setTopHeight(80 * mDisplayDensity);
        d.setBottomHeight(20 * mDisplayDensity);

        // The style is copied before its background is set, so the skin's shared label style, used
        // by other buttons, is left unchanged.
        Label.LabelStyle style = new Label.LabelStyle(button.getLabel().getStyle());
        style.background = d;
        button.getLabel().setStyle(style);

        if (!unlocked) {
            // The label colour tints its background, so a locked character's picture is drawn in
            // black.
            button.getLabel().setColor(0, 0, 0, 1);
        }

        mSkin.decorateButton(buttonText);

        button.row();

        button.add(buttonText).center();

        mButtons.add(button);
        mCharacterTable.add(button);
    }

    /**
     * The back button sends the pane downward; any other sender sends it off to the left over 0.4
     * s, and removeActor then detaches it.
     */
    private void close(Actor sender) {
        if (sender == mBackButton) {
            mScrollPane.addAction(Actions.sequence(
                    Actions.moveBy(0, -mStage.getHeight(), .4f, Interpolation.pow2),
                    Actions.removeActor()));
        } else {
            mScrollPane.addAction(Actions.sequence(
                    Actions.moveBy(-mStage.getWidth(), 0, .4f, Interpolation.pow2),
                    Actions.removeActor()));
        }
        if (mBackButton != null) {
            mBackButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(.15f),
                            Actions.moveBy(-64 * mDisplayDensity, 0, .15f)
                    ),
                    Actions.removeActor()));
        }
        // Clearing every option's listeners stops clicks while the exit animations play.
        for (Button b : mButtons) {
            b.clearListeners();
        }
        mStoreTable.addAction(Actions.sequence(
                Actions.moveBy(0, -mStoreTable.getHeight(), .15f, Interpolation.pow2),
                Actions.removeActor()));
        mTitleLabel.addAction(
                Actions.sequence(
                        Actions.fadeOut(.15f),
                        Actions.removeActor()));

        mStage.removeListener(mInputListener);
    }

    /**
     * Only the rooster's name depends on the unlock state and shows a generic secret name until it
     * is unlocked; any value without a case returns null.
     */
    private static String characterName(GameState.Character character, boolean unlocked) {

        switch (character) {
            case FOX:
                return I18N.__("characterFox");
            case GOLDEN_FOX:
                return I18N.__("characterGoldenFox");
            case ROOSTER:
                if (unlocked) {
                    return I18N.__("characterRooster");
                }
                return I18N.__("characterSecret");
        }
        return null;
    }
}
