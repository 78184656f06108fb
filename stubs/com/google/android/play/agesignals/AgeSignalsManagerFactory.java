// Stand-in for com.google.android.play.agesignals.AgeSignalsManagerFactory (Play Age Signals API,
// served only by Google's Maven repository).
package com.google.android.play.agesignals;

import android.content.Context;

public class AgeSignalsManagerFactory {
    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager(context.getApplicationContext());
    }
}
