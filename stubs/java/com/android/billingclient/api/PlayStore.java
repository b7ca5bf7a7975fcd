// Stand-in for the Google Play store behind the billing client: sells only <package>.noadverts; purchases come from tests.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PlayStore
{
	private static final List<Purchase> purchases = new ArrayList<Purchase>();
	private static int tokenCount;

	public static synchronized void addPurchase(String productId)
	{
		tokenCount++;
		// Tokens run token1, token2 and so on, and reset keeps the count, so a token is never
		// reused within a run.
		purchases.add(new Purchase(productId, "token" + tokenCount));
	}

	public static synchronized void reset()
	{
		purchases.clear();
	}

	static ProductDetails findProduct(Context context, QueryProductDetailsParams.Product product)
	{
		if(product.productId.equals(context.getPackageName() + ".noadverts") && BillingClient.ProductType.INAPP.equals(product.productType))
		{
			return new ProductDetails(product.productId, "\u00a31.99");
		}
		return null;
	}

	static synchronized List<Purchase> getPurchases()
	{
		return new ArrayList<Purchase>(purchases);
	}

	static synchronized void acknowledge(String purchaseToken)
	{
		for(Purchase purchase : purchases)
		{
			if(purchase.getPurchaseToken().equals(purchaseToken))
			{
				purchase.acknowledged = true;
			}
		}
	}
}
