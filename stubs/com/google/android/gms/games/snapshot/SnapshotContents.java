// Stand-in for com.google.android.gms.games.snapshot.SnapshotContents (Google Play Games saved
// games, not served by Maven Central): the bytes of an opened saved game; writeBytes replaces
// them until the snapshot is committed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;
    boolean writeBytes(byte[] content);
}
