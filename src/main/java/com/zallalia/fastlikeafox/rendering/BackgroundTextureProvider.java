/*
 * Declares access to a background texture through flushBackground, plus calls to add and remove
 * subscribers.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.graphics.Texture;

public interface BackgroundTextureProvider {
    Texture flushBackground();
    void addBackgroundTextureSubscriber();
    void removeBackgroundTextureSubscriber();
}
