/*
 * Builds a full-screen credits roll: a table of labels inside a ScrollPane, which an AutoScroller
 * actor moves through each frame unless the user drags, flings or pans it. The constructor lays
 * out the table, fades in the pane and dims the backdrop, opens soundLoader, a CurtainActor, and
 * adds a back button and a key listener. Both exits run close, which fades out and removes the
 * added actors and the listener, and then notify the CloseListener.
 */
package app.ui;

import app.assets.Localizer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Version;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import app.graphics.shader.ShaderLibrary;

public class CreditsPanel {
    public interface CloseListener {
        void onFinished();
    }

    /**
     * Set to null after onFinished, so the listener is notified only once, whichever exit fires
     * first.
     */
    CloseListener owner;
    UiSkin soundOwner;
    Table table;
    Stage stage;
    ScrollPane scrollPane;
    /**
     * Multiplies padding, section gaps and scroll speed; the constructor's local variable of the
     * same name holds a different value.
     */
    float scale;
    InputListener keyListener;
    CurtainActor soundLoader;
    AutoScroller scroller;
    Button button;

    class AutoScroller extends Actor {
        /**
         * position is kept apart from the pane's scroll value and copied back from it after user
         * interaction, so auto-scrolling resumes from where the user left the pane.
         */
        float position;
        float velocity;

        @Override
        public void act(float delta) {
            if (scrollPane.isDragging() || scrollPane.isFlinging() || scrollPane.isPanning()) {
                position = scrollPane.getScrollY();
                velocity = 0;
            } else {
                // Accelerates by 5 times scale per second until the speed reaches about scale per
                // frame: at scale 1 and 60 frames per second velocity grows by about 0.083 each
                // frame and reaches about 1 after 12 frames.
                if (velocity < 1.0f * scale)
                    velocity += delta * 5.0f * scale;
                position = position + velocity;
                scrollPane.setScrollY(position);
            }
        }
    }

    public CreditsPanel(Stage stage, UiSkin uiSkin, final ShaderLibrary shaderLibrary, final CloseListener owner) {
        this.owner = owner;
        soundOwner = uiSkin;
        table = new Table();
        this.stage = stage;
        scrollPane = new ScrollPane(table);
        scale = Gdx.graphics.g();

        table.pad(16 * scale).defaults().pad(0);
        stage.addActor(scrollPane);
        stage.setKeyboardFocus(scrollPane);
        Image title = uiSkin.createLogo();
        // The local scale fits the logo to half the stage width: a 200-wide logo on an 800-wide
        // stage gets 2, so the drawable's minimum width becomes 400, and the image is then sized
        // from that enlarged preferred size.
        float scale = this.stage.getWidth() / 2 / title.getPrefWidth();
        title.setOrigin(title.getPrefWidth() / 2, title.getPrefHeight() / 2);
        title.getDrawable().setMinWidth(title.getPrefWidth() * scale);
        title.getDrawable().setMinHeight(title.getPrefHeight() * scale);
        title.setWidth(title.getPrefWidth());
        title.setHeight(title.getPrefHeight());
        // An empty row one stage height tall makes the roll start below the visible area, so the
        // credits scroll in from the bottom.
        table.add().height(this.stage.getHeight());
        table.row();
        table.add(title).pad(0).center();
        table.row();
        table.add(createLabel("a game by Example Studio", 0.75f)).center();
        table.row();
        table.add(createLabel("Copyright (C) 2019", 0.75f)).center();
        // Each section begins after a gap of 16 times the field scale, with headings at font scale
        // 1.25 and the lines under them at 0.75.
        table.row().padTop(16 * this.scale);
        table.add(createLabel("Alex Carter", 1.25f)).center();
        table.row();
        table.add(createLabel("programming", 0.75f)).center();
        table.row();
        table.add(createLabel("game design, graphics", 0.75f)).center();
        table.row().padTop(16 * this.scale);
        table.add(createLabel("Robin Hale", 1.25f)).center();
        table.row();
        table.add(createLabel("game, level and character design, graphics", 0.75f)).center();
        table.row();
        table.add(createLabel("music and sounds", 0.75f)).center();
        table.row().padTop(16 * this.scale);
        table.add(createLabel("Jordan Reed", 1.25f)).center();
        table.row();
        table.add(createLabel("graphics, ui programming", 0.75f)).center();
        table.row();
        table.add(createLabel("game design", 0.75f)).center();
        table.row().padTop(16 * this.scale);
        table.add(createLabel("Special Thanks", 1.25f)).center();
        table.row();
        table.add(createLabel("Casey Morgan", 0.75f)).center();
        table.row();
        table.add(createLabel("Ben Carter", 0.75f)).center();
        table.row();
        table.add(createLabel("Secret Character", 0.75f)).center();
        table.row();
        table.add(createLabel("Friends and Families", 0.75f)).center();
        table.row().padTop(16 * this.scale);
        table.add(createLabel("Made With", 1.25f)).center();
        table.row();
        table.add(createLabel("libGDX " + Version.a, 0.75f)).center();
        table.row();
        table.add(createLabel("Spine", 0.75f)).center();
        table.row();
        table.add(createLabel("Box2D", 0.75f)).center();
        table.row();
        table.add(createLabel("Inkscape", 0.75f)).center();
        table.row().padTop(16 * this.scale);
        table.add(createLabel("Originally published by Example Publishing", 1.25f)).center();
        table.row();
        table.add(createLabel("Chris Lane", 0.75f)).center();
        table.row();
        table.add(createLabel("Pat Doyle", 0.75f)).center();
        table.row();
        table.add(createLabel("Dana Price", 0.75f)).center();
        table.row();
        table.add(createLabel("Morgan Blake", 0.75f)).center();
        table.row();
        table.add(createLabel("Taylor Quinn", 0.75f)).center();
        table.row();
        table.add(createLabel("Jamie Hart", 0.75f)).center();
        table.row();
        table.add(createLabel("Riley Stone", 0.75f)).center();
        table.row();
        table.add(createLabel("Avery Cole", 0.75f)).center();
        table.row();
        // When the pane reaches its end, the last spacer of half the stage height minus 32 times
        // scale leaves the closing message about half a screen above the bottom edge.
        table.add().height(this.stage.getHeight() / 2);
        table.row();
        table.add(createLabel(Localizer.translate("thanksForPlaying"), 1.25f)).center();
        table.row();
        table.row();
        table.add().height(this.stage.getHeight() / 2 - 32 * this.scale);
        table.row();
        // Laying out first makes the preferred size available; the table is sized to it so the
        // pane can take the same width and be centered on the stage.
        table.layout();
        table.setWidth(table.getPrefWidth());
        table.setHeight(table.getPrefHeight());
        keyListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Escape and Back close the panel and mark the event handled; other keys are left
                // unhandled.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    close();
                    CloseListener callback = CreditsPanel.this.owner;
                    if (callback != null) {
                        callback.onFinished();
                        CreditsPanel.this.owner = null;
                    }
                    return true;
                }
                return false;
            }
        };
        this.stage.addListener(keyListener);
        scrollPane.setWidth(table.getWidth());
        scrollPane.setHeight(this.stage.getHeight());
        scrollPane.setX(this.stage.getWidth() / 2 - scrollPane.getWidth() / 2);
        // The pane starts fully transparent and fades in over 0.15 seconds while the backdrop
        // fades to half alpha over the same time.
        scrollPane.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        scrollPane.addAction(Actions.fadeIn(0.15f));
        uiSkin.getBackdrop().addAction(Actions.alpha(0.5f, 0.15f));
        soundLoader = new CurtainActor(this.stage);
        this.stage.addActor(soundLoader);
        soundLoader.open();
        scroller = new AutoScroller();
        this.stage.addActor(scroller);
        button = uiSkin.createBackButton(new Runnable() {
            @Override
            public void run() {
                close();
                CloseListener callback = CreditsPanel.this.owner;
                if (callback != null) {
                    callback.onFinished();
                    CreditsPanel.this.owner = null;
                }
            }
        });
        this.stage.addActor(button);
    }

    private void close() {
        // Pane and button fade for 0.15 seconds before leaving the stage, while the key listener
        // is removed at once so a second Escape does nothing.
        scrollPane.addAction(Actions.sequence(Actions.parallel(
                Actions.fadeOut(0.15f)
        ), Actions.removeActor()));
        button.addAction(Actions.sequence(Actions.parallel(
                Actions.fadeOut(0.15f)
        ), Actions.removeActor()));
        stage.removeListener(keyListener);
        soundOwner.getBackdrop().addAction(Actions.fadeOut(0.15f));
        soundLoader.close();
        // removePanels runs after a 0.15 second delay, the same length as the fades, and
        // soundLoader is then removed from the stage.
        soundLoader.addAction(Actions.sequence(
                Actions.delay(0.15f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        soundLoader.removePanels();
                    }
                }),
                Actions.removeActor()
        ));
        // The scroller is removed at once, so the pane stops auto-scrolling while it fades out.
        scroller.remove();
    }

    /**
     * The width is set after the font scale is applied, so it matches the scaled text.
     */
    private Label createLabel(String text, float scale) {
        Label label = new Label(text, soundOwner);
        label.setFontScale(scale);
        label.setWidth(label.getPrefWidth());
        return label;
    }
}
