// Stand-in for com.google.android.vending.expansion.downloader.Helpers (the Play APK expansion
// file downloader library, not served by Maven Central): expansion file names and where they are
// kept.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    /** For example "main.12.com.example.app.obb", or "patch.12..." for a patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's OBB directory. */
    public static String getSaveFilePath(Context c) {
        return c.getObbDir().getPath();
    }

    /**
     * True if the file is in the save directory with the given size. A file of another size is
     * deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
                                        boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c) + File.separator + fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
