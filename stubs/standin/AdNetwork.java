// Shared by the ad network stand-ins (AdMob, Facebook, Amazon, Chartboost, InMobi, Inneractive,
// Millennial, MoPub, Smaato, Samsung, MobFox, AdColony, NativeX, Supersonic, Unity Ads, HyprMX,
// LeadBolt): whether a network fills, and the network's asynchronous callbacks.
package standin;

import android.os.Handler;
import android.os.Looper;

public final class AdNetwork {
    private AdNetwork() {
    }

    /**
     * A network fills unless the system property "standin.nofill" lists it (comma separated names
     * such as "admob,chartboost") or is "all".
     */
    public static boolean fills(String network) {
        String noFill = System.getProperty("standin.nofill", "");
        for (String name : noFill.split(",")) {
            if (name.trim().equalsIgnoreCase(network) || name.trim().equalsIgnoreCase("all")) return false;
        }
        return true;
    }

    /** Runs the callback later on the main thread, as the networks answer. */
    public static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
