/*
 * Full-stage actor that captures rendering offscreen and later composites it over the scene.
 * beginCapture marks a pending capture and sizes fbo to the actor whenever the actor is visible or
 * held; endCapture completes it and clears depth. The first draw after a capture paints the
 * captured image darkened by alpha; later draws only lay a black fade over it. getRegion hands the
 * captured texture to CrystalDrawable, first closing any pending capture. reset and release adjust
 * a hold count that keeps capture going at near-zero alpha.
 */
package app.ui;

import app.graphics.shader.GlSupport;
import app.graphics.shader.ShaderLibrary;
import app.graphics.shader.TileSource;
import game.GameApp;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class OffscreenActor extends Actor implements TileSource {
	/**
	 * Sum of act deltas; CrystalDrawable times its highlights with it.
	 */
	double time;
	i0.p_2 shapes = new i0.p_2();
	/**
	 * dirty: a capture has begun and not ended; rendered: the captured image was drawn once since
	 * the last beginCapture.
	 */
	boolean dirty;
	boolean rendered;
	Batch batch;
	private i0.b_2 fbo;
	private ShaderLibrary theme;
	private Stage stage;
	/**
	 * Snapshot of the colour alpha taken in act, so it lags setColor until the next act.
	 */
	private float alpha;

	private W.m_2 texture;

	private Matrix4 matrix = new Matrix4();

	private final boolean clearDepth;

	/**
	 * Positive while reset calls outnumber release calls; it forces capture regardless of alpha.
	 */
	int holdCount;

	public OffscreenActor(Stage stage, ShaderLibrary theme, float initialAlpha) {
		clearDepth = false;
		batch = new com.badlogic.gdx.graphics.g2d.j_2();
		this.theme = theme;
		this.stage = stage;
		setColor(0, 0, 0, initialAlpha);
	}

	/**
	 * E.g. alpha 0.5 lays a half-opaque black rectangle over the whole actor; below 0.1 nothing is
	 * drawn.
	 */
	private void drawFade(Batch batch) {
		if (alpha < 0.1f)
			return;

		batch.c();
		// GL_BLEND
		N.i_2.h.f(3042);
		shapes.setColor(0, 0, 0, alpha);
		shapes.g(i0.p_2.a_2.Filled);
		shapes.S(0, 0, getWidth(), getHeight());
		shapes.c();
		N.i_2.h.i0(3042);
		batch.B();
	}

	/**
	 * Reads the live colour alpha rather than the act snapshot.
	 */
	private boolean needsRender() {
		return getColor().a > 0.01f
				|| holdCount > 0;
	}

	/**
	 * Keeps the existing one while the actor size matches; otherwise disposes it and recreates it
	 * at the size truncated to int.
	 */
	private void ensureFbo() {
		if (fbo != null && getWidth() == fbo.W() && getHeight() == fbo.T())
			return;

		if (fbo != null)
			fbo.dispose();
		fbo = new i0.b_2(GameApp.getTextureFormat(), (int) getWidth(), (int) getHeight(), true);
		W.g_2 fboTex = fbo.S();
		fboTex.S(W.m_2.b_2.Linear, W.m_2.b_2.Linear);
	}

	@Override
	public W.m_2 getRegion() {

		if (dirty) {
			endCapture();
			if (fbo != null) {
				batch.B();
				// GL_DEPTH_TEST
				N.i_2.h.i0(2929);
				draw(batch, 1);
				batch.c();
				N.i_2.h.f(2929);
			}
		}

		if (texture != null) {
			return texture;
		}
		return fbo.S();
	}

	public double getTime() {
		return time;
	}

	/**
	 * Does nothing when no render is needed, leaving dirty false so endCapture does nothing
	 * either.
	 */
	public void beginCapture() {
		if (needsRender()) {
			dirty = true;
			rendered = false;
			ensureFbo();
			if (fbo != null) {
				if (StatsOverlay.renderStats!=null) StatsOverlay.renderStats.framebuffers++;
				fbo.B();
			}
		}
	}

	/**
	 * Clearing dirty means only the first call after beginCapture does any work.
	 */
	public void endCapture() {
		if (dirty) {
			if (fbo != null) {
				if (StatsOverlay.renderStats!=null) StatsOverlay.renderStats.framebuffers++;
				fbo.c();
				N.i_2.h.a0(true);
				// colour and depth buffer, or the depth buffer only
				if (GlSupport.isDiscardSupported())
					N.i_2.g.r0(16640);
				else
					N.i_2.g.r0(256);
				N.i_2.h.a0(false);
			} else if (texture != null) {
				texture.g(0);
				// GL_TEXTURE_2D
				N.i_2.h.h0(3553, 0, 0, 0, 0, 0, texture.e0(), texture.b0());
			}
			dirty = false;
		}
	}

	public float getAlpha() {
		return alpha;
	}

	public ShaderLibrary getTheme() {
		return theme;
	}

	/**
	 * Position and size are forced to the stage each frame, so ensureFbo follows stage resizes.
	 */
	@Override
	public void act(float delta) {
		super.act(delta);
		time += delta;
		alpha = getColor().a;
		setX(0);
		setY(0);
		setWidth(stage.getWidth());
		setHeight(stage.getHeight());
	}

	/**
	 * batch and shapes are always disposed, so the actor cannot draw afterwards.
	 */
	public void dispose() {
		if (texture != null) {
			texture.dispose();
			texture = null;
		}
		if (fbo != null) {
			fbo.dispose();
			fbo = null;
		}
		batch.dispose();
		shapes.dispose();
	}

	/**
	 * The captured image is drawn with a 1 - alpha grey tint, e.g. alpha 0.4 gives 0.6. Later
	 * draws only fade, until the next capture.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (rendered) {
			drawFade(batch);
		} else if (needsRender()) {
			rendered = true;
			if (fbo != null) {
				W.m_2 fboTex = fbo.S();
				
				batch.setColor(1-alpha, 1-alpha, 1-alpha, 1);
				batch.u();
				batch.M(fboTex, 0, getHeight(), getWidth(), -getHeight());
				batch.I();
			} 
		}
	}

	@Override
	public void release() {
		// Pairs with reset; capture stops being forced once the count drops back to zero.
		holdCount--;
	}

	@Override
	public void reset() {
		holdCount++;
	}
}
