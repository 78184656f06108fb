/*
 * Builds server request URLs by appending a query template to a base URL and filling its uppercase
 * tokens with String.replace. Each replace swaps every occurrence in the whole string built so
 * far. A substituted value that contains a token filled later in the chain is therefore rewritten
 * too. Values are inserted as given, with no URL encoding. The token names are case-sensitive, so
 * lowercase parameter names such as request or version are left alone.
 */
package com.talrira.fsadsdk.advertising.utils;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;

public class ApiHelper {

    /**
     * The token sits after "&" in each template, so whatever string is passed for ADDITIONS
     * becomes the tail of the query string.
     */
    private static String advertImageUrl = "api/get_advert_image?guid=GUID&advert_image=ADVERT_IMAGE&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String promotionImageUrl = "api/get_promotion_image?guid=GUID&promotion_image=PROMOTION_IMAGE&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String adIncrementUrl = "api/increment_ad_requests?guid=GUID&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String promoIncrementUrl = "api/increment_promotion_clicks?guid=GUID&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    /**
     * This template and the startup template also carry DEV_CAPABILITIES, which is filled from
     * DeviceCapabilities at build time rather than from an argument.
     */
    private static String getCampaignUrl = "api/campaigns?package_name=PACKAGE_NAME&locale=LOCALE&request=REQUEST&platform=PLATFORM&version=VERSION&startCount=START_COUNT&currentversionstartcount=CVSC&DEV_CAPABILITIES&ADDITIONS";
    private static String startupRequestUrl = "api/startup_request?package_name=PACKAGE_NAME&locale=LOCALE&version=VERSION&platform=PLATFORM&startCount=START_COUNT&currentversionstartcount=CVSC&DEV_CAPABILITIES&ADDITIONS";
    /**
     * This variant has a fixed has_image=1 and takes no locale, platform or additions.
     */
    private static String promotionImageUrlBase64 = "api/get_promotion_image?guid=GUID&promotion_image=PROMOTION_IMAGE&has_image=1";
    
    /**
     * baseUrl is joined with no separator, so it must end where "api/" can follow, such as with a
     * slash. String.replace throws NullPointerException if any replacement value is null.
     */
    public static String getAdvertImageUrl(String baseUrl, String guid, String advertImage, String locale, String platform, String additions){
        return baseUrl
                + advertImageUrl
                .replace("GUID", guid)
                .replace("ADVERT_IMAGE", advertImage)
                .replace("LOCALE", locale)
                .replace("PLATFORM", platform)
                .replace("ADDITIONS", additions);
    }
    
    public static String getBase64PromotionImageUrl(String baseUrl, String guid, String promotionImage){
        return baseUrl
                + promotionImageUrlBase64
                .replace("GUID", guid)
                .replace("PROMOTION_IMAGE", promotionImage);
    }
    
    public static String getPromotionsImageUrl(String baseUrl, String guid, String promoImage, String locale, String platform, String additions){
        return baseUrl
                + promotionImageUrl
                .replace("LOCALE", locale)
                .replace("PLATFORM", platform)
                .replace("ADDITIONS", additions)
                .replace("GUID", guid)
                .replace("PROMOTION_IMAGE", promoImage);
    }
    
    /**
     * For example, base "B", guid "g1", locale "en", platform "android" and additions "x=1" give
     * "Bapi/increment_ad_requests?guid=g1&locale=en&platform=android&x=1".
     */
    public static String getAdIncrementUrl(String baseUrl, String guid, String locale, String platform, String additions){
        return baseUrl
                + adIncrementUrl
                .replace("LOCALE", locale)
                .replace("PLATFORM", platform)
                .replace("ADDITIONS", additions)
                .replace("GUID", guid);
    }
    
    public static String getPromoIncrementUrl(String baseUrl, String guid, String locale, String platform, String additions){
        return baseUrl
                + promoIncrementUrl
                .replace("LOCALE", locale)
                .replace("PLATFORM", platform)
                .replace("ADDITIONS", additions)
                .replace("GUID", guid);
    }

    /**
     * The int arguments are converted with Integer.toString before substitution. DEV_CAPABILITIES
     * is replaced last, so the string that DeviceCapabilities returns is not touched by the
     * earlier replacements.
     */
    public static String getCampaignUrl(String baseUrl, String packageName, String locale, String platform, int request, String version, int startCount, int currentVersionStartCount, String additions){
        return baseUrl
                + getCampaignUrl
                .replace("PACKAGE_NAME", packageName)
                .replace("LOCALE", locale)
                .replace("PLATFORM", platform)
                .replace("REQUEST", Integer.toString(request))
                .replace("VERSION", version)
                .replace("ADDITIONS", additions)
                .replace("START_COUNT", Integer.toString(startCount))
                .replace("CVSC", Integer.toString(currentVersionStartCount))
                .replace("DEV_CAPABILITIES", DeviceCapabilities.getDeviceCapabilitiesAsRequestParams());
    }
    
    
    /**
     * This uses the same tokens as getCampaignUrl except REQUEST, and fills them in a different
     * order.
     */
    public static String getStartUpRequestUrl(String baseUrl, String packageName, String locale, String version, String platform, int startCount, int currentVersionStartCount, String additions){
        return baseUrl
                + startupRequestUrl
                .replace("PACKAGE_NAME", packageName)
                .replace("LOCALE", locale)
                .replace("VERSION", version)
                .replace("PLATFORM", platform)
                .replace("START_COUNT", Integer.toString(startCount))
                .replace("CVSC", Integer.toString(currentVersionStartCount))
                .replace("ADDITIONS", additions)
                .replace("DEV_CAPABILITIES", DeviceCapabilities.getDeviceCapabilitiesAsRequestParams());
        
    }
}
