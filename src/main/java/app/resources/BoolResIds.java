/*
 * Integer identifiers for two boolean resources, held as non-final statics.
 */
package app.resources;

public final class BoolResIds {
  public static int boolIdA = 0x7f050029;
  public static int boolIdB = 0x7f05002a;
}
