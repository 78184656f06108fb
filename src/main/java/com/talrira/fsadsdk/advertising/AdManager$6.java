package com.talrira.fsadsdk.advertising;

import android.view.View;

class AdManager$6
    implements Runnable
{

    /**
     * The window gets adManager, which need not be the same instance as manager.
     */
    AdManager$6(AdManager manager, View view, AdManager addmanager)
    {
        this.manager = manager;
        parentView = view;
        adManager = addmanager;
    }

    @Override
    public void run()
    {
        // The window is built on whatever thread runs this runnable.
        manager.mDebugWindow = new DebugWindow(parentView, adManager,AdManager. mHandler);
    }

    final AdManager manager;
    final View parentView;
    final AdManager adManager;
}
