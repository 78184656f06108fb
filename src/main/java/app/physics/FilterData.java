/*
 * Collision filter defaults: category bit one, mask -1 with all bits set, group zero.
 */
package app.physics;

public class FilterData {
  public short categoryBits = 0x1;
  public short maskBits = -1;
  public short groupIndex = 0;
}
