/*
 * Drawable that animates and renders a Spine skeleton with premultiplied alpha. Every draw call
 * advances the animation by the fixed step mAnimationSpeed rather than by real elapsed time, so
 * playback speed follows how often it is drawn. Each draw then places, tints and scales the
 * skeleton before rendering it.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;

public class SkeletonDrawable extends BaseDrawable {

  private Skeleton mSkeleton;
  private SkeletonRenderer mSkeletonRenderer;
  private float mAnimationSpeed = 1f / 60f; // seconds since last update
  private float mScale;
  private float mDisplayDensity;
  private AnimationState mAnimationState;

  public SkeletonDrawable(SkeletonData data) {
    mDisplayDensity = Gdx.graphics.getDensity();
    mSkeleton = new Skeleton(data);
    mSkeletonRenderer = new SkeletonRenderer();
    mSkeletonRenderer.setPremultipliedAlpha(true);
    // The default root-bone scale is 60 times the display density, giving 120 at density 2.
    mScale = 1 * 60 * mDisplayDensity;
    AnimationStateData stateData = new AnimationStateData(data);
    mAnimationState = new AnimationState(stateData);
  }

  public void setScale(float scale) {
    mScale = scale;
  }

  public void setAnimationSpeed(float speed) {
    mAnimationSpeed = speed;
  }

  public AnimationState animationState() {
    return mAnimationState;
  }

  public Skeleton skeleton() {
    return mSkeleton;
  }

  @Override
  public void draw(Batch batch, float x, float y, float width, float height) {
    mAnimationState.update(mAnimationSpeed);
    mAnimationState.apply(mSkeleton);
    // The skeleton is centred horizontally and placed a quarter of the way up the bounds, offset
    // by the root bone's position times the scale. Its tint is taken from the batch colour.
    mSkeleton.setX(x + width / 2 + mSkeleton.getRootBone().getX() * mScale);
    mSkeleton.setY(y + height / 4 + mSkeleton.getRootBone().getY() * mScale);
    mSkeleton.getColor().set(batch.getColor());
    mSkeleton.getRootBone().setScale(mScale);
    mSkeleton.updateWorldTransform();
    mSkeletonRenderer.draw(batch, mSkeleton);
  }
}
