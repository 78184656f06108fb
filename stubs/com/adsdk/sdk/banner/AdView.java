// Stand-in for the MobFox SDK (not served by Maven Central), under its obfuscated names:
// AdView, a banner view that requests its ad from the request URL when made, answered with
// adLoadSucceeded, or noAdFound when the network "mobfox" is set not to fill (standin.AdNetwork);
// b() = pause, c() = resume.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.adsdk.sdk.a_2;
import com.adsdk.sdk.b_2;

import standin.AdNetwork;

public class AdView extends FrameLayout {
    private b_2 mListener;

    public AdView(Context context, String requestUrl, String publisherId) {
        super(context);
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("mobfox")) mListener.adLoadSucceeded(new a_2());
                else mListener.noAdFound();
            }
        });
    }

    public void setAdspaceWidth(int width) { }

    public void setAdspaceHeight(int height) { }

    public void setAdListener(b_2 listener) { mListener = listener; }

    public void b() { }

    public void c() { }
}
