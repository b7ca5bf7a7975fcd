// Stand-in for Google Play services' tasks: an already completed task that delivers its result on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T>
{
	private final T result;

	public Task(T result)
	{
		this.result = result;
	}

	public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(!activity.isDestroyed())
				{
					listener.onSuccess(result);
				}
			}
		});
		return this;
	}
}
