/*
 * Connects the game's SocialSupport calls to Google Play Games sign-in, leaderboards, achievements
 * and one saved-game snapshot. Most calls that reach Play services are posted to the handler given
 * to the constructor. Sign-in outcomes and the signed-in flag are posted back to the libGDX thread
 * through Gdx.app.postRunnable. initialize must run first, because every sign-in result calls the
 * listener it stores. An interactive sign-in opens a screen whose result the host activity must
 * pass to onActivityResult. A save made before the saved-games scope is granted waits in
 * mPendingSnapshotData and is replayed once a sign-in succeeds.
 */
package com.zallalia.fastlikeafox;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zallalia.fastlikeafox.platform.SocialSupport;

import java.io.IOException;

class AndroidSocialSupport implements SocialSupport {
    static final String TAG = "AndroidSocialSupport";

    /**
     * Request code for the sign-in screen; onActivityResult reacts only to results carrying this
     * code.
     */
    private static final int REQUEST_SIGN_IN = 8008;
    /**
     * Request code for the leaderboard and achievement screens; onActivityResult ignores their
     * results because it only matches REQUEST_SIGN_IN.
     */
    private static final int RC_UNUSED = 5001;
    /**
     * Snapshot name shared by loadSnapshot and saveSnapshot, so a load reads the same slot a save
     * writes.
     */
    private static final String SNAPSHOT_FILE = "save.dat";

    Activity mActivity;
    Handler mMainHandler;
    /**
     * Stored by initialize; the sign-in runnables call it without a null check, so it must be set
     * before any sign-in result arrives.
     */
    SocialSupport.Listener mListener;
    /**
     * Set through postRunnable on every path.
     */
    private boolean mIsSignedIn = false;
    /**
     * Save waiting for the saved-games scope. saveSnapshot writes it on the handler thread and
     * mSignInSucceeded takes it on the libGDX thread, both under this object's lock; only the
     * latest waiting save is kept, since a new one overwrites it.
     */
    private byte[] mPendingSnapshotData;
    /**
     * Posted after a successful sign-in, silent or through the sign-in screen. The pending save is
     * cleared before saveSnapshot runs, so that call can stash new data without the old value
     * being cleared afterwards.
     */
    private final Runnable mSignInSucceeded = new Runnable() {
        public void run() {
            mIsSignedIn = true;
            mListener.onSignInSucceeded();
            synchronized (AndroidSocialSupport.this) {
                if (mPendingSnapshotData != null) {
                    byte[] data = mPendingSnapshotData;
                    mPendingSnapshotData = null;
                    // saveSnapshot only posts work to the handler, so the lock is released before
                    // that save rechecks the permission and, if the scope is still missing,
                    // stashes the data again.
                    saveSnapshot(data, 0);
                }
            }
        }
    };
    /**
     * Posted after a failed silent sign-in or a sign-in screen that did not sign in.
     */
    private final Runnable mSignInFailed = new Runnable() {
        // Leaves mPendingSnapshotData as it is, so a waiting save survives a failed sign-in.
        public void run() {
            mIsSignedIn = false;
            mListener.onSignInFailed();
        }
    };

    public AndroidSocialSupport(Activity activity, Handler mainHandler) {
        mActivity = activity;
        mMainHandler = mainHandler;
    }

    @Override
    public boolean isInitialized() {
        // True once initialize has stored a listener, whether or not sign-in has finished or
        // succeeded.
        return mListener != null;
    }

    @Override
    public void initialize(SocialSupport.Listener listener) {
        mListener = listener;
        // The listener is stored before login because the sign-in runnables call it; silent mode
        // means a failed attempt reports onSignInFailed instead of opening a sign-in screen.
        login(true, true);
    }

    /**
     * requestSnapshotSupport adds the saved-games scope to the requested options; silent decides
     * whether a failed silent sign-in reports failure or falls through to the interactive screen.
     * Every current caller passes true for requestSnapshotSupport.
     */
    private void login(boolean requestSnapshotSupport, final boolean silent) {
        Log.i(TAG, "Logging in to Google Play Games (req snapshot: " + requestSnapshotSupport + ")");
        final GoogleSignInOptions gso;
        if (requestSnapshotSupport) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .build();
        }
        // Check if we're signed in
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(mActivity), gso.getScopeArray())) {
            // Immediately signed in
            Log.i(TAG, "Already logged in");
            Gdx.app.postRunnable(new Runnable() {
                                     public void run() {
                                         mIsSignedIn = true;
                                         mListener.onSignInSucceeded();
                                     }
                                 }
            );
            return;
        }

        // Registering the listener with the activity ties it to the activity's lifecycle, so it is
        // dropped if the activity stops before the task completes.
        GoogleSignIn.getClient(mActivity, gso).silentSignIn().addOnCompleteListener(
                mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        Log.i(TAG, "Log in result: " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            Gdx.app.postRunnable(mSignInSucceeded);
                        } else {
                            // Only a non-silent attempt escalates; initialize and saveSnapshot use
                            // silent mode and so never open a screen.
                            if (silent) {
                                Gdx.app.postRunnable(mSignInFailed);
                            } else {
                                // if the signin didn't succeed, ask user to sign in and try again
                                Log.i(TAG, "Starting sign-in intent");
                                GoogleSignInClient signInClient = GoogleSignIn.getClient(
                                        mActivity, gso
                                );
                                Intent intent = signInClient.getSignInIntent();
                                // The outcome arrives later in onActivityResult, which posts
                                // mSignInSucceeded or mSignInFailed; nothing is posted here.
                                mActivity.startActivityForResult(intent, REQUEST_SIGN_IN);
                            }
                        }
                    }
                }
        );
    }

    private void logout() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .build();
        // Only a successful sign-out clears mIsSignedIn; on failure the flag keeps its value and
        // nothing is reported.
        GoogleSignIn.getClient(mActivity, gso).signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.i(TAG, "Sign out result: " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            Gdx.app.postRunnable(new Runnable() {
                                                     public void run() {
                                                         mIsSignedIn = false;
                                                     }
                                                 }
                            );
                        }
                    }
                }
        );
    }

    @Override
    public void signIn() {
        // Posted to the handler so the sign-in, including any screen it opens, starts on that
        // thread rather than the caller's.
        mMainHandler.post(new Runnable() {
                              public void run() {
                                  login(true, false);
                              }
                          }
        );
    }

    @Override
    public void signOut(final Runnable callback) {
        mMainHandler.post(new Runnable() {
                              public void run() {
                                  // logout only starts an asynchronous sign-out and the callback
                                  // is posted right after, so it can run on the libGDX thread
                                  // before mIsSignedIn is cleared.
                                  logout();
                                  if (callback != null) {
                                      Gdx.app.postRunnable(callback);
                                  }
                              }
                          }
        );
    }

    /**
     * Reflects the last sign-in or sign-out result posted to the libGDX thread, so right after a
     * call it can lag behind the account's real state.
     */
    @Override
    public boolean isSignedIn() { return mIsSignedIn; }

    @Override
    public void showLeaderboard(String leaderboardId) {
        // Runs on the caller's thread with no sign-in check; the screen opens only when Play
        // services returns the intent successfully.
        Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }

    @Override
    public void showAchievements() {
        // Same flow as showLeaderboard: the screen opens only when the intent task succeeds.
        Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }

    @Override
    public void submitScore(final String leaderboardId, final long score) {
        // mIsSignedIn is read on the calling thread before posting; a score submitted while signed
        // out is dropped, not queued.
        if (!isSignedIn()) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .submitScore(leaderboardId, score);
            }
        });
    }

    @Override
    public void unlockAchievement(final String achievementId) {
        // Unlike submitScore, this is posted without checking mIsSignedIn; the account is checked
        // when it runs.
        mMainHandler.post(new Runnable() {
           @Override
           public void run() {
               // With no stored account the unlock is skipped without any report.
               GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
               if (account == null) return;
               Games.getAchievementsClient(mActivity, account)
                       .unlock(achievementId);
           }
        });
    }

    @Override
    public void loadSnapshot(final SocialSupport.SnapshotListener listener) {
        mMainHandler.post(new Runnable() {
                              public void run() {
                                  Log.i(TAG, "Loading GPG snapshot");
                                  GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                          .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                                          .build();
                                  // Without the saved-games scope the listener hears
                                  // snapshotNotLoaded at once, from the handler thread, and no
                                  // sign-in is attempted, unlike saveSnapshot.
                                  if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(mActivity), gso.getScopeArray())) {
                                      Log.i(TAG, "Snapshot permission not enabled");
                                      listener.snapshotNotLoaded();
                                      return;
                                  }
                                  // Opened with create set to false, so a missing save fails the
                                  // task instead of making an empty one; conflicts are settled by
                                  // keeping the most recently modified copy.
                                  Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                                          .open(SNAPSHOT_FILE, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                                          .addOnFailureListener(new OnFailureListener() {
                                              @Override
                                              public void onFailure(Exception e) {
                                                  Log.e(TAG, "Error while loading snapshot.", e);
                                              }
                                          })
                                          .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                              @Override
                                              public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                                  // The failure listener above only logs; this
                                                  // listener runs for both outcomes and is the one
                                                  // that reports to the caller, so a failed open ends
                                                  // in snapshotNotLoaded here.
                                                  if (!task.isSuccessful()) {
                                                      Log.e(TAG, "Error while loading snapshot.", task.getException());
                                                      listener.snapshotNotLoaded();
                                                      return;
                                                  }

                                                  Snapshot snapshot = task.getResult().getData();
                                                  try {
                                                      byte[] data = snapshot.getSnapshotContents().readFully();
                                                      listener.snapshotLoaded(data);
                                                  } catch (IOException e) {
                                                      Log.e(TAG, "Error while reading snapshot.", e);
                                                      listener.snapshotNotLoaded();
                                                  } finally {
                                                      // Runs after a read or a read error, releasing the
                                                      // open snapshot without writing any change.
                                                      Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                                                              .discardAndClose(snapshot);
                                                  }
                                              }
                                          });
                              }
                          }
        );
    }

    @Override
    public void saveSnapshot(final byte[] data, long playedTime) {
        mMainHandler.post(new Runnable() {
                              public void run() {
                                  Log.i(TAG, "Saving GPG snapshot (" + data.length + " bytes)");
                                  GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                          .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                                          .build();
                                  // The check uses the stored account, so a save made before the
                                  // saved-games scope is granted does not fail but waits for a
                                  // sign-in.
                                  if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(mActivity), gso.getScopeArray())) {
                                      Log.i(TAG, "Asking for snapshot permission first");
                                      // Ask for permission first, then store
                                      synchronized (AndroidSocialSupport.this) {
                                          mPendingSnapshotData = data;
                                      }
                                      // Silent login: if it succeeds, mSignInSucceeded takes the
                                      // data and calls saveSnapshot again; if it fails, the data
                                      // stays pending until a later sign-in succeeds through
                                      // mSignInSucceeded.
                                      login(true, true);
                                      return;
                                  }
                                  final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                                  // create is true here, so the first save makes the snapshot that
                                  // loadSnapshot later opens.
                                  snapshotsClient.open(SNAPSHOT_FILE, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                                          .addOnFailureListener(new OnFailureListener() {
                                              @Override
                                              public void onFailure(Exception e) {
                                                  Log.e(TAG, "Error while saving snapshot.", e);
                                              }
                                          })
                                          .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                              @Override
                                              public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                                  if (!task.isSuccessful()) {
                                                      Log.e(TAG, "Error while opening snapshot.", task.getException());
                                                      return;
                                                  }

                                                  Snapshot snapshot = task.getResult().getData();
                                                  // writeBytes replaces the contents with the whole
                                                  // array, and the commit with EMPTY_CHANGE keeps the
                                                  // snapshot's description and other metadata as they
                                                  // were.
                                                  snapshot.getSnapshotContents().writeBytes(data);
                                                  snapshotsClient.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE).addOnCompleteListener(
                                                          new OnCompleteListener<SnapshotMetadata>() {
                                                              @Override
                                                              public void onComplete(Task<SnapshotMetadata> task) {
                                                                  // Commit failures are only logged; the caller of
                                                                  // saveSnapshot gets no result either way.
                                                                  if (!task.isSuccessful()) {
                                                                      Log.e(TAG, "Error while saving snapshot.", task.getException());
                                                                      return;
                                                                  }
                                                              }
                                                          }
                                                  );
                                              }
                                          });
                              }
                          }
        );
    }

    /**
     * The host activity must forward its activity results here; only REQUEST_SIGN_IN results are
     * acted on and all others are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            Log.i(TAG, "Sign-in intent result: " + result.isSuccess());
            // Both outcomes go through the shared runnables, so a successful screen sign-in also
            // replays any pending snapshot save.
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                Gdx.app.postRunnable(mSignInSucceeded);
            } else {
                Gdx.app.postRunnable(mSignInFailed);
            }
        }
    }
}
