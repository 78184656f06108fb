/*
 * Wraps one level parallax group. It builds a MeshLayer per level mesh layer, each at a depth
 * equal to the group's parallax, and a MeshGrid over those layers. prepareToDraw builds the GPU
 * meshes and records whether any layer needs the background texture. Each frame, prepareToRender
 * asks the grid whether anything is in view, and render draws only when that holds and the group
 * is visible. beginDrawing and endDrawing subscribe to and unsubscribe from the background texture
 * for crystal tint meshes.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.math.Matrix4;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.rendering.ShaderManager.ShaderType;

public class ParallaxGroup {
	public boolean visible = true;
	
	public float parallax;
	public MeshLayer[] meshLayers;
	public MeshGrid meshGrid;
	
	private boolean mShouldRender = false;
	private boolean mDependsOnBackgroundTexture = false;
	
	public ParallaxGroup(ShaderManager shaderManager, Level.ParallaxGroup parallaxGroup, boolean isCreatingMaskTexture) {
		parallax = parallaxGroup.parallax;
		meshLayers = new MeshLayer[parallaxGroup.meshLayers.size()];
		for (int i = 0; i < parallaxGroup.meshLayers.size(); i++) {
			meshLayers[i] = new MeshLayer(parallaxGroup.meshLayers.get(i), parallaxGroup.parallax, isCreatingMaskTexture);
		}
		// Both grid arguments get the same value, (parallax - 16) / -16 * 6 truncated: 6 for
		// parallax 0 and 12 for parallax -16.
		meshGrid = new MeshGrid(shaderManager, meshLayers, (int) ((parallaxGroup.parallax + (-16)) / -16 * 6), (int) ((parallaxGroup.parallax + (-16)) / -16 * 6));
	}
	
	/**
	 * Reads the shader types directly, so it gives an answer even before prepareToDraw has run.
	 */
	private boolean needsBackgroundTexture() {
		for (MeshLayer meshLayer : meshLayers) {
			for (int i = 0; i < meshLayer.meshCount(); i++) {
				ShaderType shader = meshLayer.meshShaderType(i);
				if (shader == ShaderType.CRYSTAL_TINT || shader == ShaderType.CRYSTAL_TINT_MASK) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void prepareToDraw() {
		mDependsOnBackgroundTexture = false;
		for (MeshLayer meshLayer : meshLayers) {
			meshLayer.prepareToDraw();
			if (meshLayer.dependsOnBackgroundTexture() == true) {
				mDependsOnBackgroundTexture = true;
			}
		}
	}
	
	/**
	 * Must be paired with endDrawing; both use the same test, so the subscriber count stays
	 * balanced.
	 */
	public void beginDrawing(BackgroundTextureProvider backgroundRequester) {
		if (needsBackgroundTexture()) {
			backgroundRequester.addBackgroundTextureSubscriber();
		}
	}
	
	public void endDrawing(BackgroundTextureProvider backgroundRequester) {
		if (needsBackgroundTexture()) {
			backgroundRequester.removeBackgroundTextureSubscriber();
		}
	}
	
	public void dispose() {
		for (MeshLayer meshLayer : meshLayers) {
			meshLayer.dispose();
		}
	}
	
	public void prepareToRender(float minx, float miny, float maxx, float maxy) {
		mShouldRender = meshGrid.prepareToRender(minx, miny, maxx, maxy);
	}
	
	public void render(RenderingState renderingState, RenderingParameters renderingParameters, Matrix4 viewTransformation) {
		// visible only gates drawing here; shouldRender does not check it.
		if (!mShouldRender || !visible) return;
		meshGrid.render(renderingState, renderingParameters, viewTransformation);
	}
	
	public boolean shouldRender(RenderingState renderingState) {
		return mShouldRender && meshGrid.shouldRender(renderingState);
	}
	
	public boolean dependsOnBackgroundTexture() {
		return mDependsOnBackgroundTexture;
	}
}
