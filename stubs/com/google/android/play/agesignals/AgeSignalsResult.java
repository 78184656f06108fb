// Stand-in for com.google.android.play.agesignals.AgeSignalsResult (Play Age Signals API, served
// only by Google's Maven repository): the install's id and the user's age-verification status,
// null when no age signal applies to the user.
package com.google.android.play.agesignals;

public class AgeSignalsResult {
    private final String mInstallId;
    private final Integer mResult;

    AgeSignalsResult(String installId, Integer result) {
        mInstallId = installId;
        mResult = result;
    }

    public String installId() {
        return mInstallId;
    }

    public Integer result() {
        return mResult;
    }
}
