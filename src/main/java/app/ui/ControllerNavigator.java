/*
 * Moves the Stage's keyboard focus between clickable actors for keyboard and gamepad users, and
 * activates them. Arrow keys, mapped d-pad buttons and the stick all go through moveFocus, which
 * rescans the actor tree and picks the nearest candidate roughly in the requested direction.
 * Confirm keys and the A button call clickActor, which fakes a touch at the focused actor's
 * centre. Escape, Back, B or BACK go to activateBackButton. FocusHighlight, an extra Label on the
 * stage, follows the focus each frame and draws a box around it. tmpPoint and tmpRect are scratch
 * objects shared by most methods, so values must be copied out before the next helper call.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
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

import controller.DeviceInfo;
import math.FloatPoint;
import math.FloatRect;
import platform.PlatformServices;

public class ControllerNavigator {
    Stage stage;
    FocusHighlight highlight;
    /**
     * Refilled by collectFocusables on each navigation request; only the first focusCount entries
     * are valid.
     */
    Actor[] focusables = new Actor[128];
    int focusCount;
    /**
     * getStageBounds overwrites tmpPoint and callers pass tmpRect, so neither keeps a value across
     * another helper call.
     */
    FloatPoint tmpPoint = new FloatPoint();
    FloatRect tmpRect = new FloatRect();
    float uiScale;
    U.d_2 controllerListener;

    /**
     * lastFocus and lastBounds remember the previous frame's target, so the box is recomputed only
     * when the focus or its bounds change.
     */
    class FocusHighlight extends Label {
        Actor lastFocus;
        FloatRect lastBounds = new FloatRect();
        boolean insideScrollPane;

        public FocusHighlight (UiSkin skin) {
            super("", skin);
            // Zero size and zero alpha keep the highlight invisible until a focus is found.
            setSize(0, 0);
            setColor(new Color(1, 1, 0.2f, 0));
            // Not touchable, so clickActor's touches at a focused actor's centre are not caught by
            // this box, which sits on top after toFront.
            setTouchable(Touchable.disabled);
            skin.styleLabel(this);
        }

        /**
         * Clearing lastBounds makes the next valid focus differ and get laid out again. A fade
         * starts only when no action runs and the box is visible, so per-frame calls do not pile
         * up actions.
         */
        private void hide() {
            lastBounds.set(0, 0, 0, 0);
            if(getActions().size == 0 && getColor().a > 0.001f) addAction(Actions.fadeOut(0.075f));
        }

        @Override
        public void act (float delta) {
            super.act(delta);

            // The box stays hidden while U.h_2.b() is empty on a gamepad-only platform.
            if(U.h_2.b().size == 0 && PlatformServices.get().isGamepadOnly()) {
                hide();
                return;
            }

            // A changed focus animates the box to its new place; an unchanged focus whose bounds
            // move, such as during a scroll, makes the box snap along.
            boolean needLayout = lastFocus != stage.getKeyboardFocus();
            lastFocus = stage.getKeyboardFocus();

            // If not a real focusable, either find the actual controller focusable to use, or return.
            if(this.lastFocus != null && this.lastFocus.isVisible() && !GamepadMapper.isEnabled()) {
                if(!isFocusable(this.lastFocus)) {
                    Actor clickableChildFocus = findClickableChild(this.lastFocus);
                    if(clickableChildFocus == null) {
                        lastBounds.set(0, 0, 0, 0);
                        hide();
                        return;
                    }
                    // focusActor also scrolls the replacement into view, and needLayout forces the
                    // animated move.
                    this.lastFocus = clickableChildFocus;
                    focusActor(this.lastFocus);
                    needLayout = true;
                }

                getStageBounds(lastFocus, tmpRect);

                // Same bounds as last frame: nothing to redo.
                if(tmpRect.equals(lastBounds)) return;
                lastBounds.set(tmpRect);

                if(needLayout) {
                    // Cached per target, so the ancestor walk runs only when the focus changes.
                    insideScrollPane = isInScrollPane(lastFocus);
                }

                float x = lastBounds.x, y = lastBounds.y;
                float w = lastBounds.width, h = lastBounds.height;

                // getStageBounds gives negative sizes for a flipped actor; x 100 with w -40
                // becomes x 60 with w 40.
                if(w < 0) { x += w; w = -w; }
                if(h < 0) { y += h; h = -h; }
                // The box shrinks by twice the overflow so its centre stays put: x -10 with w 100
                // becomes x 0 with w 80, centre still 40.
                if(!insideScrollPane) {
                    // constrain to stage bounds
                    if(x < 0) {
                        w += x * 2;
                        x = 0;
                    }
                    if(y < 0) {
                        h += y * 2;
                        y = 0;
                    }
                    // On an 800-wide stage, x 750 with w 100 becomes x 800 with w 0; the minimum
                    // size below then widens it about that centre.
                    if(x + w > stage.getWidth()) {
                        float oldW = w;
                        float newW = stage.getWidth() - x;
                        x += oldW - newW;
                        w -= (oldW - newW) * 2;
                    }
                    if(y + h > stage.getHeight()) {
                        float oldH = h;
                        float newH = stage.getHeight() - y;
                        y += oldH - newH;
                        h -= (oldH - newH) * 2;
                    }
                }

                // At uiScale 1, a width of 10 becomes 32, with x moved 11 to the left to keep the
                // centre.
                float minSize = 32 * uiScale;
                if(w < minSize) {
                    x -= (minSize - w) / 2;
                    w = minSize;
                }
                if(h < minSize) {
                    y -= (minSize - h) / 2;
                    h = minSize;
                }

                // Drops any running fade or move so it cannot fight the new placement.
                clearActions();
                if(needLayout) {
                    addAction(Actions.parallel(Actions.fadeIn(0.075f), Actions.moveTo(x, y, 0.075f), Actions.sizeTo(w, h, 0.075f)));
                    // Keeps the box drawn over actors added to the stage after it.
                    toFront();
                } else {
                    setPosition(x, y);
                    setSize(w, h);
                    // Snapping forces full alpha, since clearActions may have cut a fade-in short.
                    setColor(getColor().r, getColor().g, getColor().b, 1.0f);
                }

            }
            else hide();
        }
    }

    /**
     * Adds the highlight to the stage and registers an anonymous U.c_2 through U.h_2.a plus a
     * stage InputListener for keys. The button, axis and key handlers return false while
     * GamepadMapper.isEnabled() is true.
     */
    public ControllerNavigator(final Stage stage, UiSkin skin) {
        this.stage = stage;
        this.uiScale = N.i_2.b.g();
        this.highlight = new FocusHighlight(skin);
        stage.addActor(highlight);

        N.i_2.a.h("ControllerNavigator", U.h_2.b().size + " controllers connected");

        U.h_2.a(controllerListener = new U.c_2() {
            // Last stick values per orientation, and a latch allowing one focus step per push.
            float axisX, axisY;
            boolean latched;

            @Override
            public void d (DeviceInfo controller) {
                N.i_2.a.h("ControllerNavigator", "Controller " + controller.getName() + " connected");
            }

            @Override
            public void a (DeviceInfo controller) {
                N.i_2.a.h("ControllerNavigator", "Controller " + controller.getName() + " disconnected");
            }

            @Override
            public boolean b (DeviceInfo controller, int buttonCode) {
                Actor focus = stage.getKeyboardFocus();
                if(focus == null) return false;
                if(GamepadMapper.isEnabled()) return false;
                if(GamepadMapper.getButton(controller, buttonCode) == GamepadMapper.GamepadButton.A) {
                    clickActor(focus);
                    return true;
                } else if(GamepadMapper.getButton(controller, buttonCode) == GamepadMapper.GamepadButton.B || GamepadMapper.getButton(controller, buttonCode) == GamepadMapper.GamepadButton.BACK) {
                    if(activateBackButton()) return true;
                } else if(buttonCode == controller.getMapping().left) {
                    moveFocus(-1, 0);
                    return true;
                } else if(buttonCode == controller.getMapping().right) {
                    moveFocus(1, 0);
                    return true;
                } else if(buttonCode == controller.getMapping().down) {
                    moveFocus(0, -1);
                    return true;
                } else if(buttonCode == controller.getMapping().up) {
                    moveFocus(0, 1);
                    return true;
                }
                return false;
            }

            @Override
            public boolean c (DeviceInfo controller, int buttonCode) {
                return false;
            }

            // Steps focus once when either axis reaches 0.7, then stays latched until both drop
            // below it. The latch is set only when moveFocus finds a target, so a held stick keeps
            // trying on later axis events. axisY is negated, so a positive value moves focus down.
            private void updateAxis() {
                if(Math.abs(axisX) >= 0.7f || Math.abs(axisY) >= 0.7f) {
                    if(!latched) {
                        if(moveFocus(axisX, -axisY)) {
                            latched = true;
                        }
                    }
                } else {
                    latched = false;
                }
            }

            @Override
            public boolean e (DeviceInfo controller, int axisCode, float value) {
                if(GamepadMapper.isEnabled()) return false;
                if(GamepadMapper.getOrientation(controller, axisCode) == GamepadMapper.Orientation.HORIZONTAL) {
                    axisX = value;
                }
                else if(GamepadMapper.getOrientation(controller, axisCode) == GamepadMapper.Orientation.VERTICAL) {
                    axisY = value;
                }
                else return false;
                updateAxis();
                return true;
            }
        });

        this.stage.addListener(new InputListener() {
            @Override
            public boolean keyDown (InputEvent event, int keycode) {
                // Back and Escape are reported handled even when activateBackButton finds no
                // button.
                if(GamepadMapper.isEnabled()) return false;
                if(keycode == Keys.BACK || keycode == Keys.ESCAPE) {
                    activateBackButton();
                }
                else if(keycode == Keys.LEFT || keycode == Keys.RIGHT || keycode == Keys.DOWN || keycode == Keys.UP) {
                    // LEFT gives dx -1, dy 0; UP gives dx 0, dy 1.
                    float dx = keycode == Keys.LEFT ? -1 : (keycode == Keys.RIGHT ? 1 : 0);
                    float dy = keycode == Keys.DOWN ? -1 : (keycode == Keys.UP ? 1 : 0);
                    moveFocus(dx, dy);
                } else if(keycode == Keys.MEDIA_PLAY_PAUSE || keycode == Keys.ENTER || keycode == Keys.DPAD_CENTER) {
                    Actor focus = stage.getKeyboardFocus();
                    if(focus == null) return false;
                    clickActor(focus);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Depth-first in child order, testing a child before its own children; returns null for a
     * non-Group or when nothing qualifies.
     */
    private Actor findClickableChild(Actor actor) {
        if(!(actor instanceof Group)) return null;
        Group group = (Group) actor;
        for(int i = 0; i < group.getChildren().size; i++) {
            Actor child = group.getChildren().get(i);
            if(isFocusable(child)) {
                return child;
            }
            Actor clickable = findClickableChild(child);
            if(clickable != null) return clickable;
        }
        return null;
    }

    /**
     * Returns the visible candidate nearest to (focusX, focusY) among those within the angle limit
     * of direction (x, y), or null.
     */
    private Actor findNearestFocusable(float focusX, float focusY, float x, float y) {
        // Direction of focus change must be about the same as the specified direction.
        // e.g. requested direction of 0,1, needs direction to obstacle of 0,1
        // Obstacle must be within some angle of the requested direction

        tmpPoint.set(x, y);
        tmpPoint.nor();

        // Copied out because getStageBounds in the loop overwrites tmpPoint.
        float desiredAngleX = tmpPoint.x; float desiredAngleY = tmpPoint.y;

        float closestDistance = Float.MAX_VALUE;
        Actor closest = null;

        for (int i = 0; i < focusCount; i++) {
            Actor focusable = focusables[i];
            if(!focusable.isVisible()) continue;
            getStageBounds(focusable, tmpRect);

            float cx = tmpRect.x + tmpRect.width / 2;
            float cy = tmpRect.y + tmpRect.height / 2;
            tmpPoint.set(cx - focusX, cy - focusY);

            float distance = tmpPoint.len();
            // Skips a candidate centred on the start point, such as the current focus itself.
            if(distance < 0.001f) continue;
            // Farther candidates are dropped before the angle test.
            if(distance > closestDistance) continue;

            // Normalised so the dot product with the unit direction depends only on the angle.
            tmpPoint.scl(1.0f / distance);

            // Must be no more than 60 degrees away
            if(tmpPoint.dot(desiredAngleX, desiredAngleY) < k0.h_2.f(60.0f)) continue;

            closestDistance = distance;
            closest = focusable;
        }

        return closest;
    }

    /**
     * Maps the local origin and the (width, height) corner to stage space and takes their
     * difference, so the size can be negative for a flipped actor and is not a true bounding box
     * for a rotated one.
     */
    private void getStageBounds(Actor actor, FloatRect rect) {
        tmpPoint.set(0, 0);
        actor.localToStageCoordinates(tmpPoint);
        rect.x = tmpPoint.x;
        rect.y = tmpPoint.y;
        tmpPoint.set(actor.getWidth(), actor.getHeight());
        actor.localToStageCoordinates(tmpPoint);
        rect.width = tmpPoint.x - rect.x;
        rect.height = tmpPoint.y - rect.y;
    }

    /**
     * Walks all ancestors, so actors nested deep inside a scroll pane's content count.
     */
    private static boolean isInScrollPane(Actor actor) {
        Actor check = actor.getParent();
        while(check != null) {
            if(check instanceof ScrollPane) return true;
            check = check.getParent();
        }
        return false;
    }

    private boolean isFocusable(Actor focusable) {
        if(focusable.getWidth() == 0 || focusable.getHeight() == 0) return false;
        // Only the actor's own alpha is checked here; collectFocusablesRecursive skips transparent
        // ancestors.
        if(focusable.getColor().a < 0.001f) return false;
        if(focusable.getStage() == null) return false;

        if(focusable instanceof TextButton) {
            TextButton textButton = (TextButton) focusable;
            if(textButton.getLabel().getText().length == 0) return false;
        }

        // Scroll pane content may lie off the stage and still be scrolled in by focusActor, so
        // only other actors are tested against the stage.
        if(!isInScrollPane(focusable)) {
            getStageBounds(focusable, tmpRect);
            float cx = tmpRect.x, cy = tmpRect.y;
            // Rejected only when wholly outside: on an 800-wide stage, x -50 with width 40 ends at
            // -10 and fails, while width 60 ends at 10 and passes.
            if(cx + tmpRect.width < 0 || cy + tmpRect.height < 0 || cx >= stage.getWidth() || cy >= stage.getHeight()) {
                return false;
            }
        }

        if(!focusable.isTouchable()) return false;

        // Must have a click listener to be treated as focusable
        for(int i = 0; i < focusable.getListeners().size; i++) {
            EventListener actorListener = focusable.getListeners().get(i);
            if(actorListener instanceof ClickListener) return true;
        }

        return false;
    }

    /**
     * Starts from the focus centre, or the stage centre (400, 240 on 800 by 480) when nothing has
     * focus. Returns whether focus moved, which the stick latch relies on.
     */
    private boolean moveFocus(float x, float y) {
        float focusX = stage.getWidth() / 2;
        float focusY = stage.getHeight() / 2;
        Actor focus = stage.getKeyboardFocus();
        if(focus != null) {
            getStageBounds(focus, tmpRect);
            // Copied before collectFocusables, whose isFocusable calls reuse tmpRect.
            focusX = tmpRect.x + tmpRect.width / 2;
            focusY = tmpRect.y + tmpRect.height / 2;
        }

        // Find and focus nearest focusable in desired direction.
        this.collectFocusables();
        Actor target = findNearestFocusable(focusX, focusY, x, y);

        if(target != null) {
            focusActor(target);
            return true;
        }
        return false;
    }

    /**
     * x and y are the rectangle's lower-left corner in the scroll pane's local coordinates; each
     * axis scrolls the least amount that brings the rectangle into view.
     */
    private static void scrollToRect (ScrollPane scrollPane, float x, float y, float width, float height) {
        float rectX = x + scrollPane.getScrollX();
        if (rectX < scrollPane.getScrollX()) {
            scrollPane.setScrollX(rectX);
        } else if (rectX + width > scrollPane.getScrollX() + scrollPane.getWidth())
            scrollPane.setScrollX(rectX + width - scrollPane.getWidth());
        // Scroll Y counts from the top of the content. With height 400, scrollY 0, y -100 and h
        // 50, rectY is 450; 500 is past 400, so scrollY becomes 100.
        float rectY = scrollPane.getScrollY() + scrollPane.getHeight() - (y + height);
        if (rectY < scrollPane.getScrollY())
            scrollPane.setScrollY(rectY);
        else if (rectY + height > scrollPane.getScrollY() + scrollPane.getHeight())
            scrollPane.setScrollY(rectY + height - scrollPane.getHeight());
    }

    /**
     * Rescans the whole stage tree on each call, so added or removed actors are picked up.
     */
    private void collectFocusables() {
        this.focusCount = 0;
        collectFocusablesRecursive(stage.getRoot());
    }

    private void collectFocusablesRecursive(Actor actor) {
        if(!(actor instanceof Group)) return;
        // A transparent group is skipped with its subtree, so a screen faded out, as
        // CharacterSelect does behind its dialog, drops out of navigation.
        if(actor.getColor().a < 0.001f) return;
        Group group = (Group) actor;
        for(int i = 0; i < group.getChildren().size; i++) {
            Actor child = group.getChildren().get(i);

            // Children of a collected actor are not searched. At most 127 entries are kept; after
            // that, focusable actors are only recursed into.
            if(this.isFocusable(child) && this.focusCount < this.focusables.length - 1) {
                this.focusables[this.focusCount++] = child;
            } else {
                collectFocusablesRecursive(child);
            }
        }
    }

    /**
     * Only the nearest enclosing ScrollPane is scrolled; outer ones are left alone.
     */
    void focusActor(Actor actor) {
        stage.setKeyboardFocus(actor);
        Actor search = actor.getParent();
        while(search != null) {
            if(search instanceof ScrollPane) {
                ScrollPane scrollPane = (ScrollPane) search;
                getStageBounds(actor, tmpRect);
                tmpPoint.set(tmpRect.x, tmpRect.y);
                // scrollToRect expects local coordinates, so the stage-space corner is converted
                // first.
                scrollPane.stageToLocalCoordinates(tmpPoint);

                scrollToRect(scrollPane, tmpPoint.x, tmpPoint.y, tmpRect.width, tmpRect.height);

                break;
            }
            search = search.getParent();
        }
    }

    /**
     * Picks the first candidate Button whose up drawable is a CrystalDrawable whose sprite's K().i
     * equals "button_back", then focuses and clicks it. Returns false when no candidate matches.
     */
    boolean activateBackButton() {
        collectFocusables();
        for(int i = 0; i < focusCount; i++) {
            Actor actor = focusables[i];

            if(actor instanceof Button) {
                Button btn = (Button) actor;
                Drawable drawable = btn.getStyle().up;
                if(drawable != null && drawable instanceof CrystalDrawable) {
                    CrystalDrawable crystalDrawable = (CrystalDrawable) drawable;
                    k_2.b_2 sprite = (k_2.b_2) crystalDrawable.getSprite();
                    if(sprite != null && sprite.K() != null) {
                        if(sprite.K().i.equals("button_back")) {
                            focusActor(actor);
                            clickActor(actor);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The press and release go through the stage hit test at the actor's centre. Stage.touchDown
     * takes screen coordinates, hence the conversion, and pointer 0 passes CharacterSelect's
     * first-pointer check.
     */
    void clickActor(Actor focus) {
        getStageBounds(focus, tmpRect);

        boolean visible = focus.isVisible();
        focus.setVisible(true); // Make sure touchDown finds the actor we want.
        tmpPoint.set(tmpRect.x + tmpRect.getWidth() / 2, tmpRect.y + tmpRect.getHeight() / 2);
        stage.stageToScreenCoordinates(tmpPoint);
        stage.touchDown((int) tmpPoint.x, (int) tmpPoint.y, 0, 0);
        stage.touchUp((int) tmpPoint.x, (int) tmpPoint.y, 0, 0);
        // Restores the original visibility after the touch.
        focus.setVisible(visible);
    }
}
