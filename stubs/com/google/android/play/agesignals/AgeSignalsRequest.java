// Stand-in for com.google.android.play.agesignals.AgeSignalsRequest (Play Age Signals API, served
// only by Google's Maven repository): a request for the user's age signals; it has no options.
package com.google.android.play.agesignals;

public class AgeSignalsRequest {
    private AgeSignalsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
