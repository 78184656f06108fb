package com.talrira.fsadsdk.advertising;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

class AdManager$3
    implements java.lang.Thread.UncaughtExceptionHandler
{

    AdManager$3(AdManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        // Only logs. The throwable is not passed to any other handler, and its stack trace is not
        // recorded.
        AdUtils.log("UNCAUGHT EXCEPTION");
        AdUtils.log(throwable.getMessage());
    }

    final AdManager manager;
}
