/*
 * Shows a scrollable right-aligned list of two buttons, each opening a web page, plus a back
 * button and a back/escape key listener, over a skin fader raised to half alpha. Choosing a page
 * opens it through Gdx.net, starts the closing animation and then calls the callback once. Buttons
 * slide in from the right with a delay that grows by 0.05 s per row. close strips the click
 * listeners first, so nothing can be triggered again during the fade-out.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.GameSkin;

public class SocialMenu {

    /**
     * Each exit path nulls the callback after calling it, so onDone runs once at most.
     */
    public interface SocialCallback {
        public void onDone();
    }

    GameAssetManager assets;

    Stage stage;

    Button backButton;

    Table table;

    float scale;

    InputListener backListener;

    GameSkin skin;

    SocialCallback callback;

    Preferences prefs;

    /**
     * Starts at 1, so the first button waits 0.05 s and the second 0.1 s before sliding in.
     */
    int rowCount = 1;

    ScrollPane scrollPane;

    public SocialMenu(final Stage stage, final GameSkin skin, GameAssetManager assets, SocialCallback callback) {
        this.callback = callback;
        this.skin = skin;
        table = new Table();
        this.stage = stage;
        prefs = App.getPreferences();
        this.assets = assets;
        scrollPane = new ScrollPane(table);
        scrollPane.setFillParent(true);
        // Density scaling applies to padding, spacing and the 64-unit slide distance.
        scale = Gdx.graphics.getDensity();
        table.pad(16 * scale).defaults()
                .expandX()
                .space(8 * scale)
                .spaceRight(16 * scale);
        stage.addActor(scrollPane);
        stage.setKeyboardFocus(scrollPane);
        backListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Other keys return false and stay unhandled; back and escape are consumed.
                if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE)
                    return false;
                close();
                if (SocialMenu.this.callback != null) {
                    SocialMenu.this.callback.onDone();
                    SocialMenu.this.callback = null;
                }
                return true;
            }
        };

        this.stage.addListener(backListener);
        // Labels come from I18N; each click opens its page and then closes the menu.
        addButton(I18N.__("likeFastLikeAFox"), new Runnable() {
            public void run() {
                openUrl("https://social.example/first-page");
            }
        });
        addButton(I18N.__("likeZallaLia"), new Runnable() {
            public void run() {
                openUrl("https://social.example/second-page");
            }
        });
        // The back button closes without opening anything but still reports completion.
        backButton = skin.createBackButton(new Runnable() {
            public void run() {
                close();
                if (SocialMenu.this.callback != null) {
                    SocialMenu.this.callback.onDone();
                    SocialMenu.this.callback = null;
                }
            }
        });
        stage.addActor(backButton);

        // Raises the fader to half alpha over 0.15 s; close fades it out.
        skin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    private TextButton addButton(final String text, final Runnable action) {
        TextButton button = new TextButton(text, skin);
        button.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Only the first pointer (index 0) acts; other touches are ignored.
                if (event.getPointer() > 0)
                    return;
                action.run();
            }
        });
        // The instant moveBy shifts the button right by 64 * scale, and the timed moveBy returns
        // it while it fades in, so its net offset is zero.
        button.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.delay(0.05f * rowCount),
                Actions.moveBy(-scale * -64, 0),
                Actions.parallel(Actions.fadeIn(0.15f),
                        Actions.moveBy(scale * -64, 0, 0.15f))
        ));
        // Makes the button transparent immediately, before its first action runs.
        button.setColor(1, 1, 1, 0);
        skin.decorateButton(button);
        table.row().right();
        table.add(button);
        rowCount++;
        return button;
    }

    private void close() {
        // Clearing the listeners first means a tap on a fading button cannot open a second page or
        // run close again.
        for (Actor actor : table.getChildren())
            actor.clearListeners();
        backButton.clearListeners();
        scrollPane.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
                Actions.moveBy(scale * 64, 0, 0.15f)
        ), Actions.removeActor()));
        backButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
                Actions.moveBy(scale * -64, 0, 0.15f)
        ), Actions.removeActor()));
        // Once the listener is removed, later back or escape presses go unhandled by this menu.
        stage.removeListener(backListener);
        skin.fader().addAction(Actions.fadeOut(0.15f));
    }

    /**
     * The page is opened before the menu closes, and the callback is called last and then cleared.
     */
    private void openUrl(String url) {
        Gdx.net.openURI(url);
        close();
        if (callback != null) {
            callback.onDone();
            callback = null;
        }
    }
}
