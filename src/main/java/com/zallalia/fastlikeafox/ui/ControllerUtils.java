package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;

import java.util.HashMap;

public class ControllerUtils {
    public enum Button { A, B, PAUSE, BACK };
    public enum Axis { HORIZONTAL, VERTICAL };

    /**
     * A mapping cache for a single controller. Switching between controllers rebuilds the maps on
     * every change, and ids that have no mapping return null.
     */
    static Controller mCurrentController = null;
    static HashMap<Integer, Axis> mAxisMapping = null;
    static HashMap<Integer, Button> mButtonMapping = null;
    static boolean mInhibitMenuNavigation = false;

    /** Returns the semantic Axis value corresponding to the given controller axis id. */
    public static Axis getAxis(Controller controller, int axisId) {
        setupController(controller);
        return mAxisMapping.get(axisId);
    }
    
    /** Returns the semantic Button value corresponding to the given controller button id. */
    public static Button getButton(Controller controller, int buttonId) {
        setupController(controller);
        return mButtonMapping.get(buttonId);
    }
    
    static void setupController(Controller c) {
        if (mCurrentController == c) return; // this is what we're already set up for
        mCurrentController = c;
        mAxisMapping = new HashMap<Integer, Axis>();
        mButtonMapping = new HashMap<Integer, Button>();
        // On Android, Xbox 360 pads are detected by name and use the PC/Mac mapping instead of
        // Android key codes.
        boolean xbox360 = mCurrentController.getName().toLowerCase().contains("xbox")
                && mCurrentController.getName().contains("360");

        if (Gdx.app.getType() == Application.ApplicationType.Android && !xbox360) {
            // Android controller mapping (Android key codes)
            mButtonMapping.put(96, Button.A);
            mButtonMapping.put(97, Button.B);
            mButtonMapping.put(4, Button.BACK);
            mButtonMapping.put(108, Button.PAUSE);
            // axes 0 and 1
            mAxisMapping.put(0, Axis.HORIZONTAL);
            mAxisMapping.put(1, Axis.VERTICAL);
            // axes 8 and 9 as an alternative pair
            mAxisMapping.put(8, Axis.HORIZONTAL);
            mAxisMapping.put(9, Axis.VERTICAL);
        } else {           
            // PC/Mac controller mapping
            // A is button 0
            mButtonMapping.put(0 , Button.A);
            // B is button 1
            mButtonMapping.put(1, Button.B);
            // BACK is button 6
            mButtonMapping.put(6, Button.BACK);
            // PAUSE is button 7
            mButtonMapping.put(7, Button.PAUSE);
            // axes 0 and 1 for horizontal and vertical
            mAxisMapping.put(0, Axis.HORIZONTAL);
            mAxisMapping.put(1, Axis.VERTICAL);
        }
    }
    
    /** If set to true, inhibits controller-based control of menus. */
    public static void setInhibitMenuNavigation(boolean value) {
        mInhibitMenuNavigation = value;
    }

    /** Returns whether controller shouldn't process events for menu navigation. */
    static boolean inhibitMenuNavigation() {
        return mInhibitMenuNavigation;
    }
}
