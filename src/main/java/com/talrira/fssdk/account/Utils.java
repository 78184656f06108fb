package com.talrira.fssdk.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {
	
	/**
	 * All account settings live in this one private preferences file (mode 0).
	 */
	private final static String SETTINGS_NAME = "ACCOUNT_SETTINGS";
	
	// Hashing
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Gives a SHA-256 hash of the given text.
	 * @return    Hashed String or null on failure
	 * */
	public static String sha256Hash(String text) { 
		// text must not be null; only algorithm and encoding failures are caught, and these give
		// null.
		String hash = null;
		
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("SHA-256");
			byte[] passBytes = text.getBytes("UTF-8");
			md.update(passBytes, 0, passBytes.length);
			byte[] digested = md.digest();
			// Locale.ENGLISH keeps the lower-casing independent of the device locale. SHA-256
			// yields 64 hex characters.
			hash = bytesToHex(digested).toLowerCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return hash;
	}
	
	/**
	 * Gives a SHA-1 hash of the given text.
	 * @return    Hashed String or null on failure
	 * */
	public static String sha1Hash(String text) {
		String hash = null;
		
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("SHA-1");
			byte[] passBytes = text.getBytes("UTF-8");
			md.update(passBytes, 0, passBytes.length);
			byte[] digested = md.digest();
			// SHA-1 yields 40 hex characters.
			hash = bytesToHex(digested).toLowerCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return hash;
	}
	
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Bytes are signed in Java; masking maps -85 to 171 so the index stays in 0..15. For
	        // example, 171 gives 'A' (171>>>4 = 10) and 'B' (171&15 = 11).
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    // The output is always twice the input length; an empty array gives an empty string.
	    return new String(hexChars);
	}
	
	/**
	 * Removes all stored settings in preferences
	 * @param   context  The context to use
	 * @return  boolean  True on success and false on failure
	 * */
	public static boolean clearSettings(Context context){
		AccountManager.log("Clearing settings");
		
		boolean success = false;
		try{
			success = context.getSharedPreferences(SETTINGS_NAME,Context.MODE_PRIVATE).edit().clear().commit();
		}catch(Exception e){
			AccountManager.log("Could not clear application settings: "+e.getMessage());
		}
		
		return success;
	}
	
	
	/**
	 * Stores a value to preferences
	 * @param  name  The name of the value
	 * @param  values  The value
	 * */
	public static void setValue(Context context, String name, String values){
		AccountManager.log("Settings setting value: name = "+ name +" with values = "+values);
		try{
			SharedPreferences.Editor settingsEditor = context.getSharedPreferences(SETTINGS_NAME,Context.MODE_PRIVATE).edit();
			settingsEditor.putString(name, values);
			// commit() writes synchronously. Any failure is silently dropped, so callers can't
			// tell if the value was stored.
			settingsEditor.commit();
		}catch(Exception e){
			//could not store data
		}
	}
	
	
	/**
	 * Gets a value from preferences.
	 * @param  name  The name of the value
	 * @param  defValue  Default value to use if value could not retrieve from preferences.
	 * @return values    The value if retrieval from preferences was successful and defValue if failed 
	 * */
	public static int getValueInt(Context context, String name, int defValue){
		int values = defValue;
		try{
			// Values are stored as strings, so ints are parsed back. A missing key reads as "",
			// which fails to parse and yields defValue, as does non-numeric text.
			String s = context.getSharedPreferences(SETTINGS_NAME,Context.MODE_PRIVATE).getString(name, "");
			values = Integer.parseInt(s);
			
		}catch(Exception e){
			//could not read data
		}
		
		return values;
	}
	
	/**
	 * Gets a value from preferences.
	 * @param  name  The name of the value
	 * @param  defValue  Default value to use if values could not retrieve from preferences.
	 * @return values    The value if retrieval from preferences was successful and defValue if failed 
	 * */
	public static String getValueString(Context context, String name, String defValue){
		String values = defValue;
		try{
			values = context.getSharedPreferences(SETTINGS_NAME,Context.MODE_PRIVATE).getString(name, defValue);
		}catch(Exception e){
			//could not read data
		}
		
		return values;
	}
	
	
	/**
	 * Checks if a value is stored to preferences
	 * @param  name  The name of the value
	 * @return  boolean   True if value exists and false otherwise
	 * */
	public static boolean hasValue(Context context, String name){
		boolean values = false;
		try{
			// True for any stored key, even one holding an empty string.
			values = context.getSharedPreferences(SETTINGS_NAME,Context.MODE_PRIVATE).contains(name);
		}catch(Exception e){
			//could not read data
		}
		
		return values;
	}

}
