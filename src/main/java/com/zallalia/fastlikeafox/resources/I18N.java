/*
 * A process-wide singleton around a libGDX I18NBundle; the static __ helpers look up or format
 * strings through the lazily created instance. Until a bundle is loaded, both return the key
 * unchanged. With a bundle, a missing key gives an empty string from lookup(), but the key
 * prefixed with "!!" from format(). Bad format arguments give the key prefixed with "**".
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;

import java.util.Locale;
import java.util.MissingResourceException;

public class I18N {
    private static I18N instance;
    private I18NBundle bundle;

    public static I18N getInstance() {
        // Created on first use and reused after that; no bundle is loaded here.
        if (instance == null)
            instance = new I18N();
        return instance;
    }

    public static boolean isChinese(Locale locale) {
        return locale.getLanguage().equals("zh");
    }

    public static boolean isSimplifiedChinese(Locale locale) {
        // Needs both parts, so "zh_TW" counts as Chinese but not as simplified Chinese.
        return locale.getLanguage().equals("zh") && locale.getCountry().equals("CN");
    }

    public static boolean isRussian(Locale locale) {
        return locale.getLanguage().equals("ru");
    }

    public static boolean isJapanese(Locale locale) {
        return locale.getLanguage().equals("ja");
    }

    public static boolean isThai(Locale locale) {
        return locale.getLanguage().equals("th");
    }

    public static String __(String key) {
        return getInstance().lookup(key);
    }

    public static String __(String key, Object... args) {
        return getInstance().format(key, args);
    }

    public String format(String key, Object... args) {
        if (bundle == null)
            return key;
        try {
            return bundle.format(key, args);
        } catch (MissingResourceException e) {
            return "!!" + key;
        } catch (IllegalArgumentException e) {
            return "**" + key;
        }
    }

    public void loadBundle(FileHandle file, String locale) {
        if (locale != null) {
            Locale value;
            // "pt_BR" becomes Locale("pt", "BR"); anything after a second underscore is ignored.
            if (locale.contains("_")) {
                String language = locale.split("_")[0];
                String country = locale.split("_")[1];
                value = new Locale(language, country);
            } else
                value = new Locale(locale);
            bundle = I18NBundle.createBundle(file, value);
        } else
            bundle = I18NBundle.createBundle(file);
    }

    public void loadConfiguredLocale(GameAssetManager gameAssets, Preferences preferences) {
        // The existence of the base bundle.properties is checked, then the base name "bundle" is
        // passed, because I18NBundle adds the locale suffix and extension itself. If the file is
        // absent, the previous bundle is kept.
        FileHandle file = gameAssets.resolve("bundle.properties");
        if (file != null && file.exists())
            loadBundle(file.sibling("bundle"), preferences.getString("locale", null));
    }

    public Locale locale() {
        if (bundle != null)
            return bundle.getLocale();
        // Null until a bundle has been loaded.
        return null;
    }

    public String lookup(String key) {
        if (bundle == null)
            return key;
        try {
            return bundle.get(key);
        } catch (MissingResourceException e) {
            return "";
        }
    }
}
