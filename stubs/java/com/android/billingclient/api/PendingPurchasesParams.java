// Stand-in for the Google Play Billing Library: pending purchase options (the store stand-in has no pending purchases).
package com.android.billingclient.api;

public class PendingPurchasesParams
{
	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		public Builder enableOneTimeProducts()
		{
			return this;
		}

		public PendingPurchasesParams build()
		{
			return new PendingPurchasesParams();
		}
	}
}
