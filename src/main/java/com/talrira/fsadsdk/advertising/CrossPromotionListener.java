package com.talrira.fsadsdk.advertising;

/** Tells the app that a cross-promotion popup is shown. */
public interface CrossPromotionListener {
    void onCrossPromotionShow();
}
