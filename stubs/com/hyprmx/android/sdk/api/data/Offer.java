// Stand-in for the HyprMX SDK (not served by Maven Central): an offer.
package com.hyprmx.android.sdk.api.data;

public class Offer {
}
