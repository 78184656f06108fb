package com.talrira.fsadsdk.advertising;

class AdManager$7
    implements Runnable
{

    AdManager$7(AdManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        // mDebugWindow must be non-null here; it is cleared so a later show creates a new window.
        manager.mDebugWindow.dismiss();
        manager.mDebugWindow = null;
    }

    final AdManager manager;
}
