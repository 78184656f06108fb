/*
 * Actor that loads a particle effect file on the asset loader thread, using the skin's UI texture
 * atlas. It then hands the effect to the render thread and reports it through
 * Listener.particleEffectLoaded. Until then start, act and draw do nothing, so start only has an
 * effect once loading is done. Each frame, act advances the effect and moves it to the actor's
 * position.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.Random;

public class ScreenParticleEffect extends Actor {
  public interface Listener {
    void particleEffectLoaded(ParticleEffect effect);
  }

  private final float mDisplayDensity;
  private final float mScale;
  private ParticleEffect mParticleEffect;
  private Vector3 mTranslation;
  private Random mRandom;
  private boolean mScaleApplied;
  Listener mListener;

  public ScreenParticleEffect(
      final String effectName,
      final GameSkin skin,
      float scale,
      final GameAssetManager assetManager,
      Listener listener) {
    mRandom = new Random();
    mDisplayDensity = Gdx.graphics.getDensity();
    mScale = scale;
    mListener = listener;

    assetManager.runOnLoaderThread(new Runnable() {
      @Override
      public void run() {
        final FileHandle effectFile = assetManager.resolve(effectName);
        final ParticleEffect particleEffect = new ParticleEffect();
        particleEffect.load(effectFile, skin.uiTextureAtlas());
        // Emitters leave the batch's blend function as they set it; draw resets it afterwards.
        particleEffect.setEmittersCleanUpBlendFunction(false);
        Gdx.app.postRunnable(new Runnable() {
          @Override
          public void run() {
            mParticleEffect = particleEffect;
            if (mListener != null) {
              mListener.particleEffectLoaded(mParticleEffect);
            }
          }
        });
      }
    });
  }

  public void start() {
    if (mParticleEffect != null) {
      if (!mScaleApplied) {
        // The scale is applied only once, so repeated start calls don't compound it; scale 0.5 at
        // density 2 gives a factor of 1.0.
        mParticleEffect.scaleEffect(mScale * mDisplayDensity);
        mScaleApplied = true;
      }
      // Only the first emitter is configured here, so the effect needs at least one emitter; an
      // additive emitter has premultiplied alpha switched off.
      ParticleEmitter emitter = mParticleEffect.getEmitters().get(0);
      if (emitter.isAdditive()) {
        emitter.setPremultipliedAlpha(false);
      }
      emitter.start();
      mParticleEffect.start();
    }
  }

  public void dispose() {
    if (mParticleEffect != null) {
      mParticleEffect.dispose();
    }
  }

  @Override
  public void act(float delta) {
    super.act(delta);
    if (mParticleEffect != null) {
      mParticleEffect.update(delta);
      mParticleEffect.setPosition(getX(), getY());
    }
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    if (mParticleEffect != null) {
      mParticleEffect.draw(batch);
      // Restores premultiplied-alpha blending (one, one minus source alpha) for whatever the batch
      // draws next.
      batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }
  }

}
