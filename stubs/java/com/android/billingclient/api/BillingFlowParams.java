// Stand-in for the Google Play Billing Library: what a billing flow offers (the stand-in never takes payment, so nothing is kept).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
		{
			return this;
		}

		public BillingFlowParams build()
		{
			return new BillingFlowParams();
		}
	}

	public static class ProductDetailsParams
	{
		public static Builder newBuilder()
		{
			return new Builder();
		}

		public static class Builder
		{
			public Builder setProductDetails(ProductDetails productDetails)
			{
				return this;
			}

			public ProductDetailsParams build()
			{
				return new ProductDetailsParams();
			}
		}
	}
}
