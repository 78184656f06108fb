package app.physics;

import math.FloatPoint;

/**
 * The field is final; only the point's contents change between uses.
 */
public class BodyScratch {
  public final FloatPoint scratchVector = new FloatPoint();
}
