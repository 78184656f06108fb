// Stand-in for the Millennial Media SDK 5 (not served by Maven Central): MMInterstitial. fetch() answers
// requestCompleted, or requestFailed(NO_FILL) when the network "millennial" is set not to fill
// (standin.AdNetwork); display() shows the fetched ad (MMAdOverlayLaunched) and closes it when the
// user leaves it (MMAdOverlayClosed).
package com.millennialmedia.android;

import android.content.Context;

import standin.AdNetwork;

public class MMInterstitial implements MMAd {
    private RequestListener mListener;
    private boolean mFetched;

    public MMInterstitial(Context context) {
    }

    public void setApid(String apid) { }

    public void setListener(RequestListener listener) { mListener = listener; }

    public void setMMRequest(MMRequest request) { }

    public void fetch() {
        AdNetwork.later(new Runnable() {
            public void run() {
                mFetched = AdNetwork.fills("millennial");
                if (mListener == null) return;
                if (mFetched) mListener.requestCompleted(MMInterstitial.this);
                else mListener.requestFailed(MMInterstitial.this, new MMException(MMException.NO_FILL));
            }
        });
    }

    public boolean display() {
        if (!mFetched || mListener == null) return false;
        mFetched = false;
        AdNetwork.later(new Runnable() {
            public void run() {
                mListener.MMAdOverlayLaunched(MMInterstitial.this);
                mListener.MMAdOverlayClosed(MMInterstitial.this);
            }
        });
        return true;
    }
}
