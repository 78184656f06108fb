/*
 * Integer identifiers for drawable resources in two groups, nineteen upper fields and twenty-six
 * lower ones. Each value is a non-final static int, so code that reads a field sees any
 * reassignment made at run time.
 */
package app.resources;

public final class DrawableResIds {
  public static int resIdUpperA = 0x7f090025;
  public static int resIdUpperB = 0x7f090026;
  public static int resIdUpperC = 0x7f090027;
  public static int resIdUpperD = 0x7f090028;
  public static int resIdUpperE = 0x7f090029;
  public static int resIdUpperF = 0x7f09002a;
  public static int resIdUpperG = 0x7f09002b;
  /**
   * Upper values leave the first run here and start a second run; within it Q is two above P
   * rather than one.
   */
  public static int resIdUpperH = 0x7f09014a;
  public static int resIdUpperI = 0x7f09014b;
  public static int resIdUpperJ = 0x7f09014c;
  public static int resIdUpperK = 0x7f09014d;
  public static int resIdUpperL = 0x7f09014e;
  public static int resIdUpperM = 0x7f09014f;
  public static int resIdUpperN = 0x7f090150;
  public static int resIdUpperO = 0x7f090151;
  public static int resIdUpperP = 0x7f090152;
  public static int resIdUpperQ = 0x7f090154;
  public static int resIdUpperR = 0x7f090155;
  public static int resIdUpperS = 0x7f090156;
  /**
   * Lower values rise by one in letter order from A to Z, and Z is one below resIdUpperA.
   */
  public static int resIdLowerA = 0x7f09000b;
  public static int resIdLowerB = 0x7f09000c;
  public static int resIdLowerC = 0x7f09000d;
  public static int resIdLowerD = 0x7f09000e;
  public static int resIdLowerE = 0x7f09000f;
  public static int resIdLowerF = 0x7f090010;
  public static int resIdLowerG = 0x7f090011;
  public static int resIdLowerH = 0x7f090012;
  public static int resIdLowerI = 0x7f090013;
  public static int resIdLowerJ = 0x7f090014;
  public static int resIdLowerK = 0x7f090015;
  public static int resIdLowerL = 0x7f090016;
  public static int resIdLowerM = 0x7f090017;
  public static int resIdLowerN = 0x7f090018;
  public static int resIdLowerO = 0x7f090019;
  public static int resIdLowerP = 0x7f09001a;
  public static int resIdLowerQ = 0x7f09001b;
  public static int resIdLowerR = 0x7f09001c;
  public static int resIdLowerS = 0x7f09001d;
  public static int resIdLowerT = 0x7f09001e;
  public static int resIdLowerU = 0x7f09001f;
  public static int resIdLowerV = 0x7f090020;
  public static int resIdLowerW = 0x7f090021;
  public static int resIdLowerX = 0x7f090022;
  public static int resIdLowerY = 0x7f090023;
  public static int resIdLowerZ = 0x7f090024;
}
