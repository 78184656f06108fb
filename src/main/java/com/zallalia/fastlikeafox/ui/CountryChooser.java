/*
 * Maps two-letter lowercase codes to display names, with anything unknown falling back to "Other",
 * and determines the "betaCountry" preference, deriving it from the current locale when unset and
 * saving it.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Preferences;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.HashMap;
import java.util.Locale;

public class CountryChooser {

	/**
	 * Unknown codes, including null, resolve to the "ot" entry, so "de" gives "Other".
	 */
	public static String getCountryNameForCode(String letters){
		HashMap<String, String> tmpCountryMap = getCountryMap();
		String returnString;
		if(tmpCountryMap.containsKey(letters)){
			returnString = tmpCountryMap.get(letters);
		}
		else {
			returnString = tmpCountryMap.get("ot");
		}
	
		return returnString;
	}

	/**
	 * A new map is built on each call, so callers may modify the one they receive.
	 */
	public static HashMap<String, String> getCountryMap(){
		HashMap<String, String> tmpCountryMap = new HashMap<String, String>();
		tmpCountryMap.put("au", "Australia");
		tmpCountryMap.put("br", "Brazil");
		tmpCountryMap.put("ca", "Canada");
		tmpCountryMap.put("eu", "EU");
		tmpCountryMap.put("fi", "Finland");
		tmpCountryMap.put("in", "India");
		tmpCountryMap.put("id", "Indonesia");
		tmpCountryMap.put("ph", "Philippines");		
		tmpCountryMap.put("ru", "Russia");
		tmpCountryMap.put("us", "USA");
		tmpCountryMap.put("ot", "Other");
		
		return tmpCountryMap;
	}
	
	/**
	 * Tries the stored value, then the locale's country, then its language, then "ot". "FI"
	 * becomes "fi"; a language code such as "de" is saved even though it is not a key in the map.
	 */
	public static String getBetaCountry(Preferences mPrefs) {
        String country = mPrefs.getString("betaCountry", "");
   
        if (country.equals("")) {
           Locale locale = I18N.getInstance().locale();
           country = locale.getCountry();        
           
           if(country.equals("")){
        	   country = locale.getLanguage().toLowerCase();
           }
           else {
        	   country = country.toLowerCase();
           }
           
           
           if(country.equals("")){
        	   country = "ot";
           }
           updateBetaCountry(country, mPrefs);
        }
        return country;
    }

    /** Stores the beta country preference. */
    public static void updateBetaCountry(String mBetaCountry, Preferences mPrefs) {
    	// flush writes the value to storage immediately.
    	mPrefs.putString("betaCountry", mBetaCountry);
        mPrefs.flush();
    }
}
