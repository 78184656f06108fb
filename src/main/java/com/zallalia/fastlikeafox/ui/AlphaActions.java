/*
 * Static factories for scene2d ColorActions that set all four color channels to the same value, so
 * fading toward 0 also darkens the tint toward black and fading to 1 restores full white. For
 * example, alpha(0.5f) targets the color (0.5, 0.5, 0.5, 0.5). The overload without a duration
 * uses Actions.color with no duration. Each overload passes its duration and interpolation
 * straight through, and fadeIn and fadeOut are alpha with 1 and 0.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ColorAction;

public class AlphaActions {
    public static ColorAction alpha (float a) {
        ColorAction action = Actions.color(new Color(a, a, a, a));
        return action;
    }

    public static ColorAction alpha (float a, float duration) {
        ColorAction action = Actions.color(new Color(a, a, a, a), duration);
        return action;
    }

    public static ColorAction alpha (float a, float duration, Interpolation interpolation) {
        ColorAction action = Actions.color(new Color(a, a, a, a), duration, interpolation);
        return action;
    }

    public static ColorAction fadeOut (float duration) {
        ColorAction action = alpha(0f, duration);
        return action;
    }

    public static ColorAction fadeOut (float duration, Interpolation interpolation) {
        ColorAction action = alpha(0f, duration, interpolation);
        return action;
    }

    public static ColorAction fadeIn (float duration) {
        ColorAction action = alpha(1f, duration);
        return action;
    }

    public static ColorAction fadeIn (float duration, Interpolation interpolation) {
        ColorAction action = alpha(1f, duration, interpolation);
        return action;
    }
}
