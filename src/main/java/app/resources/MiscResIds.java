/*
 * Integer identifiers for three miscellaneous resources, held as non-final statics.
 */
package app.resources;

public final class MiscResIds {
  public static int miscIdA = 0x7f03002a;
  public static int miscIdB = 0x7f030115;
  public static int miscIdC = 0x7f030137;
}
