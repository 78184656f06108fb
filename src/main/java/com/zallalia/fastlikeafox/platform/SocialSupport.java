/*
 * Declares sign-in, achievement, leaderboard and saved-snapshot calls. initialize takes a Listener
 * that reports whether sign-in succeeded, snapshot loads answer through SnapshotListener with the
 * bytes or a failure, and signOut takes a Runnable to run when it completes.
 */
package com.zallalia.fastlikeafox.platform;

public interface SocialSupport {
    interface SnapshotListener {
        void snapshotLoaded(byte[] snapshotData);
        void snapshotNotLoaded();
    }

    interface Listener {
        void onSignInSucceeded();
        void onSignInFailed();
    }

    void initialize(Listener listener);
    boolean isInitialized();

    boolean isSignedIn();
    void signIn();
    void signOut(Runnable withSignOutComplete);
    void showAchievements();
    void showLeaderboard(String leaderboardId);
    void unlockAchievement(String achievementId);
    void submitScore(String leaderboardId, long score);
    void loadSnapshot(SnapshotListener listener);
    void saveSnapshot(byte[] data, long playedTime);
}
