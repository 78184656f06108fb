/*
 * Holds four result floats and two private scratch vectors.
 */
package app.physics;

import com.badlogic.gdx.math.Vector2;

public class RaycastResult {
  public float[] values = new float[4];
  private Vector2 scratchA = new Vector2();
  private Vector2 scratchB = new Vector2();
}
