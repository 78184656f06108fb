/*
 * Draws two bars that slide in from the top and bottom edges of the stage while the curtain is
 * opening and slide back out while it is closing. The bars are separate Panel actors that the
 * constructor adds straight to the stage, so they draw on their own; this actor only resizes them
 * each frame in act, which means the curtain itself must be acted for them to move. removePanels
 * detaches both bars and disposes their shapes objects.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class CurtainActor extends Actor {

    /**
     * A filled rectangle in the actor's colour, black by default; a width of zero is its hidden
     * state.
     */
    public static class Panel extends Actor {

        private i0.p_2 shapes;

        public Panel() {
            shapes = new i0.p_2();
            setWidth(0);
            setColor(Color.BLACK);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // act sets the width to zero whenever the eased height reaches 0, so a hidden bar
            // issues no drawing calls at all.
            if (getWidth() == 0)
                return;
            batch.c();
            shapes.O(batch.h());
            shapes.g(i0.p_2.a_2.Filled);
            shapes.setColor(getColor());
            shapes.S(getX(), getY(), getWidth(), getHeight());
            shapes.c();
            batch.B();
        }

    }

    /**
     * Runs from 0 (bars hidden) to 1 (bars at full height) and is clamped to that range in act.
     */
    private float progress;

    /**
     * Full bar height, already multiplied by scale; the one-argument constructor uses 55, which
     * gives 110 when scale is 2.
     */
    private float maxHeight;

    private float scale;

    /**
     * Starts false, so the bars stay hidden until open is called.
     */
    private boolean opening;

    private Stage stage;

    private Panel topPanel;

    private Panel bottomPanel;

    public CurtainActor(Stage stage) {
        this(stage, 55);
    }

    /**
     * Both panels start with width 0, so nothing shows until act grows them.
     */
    public CurtainActor(Stage stage, float maxHeight) {
        this.stage = stage;
        scale = N.i_2.b.g();
        this.maxHeight = maxHeight * scale;
        topPanel = new Panel();
        this.stage.addActor(topPanel);
        bottomPanel = new Panel();
        this.stage.addActor(bottomPanel);
    }

    public void removePanels() {
        // Actor.remove returns false when the actor has no parent, so a second call returns here
        // and the shapes objects are not disposed twice.
        if (!topPanel.remove())
            return;
        bottomPanel.remove();
        topPanel.shapes.dispose();
        bottomPanel.shapes.dispose();
    }

    public void close() {
        opening = false;
    }

    public void open() {
        opening = true;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Progress moves 3 per second, so a full transition takes about 1/3 s. For example,
        // progress 0.5 gives eased 0.75.
        if (!opening && progress > 0)
            progress = Math.max(0, progress - 3 * delta);
        else if (opening && progress < 1)
            progress = Math.min(1, progress + 3 * delta);
        // ease-out curve of the progress
        float eased = 1-(1-progress)*(1-progress);
        // With the default height of 55, scale 1 and eased 0.75, h is 41.25.
        float h = eased*maxHeight;
        if (h > 0) {
            topPanel.setX(0);
            // Puts the top bar's upper edge on the stage's top edge.
            topPanel.setY(stage.getHeight() - h);
            topPanel.setWidth(stage.getWidth());
            topPanel.setHeight(h);
            bottomPanel.setX(0);
            bottomPanel.setY(0);
            bottomPanel.setWidth(stage.getWidth());
            bottomPanel.setHeight(h);
        } else {
            // Zero width makes Panel.draw skip both bars.
            topPanel.setWidth(0);
            topPanel.setHeight(0);
            bottomPanel.setWidth(0);
            bottomPanel.setHeight(0);
        }
    }
}
