// Stand-in for com.facebook.appevents.AppEventsConstants (Facebook Android SDK app events).
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
}
