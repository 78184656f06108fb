package com.talrira.fsadsdk.advertising;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

class AdManager$AdProviderThread$3
    implements Runnable
{

    AdManager$AdProviderThread$3(AdManager.AdProviderThread thread, EULAListener eulalistener)
    {
        this.thread = thread;
        listener = eulalistener;
    }

    @Override
    public void run()
    {
        // Eligibility is checked when this runs, not when it was posted. If it fails, the listener
        // is never called.
        if(thread.canShowEula())
        {
            (new EulaWindow(thread.manager.mActivity, listener)).show();
            return;
        } else
        {
            AdUtils.log("Canceling eula");
            return;
        }
    }

    final AdManager.AdProviderThread thread;
    final EULAListener listener;
}
