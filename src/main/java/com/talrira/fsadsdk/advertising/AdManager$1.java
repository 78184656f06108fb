package com.talrira.fsadsdk.advertising;

/**
 * Routes interstitial callbacks to the manager's shared handler. Only failure, dismissal and total
 * provider failure post message 17.
 */
class AdManager$1
    implements InterstitialEventListener
{

    AdManager$1(AdManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void receivedAd()
    {
    }

    @Override
    public void failedToReceiveAd()
    {
        AdManager.mHandler.sendEmptyMessage(17);
    }

    @Override
    public void interactionWithAd()
    {
    }

    @Override
    public void onShow()
    {
    }

    @Override
    public void onDismiss()
    {
        AdManager.mHandler.sendEmptyMessage(17);
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void allProvidersFailed()
    {
        AdManager.mHandler.sendEmptyMessage(17);
    }

    final AdManager manager;
}
