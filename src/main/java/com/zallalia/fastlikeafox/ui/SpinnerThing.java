/*
 * Actor that draws a spinning triangle with three flaps folding over its edges, drawn with a
 * ShapeRenderer between a batch end and begin. act advances mTime at twice real time, and draw
 * derives everything from it. In each 2π cycle the shape grows from half to full width, each flap
 * folds in one third of the cycle, and the colour and rotation change at the next cycle. The
 * renderer is disposed when the actor leaves its stage and is rebuilt on the next draw.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

public class SpinnerThing extends Actor {
    /**
     * Advances by 2 per second in act, so one 2π fold cycle lasts about π seconds.
     */
    float mTime;
    ShapeRenderer mShapeRenderer = new ShapeRenderer();
    /**
     * Corners of the inner triangle as x,y pairs; mEdgeVertices holds one flap tip per edge in the
     * same layout.
     */
    float [] mVertices = new float[3*2];
    float [] mEdgeVertices = new float[3*2];
    Color mFlapColor = new Color();
    /**
     * Kept so the low-end throttle can tell when the spinner is fully opaque.
     */
    float mParentAlpha = 1;
    float mDisplayDensity;

    private float mDisplayRefreshPeriod; // in seconds
    private boolean mIsLowEndDevice;


    public SpinnerThing()
    {
        super();
        mDisplayDensity = Gdx.graphics.getDensity();
        setSize(50 * mDisplayDensity, 50 * mDisplayDensity);
        mDisplayRefreshPeriod = PlatformUtil.getInstance().getDisplayRefreshPeriod();
        mIsLowEndDevice = PlatformUtil.getInstance().isLowEndDevice();
    }

    /**
     * Each cycle the base colour index moves by 3 modulo 5, giving 0, 3, 1, 4, 2 and then
     * repeating.
     */
    Color [] mColors = new Color[]{
            new Color(0.20f, 0.25f, 0.46f, 1),
            new Color(0.13f, 0.16f, 0.29f, 1),
            new Color(0.95f, 0.95f, 0.95f, 1),
            new Color(0.85f, 0.62f, 0.2f, 1),
            new Color(0.75f, 0.37f, 0.04f, 1),
    };

    // Tests on which side of the line through the two given vertices the given edge point lies;
    // -1 means the flap is facing the front.
    private boolean isFacingFront(int index1, int index2, int index3)
    {
        // pointLineSide returns -1, 0 or 1, and only -1 counts as front-facing.
        return Intersector.pointLineSide(mVertices[index1*2+0], mVertices[index1*2+1], mVertices[index2*2+0], mVertices[index2*2+1], mEdgeVertices[index3*2+0], mEdgeVertices[index3*2+1]) == -1;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch is ended so the ShapeRenderer can draw, and begun again before returning.
        batch.end();

        mParentAlpha = parentAlpha;
        float cx = getX() + getWidth() / 2;
        float cy = getY() + getHeight() / 2;

        float time = mTime % MathUtils.PI2;
        // Over one cycle w grows from half the width to the full width, then snaps back. It is
        // scaled by sin(alpha * π/2), so the shape is zero-sized while transparent and full size
        // at alpha 1.
        float w = getWidth() / 2 * (time / MathUtils.PI2 + 1);
        w *= MathUtils.sin(parentAlpha * getColor().a * MathUtils.PI / 2);
        float loops = mTime;
        // Example: mTime 7 is in cycle 1, so the index is 3 % 5 = 3.
        int color_index = ((int)(loops / MathUtils.PI2) * 3) % mColors.length;
        loops /= 16;
        // Cycle n gets 3n, which is odd exactly when n is odd, so even cycles add a half turn to
        // the slow rotation mTime/16.
        loops += (((int)(mTime / MathUtils.PI2) * 3) % 2 != 0) ? 0 : MathUtils.PI;

        if (mShapeRenderer == null)
            mShapeRenderer = new ShapeRenderer();
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        mShapeRenderer.setColor(mColors[color_index]);

        // Corners lie at 0, 120 and 240 degrees minus the rotation, at radius w/2.
        mVertices[0] = cx + MathUtils.cos(0 - loops) * w / 2;
        mVertices[1] = cy + MathUtils.sin(0 - loops) * w / 2;
        mVertices[2] = cx + MathUtils.cos(MathUtils.PI2 / 3 - loops) * w / 2;
        mVertices[3] = cy + MathUtils.sin(MathUtils.PI2 / 3 - loops) * w / 2;
        mVertices[4] = cx + MathUtils.cos(MathUtils.PI2 / 3 * 2 - loops) * w / 2;
        mVertices[5] = cy + MathUtils.sin(MathUtils.PI2 / 3 * 2 - loops) * w / 2;
        float time_angle = MathUtils.clamp(time, MathUtils.PI2/ 3*0, MathUtils.PI2/3*1);
        // Cosine ease from 0 to 1 across the first third of the cycle; the clamp holds it at 1
        // afterwards. attack2 and attack3 do the same for the second and third thirds.
        float attack1 = 1 - (MathUtils.cos((time_angle - MathUtils.PI2/3*0) / (MathUtils.PI2/3*1 - MathUtils.PI2/3*0) * MathUtils.PI) * 0.5f + 0.5f);
        time_angle = MathUtils.clamp(time, MathUtils.PI2/ 3*1, MathUtils.PI2/3*2);
        float attack2 = 1 - (MathUtils.cos((time_angle - MathUtils.PI2/3*1) / (MathUtils.PI2/3*2 - MathUtils.PI2/3*1) * MathUtils.PI) * 0.5f + 0.5f);
        time_angle = MathUtils.clamp(time, MathUtils.PI2/ 3*2, MathUtils.PI2/3*3);
        float attack3 = 1 - (MathUtils.cos((time_angle - MathUtils.PI2/3*2) / (MathUtils.PI2/3*3 - MathUtils.PI2/3*2) * MathUtils.PI) * 0.5f + 0.5f);
        // The tip starts at radius w, outside the middle of the edge. At radius -w/2 it points π
        // away from the edge midpoint, onto the opposite corner, so a finished fold lands exactly
        // on that corner. The sin term on y lifts the tip by up to w/4 mid-fold.
        mEdgeVertices[0] = cx + MathUtils.cos(0 - loops + MathUtils.PI / 3 ) * MathUtils.lerp(w, -w / 2, attack1);
        mEdgeVertices[1] = cy + MathUtils.sin(0 - loops + MathUtils.PI / 3) * MathUtils.lerp(w, -w / 2, attack1) + MathUtils.sin(attack1 * MathUtils.PI) * w / 4;
        mEdgeVertices[2] = cx + MathUtils.cos(MathUtils.PI2 / 3 - loops+ MathUtils.PI / 3) * MathUtils.lerp(w, -w / 2, attack2);
        mEdgeVertices[3] = cy + MathUtils.sin(MathUtils.PI2 / 3 - loops+ MathUtils.PI / 3) * MathUtils.lerp(w, -w / 2, attack2) + MathUtils.sin(attack2 * MathUtils.PI) * w / 4;
        mEdgeVertices[4] = cx + MathUtils.cos(MathUtils.PI2 / 3 * 2 - loops+ MathUtils.PI / 3) * MathUtils.lerp(w, -w / 2, attack3);
        mEdgeVertices[5] = cy + MathUtils.sin(MathUtils.PI2 / 3 * 2 - loops+ MathUtils.PI / 3) * MathUtils.lerp(w, -w / 2, attack3) + MathUtils.sin(MathUtils.PI * attack3) * w / 4;
        mShapeRenderer.triangle(mVertices[0], mVertices[1], mVertices[2], mVertices[3], mVertices[4], mVertices[5]);

        //1st flap
        mFlapColor.set(isFacingFront(0, 1, 0) ? mColors[color_index] : mColors[(color_index + 1) % mColors.length]).mul(Math.abs(attack1 - 0.5f) + 0.5f);
        mShapeRenderer.setColor(mFlapColor);
        mShapeRenderer.triangle(mVertices[0], mVertices[1], mVertices[2], mVertices[3], mEdgeVertices[0], mEdgeVertices[1]);
        // Sets the colour used by the second flap below.
        mShapeRenderer.setColor(mFlapColor.set(isFacingFront(1, 2, 1) ? mColors[color_index] : mColors[(color_index + 2) % mColors.length]).mul(Math.abs(attack2 - 0.5f) + 0.5f));

        //2nd flap
        mShapeRenderer.triangle(mVertices[2], mVertices[3], mVertices[4], mVertices[5], mEdgeVertices[2], mEdgeVertices[3]);
        // Sets the colour used by the third flap below.
        mShapeRenderer.setColor(mFlapColor.set(isFacingFront(2, 0, 2) ? mColors[color_index] : mColors[(color_index + 3) % mColors.length]).mul(Math.abs(attack3 - 0.5f) + 0.5f));

        //3rd flap
        mShapeRenderer.triangle(mVertices[4], mVertices[5], mVertices[0], mVertices[1], mEdgeVertices[4], mEdgeVertices[5]);
        mShapeRenderer.end();
        batch.begin();

        // on low-end devices, throttle drawing once the spinner is fully shown
        if (mIsLowEndDevice) {
            try {
                // Skipped during the first 0.3 s (mTime 0.6) and during any fade. At a 1/60 s
                // refresh period the render thread sleeps (int) 66.67 = 66 ms per draw.
                if (mTime > 0.6f && mParentAlpha > 0.99f)
                    Thread.sleep((int) (mDisplayRefreshPeriod * 1000.0f * 4));
            } catch (InterruptedException err) {
                // ignored
            }
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Disposes the renderer when the actor leaves its stage; draw creates a new one if it is
        // shown again.
        if (stage == null && mShapeRenderer != null) {
            mShapeRenderer.dispose();
            mShapeRenderer = null;
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Doubles the animation speed relative to real time.
        mTime += delta * 2;
    }
}
