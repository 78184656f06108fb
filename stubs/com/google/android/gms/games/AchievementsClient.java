// Stand-in for com.google.android.gms.games.AchievementsClient (Google Play Games services, not
// served by Maven Central): records the achievements unlocked by the signed-in player; the
// achievements screen's Intent carries their ids.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps unlocked achievement ids in the app's own preferences under the account name plus
 * "/achievements", whereas Play Games services records them on Google's servers.
 */
public class AchievementsClient {
    private final SharedPreferences mPrefs;
    private final GoogleSignInAccount mAccount;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        mPrefs = activity.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
        mAccount = account;
    }

    public Task<Intent> getAchievementsIntent() {
        if (mAccount == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        intent.putExtra("com.google.android.gms.games.ACHIEVEMENTS", unlocked().toArray(new String[0]));
        return Tasks.forResult(intent);
    }

    public void unlock(String achievementId) {
        if (mAccount == null) {
            return;
        }
        Set<String> unlocked = unlocked();
        unlocked.add(achievementId);
        mPrefs.edit().putStringSet(mAccount.getId() + "/achievements", unlocked).commit();
    }

    private Set<String> unlocked() {
        return new LinkedHashSet<String>(mPrefs.getStringSet(mAccount.getId() + "/achievements",
                new LinkedHashSet<String>()));
    }
}
