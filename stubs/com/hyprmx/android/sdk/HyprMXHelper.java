// Stand-in for the HyprMX SDK (not served by Maven Central): reads the answer of the HyprMX offer screen
// (see HyprMXAdapter's presentation): RESULT_OK = completed, RESULT_CANCELED = cancelled,
// RESULT_FIRST_USER = no content, RESULT_FIRST_USER + 1 = the user opted out.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXHelper {
    public static final int REQUEST_CODE = 0x4d58;

    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
        if (requestCode != REQUEST_CODE) return;
        if (resultCode == Activity.RESULT_OK) listener.onOfferCompleted(new Offer());
        else if (resultCode == Activity.RESULT_FIRST_USER) listener.onNoContentAvailable();
        else if (resultCode == Activity.RESULT_FIRST_USER + 1) listener.onUserOptedOut();
        else listener.onOfferCancelled(new Offer());
    }
}
