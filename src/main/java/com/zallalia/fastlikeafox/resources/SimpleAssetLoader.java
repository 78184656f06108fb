/*
 * Adapts a single load function to the AssetManager's two-phase loading: loadSimple runs in
 * loadAsync and its result is kept in mResult, then loadSync passes that result to finishLoading
 * and returns it. Because one field carries the result between the phases, each loader instance
 * handles one asset at a time, and the asset declares no dependencies.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

/**
 * A simple asset loader that can be used for non-parallel async loading tasks.
 */
public abstract class SimpleAssetLoader<T> extends AsynchronousAssetLoader<T, AssetLoaderParameters<T>> {
    protected abstract T loadSimple(String fileName);
    protected abstract void finishLoading(T result);

    T mResult;

    public SimpleAssetLoader() {
        // No file resolver is given, since loadSimple works from the file name alone.
        super(null);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, AssetLoaderParameters<T> parameter) {
        return null;
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<T> parameter) {
        mResult = loadSimple(fileName);
    }

    @Override
    public T loadSync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<T> parameter) {
        // mResult is not cleared, so it keeps its value until the next loadAsync replaces it.
        finishLoading(mResult);
        return mResult;
    }
}
