/*
 * Renders a frame into an off-screen RGB565 frame buffer sized to the screen and writes that frame
 * to a PNG in local storage. A caller brackets drawing with capture() and endCapture(), which bind
 * the buffer and then restore the window viewport, and afterwards calls saveAsync() to read the
 * pixels back and hand the written file to a ScreenshotCallback. The captured flag marks an open
 * capture. The saving flag goes up in capture() and comes down only through a posted
 * resetSaving(), on success or on a write error. saveAsync() and disposeScreenshotFile() use the
 * same fixed file name.
 */
package app.graphics.shader;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.Gdx;
import app.assets.GameAssetManager;

import files.FileHandle;

import game.GameApp;

import glutils.FrameBuffer;

import platform.PlatformServices;

import graphics.GLTexture;
import graphics.Pixmap;
import graphics.PixmapIO;
import graphics.Texture;

import utils.GameRuntimeException;

public class ScreenshotTaker {

    FrameBuffer frameBuffer;
    GameAssetManager mainThread;
    boolean captured, saving;

    public ScreenshotTaker(GameAssetManager mainThread, int screenWidth, int screenHeight) {
        this.mainThread = mainThread;
        // The buffer keeps the screen size given here, and saveAsync() reads back exactly this
        // width and height.
        frameBuffer =
                new FrameBuffer(Pixmap.Format.RGB565, screenWidth, screenHeight, true);
        GLTexture texture = (Texture) frameBuffer.getColorBufferTexture();
        // Linear filtering smooths the captured frame when getTexture() is drawn at a size other
        // than the buffer's.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    /**
     * Deletes the PNG that saveAsync() writes, if it exists; when no screenshot was saved, nothing
     * happens.
     */
    public static void disposeScreenshotFile() {
        FileHandle filehandle = Gdx.files.local("fast_like_a_fox_screenshot.png");
        if (filehandle != null && filehandle.exists()) {
            filehandle.delete();
        }
    }

    // Starts rendering into the frame buffer
    public void capture() {
        Gdx.log.info("Screenshot", "Taking screenshot");
        // saving stays true until resetSaving(), which saveAsync calls on the render
        // thread.
        saving = true;
        captured = true;
        // Everything drawn until endCapture() lands in the frame buffer, and the viewport is set
        // to the buffer's size so that drawing covers the whole buffer.
        frameBuffer.begin();
        Gdx.gl.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        // Clearing removes the previous capture so that an earlier frame does not show through.
        Gdx.gl20.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
    }

    public void dispose() {
        if (frameBuffer != null) {
            frameBuffer.dispose();
        }
    }


    /**
     * Must follow capture(): it unbinds the buffer and puts back the window-sized viewport that
     * capture() replaced.
     */
    public void endCapture() {
        frameBuffer.end();
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        captured = false;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void resetSaving() {
        saving = false;
    }

    /**
     * Call after endCapture(): the read-back below binds the buffer itself and reads whatever the
     * last capture drew into it.
     */
    public void saveAsync(final ScreenshotCallback callback) {
        Pixmap pixmap =
                new Pixmap(
                        frameBuffer.getWidth(),
                        frameBuffer.getHeight(),
                        GameApp.getTextureFormat());
        ByteBuffer pixels = pixmap.getPixels();
        try {
            frameBuffer.begin();
            // Alignment 1 means no padding is inserted between rows, so the rows land back to back
            // in the pixmap whatever the row width.
            Gdx.gl20.glPixelStorei(3333, 1); // GL_PACK_ALIGNMENT
            Gdx.gl.glReadPixels(
                    0,
                    0,
                    pixmap.getWidth(),
                    pixmap.getHeight(),
                    GameApp.getInternalFormat(),
                    GameApp.getPixelType(),
                    pixels);
        } finally {
            // Ending in finally unbinds the buffer even if the read throws, so later drawing does
            // not go into it.
            frameBuffer.end();
        }

        PlatformServices.getInstance()
                .submit(
                        new PlatformServices.Task() {
                            @Override
                            public void run() {
                                // The PNG encoding and the file write happen in the runnable
                                // handed to runOnMainThread; the submitted task only forwards that
                                // work.
                                mainThread.runOnMainThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                final FileHandle file =
                                                        Gdx.files.local("fast_like_a_fox_screenshot.png");
                                                try {
                                                    // The encoder's size hint is 1.5 per pixel, so an
                                                    // 800 × 480 capture gives 576000.
                                                    PixmapIO.PNG png = new PixmapIO.PNG((int) (pixmap.getWidth() * pixmap.getHeight() * 1.5f));
                                                    try {
                                                        // glReadPixels returns rows bottom-up, so the image
                                                        // is flipped vertically to come out upright in the
                                                        // PNG.
                                                        png.setFlipY(true);
                                                        png.write(file, pixmap);
                                                    } finally {
                                                        png.dispose();
                                                    }

                                                } catch (IOException ex) {
                                                    // The checked IOException is rethrown unchecked so
                                                    // it can leave run(). In that case the callback
                                                    // below does not run.
                                                    Gdx.log.postRunnable(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    resetSaving();
                                                                }
                                                            });
                                                    throw new GameRuntimeException("Error writing PNG: " + file, ex);
                                                } finally {
                                                    // The pixmap is freed whether or not the write
                                                    // succeeded, and nothing uses it after this point.
                                                    pixmap.dispose();
                                                }
                                                // Reached only after a successful write. Clearing
                                                // saving and firing the callback are posted
                                                // together, so the callback already sees saving as
                                                // false.
                                                Gdx.log.postRunnable(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                resetSaving();
                                                                callback.onSaved(file);
                                                            }
                                                        });
                                            }
                                        });
                            }
                        });
    }

    /**
     * Returns the buffer's colour texture, which holds the latest capture.
     */
    public Texture getTexture() {
        return frameBuffer.getColorBufferTexture();
    }

    public boolean isSaving() {
        return saving;
    }

    public interface ScreenshotCallback {
        void onSaved(FileHandle fileHandle);
    }
}
