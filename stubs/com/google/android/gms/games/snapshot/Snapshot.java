// Stand-in for com.google.android.gms.games.snapshot.Snapshot (Google Play Games saved games, not
// served by Maven Central): an opened saved game.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
