/*
 * Renders a frame into an offscreen RGB565 framebuffer with depth between beginTakingScreenshot()
 * and endTakingScreenshot(). save() is then called to read the pixels back and check platform
 * permission. It encodes the PNG on the asset loader thread and posts reset() and the listener
 * callback back to the render thread. The expected order is begin, draw, end, then save.
 * screenshotTexture() exposes the captured image for display.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Support class for taking a screenshot with a frame buffer. */ 
public class Screenshot {
	private static final String FILE_NAME = "fast_like_a_fox_screenshot.png";
	/**
	 * mWasTaken is set by begin and cleared only by reset(), which save() calls once the file is
	 * written or permission is refused. mActive is true only between begin and end.
	 */
	boolean mWasTaken;
	boolean mActive;
	FrameBuffer mFramebuffer;
	GameAssetManager mAssetManager;

	public interface Listener {
		void saved(FileHandle file);
		void noPermissions();
	}

	public Screenshot(GameAssetManager assets, int width, int height) {
		boolean hasDepth = true;
		mAssetManager = assets;
		mFramebuffer = new FrameBuffer(
				Pixmap.Format.RGB565,
				width,
				height,
				hasDepth);
		Texture colorBufferTex = mFramebuffer.getColorBufferTexture();
		colorBufferTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}

	public boolean wasTaken() {
		return mWasTaken;
	}

	public void reset() {
		mWasTaken = false;
	}

	public void beginTakingScreenshot() {
		Gdx.app.debug("Screenshot", "Taking screenshot");
		mWasTaken = true;
		mActive = true;
		mFramebuffer.begin();
		// Renders at the framebuffer's own size; endTakingScreenshot() restores the screen-sized
		// viewport.
		Gdx.gl20.glViewport(0, 0, mFramebuffer.getWidth(), mFramebuffer.getHeight());
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	}

	public boolean isTakingScreenshot() {
		return mActive;
	}

	public void endTakingScreenshot() {
		mFramebuffer.end();
		Gdx.gl20.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		mActive = false;
	}

	public Texture screenshotTexture() {
		return mFramebuffer.getColorBufferTexture();
	}

	public void save(final Listener listener) {
		final Pixmap pixmap = new Pixmap(
				mFramebuffer.getWidth(),
				mFramebuffer.getHeight(),
				App.framebufferFormat());
		final ByteBuffer pixels = pixmap.getPixels();
		try {
			mFramebuffer.begin();
			// Tightly packed rows without padding, so the read data matches the pixmap's row
			// layout even when a row's byte count is not a multiple of four.
			Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
			Gdx.gl20.glReadPixels(
					0, 0,
					pixmap.getWidth(), pixmap.getHeight(),
					App.glFramebufferFormat(),
					App.glFramebufferType(),
					pixels);
		} finally {
			// Rebinds the default framebuffer even if the read throws.
			mFramebuffer.end();
		}

		PlatformUtil.getInstance().checkScreenshotPermissions(new PlatformUtil.ScreenshotPermissionsListener() {
			@Override
			public void onPermission() {
				// Encode and write the PNG off the render thread
				mAssetManager.runOnLoaderThread(new Runnable() {
					@Override
					public void run() {
						final FileHandle file = Gdx.files.local(FILE_NAME);
						try {
							// The encoder's starting buffer is 1.5 bytes per pixel.
							final PixmapIO.PNG png = new PixmapIO.PNG((int)(pixmap.getWidth() * pixmap.getHeight() * 1.5f));
							try {
								// GL returns rows bottom-up, so they are flipped to top-down in
								// the file.
								png.setFlipY(true);
								png.write(file, pixmap);
							} finally {
								png.dispose();
							}
						} catch (IOException ex) {
							// On failure the pixmap is disposed and reset() is posted to the render
							// thread; the exception is thrown on the loader thread and the listener
							// is not called.
							pixmap.dispose();
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									Screenshot.this.reset();
								}
							});
							throw new GdxRuntimeException("Error writing PNG: " + file, ex);
						}
						pixmap.dispose();

						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								Screenshot.this.reset();
								listener.saved(file);
							}
						});
					}
				});
			}

			@Override
			public void onNoPermission() {
				// The pixmap is released here because no encoding will happen.
				pixmap.dispose();
				Screenshot.this.reset();
				listener.noPermissions();
			}
		});
	}

	public void dispose() {
		if (mFramebuffer != null) {
			mFramebuffer.dispose();
		}
	}

	/**
	 * Removes a previously saved screenshot from local storage if one exists.
	 */
	public static void deleteScreenshotFile() {
		FileHandle file = Gdx.files.local(FILE_NAME);
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
