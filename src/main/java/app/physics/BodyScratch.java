/*
 * Holds one mutable Vector2 for reuse as temporary storage.
 */
package app.physics;

import com.badlogic.gdx.math.Vector2;

public class BodyScratch {
  public final Vector2 scratchVector = new Vector2();
}
