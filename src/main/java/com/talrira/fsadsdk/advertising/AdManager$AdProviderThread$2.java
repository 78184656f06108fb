package com.talrira.fsadsdk.advertising;

class AdManager$AdProviderThread$2
    implements Runnable
{

    AdManager$AdProviderThread$2(AdManager.AdProviderThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        // With no interstitial manager, the show request is dropped.
        if(thread.manager.mInterstitialManager != null)
            thread.manager.mInterstitialManager.showInterstitial();
    }

    final AdManager.AdProviderThread thread;
}
