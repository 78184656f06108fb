/*
 * Called for each fixture a ray cast reports, with two vectors and the hit fraction; it returns a
 * float to the caster.
 */
package app.physics;

import com.badlogic.gdx.physics.box2d.Fixture;

import com.badlogic.gdx.math.Vector2;

public interface RayCastCallback {
  float reportFixture(Fixture fixture, Vector2 startPoint, Vector2 endPoint, float fraction);
}
