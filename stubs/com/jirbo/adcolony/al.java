// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// al = the view that plays an ad: O = its video, E = its overlay, z = its ad, r = paused,
// m = finished, n = skipped.
package com.jirbo.adcolony;

import android.view.View;
import android.widget.VideoView;

public class al {
    public boolean r, m, n;
    public VideoView O;
    public View E;
    public as z;
}
