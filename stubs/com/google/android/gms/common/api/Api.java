// Stand-in for com.google.android.gms.common.api.Api (Play services base, served only as an AAR):
// an API a GoogleApiClient can use, with the options type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
