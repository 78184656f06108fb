// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): the SDK's instance.
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory {
    private static final Supersonic sInstance = new Supersonic();

    public static Supersonic getInstance() { return sInstance; }
}
