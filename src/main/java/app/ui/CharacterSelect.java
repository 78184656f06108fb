/*
 * Builds a scrolling character-select screen on a Stage. It shows one image tile per
 * SaveData.Character, plus a title, a back button and a bottom bar, and reports the result through
 * CharacterSelectListener. The constructor sets up the scroll pane, title, bottom bar and an
 * Escape/Back key listener, then defers show() to the main thread, where the tiles and back button
 * are built and the list slides in. An unlocked tile calls onCharacterChosen and then dismiss. A
 * locked tile fades the screen out behind a MessageDialog and fades it back in when the dialog
 * closes.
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

import java.util.ArrayList;

import app.assets.GameAssetManager;
import app.assets.Localizer;
import game.GameApp;
import game.Level;
import game.SaveData;

public class CharacterSelect {

    /**
     * Callbacks to the screen's owner; this class always passes true for showFeast.
     */
    public interface CharacterSelectListener {
        void onDismissed();
        void onCharacterChosen(SaveData.Character character, boolean showFeast);
    }

    UiSkin skin;
    Stage stage;
    Table table, bottomBar;
    GameAssetManager assets;
    N.q_2 settings;
    ArrayList<Level> characters;
    CharacterSelectListener listener;
    /**
     * Every tile created by addCharacterButton, kept so dismiss can strip all their listeners.
     */
    ArrayList<TextButton> buttons = new ArrayList<>();
    SaveData profile;
    ScrollPane scrollPane;
    float uiScale;
    Button backButton;
    Label titleLabel;
    InputListener keyListener;

    public CharacterSelect(Stage stage, SaveData profile, UiSkin skin, GameAssetManager assets, SaveData.GameMode gameMode, ArrayList<Level> characters, CharacterSelectListener listener) {
        this.listener = listener;
        this.skin = skin;
        this.table = new Table();
        this.stage = stage;
        this.characters = characters;
        this.settings = GameApp.getPrefs();
        this.assets = assets;
        this.profile = profile;
        scrollPane = new ScrollPane(table);
        scrollPane.setFillParent(true);
        uiScale = N.i_2.b.g();
        // Padding and spacing scale with uiScale; at uiScale 1 the table has 16 units of padding,
        // 8 between cells and 16 to the right of each cell.
        table.pad(16.0f * uiScale).defaults().expandX().space(uiScale * 8).spaceRight(16.0f * uiScale);
        titleLabel = skin.createTopLeftLabel();

        stage.addActor(scrollPane);
        stage.addActor(titleLabel);
        // The scroll pane is not clickable itself; a ControllerNavigator highlight on this stage
        // swaps such a focus for its first focusable descendant, here the first tile.
        stage.setKeyboardFocus(scrollPane);

        bottomBar = new Table();
        bottomBar.pad(16.0f * uiScale).defaults().expandX().space(uiScale * 8).spaceRight(16.0f * uiScale);

        this.stage.addActor(bottomBar);
        bottomBar.setWidth(bottomBar.getPrefWidth());
        bottomBar.setHeight(bottomBar.getPrefHeight());
        bottomBar.setX(this.stage.getWidth() - bottomBar.getWidth());
        bottomBar.setY(0.0f);

        // Starts one bar height below its place, waits half a second, then slides back up over
        // 0.15 seconds.
        bottomBar.addAction(Actions.sequence(
            Actions.moveBy(0.0f, -bottomBar.getHeight()),
            Actions.delay(0.5f),
            Actions.moveBy(0.0f, bottomBar.getHeight(), 0.15f, k0.f_2.f)
        ));

        keyListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        };
        this.stage.addListener(keyListener);

        // The tiles are not built yet; show() runs later on the main thread, so backButton stays
        // null until then.
        assets.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    /**
     * Adds one tile: a TextButton whose label draws the character image as a padded background,
     * with a second TextButton showing the name on a row beneath it.
     */
    private void addCharacterButton(final SaveData.Character character, final boolean unlocked) {
        String name = getCharacterName(character, unlocked);
        Drawable drawable = skin.createPlayerActor(character);

        // The single space keeps the label text non-empty, which ControllerNavigator.isFocusable
        // requires of a TextButton.
        final TextButton tile = new TextButton(" ", skin);
        final TextButton nameButton = new TextButton(name, skin);

        tile.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only the first pointer counts; ControllerNavigator's synthetic clicks use
                // pointer 0, so they pass this check.
                if (event.getPointer() > 0) return;
                if (unlocked) {
                    // Removing this tile's listeners first stops a second click from reporting the
                    // same choice again.
                    tile.clearListeners();

                    if (listener != null) {
                        listener.onCharacterChosen(character, true);
                    }

                    dismiss(tile);
                } else {
                    // Locked tiles keep their listener, so they can be clicked again after the
                    // dialog closes.
                    scrollPane.addAction(Actions.fadeOut(0.15f));
                    titleLabel.addAction(Actions.fadeOut(0.15f));
                    backButton.addAction(Actions.fadeOut(0.15f));
                    bottomBar.addAction(Actions.fadeOut(0.15f));

                    new MessageDialog(stage, skin, Localizer.translate("sorryCharactersIsLocked"), Localizer.translate("continue"), new MessageDialog.DismissCallback() {
                        @Override
                        public void onClose() {
                            scrollPane.addAction(Actions.fadeIn(0.15f));
                            titleLabel.addAction(Actions.fadeIn(0.15f));
                            backButton.addAction(Actions.fadeIn(0.15f));
                            bottomBar.addAction(Actions.fadeIn(0.15f));
                        }
                    });
                }
            }
        });

        // Label adds its background's edge sizes to its preferred size, so at uiScale 1 the tile
        // is 200 units wider and 100 taller than its text, with most of the extra height above the
        // text.
        drawable.setLeftWidth(100.0f * uiScale);
        drawable.setRightWidth(100.0f * uiScale);
        drawable.setTopHeight(80.0f * uiScale);
        drawable.setBottomHeight(20.0f * uiScale);

        // Copied so the new background affects only this tile, not the skin's shared label style.
        Label.LabelStyle style = new Label.LabelStyle(tile.getLabel().getStyle());
        style.background = drawable;
        tile.getLabel().setStyle(style);

        if (!unlocked) {
            // Label.draw tints its background with the label colour, so a locked character's image
            // is drawn black.
            tile.getLabel().setColor(0.0f, 0.0f, 0.0f, 1.0f);
        }

        skin.styleTextButton(nameButton);

        // TextButton is a Table; row() puts the name button on a new row below the image label.
        tile.row();
        tile.add(nameButton).center();

        buttons.add(tile);
        table.add(tile);
    }

    /**
     * Only ROOSTER depends on the lock state, showing the secret name while locked; any constant
     * not in the switch yields null.
     */
    private static String getCharacterName(SaveData.Character character, boolean unlocked) {
        String name = null;
        switch (character) {
            case FOX:
                name = Localizer.translate("characterFox");
                break;

            case ROOSTER:
                if (unlocked) name = Localizer.translate("characterRooster");
                else name = Localizer.translate("characterSecret");
                break;

            case GOLDEN_FOX:
                name = Localizer.translate("characterGoldenFox");
                break;
        }
        return name;
    }

    /**
     * Backing out through the back button slides the list down off the stage; any other caller
     * slides it left. Both take 0.4 seconds and then remove the scroll pane.
     */
    private void dismiss(Actor fromButton) {
        if(fromButton == backButton) {
            scrollPane.addAction(Actions.sequence(Actions.moveBy(0, -stage.getHeight(), .4f, k0.f_2.f), Actions.removeActor()));
        } else {
            scrollPane.addAction(Actions.sequence(Actions.moveBy(-stage.getWidth(), 0, .4f, k0.f_2.f), Actions.removeActor()));
        }
        // backButton is null until show() has run.
        if(backButton != null) {
            backButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(.15f), Actions.moveBy(-64 * uiScale, 0, .15f)), Actions.removeActor()));
        }
        for(TextButton button : buttons) {
            button.clearListeners();
        }
        bottomBar.addAction(Actions.sequence(Actions.moveBy(0.0f, -bottomBar.getHeight(), 0.15f, k0.f_2.f), Actions.removeActor()));
        titleLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
        // Stops Escape or Back from reaching this screen once it is leaving.
        stage.removeListener(keyListener);
    }

    /**
     * Runs only while a listener is set, and clears it after onDismissed, so repeated Back
     * presses, or one after the back button has already closed the screen, do nothing.
     */
    private void onBackPressed() {
        if (listener != null) {
            dismiss(null);
            stage.removeListener(keyListener);
            listener.onDismissed();
            listener = null;
        }
    }

    /**
     * The unlocked list is read once, before the deferred block runs, and fixes each tile's lock
     * state.
     */
    private void show() {
        final ArrayList<SaveData.Character> unlocked = profile.getUnlockedCharacters();
        N.i_2.a.n(new Runnable() {
            @Override
            public void run() {
                // One tile per Character constant in declaration order, locked ones included.
                for (SaveData.Character character : SaveData.Character.values()) {
                    boolean unlockedStatus = unlocked.contains(character);
                    addCharacterButton(character, unlockedStatus);
                }

                // Closes like onBackPressed, but passes itself to dismiss so the list slides down.
                backButton = skin.createBackButton(new Runnable() {
                    @Override
                    public void run() {
                        dismiss(backButton);
                        if (listener != null) {
                            listener.onDismissed();
                            listener = null;
                        }
                    }
                });
                stage.addActor(backButton);
                titleLabel.setText(Localizer.translate("chooseCharacter"));
                titleLabel.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(0.15f)));
                // The list jumps one stage height down, then slides up into place over 0.7
                // seconds.
                scrollPane.addAction(Actions.sequence(Actions.moveBy(0, -stage.getHeight()), Actions.moveBy(0, stage.getHeight(), .7f, k0.f_2.f)));
            }
        });
    }
}
