// Stand-in for the Millennial Media SDK 5 (not served by Maven Central): MMAdView, a banner view. getAd()
// answers requestCompleted, or requestFailed(NO_FILL) when the network "millennial" is set not to
// fill (standin.AdNetwork).
package com.millennialmedia.android;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdNetwork;

public class MMAdView extends FrameLayout implements MMAd {
    private RequestListener mListener;

    public MMAdView(Context context) {
        super(context);
    }

    public void setApid(String apid) { }

    public void setListener(RequestListener listener) { mListener = listener; }

    public void setWidth(int width) { }

    public void setHeight(int height) { }

    public void setMMRequest(MMRequest request) { }

    public void getAd() {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("millennial")) mListener.requestCompleted(MMAdView.this);
                else mListener.requestFailed(MMAdView.this, new MMException(MMException.NO_FILL));
            }
        });
    }
}
