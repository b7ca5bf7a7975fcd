// Stand-in for Google Play services' fused location provider: the accuracy priority constant.
package com.google.android.gms.location;

public class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
}
