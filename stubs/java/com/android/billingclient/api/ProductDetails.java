// Stand-in for the Google Play Billing Library: a product's ID and one-time purchase price.
package com.android.billingclient.api;

public class ProductDetails
{
	private final String productId;
	private final String formattedPrice;

	ProductDetails(String productId, String formattedPrice)
	{
		this.productId = productId;
		this.formattedPrice = formattedPrice;
	}

	public String getProductId()
	{
		return productId;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
	{
		return new OneTimePurchaseOfferDetails();
	}

	public class OneTimePurchaseOfferDetails
	{
		public String getFormattedPrice()
		{
			return formattedPrice;
		}
	}
}
