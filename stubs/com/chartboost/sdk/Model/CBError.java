// Stand-in for com.chartboost.sdk.Model.CBError (Chartboost SDK, not served by Maven Central).
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { INTERNAL, NO_AD_FOUND }
}
