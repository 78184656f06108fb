package com.talrira.fsadsdk.advertising.video;

/** Result of a video ad; onAdViewed means the reward was earned. */
public interface IVideoAdListener {
    void onAdFailed();

    void onAdViewed();

    void onAdCancelled();
}
