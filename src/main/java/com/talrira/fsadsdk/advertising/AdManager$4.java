package com.talrira.fsadsdk.advertising;

class AdManager$4
    implements Runnable
{

    AdManager$4(AdManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        // Pending rewards are updated before cross-promotion loading starts.
        manager.updatePendingRewards();
        manager.mCrossPromotionManager.loadCrossPromotion(manager.mLinkListener);
    }

    final AdManager manager;
}
