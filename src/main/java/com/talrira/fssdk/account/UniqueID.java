package com.talrira.fssdk.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A random id made on first use and kept in the app's preferences, so it lasts until the app is reinstalled. */
public class UniqueID {
    private static final String PREFS = "FSSDK_UNIQUE_ID";
    private static String sId = null;

    public static synchronized String id(Context context) {
        if (sId == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sId = prefs.getString("id", null);
            if (sId == null) {
                sId = UUID.randomUUID().toString();
                prefs.edit().putString("id", sId).commit();
            }
        }
        return sId;
    }
}
