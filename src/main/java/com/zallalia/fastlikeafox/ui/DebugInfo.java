/*
 * Shows an optional on-screen text overlay of rendering and resource-loading statistics, switched
 * by the "nerdStats" preference. updateSettings creates or tears down the shared static stats
 * objects, a half-scale label and this actor on the UI stage. Each time the stage calls act, the
 * current counter values are formatted into the label and most of them are zeroed, so the next
 * line covers only what accumulated since. act does nothing while the statistics are off.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.Loader;

/**
 * Provides live debugging information on an overlay.
 */
public class DebugInfo extends Actor {

    /**
     * Counters that act prints and then sets back to zero, so each displayed value covers only one
     * act interval.
     */
    public static class RenderingStats {
        public int totalFramebufferSwitches = 0;
        public int totalPrimitives = 0;
        public int totalDrawCalls = 0;
        public int totalShaderSwitches = 0;
    }

    /**
     * Loading figures for the overlay; act zeroes all of them except assetCount, which keeps its
     * last assigned value.
     */
    public static class ResourceStats {
        public float loadingProgress = 0;
        public int assetCount = 0;
        public int resourceQueueLength = 0;
        public int resourceLoadListeners = 0;
    }

    /**
     * Public and static so the counters can be reached without an instance; null exactly while the
     * overlay is off, which is what act and updateSettings test.
     */
    public static RenderingStats renderingStats;
    public static ResourceStats resourceStats;
    private float mDisplayRefreshPeriod;
    private Label mDebugLabel;
    /**
     * Reused and cleared with setLength(0) on every act, so building the text does not allocate a
     * new string builder per frame.
     */
    private com.badlogic.gdx.utils.StringBuilder mDebugText = new com.badlogic.gdx.utils.StringBuilder(256);
    private final Stage mUiStage;
    private final GameSkin mSkin;

    public DebugInfo(Stage uiStage, GameSkin skin) {
        super();
        mSkin = skin;
        mUiStage = uiStage;
        mDisplayRefreshPeriod = PlatformUtil.getInstance().getDisplayRefreshPeriod();
        updateSettings();
    }

    /**
     * Acts only when the preference and the current state disagree, so repeated calls with an
     * unchanged preference do nothing. The label sits at 1/40 of the stage width and 1/30 of its
     * height, e.g. (20, 20) on an 800x600 stage.
     */
    public void updateSettings() {
        boolean showStats = App.getPreferences().getBoolean("nerdStats", false);
        if (showStats && renderingStats == null) {
            renderingStats = new RenderingStats();
            resourceStats = new ResourceStats();
            mDebugLabel = new Label("", mSkin);
            mDebugLabel.setX(mUiStage.getWidth() / 40f);
            mDebugLabel.setY(mUiStage.getHeight() / 30f);
            mDebugLabel.setFontScale(mSkin.getFontScale() * 0.5f);
            mUiStage.addActor(mDebugLabel);
            // Adding this actor to the stage is what makes the stage call act each frame.
            mUiStage.addActor(this);
        }
        else if (!showStats && renderingStats != null) {
            renderingStats = null;
            resourceStats = null;
            if (mDebugLabel != null) {
                mDebugLabel.remove();
                mDebugLabel = null;
            }
            // Detaches this actor, so the stage stops calling act.
            remove();
        }
    }

    @Override
    public void act(float displayDeltaTime) {
        if (renderingStats == null) {
            return;
        }

        mDebugText.setLength(0);
        mDebugText.append("draw:");
        mDebugText.append(renderingStats.totalDrawCalls);
        mDebugText.append(" prim:");
        mDebugText.append(renderingStats.totalPrimitives);
        mDebugText.append(" shdr:");
        mDebugText.append(renderingStats.totalShaderSwitches);
        mDebugText.append(" fb:");
        mDebugText.append(renderingStats.totalFramebufferSwitches);
        mDebugText.append(" fps:");
        mDebugText.append(Gdx.graphics.getFramesPerSecond());
        mDebugText.append(" step:");
        // Frame delta as a percentage of the display refresh period, truncated: a delta equal to
        // the period shows 100, and a delta of twice the period shows 200.
        mDebugText.append((int) ((displayDeltaTime / mDisplayRefreshPeriod) * 100));
        mDebugText.append("%");
        mDebugText.append(" as:");
        mDebugText.append(resourceStats.assetCount);
        // The loading section appears only while something is queued, listening or loading from a
        // URL.
        if (resourceStats.resourceQueueLength > 0 || resourceStats.resourceLoadListeners > 0 || Loader.urlLoaderCount > 0) {
            mDebugText.append(" - url:");
            mDebugText.append(Loader.urlLoaderCount);
            mDebugText.append(" load:");
            mDebugText.append((int) (resourceStats.loadingProgress * 100));
            mDebugText.append("% resq:");
            mDebugText.append(resourceStats.resourceQueueLength);
            mDebugText.append(" list:");
            mDebugText.append(resourceStats.resourceLoadListeners);
        }
        mDebugLabel.setText(mDebugText);

        // Resetting after display makes the next frame's figures start from zero.
        renderingStats.totalPrimitives = 0;
        renderingStats.totalDrawCalls = 0;
        renderingStats.totalShaderSwitches = 0;
        renderingStats.totalFramebufferSwitches = 0;
        resourceStats.loadingProgress = 0;
        resourceStats.resourceQueueLength = 0;
        resourceStats.resourceLoadListeners = 0;
    }
}
