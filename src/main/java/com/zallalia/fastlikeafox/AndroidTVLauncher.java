/*
 * Declares a launcher with no members of its own, so it behaves as AndroidLauncher.
 */
package com.zallalia.fastlikeafox;

public class AndroidTVLauncher extends AndroidLauncher {
}
