/*
 * Integer identifiers for three dimension resources, held as non-final statics.
 */
package app.resources;

public final class DimenResIds {
  public static int dimenIdA = 0x7f07006f;
  public static int dimenIdB = 0x7f070071;
  public static int dimenIdC = 0x7f070073;
}
