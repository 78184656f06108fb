/*
 * Renders a Spine skeleton as a scene2d drawable, advancing its animation state by a fixed step on
 * each draw call. Callers queue animations through getAnimationState and adjust the pose through
 * getSkeleton; draw applies the state, places the skeleton within the given bounds, tints it with
 * the batch color, scales the root bone and renders.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;

public class SkeletonDrawable extends BaseDrawable {

  private Skeleton skeleton;
  private SkeletonRenderer renderer;
  private AnimationState animationState;
  /**
   * A fixed 1/60 second step, so animation speed follows how often draw is called rather than real
   * time.
   */
  private float frameDuration = 1.0f / 60.0f;
  /**
   * Holds the screen density; read only to derive the initial scale.
   */
  private float baseSpeed;
  private float scale;

  public SkeletonDrawable(SkeletonData sklt) {
    skeleton = new Skeleton(sklt);
    renderer = new SkeletonRenderer();
    renderer.setPremultipliedAlpha(true);
    baseSpeed = Gdx.graphics.getDensity();
    // Density 2 gives a root bone scale of 120.
    scale = baseSpeed * 60.0f;
    AnimationStateData animations = new AnimationStateData(sklt);
    animationState = new AnimationState(animations);
  }

  public AnimationState getAnimationState() {
    return animationState;
  }

  public Skeleton getSkeleton() {
    return skeleton;
  }

  @Override
  public void draw(Batch batch, float x, float y, float width, float height) {
    animationState.update(frameDuration);
    animationState.apply(skeleton);
    // Centered horizontally and placed a quarter up the bounds, shifted by the root bone offset
    // times scale; x 0, width 200, root x 0.5 and scale 120 give 160.
    skeleton.setX(x + width / 2 + skeleton.getRootBone().getX() * this.scale);
    skeleton.setY(y + height / 4 + skeleton.getRootBone().getY() * this.scale);
    skeleton.getColor().set(batch.getColor());
    skeleton.getRootBone().setScale(this.scale);
    skeleton.updateWorldTransform();
    renderer.draw(batch, skeleton);
  }

  /**
   * Replaces the density-based default; takes effect on the next draw for both the root scale and
   * the offset.
   */
  public void setScale(float scale) {
    this.scale = scale;
  }
}
