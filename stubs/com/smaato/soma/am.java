// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// am = BaseView, the view of a banner.
package com.smaato.soma;

import android.content.Context;
import android.widget.FrameLayout;

public class am extends FrameLayout {
    public am(Context context) {
        super(context);
    }
}
