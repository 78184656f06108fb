// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads): banner sizes in dp.
package com.google.android.gms.ads;

/**
 * Has no getWidth or getHeight getters, unlike Google Mobile Ads' AdSize.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int mWidth, mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public String toString() { return mWidth + "x" + mHeight; }
}
