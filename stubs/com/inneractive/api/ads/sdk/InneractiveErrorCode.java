// Stand-in for com.inneractive.api.ads.sdk.InneractiveErrorCode (Inneractive SDK).
package com.inneractive.api.ads.sdk;

public enum InneractiveErrorCode { NO_FILL, SERVER_INTERNAL_ERROR }
