// Stand-in for the Google Play Billing Library: a purchase held by the store stand-in.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
	public interface PurchaseState
	{
		int PURCHASED = 1;
	}

	private final String productId;
	private final String purchaseToken;
	boolean acknowledged;

	Purchase(String productId, String purchaseToken)
	{
		this.productId = productId;
		this.purchaseToken = purchaseToken;
	}

	public List<String> getProducts()
	{
		return Collections.singletonList(productId);
	}

	public int getPurchaseState()
	{
		return PurchaseState.PURCHASED;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}
}
