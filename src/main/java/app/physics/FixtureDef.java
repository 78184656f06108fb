package app.physics;

import com.badlogic.gdx.physics.box2d.Shape;

/**
 * Fixture settings: friction 0.2, zero restitution and density, not a sensor, and its own filter
 * object.
 */
public class FixtureDef {
  public float friction = 0.2f;
  public float restitution = 0.0f;
  public float density = 0.0f;
  public boolean isSensor = false;
  public Shape shape;
  public final FilterData filter = new FilterData();
}
