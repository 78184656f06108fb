// Stand-in for com.google.android.play.agesignals.AgeSignalsManager (Play Age Signals API, served
// only by Google's Maven repository). The install id is made once per install and kept in the
// shared preferences "com.google.android.play.agesignals". Play holds no age signal for a user of
// this machine (no Play account in a region that has them), so the result carries none (null).
package com.google.android.play.agesignals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AgeSignalsManager {
    private final Context mContext;

    AgeSignalsManager(Context context) {
        mContext = context;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.google.android.play.agesignals",
                Context.MODE_PRIVATE);
        String installId = prefs.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("installId", installId).commit();
        }
        return Tasks.forResult(new AgeSignalsResult(installId, null));
    }
}
