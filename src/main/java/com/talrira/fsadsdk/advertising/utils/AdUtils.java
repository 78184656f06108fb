/*
 * Picks a banner size from the device's screen width in pixels and provides debug logging that
 * stays silent until the static flag is turned on. Other classes in this package call log for
 * their tracing.
 */
package com.talrira.fsadsdk.advertising.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talrira.fsadsdk.advertising.BannerSize;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdUtils {
    
    /**
     * log reads this switch on every call. It is false by default, so nothing reaches logcat until
     * a caller sets it.
     */
    public static boolean logEnabled = false;

    /**
     * Returns the first entry whose width threshold the screen width in pixels meets; keys are
     * checked from the largest threshold down.
     */
    public static BannerSize getBannerSize(Activity activity, int containerWidth){
                
        // LinkedHashMap keeps insertion order, so the thresholds are tested as 10000, 1000, 680,
        // 480. For example, a width of 720 fails the first two and meets 680, which returns
        // 480x60.
        Map<String, BannerSize> map = new LinkedHashMap<String, BannerSize>();
        map.put("10000", new BannerSize(768, 90, 3 ));
        map.put("1000", new BannerSize(728, 90, 2 ));
        map.put("680", new BannerSize(480, 60, 1 ));
        map.put("480", new BannerSize(320, 50, 0 ));
                
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        
        for(String key : map.keySet()){    
            log("is "+ metrics.widthPixels + " < " + Integer.parseInt(key));
            if (metrics.widthPixels >= Integer.parseInt(key)) {
                log("Returning: "+ map.get(key));
                return map.get(key);
            }
        }
        
        // This is reached only when the width is below 480, for example 320. It falls back to the
        // smallest 320x50 size.
        log("Returning thid: "+ map.get("480"));
        return map.get("480");

    }

    /**
     * Null messages are dropped, and so is everything while logEnabled is false. Anything else is
     * written at debug level under one fixed tag.
     */
    public static void log(String msg){
        if(msg != null)
            if(logEnabled)
                Log.d("fsad-sdk", msg);
    }
    
}
