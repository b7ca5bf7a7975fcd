// Stand-in for the Google Play Billing Library: the answer to a billing flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
