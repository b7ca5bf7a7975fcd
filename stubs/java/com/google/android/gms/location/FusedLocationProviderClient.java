// Stand-in for Google Play services' fused location provider: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient
{
	private final LocationManager locationManager;

	FusedLocationProviderClient(Context context)
	{
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Ignores priority and the token and takes no fresh fix: it gives the newest last known
	 * location, or null.
	 */
	public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken)
	{
		Location newest = null;
		for(String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER})
		{
			try
			{
				Location location = locationManager.getLastKnownLocation(provider);
				if(location != null && (newest == null || location.getTime() > newest.getTime()))
				{
					newest = location;
				}
			}
			catch(SecurityException e)
			{
			}
		}
		return new Task<Location>(newest);
	}
}
