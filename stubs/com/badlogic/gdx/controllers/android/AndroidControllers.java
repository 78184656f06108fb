// Stand-in for gdx-controllers-android's AndroidControllers (the Android backend of gdx-controllers 2.x,
// which Controllers loads by this name on Android; the package registry here does not serve it). It plays
// a device with no game controller attached until one is plugged in (connect, which the device stand-in
// calls); then, as the real backend does, key events from that input device are the pad's buttons, with
// the Android mapping (A = KEYCODE_BUTTON_A, B = KEYCODE_BUTTON_B, back = KEYCODE_BACK, the d-pad keys).
package com.badlogic.gdx.controllers.android;

import android.view.KeyEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.controllers.AbstractControllerManager;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.ControllerPowerLevel;
import com.badlogic.gdx.utils.Array;

public class AndroidControllers extends AbstractControllerManager implements View.OnKeyListener {
    private final Array<ControllerListener> listeners = new Array<>();

    /**
     * Pads exist only after connect is called. The real backend finds attached controllers through
     * Android's input devices and also reports disconnects, which never happen here.
     */
    public AndroidControllers() {
        if (Gdx.input instanceof AndroidInput) ((AndroidInput) Gdx.input).addKeyListener(this);
    }

    /** A pad with the given input device id is plugged in. */
    public Controller connect(int deviceId, String name) {
        Pad pad = new Pad(deviceId, name);
        controllers.add(pad);
        for (ControllerListener listener : listeners) listener.connected(pad);
        return pad;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        for (final Controller controller : controllers) {
            final Pad pad = (Pad) controller;
            if (pad.deviceId != event.getDeviceId()) continue;
            final int button = keyCode;
            final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (down) pad.pressed.add(button); else pad.pressed.removeValue(button);
                    for (ControllerListener listener : listeners) {
                        if (down ? listener.buttonDown(pad, button) : listener.buttonUp(pad, button)) return;
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void addListener(ControllerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ControllerListener listener) {
        listeners.removeValue(listener, true);
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public Array<ControllerListener> getListeners() {
        return listeners;
    }

    static class Pad implements Controller {
        static final ControllerMapping MAPPING = new ControllerMapping(0, 1, 2, 3, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_START,
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2,
                KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT) {
        };
        final int deviceId;
        final String name;
        final com.badlogic.gdx.utils.IntArray pressed = new com.badlogic.gdx.utils.IntArray();

        Pad(int deviceId, String name) {
            this.deviceId = deviceId;
            this.name = name;
        }

        @Override public boolean getButton(int buttonCode) { return pressed.contains(buttonCode); }
        /**
         * Always 0, so sticks and triggers never move in this stub, while the real backend reads
         * axes from motion events.
         */
        @Override public float getAxis(int axisCode) { return 0; }
        @Override public String getName() { return name; }
        @Override public String getUniqueId() { return "pad" + deviceId; }
        @Override public int getMinButtonIndex() { return 0; }
        @Override public int getMaxButtonIndex() { return KeyEvent.getMaxKeyCode(); }
        @Override public int getAxisCount() { return 4; }
        @Override public boolean isConnected() { return true; }
        /**
         * There is no vibration in this stub. The real backend can vibrate pads whose input device
         * has a vibrator.
         */
        @Override public boolean canVibrate() { return false; }
        @Override public boolean isVibrating() { return false; }
        @Override public void startVibration(int duration, float strength) { }
        @Override public void cancelVibration() { }
        @Override public boolean supportsPlayerIndex() { return false; }
        @Override public int getPlayerIndex() { return PLAYER_IDX_UNSET; }
        @Override public void setPlayerIndex(int index) { }
        @Override public ControllerMapping getMapping() { return MAPPING; }
        @Override public ControllerPowerLevel getPowerLevel() { return ControllerPowerLevel.POWER_UNKNOWN; }
        @Override public void addListener(ControllerListener listener) { }
        @Override public void removeListener(ControllerListener listener) { }
    }
}
