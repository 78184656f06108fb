// Stand-in for com.google.android.gms.games.LeaderboardsClient (Google Play Games services, not
// served by Maven Central): records every score submitted for the signed-in player; the
// leaderboard screen's Intent carries the leaderboard id and those scores.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences mPrefs;
    private final GoogleSignInAccount mAccount;

    LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        mPrefs = activity.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
        mAccount = account;
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (mAccount == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        String recorded = mPrefs.getString(key(leaderboardId), "");
        String[] parts = recorded.isEmpty() ? new String[0] : recorded.split(",");
        long[] scores = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            scores[i] = Long.parseLong(parts[i]);
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        intent.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        intent.putExtra("com.google.android.gms.games.SCORES", scores);
        return Tasks.forResult(intent);
    }

    /**
     * Appends every score, while Play Games keeps only the player's best score per time span and
     * ignores one that does not beat it.
     */
    public void submitScore(String leaderboardId, long score) {
        if (mAccount == null) {
            return;
        }
        String recorded = mPrefs.getString(key(leaderboardId), "");
        mPrefs.edit().putString(key(leaderboardId),
                recorded.isEmpty() ? Long.toString(score) : recorded + "," + score).commit();
    }

    private String key(String leaderboardId) {
        return mAccount.getId() + "/leaderboard/" + leaderboardId;
    }
}
