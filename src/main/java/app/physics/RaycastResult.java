package app.physics;

import math.FloatPoint;

public class RaycastResult {
  /**
   * Fixed at four floats, allocated once per instance.
   */
  public float[] values = new float[4];
  private FloatPoint scratchA = new FloatPoint();
  private FloatPoint scratchB = new FloatPoint();
}
