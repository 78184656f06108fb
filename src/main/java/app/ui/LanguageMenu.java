/*
 * Shows a scrollable right-aligned list of language buttons, a back button and a key listener on
 * the stage, over a backdrop faded to half alpha. Picking a language writes or clears the "locale"
 * preference, flushes it, starts the closing animation, reloads the localizer from those
 * preferences and then reports completion. The back key, the escape key and the back button close
 * the menu without changing the locale. Each button slides in from the right with a delay that
 * grows by 0.05 s per row.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import app.assets.GameAssetManager;
import app.assets.Localizer;
import game.GameApp;

public class LanguageMenu {

    /**
     * Each exit path clears the callback after calling it, so onDone runs once at most per menu.
     */
    public interface LanguageCallback {
        void onDone();
    }

    GameAssetManager game;

    Stage stage;

    Button backButton;

    Table table;

    float scale;

    InputListener backListener;

    UiSkin uiFactory;

    LanguageCallback callback;

    /**
     * Preferences from GameApp.getPrefs(); setLocale writes the "locale" key through it and passes
     * it to the localizer.
     */
    N.q_2 prefs;

    /**
     * Starts at 1, so the first button waits 0.05 s, the second 0.1 s, and so on.
     */
    int rowCount = 1;

    ScrollPane scrollPane;

    public LanguageMenu(final Stage stage, final UiSkin uiFactory, GameAssetManager game, LanguageCallback callback) {
        this.callback = callback;
        this.uiFactory = uiFactory;
        table = new Table();
        this.stage = stage;
        prefs = GameApp.getPrefs();
        this.game = game;
        scrollPane = new ScrollPane(table);
        scrollPane.setFillParent(true);
        // Every pixel size in the menu is multiplied by this: padding, spacing and the 64-unit
        // slide.
        scale = N.i_2.b.g();
        table.pad(16 * scale).defaults()
                .expandX()
                .space(8 * scale)
                .spaceRight(16 * scale);
        stage.addActor(scrollPane);
        stage.setKeyboardFocus(scrollPane);


        // Returning false for other keys leaves them unhandled; returning true marks the back or
        // escape key as consumed.
        backListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // 4 = BACK, 111 = ESCAPE
                if (keycode != 4 && keycode != 111)
                    return false;
                close();
                // The null check stops a second back press or back-button tap during the fade-out
                // from calling onDone again.
                if (LanguageMenu.this.callback != null) {
                    LanguageMenu.this.callback.onDone();
                    LanguageMenu.this.callback = null;
                }
                return true;
            }
        };
        this.stage.addListener(backListener);
        // The first row clears the stored locale through setLocale(null).
        addLanguage(Localizer.translate("defaultLanguage"), new Runnable() {
            public void run() {
                setLocale(null);
            }
        });
        addLanguage("English", new Runnable() {
            public void run() {
                setLocale("en");
            }
        });
        addLanguage("\ue012", new Runnable() {
            public void run() {
                setLocale("zh_CN");
            }
        });
        addLanguage("\ue013", new Runnable() {
            public void run() {
                setLocale("zh_TW");
            }
        });
        addLanguage("Dansk", new Runnable() {
            public void run() {
                setLocale("dk");
            }
        });
        addLanguage("Deutsch", new Runnable() {
            public void run() {
                setLocale("de");
            }
        });
        addLanguage("Español", new Runnable() {
            public void run() {
                setLocale("es");
            }
        });
        addLanguage("Français", new Runnable() {
            public void run() {
                setLocale("fr");
            }
        });
        addLanguage("Italiano", new Runnable() {
            public void run() {
                setLocale("it");
            }
        });
        addLanguage("Nederlands", new Runnable() {
            public void run() {
                setLocale("nl");
            }
        });
        addLanguage("\ue011", new Runnable() {
            public void run() {
                setLocale("ja");
            }
        });
        addLanguage("Suomi", new Runnable() {
            public void run() {
                setLocale("fi");
            }
        });
        addLanguage("Oulu", new Runnable() {
            public void run() {
                setLocale("oulu");
            }
        });
        addLanguage("Polski", new Runnable() {
            public void run() {
                setLocale("pl");
            }
        });
        addLanguage("Português brasileiro", new Runnable() {
            public void run() {
                setLocale("pt_BR");
            }
        });
        addLanguage("Rossiya", new Runnable() {
            public void run() {
                setLocale("ru");
            }
        });
        addLanguage("Thai", new Runnable() {
            public void run() {
                setLocale("th");
            }
        });
        // The back button runs the same close-then-notify steps as the key listener.
        backButton = uiFactory.createBackButton(new Runnable() {
            public void run() {
                close();
                if (LanguageMenu.this.callback != null) {
                    LanguageMenu.this.callback.onDone();
                    LanguageMenu.this.callback = null;
                }
            }
        });
        stage.addActor(backButton);

        // Brings the backdrop to half alpha over 0.15 s; close fades it out completely.
        uiFactory.getBackdrop().addAction(Actions.alpha(0.5f, 0.15f));
    }

    private TextButton addLanguage(final String text, final Runnable action) {
        TextButton button1 = new TextButton(text, uiFactory);
        button1.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Only the first pointer (index 0) triggers a language; taps from other fingers
                // are ignored.
                if (event.getPointer() > 0)
                    return;
                action.run();
            }
        });
        // The instant moveBy shifts the button 64 * scale to the right, and the timed moveBy
        // brings it back while it fades in, so its final offset is zero; with rowCount 3 the start
        // waits 0.15 s.
        button1.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.delay(0.05f * rowCount),
                Actions.moveBy(-scale * -64, 0),
                Actions.parallel(Actions.fadeIn(0.15f),
                        Actions.moveBy(scale * -64, 0, 0.15f))
        ));
        // Makes the button transparent at once, not only when its alpha(0) action first runs.
        button1.setColor(1, 1, 1, 0);
        uiFactory.styleTextButton(button1);
        // Each button goes on its own row, aligned right.
        table.row().right();
        table.add(button1);
        rowCount++;
        return button1;
    }

    private void close() {
        // The list slides right and the back button slides left while both fade out over 0.15 s,
        // and then both are removed from the stage.
        scrollPane.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
                Actions.moveBy(scale * 64, 0, 0.15f)
        ), Actions.removeActor()));
        backButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
                Actions.moveBy(scale * -64, 0, 0.15f)
        ), Actions.removeActor()));
        // Removing the listener stops keys from closing the menu again; the buttons keep their
        // click listeners, so the callback null checks still matter.
        stage.removeListener(backListener);
        uiFactory.getBackdrop().addAction(Actions.fadeOut(0.15f));
    }

    private void setLocale(String locale) {
        if (locale != null)
            prefs.a("locale", locale);
        else
            prefs.f("locale");
        // The preference is flushed before loadLocale, which receives the same prefs object, so
        // the new value is available to it.
        prefs.flush();
        close();
        Localizer.getInstance().loadLocale(game, prefs);
        if (callback != null) {
            callback.onDone();
            callback = null;
        }
    }
}
