/*
 * Connects the game to Google Play Games sign-in, leaderboards, achievements and cloud saves. Most
 * requests run on the Handler passed in, which AndroidPlatform builds on the main looper, while
 * signedIn changes and listener calls are posted to the game thread through Gdx.app.postRunnable.
 * initialize must come first: it sets the listener that the sign-in runnables call and starts a
 * silent sign-in that asks for the snapshot scope. A save made without that scope waits in
 * pendingSnapshot until a sign-in succeeds, and an interactive sign-in finishes in
 * handleActivityResult.
 */
package com.zallalia.fastlikeafox;

import app.Gdx;

import games.Games;
import games.SnapshotsClient;

import snapshot.Snapshot;
import snapshot.SnapshotMetadata;
import snapshot.SnapshotMetadataChange;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import auth.Auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import signin.GoogleSignInResult;

import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

import java.io.IOException;

import platform.SocialService;

class SocialSupport implements SocialService {
  Activity activity;
  SocialService.SignInListener listener;
  /**
   * Written only inside runnables posted to the game thread; isSignedIn returns it without
   * re-checking the account.
   */
  private boolean signedIn = false;
  /**
   * Latest save bytes waiting for the snapshot scope; a newer save replaces an older one, and
   * every access holds the lock on this object.
   */
  private byte[] pendingSnapshot;
  /**
   * Posted after a successful sign-in, silent or interactive. The pending save is cleared before
   * saving. If saveSnapshot queues it again for lack of scope, the new value is kept.
   */
  private final Runnable signInSucceeded = new Runnable() {
    @Override
    public void run() {
      signedIn = true;
      listener.onSignedIn();
      // saveSnapshot only posts to the handler, so the lock is held just long enough to take and
      // clear the bytes.
      synchronized (SocialSupport.this) {
        if (pendingSnapshot != null) {
          byte[] tmp = pendingSnapshot;
          pendingSnapshot = null;
          saveSnapshot(tmp, 0);
        }
      }
    }
  };
  /** Posted after a failed silent sign-in or an interactive one that did not sign in. */
  private final Runnable signInFailed = new Runnable() {
    @Override
    public void run() {
      signedIn = false;
      listener.onSignedOut();
    }
  };
  Handler handler;

  public SocialSupport(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
  }

  private void signIn(boolean requestSnapshot, boolean silent) {
    Log.i("AndroidSocialSupport", "Logging in to Google Play Games (req snapshot: " + requestSnapshot + ")");
    GoogleSignInOptions signInOptions;
    // With requestSnapshot the options also ask for the snapshot scope, so the account check below
    // requires that scope too.
    if (requestSnapshot) {
      signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS).build();
    }
    else {
      signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
    }
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
    boolean alreadySignedIn = GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray());
    // An account that already holds every requested scope skips the silent sign-in.
    if (alreadySignedIn) {
      Log.i("AndroidSocialSupport", "Already logged in");
      // This path sets the state itself instead of posting signInSucceeded, so it does not flush
      // pendingSnapshot.
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          signedIn = true;
          listener.onSignedIn();
        }
      });
    }
    else {
      final GoogleSignInOptions signInOptions1 = signInOptions;
      GoogleSignIn.getClient(activity, signInOptions).silentSignIn().addOnCompleteListener(activity,
        new OnCompleteListener<GoogleSignInAccount>() {
        @Override
        public void onComplete(Task<GoogleSignInAccount> task) {
          Log.i("AndroidSocialSupport", "Log in result: " + task.isSuccessful());
          if (task.isSuccessful()) {
            Gdx.app.postRunnable(signInSucceeded);
          }
          else {
            // A failed silent attempt reports signed-out; otherwise the sign-in screen is shown.
            if (silent) {
              Gdx.app.postRunnable(signInFailed);
            }
            else {
              Log.i("AndroidSocialSupport", "Starting sign-in intent");
              Intent intent = GoogleSignIn.getClient(activity, signInOptions1).getSignInIntent();
              // The result comes back through AndroidPlatform.handleActivityResult, which forwards
              // it here only once isReady is true.
              activity.startActivityForResult(intent, 8008);
            }
          }
        }
      });
    }
  }

  private void signOut() {
    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
    GoogleSignIn.getClient(activity, signInOptions).signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        Log.i("AndroidSocialSupport", "Sign out result: " + task.isSuccessful());
        // Only a successful sign-out clears signedIn, on the game thread, and the listener is not
        // told.
        if (task.isSuccessful()) {
          Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
              signedIn = false;
            }
          });
        }
      }
    });
  }

  @Override
  public void submitScore(String leaderboardId, long score) {
    // Gated on the cached flag; the account is looked up again when the handler runs.
    if (isSignedIn()) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
            .submitScore(leaderboardId, score);
        }
      });
    }
  }

  @Override
  public boolean isReady() {
    return listener != null;
  }

  @Override
  public void requestSignIn() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Interactive: asks for the snapshot scope and falls back to the sign-in screen if the
        // silent attempt fails.
        signIn(true, false);
      }
    });

  }

  @Override
  public void saveSnapshot(final byte[] data, final long totalTimePlayed) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Log.i("AndroidSocialSupport", "Saving GPG snapshot (" + data.length + " bytes)");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS).build();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        boolean signedIn = GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray());
        // Without the snapshot scope no save is attempted now; a silent sign-in is started
        // instead, and if it fails the bytes stay pending.
        if (!signedIn) {
          Log.i("AndroidSocialSupport", "Asking for snapshot permission first");
          // Saved once the silent sign-in grants the snapshot scope
          synchronized (SocialSupport.this) {
            pendingSnapshot = data;
          }
          signIn(true, true);
          return;
        }
        final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(activity,
                GoogleSignIn.getLastSignedInAccount(activity));
        // The name save.dat is shared with loadSnapshot, which opens the same snapshot.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> t = snapshotsClient.open("save.dat", true, 3);
        // A failed open is logged by this listener and again by the completion listener below.
        t.addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            Log.e("AndroidSocialSupport", "Error while saving snapshot.", e);
          }
        }).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
          @Override
          public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
            if (task.isSuccessful()) {
              Snapshot snapshot = task.getResult().getData();
              snapshot.getSnapshotContents().writeBytes(data);
              SnapshotMetadataChange desc = SnapshotMetadataChange.EMPTY_CHANGE;
              // A commit failure is only logged; the caller gets no result either way.
              Task<SnapshotMetadata> saveTask = snapshotsClient.commitAndClose(snapshot, desc);
              saveTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(Task<SnapshotMetadata> task) {
                  if (!task.isSuccessful()) {
                    Log.e("AndroidSocialSupport", "Error while saving snapshot.", task.getException());
                  }
                }
              });
            }
            else {
              Log.e("AndroidSocialSupport", "Error while opening snapshot.", task.getException());
            }
          }
        });
      }
    });

  }

  @Override
  public void initialize(SocialService.SignInListener listener) {
    this.listener = listener;
    // Silent attempt with the snapshot scope: failure calls onSignedOut rather than showing the
    // sign-in screen.
    signIn(true, true);
  }

  @Override
  public void loadSnapshot(final SocialService.SnapshotListener callback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Log.i("AndroidSocialSupport", "Loading GPG snapshot");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS).build();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        boolean signedIn = GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray());
        // Unlike saveSnapshot, a missing snapshot scope fails at once without starting a sign-in.
        if (!signedIn) {
          Log.i("AndroidSocialSupport", "Snapshot permission not enabled");
          callback.onLoadFailed();
          return;
        }
        Task<SnapshotsClient.DataOrConflict<Snapshot>> t = Games.getSnapshotsClient(activity,
                GoogleSignIn.getLastSignedInAccount(activity)).open("save.dat", false, 3);
        t.addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            Log.e("AndroidSocialSupport", "Error while loading snapshot.", e);
          }
        }).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
          @Override
          public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
            if (task.isSuccessful()) {
              Snapshot snapshot = task.getResult().getData();
              try {
                byte[] bytes = snapshot.getSnapshotContents().readFully();
                // The callback is called directly from this task listener, not posted to the game
                // thread.
                callback.onLoaded(bytes);
              }
              catch (IOException error) {
                Log.e("AndroidSocialSupport", "Error while reading snapshot.", error);
                callback.onLoadFailed();
              }
              finally {
                // The snapshot is discarded and closed after reading, success or not, so loading
                // never commits changes.
                Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                  .discardAndClose(snapshot);
              }
            }
            else {
              Log.e("AndroidSocialSupport", "Error while loading snapshot.", task.getException());
              callback.onLoadFailed();
            }
          }
        });
      }
    });
  }

  @Override
  public void showLeaderboard(final String leaderboardId) {
    // Runs on the calling thread rather than the handler and is not gated on sign-in; request code
    // 5001 is not handled by handleActivityResult.
    Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).getLeaderboardIntent(leaderboardId)
      .addOnSuccessListener(new OnSuccessListener<Intent>() {
        @Override
        public void onSuccess(Intent intent) {
          activity.startActivityForResult(intent, 5001);
        }
      });
  }

  @Override
  public void requestSignOut(final Runnable onComplete) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // onComplete is posted as soon as sign-out starts, so it can run before signedIn is
        // cleared.
        signOut();
        if (onComplete != null) Gdx.app.postRunnable(onComplete);
      }
    });
  }

  @Override
  public boolean isSignedIn() {
    return signedIn;
  }

  @Override
  public void showAchievements() {
    // Same pattern as showLeaderboard, reusing request code 5001.
    Games.getAchievementsClient(activity, GoogleSignIn
      .getLastSignedInAccount(activity)).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
      @Override
      public void onSuccess(Intent intent) {
        activity.startActivityForResult(intent, 5001);
      }
    });
  }

  @Override
  public void unlockAchievement(final String achievementId) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // With no last signed-in account the unlock is dropped; the signedIn flag is not checked
        // here.
        if (account == null) return;
        Games.getAchievementsClient(activity, account)
          .unlock(achievementId);
      }
    });
  }

  /**
   * State is updated and the listener notified on the game thread through Gdx.app.postRunnable.
   * The listener must already be set.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
    // 8008 is the interactive sign-in intent started by signIn
    if (requestCode == 8008) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
      Log.i("AndroidSocialSupport", "Sign-in intent result: " + result.isSuccess());
      // A failed sign-in posts signInFailed, which reports signed-out; a pending save stays
      // queued.
      if (result.isSuccess()) {
        Gdx.app.postRunnable(signInSucceeded);
      }
      else {
        Gdx.app.postRunnable(signInFailed);
      }
    }
  }

}
