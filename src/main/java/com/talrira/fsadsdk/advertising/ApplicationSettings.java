/*
 * Keeps string settings in the private SharedPreferences file APP_SETTINGS and reads them back as
 * strings or ints. Every method opens the same file by name, so getters and hasValue see what
 * setValue wrote, and clearSettings empties it. Each method catches any exception and returns a
 * default or false, or does nothing, rather than throwing.
 */
package com.talrira.fsadsdk.advertising;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class ApplicationSettings {
	
	
	/**
	 * Name of the preferences file all methods share. Changing it makes values stored under the
	 * old name unreachable through this class.
	 */
	final static String SETTINGS_NAME = "APP_SETTINGS";
	
	public static boolean clearSettings(Context context) {
		boolean success = false;
		AdUtils.log("Clearing settings");
		try {
			SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			// commit writes synchronously and reports whether the write succeeded, which becomes
			// the return value.
			success = editor.commit();
		} catch(Exception e) {
			AdUtils.log("Could not clear application settings: " + e.getMessage());
			success = false;
		}
		return success;
	}
	
	public static void setValue(Context context, String propertyName, String value) {
		AdUtils.log("Settings setting value: name = " + propertyName + " with values = " + value);
		try {
			SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Values are stored only as strings, so getValueInt has to parse them back.
			editor.putString(propertyName, value);
			editor.commit();
		} catch(Exception e) {
			
		}
	}
	
	public static int getValueInt(Context context, String propertyName, int defaultValue) {
		int value = defaultValue;
		try {
			SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			// A missing key reads as an empty string, which parseInt rejects, so the default is
			// returned. Likewise "abc" yields the default, while "42" yields 42.
			value = Integer.parseInt(prefs.getString(propertyName, ""));
		} catch(Exception e) {
			
		}
		return value;
	}
	
	public static String getValueString(Context context, String propertyName, String defaultValue) {
		String value = defaultValue;
		try {
			SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			value = prefs.getString(propertyName, defaultValue);
		} catch(Exception e) {
			
		}
		return value;
	}
	
	public static boolean hasValue(Context context, String propertyName) {
		boolean success = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			// True only when the key exists, whatever its stored value.
			success = prefs.contains(propertyName);
		} catch(Exception e) {
			
		}
		return success;
	}
}
