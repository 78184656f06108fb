package com.talrira.fsadsdk.advertising;

/**
 * Store-specific values. Market variations: 0 = Google Play, 1 and 8 = Amazon, 2 = Samsung (as in
 * AppRatingDialog); any other value is treated as Google Play.
 */
public class MarketVariation {

    /** The store's own banner network goes first on its store; the locale does not change the order. */
    public static String getDefaultAdPriority(String defaultPriority, String locale, int variation) {
        switch (variation) {
            case 1:
            case 8:
                return "amazon," + defaultPriority;
            case 2:
                return "samsung," + defaultPriority;
            default:
                return defaultPriority;
        }
    }

    /** The platform name sent to the ad server. */
    public static String derivePlatformName(int variation) {
        switch (variation) {
            case 1:
            case 8:
                return "amazon";
            case 2:
                return "samsung";
            default:
                return "android";
        }
    }
}
