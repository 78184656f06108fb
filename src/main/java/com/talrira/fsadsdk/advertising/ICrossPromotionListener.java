package com.talrira.fsadsdk.advertising;

/** Told by a promotion dialog once its promotion has loaded. */
public interface ICrossPromotionListener {
    void onCrossPromotionLoaded();
}
