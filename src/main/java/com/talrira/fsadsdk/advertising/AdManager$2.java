package com.talrira.fsadsdk.advertising;

import com.talrira.fsadsdk.advertising.video.IVideoAdListener;

class AdManager$2
    implements IVideoAdListener
{

    AdManager$2(AdManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onAdFailed()
    {
        // Message 17 is posted before the app's listener is told, in all three callbacks.
        AdManager.mHandler.sendEmptyMessage(17);
        // The app's own listener is optional; without it only the handler hears about the result.
        if(manager.mUserVideoAdListener != null)
            manager.mUserVideoAdListener.onAdFailed();
    }

    @Override
    public void onAdViewed()
    {
        AdManager.mHandler.sendEmptyMessage(17);
        if(manager.mUserVideoAdListener != null)
            manager.mUserVideoAdListener.onAdViewed();
    }

    @Override
    public void onAdCancelled()
    {
        AdManager.mHandler.sendEmptyMessage(17);
        if(manager.mUserVideoAdListener != null)
            manager.mUserVideoAdListener.onAdCancelled();
    }

    final AdManager manager;
}
