// Stand-in for the Google Play Billing Library: a purchases query (the store stand-in sells in-app products only).
package com.android.billingclient.api;

public class QueryPurchasesParams
{
	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		public Builder setProductType(String productType)
		{
			return this;
		}

		public QueryPurchasesParams build()
		{
			return new QueryPurchasesParams();
		}
	}
}
