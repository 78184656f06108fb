// Stand-in for the Samsung AdHub SDK (not served by Maven Central), under its obfuscated names:
// AdHubView, a banner view placed in the layout. a(inventoryId, size) = init; c() = startAd,
// answered with onAdReceived, or onAdFailed (no fill) when the network "samsung" is set not to
// fill (standin.AdNetwork).
package com.sec.android.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sec.android.ad.c.d_2;

import standin.AdNetwork;

public class AdHubView extends FrameLayout {
    private n mListener;

    public AdHubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(String inventoryId, d_2 size) { }

    public void setListener(n listener) { mListener = listener; }

    public void c() {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("samsung")) mListener.onAdReceived(AdHubView.this);
                else mListener.onAdFailed(AdHubView.this, new Exception("No ad"));
            }
        });
    }
}
