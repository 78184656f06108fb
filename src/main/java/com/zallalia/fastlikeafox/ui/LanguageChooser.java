/*
 * Shows a scrollable column of language buttons over a dimmed backdrop, with a back button, on the
 * given stage. Picking a language stores or removes the "locale" preference, flushes it, starts
 * the closing animation, reloads the configured locale through I18N, and reports completion. The
 * back button and the Escape or Back key close the chooser without changing the preference. Every
 * exit path calls close() and then calls completed() at most once, because the listener field is
 * cleared after its first use. The buttons slide in one after another, staggered by their row
 * number.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import static com.zallalia.fastlikeafox.resources.I18N.__;

/**
 * UI for choosing between available languages.
 */
public class LanguageChooser {
    /**
     * Told once when the chooser closes, whether or not a language was picked.
     */
    public interface Listener {
        void completed();
    }

    Listener mListener;
    float mDisplayDensity;
    GameSkin mSkin;
    ScrollPane mScrollPane;
    Table mLanguagesTable;
    /**
     * Starts at 1, so even the first button waits 0.05 s; each added option raises it and delays
     * the next row a little more.
     */
    int mRowCount = 1;
    Stage mStage;
    Button mBackButton;
    InputListener mInputListener;
    GameAssetManager mAssetManager;
    /**
     * The same preferences object that setLocale hands to I18N, so the reload sees the value just
     * written.
     */
    Preferences mPrefs;

    public LanguageChooser(Stage stage, GameSkin skin, GameAssetManager assetManager, Listener listener) {
        mListener = listener;
        mSkin = skin;
        mLanguagesTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mAssetManager = assetManager;

        mScrollPane = new ScrollPane(mLanguagesTable);
        // Fills the stage so the table scrolls when there are more rows than fit on screen.
        mScrollPane.setFillParent(true);
        mDisplayDensity = Gdx.graphics.getDensity();
        mLanguagesTable.pad(16 * mDisplayDensity);
        // Each cell expands horizontally, with 8*density spacing and 16*density on the right; with
        // row().right() in addOption, the buttons line up on the right edge.
        mLanguagesTable.defaults().expandX().space(8 * mDisplayDensity).spaceRight(16 * mDisplayDensity);
        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);

        // Escape or the Android Back key closes the chooser like the back button; returning true
        // marks the key as handled, and every other key passes through.
        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    close();
                    if (mListener != null) {
                        mListener.completed();
                        mListener = null;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Attached to the stage itself, so close() must remove it or it would keep reacting after
        // the chooser is gone.
        mStage.addListener(mInputListener);

        // A null locale removes the stored choice instead of saving one; options appear top to
        // bottom in the order of these calls.
        addOption(__("defaultLanguage"), new Runnable() { public void run() { setLocale(null); }});
        addOption("English",  new Runnable() { public void run() { setLocale("en"); } });
        addOption("\ue012",   new Runnable() { public void run() { setLocale("zh_CN"); } });
        addOption("\ue013",   new Runnable() { public void run() { setLocale("zh_TW"); } });
        addOption("Dansk",    new Runnable() { public void run() { setLocale("dk"); } });
        addOption("Deutsch",  new Runnable() { public void run() { setLocale("de"); } });
        addOption("Español",  new Runnable() { public void run() { setLocale("es"); } });
        addOption("Français", new Runnable() { public void run() { setLocale("fr"); } });
        addOption("Italiano", new Runnable() { public void run() { setLocale("it"); } });
        addOption("Nederlands", new Runnable() { public void run() { setLocale("nl"); } });
        addOption("\ue011", new Runnable() { public void run() { setLocale("ja"); } });
        addOption("Suomi",  new Runnable() { public void run() { setLocale("fi"); } });
        addOption("Oulu",  new Runnable() { public void run() { setLocale("oulu"); } });
        addOption("Polski",  new Runnable() { public void run() { setLocale("pl"); } });
        addOption("Português brasileiro",  new Runnable() { public void run() { setLocale("pt_BR"); } });
        addOption("Rossiya",  new Runnable() { public void run() { setLocale("ru"); } });
        addOption("Thai",  new Runnable() { public void run() { setLocale("th"); } });

        // Takes the same close-then-complete path as the Escape/Back handler.
        mBackButton = skin.createBackButton(new Runnable() {
            @Override
            public void run() {
                close();
                if (mListener != null) {
                    mListener.completed();
                    mListener = null;
                }
            }
        });

        mStage.addActor(mBackButton);

        // Fade to black.
        skin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    private void setLocale(String locale) {
        if (locale != null) {
            // Written and flushed before the reload below, so loadConfiguredLocale reads the new
            // choice.
            mPrefs.putString("locale", locale);
        } else {
            mPrefs.remove("locale");
        }
        mPrefs.flush();

        // close() only queues animations and detaches the key listener, so the reload and callback
        // still run within this call.
        close();

        I18N.getInstance().loadConfiguredLocale(mAssetManager, mPrefs);
        if (mListener != null) {
            mListener.completed();
            mListener = null;
        }
    }

    private TextButton addOption(String label, final Runnable callback) {
        TextButton button = new TextButton(label, mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only the first pointer or the mouse selects a language.
                if (event.getPointer() > 0) return;
                callback.run();
            }
        });
        // Negative, so the button first jumps 64*density to the right and then slides left into
        // place; the third row waits 3 * 0.05 = 0.15 s before it starts.
        final float distanceMove = -64 * mDisplayDensity;
        button.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.delay(mRowCount * 0.05f),
                Actions.moveBy(-distanceMove, 0),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(distanceMove, 0, 0.15f)
                )
        ));
        // Sets alpha to 0 directly as well, so the button is invisible from creation, whenever the
        // queued alpha(0) action first runs.
        button.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        mSkin.decorateButton(button);
        // Each language gets its own right-aligned row.
        mLanguagesTable.row().right();
        mLanguagesTable.add(button);
        mRowCount++;
        return button;
    }

    /**
     * Slides the list right and the back button left while both fade, removes them, detaches the
     * key handler and fades the backdrop; it leaves mListener alone, so callers handle completion.
     */
    private void close() {
        mScrollPane.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(64 * mDisplayDensity, 0, 0.15f)
                ),
                Actions.removeActor()
        ));

        mBackButton.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(-64 * mDisplayDensity, 0, 0.15f)
                ),
                Actions.removeActor()
        ));

        mStage.removeListener(mInputListener);
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
    }
}
