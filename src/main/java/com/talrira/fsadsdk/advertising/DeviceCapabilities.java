/*
 * Collects device facts (CPU architecture, SDK level, model, screen resolution and phone or tablet
 * class) into one static map that all callers share. detectCapabilities fills the map from an
 * Activity. Until it runs, each of the five keys maps to an empty string. The map is returned
 * as-is, tested for Unity support, or joined into a query string.
 */
package com.talrira.fsadsdk.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceCapabilities {

    public static final String CPU_ARCHITECTURE = "cpu";
    public static final String ANDROID_VERSION = "drdver";
    public static final String DEVICE_RESOLUTION = "res";
    public static final String DEVICE_MODEL = "device";
    public static final String DEVICE_TYPE = "device_type";

    /**
     * The double-brace initializer creates all five keys with empty values, so lookups such as
     * isUnitySupported find a value before detection runs.
     */
    static Map<String, String> mCapabilities = new HashMap<String, String>(){{
        put(CPU_ARCHITECTURE, "");
        put(ANDROID_VERSION, "");
        put(DEVICE_RESOLUTION, "");
        put(DEVICE_MODEL, "");
        put(DEVICE_TYPE, "");
    }};

    /**
     * Returns the live shared map, so callers see later detectCapabilities updates and any change
     * they make.
     */
    public static Map<String, String> getDeviceCapabilitiesAsMap()
    {
        return mCapabilities;
    }

    /**
     * True only when the lower-cased os.arch string contains "armv7". An empty value left from
     * before detection gives false.
     */
    public static boolean isUnitySupported()
    {
        boolean result = true;
        if (!mCapabilities.get(CPU_ARCHITECTURE).contains("armv7"))
        {
            result = false;
        }
        return result;
    }

    /**
     * Produces key=value pairs joined by "&" in HashMap iteration order, for example
     * "res=1080x1920&device_type=phone&...". An empty map gives "".
     */
    public static String getDeviceCapabilitiesAsRequestParams()
    {
        String result = "";
        boolean notFirst = false;
        for (Map.Entry<String, String> capabilityEntry : mCapabilities.entrySet())
        {
            String key = capabilityEntry.getKey();
            String value = capabilityEntry.getValue();
            if (notFirst)
            {
                result += "&";
            }
            result += key + "=" + value;
            notFirst = true;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static void detectCapabilities(Activity activity)
    {
        try
        {
            // The map is cleared first, so an exception part way through leaves only the keys put
            // before the failure.
            mCapabilities.clear();

            String architecture = System.getProperty("os.arch");
            architecture = architecture.toLowerCase();
            mCapabilities.put(CPU_ARCHITECTURE, ""+architecture);

            mCapabilities.put(ANDROID_VERSION, ""+Build.VERSION.SDK_INT);

            mCapabilities.put(DEVICE_MODEL, getDeviceModel().replaceAll(" ", "_"));

            int resWidth = 0;
            int resHeight = 0;
            Point size = new Point();
            WindowManager w = activity.getWindowManager();

            // API 13 and later use Display.getSize. Older versions fall back to getWidth and
            // getHeight.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                w.getDefaultDisplay().getSize(size);
                resWidth = size.x;
                resHeight = size.y;
            }
            else
            {
                Display d = w.getDefaultDisplay();
                resWidth = d.getWidth();
                resHeight = d.getHeight();
            }
            mCapabilities.put(DEVICE_RESOLUTION, ""+resWidth+"x"+resHeight);

            mCapabilities.put(DEVICE_TYPE, getDeviceType(activity));
        }
        catch (Exception e)
        {
            AdUtils.log("Problem determining device capabilities");
            e.printStackTrace();
        }
    }

    // Large or bigger screen layouts count as tablets
    public static String getDeviceType(Context ctx) {
        // Undefined, small and normal layouts, which are below LARGE after masking, give "phone".
        boolean bIsTablet = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        String result = bIsTablet ? "tablet" : "phone";
        return result;
    }

    /**
     * Both parts are upper-cased before comparing, so the manufacturer is added only when the
     * model does not already begin with it. Manufacturer "Acme" with model "X1" gives "ACME X1",
     * which detectCapabilities stores as "ACME_X1".
     */
    static String getDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        if (model.startsWith(manufacturer))
        {
            return model;
        }
        else
        {
            return manufacturer + " " + model;
        }
    }

}
