/*
 * Integer identifiers for seven colour resources with consecutive values; the fields are non-final
 * statics, so reads are not compile-time constants.
 */
package app.resources;

public final class ColorResIds {
  public static int colorIdA = 0x7f0e001e;
  public static int colorIdB = 0x7f0e001f;
  public static int colorIdC = 0x7f0e0020;
  public static int colorIdD = 0x7f0e0021;
  public static int colorIdE = 0x7f0e0022;
  public static int colorIdF = 0x7f0e0023;
  public static int colorIdG = 0x7f0e0024;
}
