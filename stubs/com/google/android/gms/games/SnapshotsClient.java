// Stand-in for com.google.android.gms.games.SnapshotsClient (Google Play Games saved games, not
// served by Maven Central): keeps each named snapshot of the signed-in player; open gives back
// what the last commitAndClose saved. With one device there is never a conflict to resolve.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private final SharedPreferences mPrefs;
    private final GoogleSignInAccount mAccount;

    SnapshotsClient(Activity activity, GoogleSignInAccount account) {
        mPrefs = activity.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
        mAccount = account;
    }

    /**
     * conflictPolicy is ignored; Play Games uses it to resolve conflicting versions and can answer
     * with a conflict instead of data.
     */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        if (mAccount == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        String saved = mPrefs.getString(key(fileName), null);
        if (saved == null && !createIfNotFound) {
            return Tasks.forException(new IllegalStateException("Snapshot not found: " + fileName));
        }
        byte[] data = saved == null ? new byte[0] : Base64.decode(saved, Base64.NO_WRAP);
        return Tasks.forResult(new DataOrConflict<Snapshot>(new OpenSnapshot(fileName, data)));
    }

    /**
     * metadataChange is ignored; Play Games applies its description, played time and cover image
     * to the saved game's metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        if (mAccount == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        OpenSnapshot open = (OpenSnapshot) snapshot;
        mPrefs.edit().putString(key(open.mFileName),
                Base64.encodeToString(open.mContents.mData, Base64.NO_WRAP)).commit();
        return Tasks.forResult((SnapshotMetadata) open);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    private String key(String fileName) {
        return mAccount.getId() + "/snapshot/" + fileName;
    }

    /**
     * Always holds data; the Play Games class can hold a conflict instead, reported by isConflict
     * and getConflict.
     */
    public static class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }

    private static class OpenSnapshot implements Snapshot, SnapshotMetadata {
        final String mFileName;
        final Contents mContents;

        OpenSnapshot(String fileName, byte[] data) {
            mFileName = fileName;
            mContents = new Contents(data);
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return mContents;
        }
    }

    private static class Contents implements SnapshotContents {
        byte[] mData;

        Contents(byte[] data) {
            mData = data;
        }

        @Override
        public byte[] readFully() {
            return mData.clone();
        }

        @Override
        public boolean writeBytes(byte[] content) {
            mData = content.clone();
            return true;
        }
    }
}
