// Stand-in for the Millennial Media SDK 5 (not served by Maven Central): the targeting of a request.
package com.millennialmedia.android;

public class MMRequest {
}
