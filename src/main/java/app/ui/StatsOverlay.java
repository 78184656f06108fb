/*
 * Debug overlay governed by the "nerdStats" preference. When enabled, it creates the shared static
 * RenderStats and LoadStats and adds a label and itself to the stage; disabling nulls both statics
 * and removes them. Other code increments the counters, as OffscreenActor does with framebuffers,
 * and must null-check the statics first. Each act formats the counters into one line, then zeroes
 * the per-frame ones, so most figures are per frame while assets keeps its running value.
 */
package app.ui;

import app.assets.HttpLoader;
import game.GameApp;
import platform.PlatformServices;
import text.TextBuilder;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class StatsOverlay extends Actor {

	/**
	 * Null while disabled, so writers must check before counting.
	 */
	public static RenderStats renderStats;
	public static LoadStats loadStats;
	private Label statsLabel;

	private TextBuilder textBuilder = new TextBuilder(256);

	private final UiSkin gameContext;

	private final Stage stage;
	/**
	 * Target frame time used for the step percentage: a delta of 1/30 against 1/60 reads 200%.
	 */
	private float nominalDelta;

	public StatsOverlay(Stage stage, UiSkin gc) {
		this.gameContext = gc;
		this.stage = stage;
		nominalDelta = PlatformServices.getInstance().getTargetDelta();
		updateVisibility();
	}

	/**
	 * Creation hinges on renderStats being null, so repeated enabling adds no duplicate label or
	 * actor.
	 */
	public void updateVisibility() {
		boolean statsEnabled = GameApp.getPrefs().b("nerdStats", false);

		if (statsEnabled) {
			if (renderStats == null) {
				renderStats = new RenderStats();
				loadStats = new LoadStats();

				statsLabel = new Label("", this.gameContext);
				// Placed at 1/40 of the width and 1/30 of the height, e.g. 32, 24 on a 1280x720
				// stage.
				statsLabel.setX(stage.getWidth() / 40);
				statsLabel.setY(stage.getHeight() / 30);
				statsLabel.setFontScale(this.gameContext.getFontScale() * 0.5f);
				stage.addActor(statsLabel);
				stage.addActor(this);
			}
		} else {
			if (renderStats != null) {
				renderStats = null;
				loadStats = null;
				if (statsLabel != null) {
					statsLabel.remove();
					statsLabel = null;
				}
				this.remove();

			}
		}
	}

	@Override
	public void act(float delta) {

		if (renderStats == null) {
			return;
		}

		// The builder is reused each frame and cleared here before appending.
		textBuilder.setLength(0);
		textBuilder.append("draw:");
		textBuilder.append(renderStats.drawCalls);
		textBuilder.append(" prim:");
		textBuilder.append(renderStats.primitives);
		textBuilder.append(" shdr:");
		textBuilder.append(renderStats.shaderBinds);
		textBuilder.append(" fb:");
		textBuilder.append(renderStats.framebuffers);
		textBuilder.append(" fps:");
		textBuilder.append(N.i_2.b.m());
		textBuilder.append(" step:");
		textBuilder.append((int) ((delta / nominalDelta) * 100));
		textBuilder.append("%");

		textBuilder.append(" as:");
		textBuilder.append(loadStats.assets);

		// The loading section appears only while something is queued or a request is active.
		if (loadStats.resourcesQueued > 0 || loadStats.queuedLists > 0 || HttpLoader.activeRequests > 0) {
			textBuilder.append(" - url:");
			textBuilder.append(HttpLoader.activeRequests);
			textBuilder.append(" load:");
			textBuilder.append((int) (loadStats.loadProgress * 100));
			textBuilder.append("%");

			textBuilder.append(" resq:");
			textBuilder.append(loadStats.resourcesQueued);
			textBuilder.append(" list:");
			textBuilder.append(loadStats.queuedLists);
		}

		statsLabel.setText(textBuilder);

		// Zeroed after display so each frame shows only its own counts.
		renderStats.primitives = 0;
		renderStats.drawCalls = 0;
		renderStats.shaderBinds = 0;
		renderStats.framebuffers = 0;

		// assets is left alone and keeps accumulating; the loading fields must be written again
		// every frame to show.
		loadStats.loadProgress = 0;
		loadStats.resourcesQueued = 0;
		loadStats.queuedLists = 0;
	}

	public static class LoadStats {

		public float loadProgress = 0;
		public int assets = 0;
		public int resourcesQueued = 0;
		public int queuedLists = 0;
	}

	public static class RenderStats {

		public int framebuffers = 0;
		public int primitives = 0;
		public int drawCalls = 0;
		public int shaderBinds = 0;
	}

}
