// Stand-in for the Google Mobile Ads SDK: keeps the request configuration and completes initialisation at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

	public static RequestConfiguration getRequestConfiguration()
	{
		return requestConfiguration;
	}

	public static void setRequestConfiguration(RequestConfiguration requestConfiguration)
	{
		MobileAds.requestConfiguration = requestConfiguration;
	}

	public static void initialize(Context context, final OnInitializationCompleteListener listener)
	{
		// No SDK start-up takes place: the listener is just posted to the main thread with a
		// status that carries nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onInitializationComplete(new InitializationStatus()
				{
				});
			}
		});
	}
}
