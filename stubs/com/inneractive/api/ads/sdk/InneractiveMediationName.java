// Stand-in for com.inneractive.api.ads.sdk.InneractiveMediationName (Inneractive SDK).
package com.inneractive.api.ads.sdk;

public enum InneractiveMediationName { OTHER }
