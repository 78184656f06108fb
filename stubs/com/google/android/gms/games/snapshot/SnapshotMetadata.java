// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadata (Google Play Games saved
// games, not served by Maven Central): what a commit gives back; no caller reads a field of it.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
}
