/*
 * Moves keyboard focus across a scene2d Stage in response to gamepad D-pad, stick and buttons and
 * to keyboard keys, and draws an animated highlight around whichever actor has focus. Controller
 * events arrive through an adapter registered with Controllers, and key events through a listener
 * on the stage; both lead into moveFocus, simulateTap or simulateBackButtonTap. moveFocus rebuilds
 * the focusable-actor array from the stage tree, picks the nearest candidate within 60 degrees of
 * the requested direction, and setFocusedActor sets stage keyboard focus and scrolls an enclosing
 * ScrollPane. The FocusIndicator polls the stage's keyboard focus every frame and follows it.
 * mRect and mVec2 are scratch objects shared by nearly every method, so any nested call overwrites
 * what a caller left in them.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

/**
 * Utility class that keeps track of focused UI element and help with
 * moving focus using physical controllers or keyboard; also simulates clicks,
 * draws focus indicator etc.
 */
public class ControllerNavigator {
    // tracking of focusable actors:
    Stage mStage;
    /**
     * Fixed capacity; the subtree walk stops storing at length-1, so at most 127 actors are held
     * and further focusable actors are descended into instead of stored.
     */
    Actor[] mFocusableActors = new Actor[128];
    /**
     * Number of valid entries, reset to zero by updateFocusableActors; slots beyond it hold stale
     * actors from earlier scans.
     */
    int mFocusableActorCount;

    // controller input listener
    ControllerListener mControllerListener;
    
    // draws focus indicator around current element
    FocusIndicator mFocusIndicator;

    // current density
    float mDisplayDensity;

    // reusable objects
    Vector2 mVec2 = new Vector2();
    /**
     * Scratch rectangle shared by getActorBounds callers; its contents are only valid until the
     * next bounds computation.
     */
    Rectangle mRect = new Rectangle();

    /**
     * Empty-text label used as a highlight frame; it starts at zero size and fully transparent,
     * and touch is disabled so stage hit-tests, including simulated taps, pass through it to the
     * actors beneath.
     */
    class FocusIndicator extends Label {
        Actor mFocusedActor;
        public FocusIndicator(GameSkin skin) {
            super("", skin);
            setSize(0, 0);
            setColor(new Color(1, 1, 0.2f, 0.0f));
            setTouchable(Touchable.disabled);
            skin.decorateLabel(this);
        }
        
        /**
         * Starts a fade-out only when no animation is running and the indicator is still visible,
         * so calling it every frame does not restart the fade; while another action runs it does
         * nothing and the next frame tries again.
         */
        private void hide() {
            if (getActions().size == 0 && getColor().a > 0.001f) {
                addAction(Actions.fadeOut(0.075f));
            }
        }

        @Override
        public void act(float delta) {
            super.act(delta);

            // With no controller connected on a touch-capable platform the highlight stays hidden,
            // even though keyboard focus may still exist.
            if (Controllers.getControllers().size == 0 &&
                    PlatformUtil.getInstance().supportsTouch()) {
                hide();
                return;
            }

            // keep track of focused element
            Actor prevFocus = mFocusedActor;
            // Compared before mFocusedActor is overwritten, so a new focus target is detected on
            // the first frame it appears.
            boolean focusChanged = (mStage.getKeyboardFocus() != prevFocus);
            mFocusedActor = mStage.getKeyboardFocus();

            if (mFocusedActor != null && mFocusedActor.isVisible() &&
                    !ControllerUtils.inhibitMenuNavigation()) {
                // Focus may land on a container; the first focusable descendant in depth-first
                // order takes over the focus instead, and if none exists the indicator hides.
                if (!isFocusable(mFocusedActor)) {
                    Actor newFocus = findFirstFocusableChild(mFocusedActor);
                    if (newFocus != null) {
                        mFocusedActor = newFocus;
                        setFocusedActor(newFocus);
                        focusChanged = true;
                    } else { // no focusables, hide
                        // Clearing the cached bounds makes the equality test below fail when a
                        // focusable actor returns, so the indicator is positioned again.
                        mFocusedActorRect.set(0, 0, 0, 0);
                        hide();
                        return;
                    }
                }
                getActorBounds(mFocusedActor, mRect);
                // Unchanged bounds since the last frame means nothing to do, so steady frames
                // neither restart the animation nor resnap the size; this also returns early when
                // focus moves to a different actor with exactly the same bounds.
                if (mRect.equals(mFocusedActorRect)) {
                    return;
                }
                mFocusedActorRect.set(mRect);

                // The ancestor walk is repeated only on focus change; the cached flag decides
                // whether screen clipping applies.
                if (focusChanged) {
                    // recompute whether in scroll pane
                    mFocusedActorInScrollPane = inScrollPane(mFocusedActor);
                }

                float x = mFocusedActorRect.x;
                float y = mFocusedActorRect.y;
                float w = mFocusedActorRect.width;
                float h = mFocusedActorRect.height;

                // adjust for negative width/height
                if (w < 0.0f) { w = -w; x -= w; }
                // Bounds come from transformed corners and can be negative under rotation or
                // negative scale; for example x=100, w=-40 becomes x=60, w=40.
                if (h < 0.0f) { h = -h; y -= h; }

                // clip to screen
                if (!mFocusedActorInScrollPane) {
                    // Overhang shrinks the size by twice its amount, which keeps the original
                    // center: x=-10, w=100 becomes x=0, w=80, center still 40.
                    if (x < 0) {
                        float under = x * 2;
                        x = 0;
                        w += under;
                    }
                    if (y < 0) {
                        float under = y * 2;
                        y = 0;
                        h += under;
                    }
                    // Same centered shrink on the far edge: stage width 800, x=700, w=150 gives
                    // over=50, so x=750, w=50, and the center stays at 775.
                    if (x + w > mStage.getWidth()) {
                        float over = x + w - mStage.getWidth();
                        x = x + over;
                        w = w - 2*over;
                    }
                    if (y + h > mStage.getHeight()) {
                        float over = y + h - mStage.getHeight();
                        y = y + over;
                        h = h - 2*over;
                    }
                }

                // enforce a minimum indicator size
                float minDim = 32 * mDisplayDensity;
                // The frame is widened about its center; with density 2 the minimum is 64, so w=20
                // becomes w=64 and x moves left by 22.
                if (w < minDim) {
                    x -= (minDim - w) / 2;
                    w = minDim;
                }
                if (h < minDim) {
                    y -= (minDim - h) / 2;
                    h = minDim;
                }

                // animate to final position
                clearActions();
                // A new target gets a 0.075 s parallel fade, move and resize and is raised above
                // other actors; a moved or resized existing target, for example one in a scrolling
                // pane, snaps instantly with alpha forced to 1.
                if (focusChanged) {
                    addAction(Actions.parallel(
                        Actions.fadeIn(0.075f),
                        Actions.moveTo(x, y, 0.075f),
                        Actions.sizeTo(w, h, 0.075f)));
                    toFront();
                } else {
                    setPosition(x, y);
                    setSize(w, h);
                    setColor(getColor().r, getColor().g, getColor().b, 1.0f);
                }
            } else {
                mFocusedActorRect.set(0, 0, 0, 0);
                hide();
            }
        }
        /**
         * Stage-space bounds last applied to the indicator, or all zeros while hidden.
         */
        Rectangle mFocusedActorRect = new Rectangle();
        /**
         * Cached result of inScrollPane for the current target; while true, screen clipping is
         * skipped.
         */
        boolean mFocusedActorInScrollPane;
    }

    /**
     * The indicator is added to the stage right away so that its act runs every frame from the
     * start.
     */
    public ControllerNavigator(Stage stage, GameSkin skin) {
        mStage = stage;
        mDisplayDensity = Gdx.graphics.getDensity();

        mFocusIndicator = new FocusIndicator(skin);
        mStage.addActor(mFocusIndicator);

        Gdx.app.log("ControllerNavigator", Controllers.getControllers().size +
            " controllers connected");

        // The adapter is registered globally with Controllers, so it receives events from every
        // connected controller, not just one bound to this stage.
        Controllers.addListener(mControllerListener = new ControllerAdapter() {
            @Override
            public void connected(Controller controller) {
                Gdx.app.log("ControllerNavigator", "Controller " +
                    controller.getName() + " connected");
            }

            @Override
            public void disconnected(Controller controller) {
                Gdx.app.log("ControllerNavigator", "Controller " +
                    controller.getName() + " disconnected");
            }

            @Override
            public boolean buttonDown(Controller controller, int buttonIndex) {
                // gdx-controllers 2.x reports the dpad as buttons of the controller's mapping.
                ControllerMapping mapping = controller.getMapping();
                // D-pad buttons map to unit directions in stage space, where positive y is up.
                if (buttonIndex == mapping.buttonDpadUp) return povMoved(0, 1);
                if (buttonIndex == mapping.buttonDpadRight) return povMoved(1, 0);
                if (buttonIndex == mapping.buttonDpadDown) return povMoved(0, -1);
                if (buttonIndex == mapping.buttonDpadLeft) return povMoved(-1, 0);
                // A taps the focused actor, while B or BACK activate a back button; if no back
                // button is found, or neither applies, false is returned so other listeners still
                // see the event.
                Actor focus = mStage.getKeyboardFocus();
                if (focus != null && !ControllerUtils.inhibitMenuNavigation()) {
                    if (ControllerUtils.getButton(controller, buttonIndex) ==
                            ControllerUtils.Button.A) {
                        simulateTap(focus);
                        return true;
                    } else if (ControllerUtils.getButton(controller, buttonIndex) ==
                            ControllerUtils.Button.B ||
                            ControllerUtils.getButton(controller, buttonIndex) ==
                            ControllerUtils.Button.BACK) {
                        if (simulateBackButtonTap()) return true;
                    }
                }
                return false;
            }
            
            @Override
            public boolean buttonUp(Controller controller, int buttonIndex) {
                return false;
            }

            // Last values seen for each stick axis, shared across all controllers because one
            // adapter serves them all; mAxisActive latches after a move until the stick returns
            // near center.
            float mAxisX, mAxisY;
            boolean mAxisActive;
            
            @Override
            public boolean axisMoved(Controller controller, int axisIndex, float value) {
                // While navigation is inhibited the axis values are not updated, so they may be
                // stale when it resumes.
                if (ControllerUtils.inhibitMenuNavigation()) return false;
                if (ControllerUtils.getAxis(controller, axisIndex) ==
                        ControllerUtils.Axis.HORIZONTAL) {
                    mAxisX = value;
                    applyAxisMovement();
                    return true;
                } else if (ControllerUtils.getAxis(controller, axisIndex) ==
                        ControllerUtils.Axis.VERTICAL) {
                    mAxisY = value;
                    applyAxisMovement();
                    return true;
                }
                return false;
            }

            // With both axes under 0.7 the latch releases; otherwise, if it is unlatched, one move
            // is attempted, and the latch is set only when the move succeeds, so a failed move is
            // retried on the next axis event. The vertical value is negated, so a negative reading
            // moves focus toward positive stage y.
            private void applyAxisMovement() {
                if (Math.abs(mAxisX) < 0.7f && Math.abs(mAxisY) < 0.7f) {
                    mAxisActive = false;
                } else if (!mAxisActive) {
                    if (moveFocus(mAxisX, -mAxisY)) {
                        mAxisActive = true;
                    }
                }
            }

            private boolean povMoved(int x, int y) {
                if (ControllerUtils.inhibitMenuNavigation()) return false;
                // The event is consumed even when no actor lies in that direction.
                moveFocus(x, y);
                return true;
            }
        });

        // Keyboard equivalents on the stage; ESCAPE and BACK are always consumed even when no back
        // button exists.
        mStage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (ControllerUtils.inhibitMenuNavigation()) return false;
                switch (keycode) {
                    case Input.Keys.DPAD_UP: moveFocus(0, 1); return true;
                    case Input.Keys.DPAD_DOWN: moveFocus(0, -1); return true;
                    case Input.Keys.DPAD_LEFT: moveFocus(-1, 0); return true;
                    case Input.Keys.DPAD_RIGHT: moveFocus(1, 0); return true;
                    // Confirm keys tap the focused actor, and the event is left unconsumed when
                    // nothing has focus.
                    case Input.Keys.ENTER: case Input.Keys.MEDIA_PLAY_PAUSE: case Input.Keys.DPAD_CENTER: {
                        Actor focus = mStage.getKeyboardFocus();
                        if (focus != null) {
                            simulateTap(focus);
                            return true;
                        }
                        return false;
                    }
                    case Input.Keys.ESCAPE:
                        simulateBackButtonTap();
                        return true;
                    case Input.Keys.BACK:
                        simulateBackButtonTap();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * The search starts at the center of the focused actor, or at the stage center when nothing
     * has focus. The list is rebuilt on every move so that actors added, removed or faded since
     * the last move are accounted for. It returns whether focus changed.
     */
    private boolean moveFocus(float dx, float dy) {
        float x = mStage.getWidth()/2;
        float y = mStage.getHeight()/2;
        Actor focus = mStage.getKeyboardFocus();
        if (focus != null) {
            getActorBounds(focus, mRect);
            x = mRect.x + mRect.width/2;
            y = mRect.y + mRect.height/2;
        }
        updateFocusableActors();
        Actor best = findFocusableActorInDirection(x, y, dx, dy);
        if (best != null) {
            setFocusedActor(best);
            return true;
        }
        return false;
    }

    /**
     * Sends a touch down and up at the actor's center through the stage, converting to screen
     * coordinates because Stage.touchDown expects them. Whatever actor the stage hit-tests at that
     * point receives the tap, which may not be the actor passed in.
     */
    void simulateTap(Actor a) {
        getActorBounds(a, mRect);

        // Invisible actors are skipped by hit-testing, so visibility is forced on for the tap and
        // then restored.
        boolean oldVisible = a.isVisible();

        // make it visible for the duration of the tap
        a.setVisible(true);

        mVec2.set(mRect.x + mRect.getWidth()/2, mRect.y + mRect.getHeight()/2);
        mStage.stageToScreenCoordinates(mVec2);
        mStage.touchDown((int)mVec2.x, (int)mVec2.y, 0, 0);
        mStage.touchUp((int)mVec2.x, (int)mVec2.y, 0, 0);

        a.setVisible(oldVisible);
    }
    
    /**
     * A back button is the first Button, in tree order, whose up drawable is an
     * ExtendedCrystalDrawable whose atlas region is named "button_back"; it gets focus and then a
     * tap. Returns false when none is found.
     */
    boolean simulateBackButtonTap() {
        // look for back button, if there is one
        updateFocusableActors();
        for (int i = 0; i < mFocusableActorCount; i++) {
            Actor a = mFocusableActors[i];
            if (a instanceof Button) {
                Drawable d = ((Button)a).getStyle().up;
                if (d != null && d instanceof ExtendedCrystalDrawable) {
                    TextureAtlas.AtlasSprite s = (TextureAtlas.AtlasSprite)((ExtendedCrystalDrawable)d).getSprite();
                    if (s != null && s.getAtlasRegion() != null && s.getAtlasRegion().name.equals(
                            "button_back")) {
                        setFocusedActor(a);
                        simulateTap(a);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pre-order depth-first search that returns the first focusable actor, checking each child
     * before its descendants.
     */
    private Actor findFirstFocusableChild(Actor scope) {
        if (!(scope instanceof Group)) return null;
        Group g = (Group)scope;
        for (int i = 0; i < g.getChildren().size; i++) {
            Actor a = g.getChildren().get(i);
            if (isFocusable(a)) {
                return a;
            }
            Actor within = findFirstFocusableChild(a);
            if (within != null) return within;
        }
        return null;
    }

    private static boolean inScrollPane(Actor a) {
        Actor p = a.getParent();
        while (p != null) {
            if (p instanceof ScrollPane) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    /**
     * An actor is rejected if it has zero width or height, near-zero own alpha, no stage, or is a
     * TextButton with empty text. Outside a scroll pane it is also rejected when it lies wholly
     * off the stage. Beyond that it must be touchable and carry a ClickListener.
     */
    private boolean isFocusable(Actor a) {
        if (a.getWidth() == 0 || a.getHeight() == 0 || a.getColor().a < .001f || a.getStage() == null) return false;
        if (a instanceof TextButton) {
            TextButton b = (TextButton)a;
            if (b.getLabel().getText().length == 0) return false;
        }
        if (!inScrollPane(a)) {
            // Allow actors in scroll panes to be focusable even if not currently visible
            getActorBounds(a, mRect);
            // Rejected only when completely outside the stage; partial overlap still counts.
            if (mRect.x + mRect.width < 0 || mRect.y + mRect.height < 0 ||
                    mRect.x >= mStage.getWidth() || mRect.y >= mStage.getHeight()) {
                return false;
            }
        }
        if (a.isTouchable()) {
            int n = 0;
            while (n < a.getListeners().size) {
                if (a.getListeners().get(n) instanceof ClickListener) {
                    return true;
                }
                ++n;
            }
        }
        return false;
    }

    /**
     * The count is reset before the walk, so the array holds only this scan's results.
     */
    private void updateFocusableActors() {
        mFocusableActorCount = 0;
        updateFocusableActorsFromSubtree(mStage.getRoot());
    }

    /**
     * Transparent groups are skipped together with their whole subtree. A focusable actor is
     * stored and its children are not visited, while a non-focusable one is descended into.
     * Invisible actors are not filtered here but during the direction search.
     */
    private void updateFocusableActorsFromSubtree(Actor root) {
        if (!(root instanceof Group)) return;
        if (root.getColor().a < 0.001f) return;
        Group g = (Group)root;
        int n = 0;
        while (n < g.getChildren().size) {
            Actor a = g.getChildren().get(n);
            if (isFocusable(a)) {
                if (mFocusableActorCount < mFocusableActors.length-1) {
                    mFocusableActors[mFocusableActorCount++] = a;
                    n++;
                    continue;
                }
            }
            updateFocusableActorsFromSubtree(a);
            ++n;
        }
    }

    /**
     * Width and height are differences between transformed corners, so under rotation the result
     * is not a true bounding box and can be negative.
     */
    private void getActorBounds(Actor a, Rectangle r) {
        mVec2.set(0, 0);
        a.localToStageCoordinates(mVec2);
        r.x = mVec2.x;
        r.y = mVec2.y;
        mVec2.set(a.getWidth(), a.getHeight());
        a.localToStageCoordinates(mVec2);
        r.width = mVec2.x - r.x;
        r.height = mVec2.y - r.y;
    }

    /**
     * The direction is normalized, and a zero direction stays zero, so no candidate ever passes.
     * For origin (100,100) moving right, a center at (200,150) has distance 111.8 and cosine
     * 0.894, so it is accepted; a center at (150,200) has cosine 0.447 and is rejected.
     */
    private Actor findFocusableActorInDirection(float x, float y, float dx, float dy) {
        mVec2.set(dx, dy);
        mVec2.nor();
        dx = mVec2.x;
        dy = mVec2.y;

        Actor best = null;
        float bestDist = Float.MAX_VALUE;

        for (int n = 0; n < mFocusableActorCount; n++) {
            Actor a = mFocusableActors[n];
            if (!a.isVisible()) continue;
            getActorBounds(a, mRect);
            float ax = mRect.x + mRect.width/2;
            float ay = mRect.y + mRect.height/2;
            mVec2.set(ax - x, ay - y);
            float d = mVec2.len();
            // Skips the origin actor itself and anything farther than the current best; on equal
            // distance a later candidate can replace an earlier one.
            if (d < 0.001f || d > bestDist) continue;
            mVec2.scl(1/d);
            float cosAngle = mVec2.dot(dx, dy);
            if (cosAngle >= MathUtils.cosDeg(60)) {
                bestDist = d;
                best = a;
            }
        }

        return best;
    }

    /**
     * x and y are in scroll-pane local coordinates, with y up. Horizontally the pane scrolls just
     * enough to show the actor's left or right edge. Vertically, scrollY counts downward from the
     * top, so y is converted first: with pane height 300, scrollY 0, y=-100 and h=50, yDest is
     * 350, so scrollY becomes 100.
     */
    private static void scrollTo(ScrollPane scrollPane, float x, float y,
            float width, float height) {
        float xDest = x + scrollPane.getScrollX();
        if (xDest < scrollPane.getScrollX()) {
            scrollPane.setScrollX(xDest);
        }
        else if (xDest + width > scrollPane.getScrollX() + scrollPane.getWidth()) {
            scrollPane.setScrollX(xDest + width - scrollPane.getWidth());
        }

        float yDest = scrollPane.getScrollY() + scrollPane.getHeight() - (y + height);
        if (yDest < scrollPane.getScrollY()) {
            scrollPane.setScrollY(yDest);
        }
        else if (yDest + height > scrollPane.getScrollY() + scrollPane.getHeight()) {
            scrollPane.setScrollY(yDest + height - scrollPane.getHeight());
        }
    }

    /**
     * Only the nearest ScrollPane ancestor is scrolled; the indicator follows the new focus on its
     * next act.
     */
    void setFocusedActor(Actor a) {
        mStage.setKeyboardFocus(a);

        // scroll the scroll pane so the focused element is visible
        Actor parent = a.getParent();
        while (parent != null) {
            if (parent instanceof ScrollPane) {
                break;
            }
            parent = parent.getParent();
        }
        if (parent != null) {
            ScrollPane scrollPane = (ScrollPane)parent;
            getActorBounds(a, mRect);
            // use coords relative to the scroll pane
            mVec2.set(mRect.x, mRect.y);
            // The actor's stage position is converted into the pane's local frame, which is what
            // scrollTo expects.
            scrollPane.stageToLocalCoordinates(mVec2);
            scrollTo(scrollPane, mVec2.x, mVec2.y, mRect.width, mRect.height);
        }
    }
}
