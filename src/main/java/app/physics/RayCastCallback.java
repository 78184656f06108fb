package app.physics;

import com.badlogic.gdx.physics.box2d.Fixture;

import math.FloatPoint;

public interface RayCastCallback {
  /**
   * fraction places the hit along the segment from startPoint to endPoint.
   */
  float reportFixture(Fixture fixture, FloatPoint startPoint, FloatPoint endPoint, float fraction);
}
