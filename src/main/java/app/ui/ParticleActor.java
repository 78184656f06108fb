/*
 * Wraps a libGDX particle effect as a scene2d actor whose effect loads asynchronously. The
 * constructor hands loading to the asset manager's runOnMainThread, and the finished effect is
 * assigned and reported to the listener through Gdx.app.postRunnable. Until that assignment, act,
 * draw, start and dispose do nothing. Once loaded, act advances the effect and moves it to the
 * actor's position, draw renders it, and start replays the first emitter as a one-shot.
 */
package app.ui;

import app.assets.GameAssetManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.Random;

public class ParticleActor extends Actor {

  private final float scale;
  private ParticleEffect effect;
  private final float duration;
  private boolean scaleApplied;
  EffectLoadListener callback;
  private Random random = new Random();

  public ParticleActor(final String path, final UiSkin skin, float duration, final GameAssetManager assets, final EffectLoadListener callback) {
    // Screen density; start multiplies it by duration, so a duration of 1.5 at density 2 scales
    // the effect by 3.
    this.scale = Gdx.graphics.getDensity();
    this.duration = duration;
    this.callback = callback;
    assets.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        FileHandle assetPath = assets.resolve(path);
        final ParticleEffect loaded = new ParticleEffect();
        loaded.load(assetPath, skin.getAtlas());
        // Emitters leave their blend function on the batch after drawing, which is why draw resets
        // it itself.
        loaded.setEmittersCleanUpBlendFunction(false);
        Gdx.app.postRunnable(new Runnable() {
          @Override
          public void run() {
            // Assigned through postRunnable on the render thread, so act and draw see either null
            // or a fully loaded effect, and the listener runs after the field is set.
            effect = loaded;
            if (ParticleActor.this.callback != null) {
              ParticleActor.this.callback.onLoaded(effect);
            }
          }
        });
      }
    });
  }

  @Override
  public void act(float delta) {
    super.act(delta);
    if (effect != null) {
      effect.update(delta);
      effect.setPosition(getX(), getY());
    }
  }

  public void dispose() {
    if (effect != null) {
      effect.dispose();
    }
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    if (effect != null) {
      effect.draw(batch);
      // Restores standard alpha blending so actors drawn after this one do not inherit the
      // emitters' blend mode.
      batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }
  }

  public void start() {
    if (effect != null) {
      // scaleEffect multiplies the effect's current sizes, so the duration * density factor
      // is applied on the first call only.
      if (!scaleApplied) {
        effect.scaleEffect(duration * scale);
        scaleApplied = true;
      }
      // The effect must define at least one emitter or get(0) fails; only the first emitter is
      // made non-continuous, others keep their setting.
      ParticleEmitter particleEmitter = effect.getEmitters().get(0);
      if (particleEmitter.isContinuous()) {
        particleEmitter.setContinuous(false);
      }
      // Resetting before start lets repeated start calls replay the burst from the beginning.
      particleEmitter.reset();
      effect.start();
    }
  }

  /**
   * Called once, on the render thread, with the loaded effect.
   */
  public interface EffectLoadListener {
    public void onLoaded(ParticleEffect effect);
  }
}
