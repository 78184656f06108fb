/*
 * Maps controller button codes and axis indexes to logical buttons and orientations. Both tables
 * are rebuilt when a lookup names a different device object than the last one. An Xbox 360
 * controller, or any controller on a non-Android platform, gets one layout. Other Android
 * controllers get a layout of Android key codes plus an extra axis pair. Unmapped codes return
 * null; the enabled flag is stored apart and not consulted by lookups.
 */
package app.ui;

import java.util.HashMap;

public class GamepadMapper {
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	public enum GamepadButton {
		A, B, PAUSE, BACK
	}

	/**
	 * Compared by identity, so a new object for the same physical controller still rebuilds the
	 * tables.
	 */
	static U.b_2 lastDevice;
	static HashMap<Integer, Orientation> orientationMap;
	static HashMap<Integer, GamepadButton> buttonMap;
	static boolean enabled;

	public static Orientation getOrientation(U.b_2 device, int index) {
		updateMappings(device);
		return orientationMap.get(index);
	}

	public static GamepadButton getButton(U.b_2 device, int index) {
		updateMappings(device);
		return buttonMap.get(index);
	}

	static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		GamepadMapper.enabled = enabled;
	}

	/**
	 * Fresh maps replace the old ones, so no entry from a previous device layout survives. The
	 * name match ignores case for "xbox" only.
	 */
	static void updateMappings(U.b_2 device) {
		if (lastDevice == device)
			return;
		lastDevice = device;

		orientationMap = new HashMap<Integer, Orientation>();
		buttonMap = new HashMap<Integer, GamepadButton>();

		if ((device.a().toLowerCase().contains("xbox") && device.a().contains("360"))
				|| N.i_2.a.f() != N.c_2.a_2.Android) {
			buttonMap.put(0, GamepadButton.A);
			buttonMap.put(1, GamepadButton.B);
			buttonMap.put(6, GamepadButton.BACK);
			buttonMap.put(7, GamepadButton.PAUSE);
			orientationMap.put(0, Orientation.HORIZONTAL);
			orientationMap.put(1, Orientation.VERTICAL);
		} else {
			// Android key codes and axes for non-Xbox 360 controllers
			buttonMap.put(96, GamepadButton.A);
			buttonMap.put(97, GamepadButton.B);
			buttonMap.put(4, GamepadButton.BACK);
			buttonMap.put(108, GamepadButton.PAUSE);
			orientationMap.put(0, Orientation.HORIZONTAL);
			orientationMap.put(1, Orientation.VERTICAL);
			// Axes 8 and 9 repeat the horizontal and vertical mapping of axes 0 and 1.
			orientationMap.put(8, Orientation.HORIZONTAL);
			orientationMap.put(9, Orientation.VERTICAL);
		}

	}
}
