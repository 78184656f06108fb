/*
 * Builds and animates a scene2d main menu on the given stage: a logo, a play button, a settings
 * button, and then either a column of social icon buttons (touch platforms) or an exit button at
 * the bottom. The constructor creates each actor, adds it to the stage, and positions it from the
 * stage size and the screen density. It then queues slide or fade-in actions on each one. A button
 * click, the back or escape key, or the social button runs dismiss, which strips listeners and
 * queues fade or slide-out actions that end by removing the actor; then the matching callback or
 * app exit runs. All handlers share the one callbacks field.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Interpolation;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.GameSkin;

public class MainMenuOverlay {

    /**
     * Implemented by the owner to learn which choice was made; each method is called only after
     * dismiss has started the exit animations.
     */
    public interface MenuCallbacks {
        void onPlay(GameType mode);

        void onSettings();

        void onSocial();

        void onBack();
    }

    /**
     * Added to the stage in the constructor and removed in dismiss, so key presses stop reaching
     * the menu once it starts leaving.
     */
    InputListener backListener;
    Preferences prefs;
    GameSkin skin;
    private Image logo = null;

    private TextButton settingsButton = null;
    private TextButton secondaryButton = null;
    private TextButton playButton = null;
    private Table socialTable;
    /**
     * Screen density, multiplied into every padding and slide distance so offsets look similar on
     * screens of different density.
     */
    float scale;
    MenuCallbacks callbacks;
    GameState gameState;
    Stage stage;
    Action pendingAction;
    Table exitTable;

    /**
     * Each present actor first loses its listeners, so a second tap during the 0.15 s exit cannot
     * run another handler; then it fades and slides out and removes itself from the stage.
     */
    private void dismiss(Button btn) {
        slideOutImage(logo);
        if (settingsButton != null) {
            settingsButton.clearListeners();
            settingsButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(-64f * scale, 0, 0.15f)), Actions.removeActor()
            ));
        }
        if (secondaryButton != null) {
            secondaryButton.clearListeners();
            secondaryButton.removeAction(pendingAction);
            secondaryButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(64f * scale, 0, 0.15f)), Actions.removeActor()
            ));
        }
        if (playButton != null) {
            playButton.clearListeners();
            playButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(0, -64f * scale, 0.15f)), Actions.removeActor()
            ));
        }
        if (socialTable != null) {
            // The table itself has no click listener; the icon buttons inside it do, so each child
            // is cleared.
            for (Actor a : socialTable.getChildren())
                a.clearListeners();
            socialTable.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(-64f * scale, 0, 0.15f)), Actions.removeActor()
            ));
        }
        if (exitTable != null) {
            for (Actor a : exitTable.getChildren())
                a.clearListeners();
            // Slides down by its own height, the reverse of the entry action queued in the
            // constructor.
            exitTable.addAction(Actions.sequence(Actions.moveBy(0, -exitTable.getHeight(), .15f, Interpolation.pow2), Actions.removeActor()));
        }
        stage.removeListener(backListener);
    }

    public MainMenuOverlay(Stage stage, GameSkin skin, GameState gameState, GameAssetManager assets, MenuCallbacks callbacks) {
        this.callbacks = callbacks;
        this.skin = skin;
        this.stage = stage;
        this.prefs = App.getPreferences();
        this.gameState = gameState;


        logo = skin.getLogoImage();

        scale = Gdx.graphics.getDensity();

        // BACK covers the Android back key and ESCAPE the desktop key; returning true marks the
        // event handled so it does not propagate further.
        backListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    dismiss(null);
                    if (MainMenuOverlay.this.callbacks != null) {
                        MainMenuOverlay.this.callbacks.onBack();
                        MainMenuOverlay.this.callbacks = null; // prevent multiple calls into this
                    }
                    return true;
                }
                return false;
            }
        };

        stage.addListener(backListener);
        settingsButton = createButton(I18N.__("menuSettings"), new Runnable() {
            @Override
            public void run() {
                MainMenuOverlay.this.callbacks.onSettings();
            }
        }, false);

        playButton = createButton(I18N.__("menuPlay"), new Runnable() {
            @Override
            public void run() {
                MainMenuOverlay.this.callbacks.onPlay(GameType.NORMAL);
            }
        }, true);

        playButton.getLabel().setFontScale(1.2f);
        // Gives the play button keyboard focus at once, so key input goes to it first.
        stage.setKeyboardFocus(playButton);

        // The wider of the settings width and the play preferred width; the outer max with 0 keeps
        // the result non-negative.
        float maxWidth = Math.max(0, Math.max(settingsButton.getWidth(), playButton.getPrefWidth()));

        float padding = 32f;
        // Pins settings to the bottom-left corner, 32 density units from each edge; at density 2
        // that is (64, 64).
        settingsButton.setPosition(padding * scale, padding * scale);
        // Jumps to transparent and 64 density units left at once, then over 0.15 s fades in and
        // slides back, so it ends at the position just set.
        settingsButton.addAction(
                Actions.sequence(
                        Actions.alpha(0f),
                        Actions.moveBy(-64f * scale, 0),
                        Actions.parallel(
                                Actions.fadeIn(0.15f),
                                Actions.moveBy(64f * scale, 0, 0.15f)))
        );
        // At least a quarter of the stage width: a stage 800 wide with maxWidth 150 gives width
        // 200.
        playButton.setWidth(Math.max(maxWidth, stage.getWidth() / 4));
        // Centered horizontally, with its middle at one quarter of the stage height; on 800x480
        // with a 200x60 button this gives (300, 90).
        playButton.setPosition(stage.getWidth() / 2 - playButton.getWidth() / 2, stage.getHeight() / 4 - playButton.getHeight() / 2);
        // When a caption is wider than a quarter of the stage, the button is raised by a sixteenth
        // of the stage height, 30 on a 480-high stage.
        if (maxWidth > stage.getWidth() / 4) {
            playButton.setPosition(playButton.getX(), playButton.getY() + stage.getHeight() / 16);
        }
        playButton.addAction(
                Actions.sequence(
                        Actions.alpha(0f),
                        Actions.moveBy(0, -64f * scale),
                        Actions.parallel(
                                Actions.fadeIn(0.15f),
                                Actions.moveBy(0, 64f * scale, 0.15f))
                )
        );



        if (PlatformUtil.getInstance().supportsTouch()) {
            socialTable = new Table();

            addSocialButton("fb_like", new Runnable() {
                @Override
                public void run() {
                    dismiss(null);
                    MainMenuOverlay.this.callbacks.onSocial();
                }
            });

            stage.addActor(socialTable);
            // Actors placed straight on the stage get no layout, so the table is sized to its
            // preferred size by hand, then placed on the left edge and centered vertically.
            socialTable.setWidth(socialTable.getPrefWidth());
            socialTable.setHeight(socialTable.getPrefHeight());
            socialTable.setPosition(0, (stage.getHeight() - socialTable.getPrefHeight()) / 2);
            socialTable.addAction(Actions.sequence(
                    Actions.moveBy(-64f * scale, 0),
                    Actions.moveBy(64f * scale, 0, .15f)));
        }
        // Margin multiplier for the logo: 1 on tiny screens, 3 on tablets, 2 otherwise.
        float scaleFactorImage = App.isTinyScreen() ? 1f : PlatformUtil.getInstance().isTabletDevice() ? 3f : 2f;
        // At density 2 on a phone this is 32 * 2 * 2 = 128 on each side.
        float targetMinMargin = padding * scale * scaleFactorImage;

        stage.addActor(logo);

        float targetMaxHeight = stage.getHeight() * 0.4f;
        float targetMaxWidth = stage.getWidth() - targetMinMargin * 2;
        // The largest uniform scale that fits both 40% of the stage height and the width left
        // between margins; on 800x480 with margin 128 and a 400x100 logo, min(192/100, 544/400) =
        // 1.36.
        float scaleFactor = Math.min(targetMaxHeight / logo.getPrefHeight(), targetMaxWidth / logo.getPrefWidth());

        // Scaling around the center lets the position below use the unscaled size and still keep
        // the scaled logo centered.
        logo.setOrigin(logo.getPrefWidth() / 2, logo.getPrefHeight() / 2);
        logo.setScale(scaleFactor);
        // The unscaled box is centered horizontally and centered in the upper half; on a 480-high
        // stage with a 100-high logo, y = 240 + (240 - 100) / 2 = 310.
        logo.setPosition(stage.getWidth() / 2 - logo.getPrefWidth() / 2, stage.getHeight() / 2 + (stage.getHeight() / 2 - logo.getPrefHeight()) / 2);

        // Must come after setPosition, because slideInImage reads the current position as the
        // final resting place.
        slideInImage(logo);

        if (!PlatformUtil.getInstance().supportsTouch()) {

            // quit button if needed...
            exitTable = new Table();
            // Outer padding plus default cell spacing, all scaled by density.
            exitTable.pad(scale * 32)
                    .defaults()
                    .expandX()
                    .space(scale * 8)
                    .spaceRight(scale * 16);
            stage.addActor(exitTable);
            TextButton exitButton = new TextButton(I18N.__("exit"), skin);

            exitButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Only pointer 0 (the first touch or the mouse) counts, so extra fingers
                    // cannot trigger an exit.
                    if (event.getPointer() > 0)
                        return;
                    // Cleared first so repeated clicks during the exit cannot run exit more than
                    // once.
                    exitButton.clearListeners();
                    dismiss(null);
                    Gdx.app.exit();
                }
            });

            skin.decorateButton(exitButton);
            exitButton.getLabel().setFontScale(skin.getFontScale() * 0.7f);
            exitButton.setSize(exitButton.getPrefWidth(), exitButton.getPrefHeight());

            exitTable.add(exitButton).center();

            exitTable.setWidth(exitTable.getPrefWidth());
            exitTable.setHeight(exitTable.getPrefHeight());
            exitTable.setX(stage.getWidth() / 2 - exitTable.getWidth() / 2);
            exitTable.setY(0);

            // Starts one table height below the bottom edge and rises into place over 0.15 s.
            exitTable.addAction(Actions.sequence(Actions.moveBy(0, -exitTable.getHeight()), Actions.moveBy(0, exitTable.getHeight(), .15f, Interpolation.pow2)));
        }
    }

    /**
     * Each call starts a new row, so icons stack vertically; socialTable must exist before this is
     * called.
     */
    private void addSocialButton(String asset, Runnable callback) {
        Button button = skin.createCrystalIconButton(asset, false, 0, callback, scale * .3f);

        Drawable background = button.getBackground();
        // Sized to the background's minimum size, and the origin is set to the center so scale
        // effects work around the middle.
        button.setWidth(background.getMinWidth());
        button.setHeight(background.getMinHeight());

        button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);

        socialTable.row();
        socialTable.add(button);
    }

    /**
     * Builds a caption button whose click, from the first pointer only, strips its own listeners,
     * runs dismiss and then the given runnable. It is added to the stage invisible, and the caller
     * positions it and fades it in.
     */
    private TextButton createButton(String caption, final Runnable callback, boolean primary) {
        final TextButton textButton = new TextButton(caption, skin);

        textButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0)
                    return;
                textButton.clearListeners();
                dismiss(null);
                callback.run();
            }
        });

        if (primary)
            skin.decoratePlayButton(textButton);
        else
            skin.decorateButton(textButton);

        textButton.setSize(textButton.getPrefWidth(), textButton.getPrefHeight());
        // Alpha 0 keeps the button hidden until the caller's fade-in action runs.
        textButton.setColor(1f, 1f, 1f, 0f);
        stage.addActor(textButton);
        return textButton;
    }

    private void slideOutImage(Image image) {
        // Skipped when the image is null or already off the stage; otherwise it rises one stage
        // height over 0.4 s, fades out in the first 0.2 s, then removes itself.
        if (image != null && image.getStage() != null)
            image.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.moveBy(0, stage.getHeight(), 0.4f, Interpolation.pow2),
                                    Actions.alpha(0, 0.2f)
                            ),
                            Actions.removeActor()));
    }

    private void slideInImage(Image image) {
        // Clears pending actions so an earlier slide does not fight this one.
        image.clearActions();
        // The moveTo targets are computed now, so the image jumps one stage height up, is made
        // fully opaque, and glides back to where it was when this was called over 0.7 s.
        image.addAction(
                Actions.sequence(
                        Actions.moveTo(image.getX(), image.getY() + stage.getHeight()),
                        Actions.alpha(1),
                        Actions.moveTo(image.getX(), image.getY(), 0.7f, Interpolation.pow2)

                ));
    }


}
