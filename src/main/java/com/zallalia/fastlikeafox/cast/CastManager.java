/*
 * Redirects libGDX GL20 calls to a cast receiver. Once the backend connects, a Channel carries
 * data, and a GL20Sender built on it stands in for Gdx.gl20 while commands are issued. Connection
 * state and the sender change only on the render thread via postRunnable. initializeContext and
 * update each swap in the sender, issue clear commands, flush the channel with the final mode, and
 * restore the real GL in a finally block.
 */
package com.zallalia.fastlikeafox.cast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.ArrayList;
import java.util.Random;

public class CastManager {
    private CastBackend mCastBackend;
    private Channel mChannel;
    private GL20Sender mGL20Sender;
    private ShaderManager mShaderManager;
    private GameAssetManager mAssetManager;
    private Stage mUiStage;


    public CastManager(CastBackend backend) {
        mAssetManager = new GameAssetManager();
        mCastBackend = backend;
    }

    /**
     * Written only inside render-thread runnables, so it changes after the backend callback has
     * returned.
     */
    private boolean mIsConnected;
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Backend callbacks may arrive off the render thread. The channel is set at once so incoming
     * messages reach it, and is cleared with the GL-related state in postRunnable on the libGDX
     * render thread.
     */
    CastBackend.Listener mListener = new CastBackend.Listener() {
        @Override
        public void onMessage(String message) {
            if (mChannel != null) {
                mChannel.onMessage(message);
            }
        }

        @Override
        public void onConnected() {
            mChannel = new Channel(mCastBackend);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    mIsConnected = true;
                    // Created here rather than in the callback, so it is set on the render thread
                    // before initializeContext uses it.
                    mGL20Sender = new GL20Sender(mChannel);
                    initializeContext();
                }
            });
        }

        @Override
        public void onDisconnected() {
            // Captures the channel current at disconnect, so the runnable clears mChannel only if
            // a later onConnected has not already replaced it.
            final Channel channel = mChannel;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (mChannel == channel) {
                        mChannel = null;
                    }
                    mIsConnected = false;
                    mGL20Sender = null;
                }
            });
        }
    };

    private void initializeContext() {
        GL20 gl20 = Gdx.gl20;
        try {
            // Swapping the global makes any Gdx.gl20 call go to the sender; the finally restores
            // the real context even if a call throws.
            Gdx.gl20 = mGL20Sender;
            Gdx.gl20.glClearColor(0.2f, 0.4f, 0.6f, 1.0f);
            Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
            mChannel.flushOutgoingData(Channel.FLUSH_MODE_THATS_ALL_FOLKS);
        } finally {
            Gdx.gl20 = gl20;
        }
    }

    public void start() {
        mCastBackend.start(mListener);
    }

    public void stop() {
        mCastBackend.stop();
    }

    public ArrayList<CastBackend.Route> availableRoutes() {
        return mCastBackend.routes();
    }

    public void selectRoute(CastBackend.Route route) {
        mCastBackend.selectRoute(route);
    }

    public void sendMessage(String message) {
        mCastBackend.sendMessage(message);
    }

    /**
     * Uses mGL20Sender and mChannel, which are set by onConnected and cleared by onDisconnected,
     * so it expects a live connection. Each call clears to a new random colour.
     */
    public void update(float dt) {
        GL20 gl20 = Gdx.gl20;
        try {
            Gdx.gl20 = mGL20Sender;

            Random random = new Random();
            Gdx.gl20.glClearColor(random.nextFloat(), random.nextFloat(), random.nextFloat(), 1.0f);
            Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
            Gdx.app.debug("CastManager", "GL renderer: " + Gdx.gl20.glGetString(GL20.GL_RENDERER));
            mChannel.flushOutgoingData(Channel.FLUSH_MODE_THATS_ALL_FOLKS);
        } finally {
            Gdx.gl20 = gl20;
        }
    }
}
