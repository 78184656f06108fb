package com.talrira.fsadsdk.advertising;

class AdManager$AdProviderThread$1
    implements Runnable
{

    AdManager$AdProviderThread$1(AdManager.AdProviderThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        // The interstitial manager may not exist yet; the load is skipped without notice.
        if(thread.manager.mInterstitialManager != null)
            thread.manager.mInterstitialManager.loadInterstitial();
    }

    final AdManager.AdProviderThread thread;
}
