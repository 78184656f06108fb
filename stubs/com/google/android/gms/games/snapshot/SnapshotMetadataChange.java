// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataChange (Google Play Games
// saved games, not served by Maven Central): a change to a saved game's description; the game
// only commits the empty one.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
