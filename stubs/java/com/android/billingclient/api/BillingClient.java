// Stand-in for the Google Play Billing Library: a client of the PlayStore stand-in that answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public interface ProductType
	{
		String INAPP = "inapp";
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean connected;
	private boolean ended;

	private BillingClient(Context context)
	{
		this.context = context;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder(context);
	}

	public static class Builder
	{
		private final BillingClient billingClient;

		private Builder(Context context)
		{
			billingClient = new BillingClient(context);
		}

		public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener)
		{
			billingClient.purchasesUpdatedListener = purchasesUpdatedListener;
			return this;
		}

		/**
		 * Ignores its argument, whereas the library configures support for pending purchases here.
		 */
		public Builder enablePendingPurchases(PendingPurchasesParams pendingPurchasesParams)
		{
			return this;
		}

		public BillingClient build()
		{
			return billingClient;
		}
	}

	private BillingResult result()
	{
		return connected ? new BillingResult(BillingResponseCode.OK) : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
	}

	/**
	 * Answers at once through a posted callback and never calls onBillingServiceDisconnected.
	 */
	public void startConnection(final BillingClientStateListener listener)
	{
		connected = !ended;
		final BillingResult billingResult = result();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onBillingSetupFinished(billingResult);
			}
		});
	}

	public void endConnection()
	{
		connected = false;
		ended = true;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
	{
		final BillingResult billingResult = result();
		final List<ProductDetails> productDetailsList = new ArrayList<ProductDetails>();
		for(QueryProductDetailsParams.Product product : params.productList)
		{
			ProductDetails productDetails = connected ? PlayStore.findProduct(context, product) : null;
			if(productDetails != null)
			{
				productDetailsList.add(productDetails);
			}
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onProductDetailsResponse(billingResult, productDetailsList);
			}
		});
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
	{
		final BillingResult billingResult = result();
		final List<Purchase> purchases = connected ? PlayStore.getPurchases() : new ArrayList<Purchase>();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onQueryPurchasesResponse(billingResult, purchases);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		// No purchase screen is shown: when connected, the listener always receives USER_CANCELED
		// with null purchases, whereas the library launches the Google Play purchase flow.
		if(connected)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
				}
			});
		}
		return result();
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
	{
		final BillingResult billingResult = result();
		if(connected)
		{
			PlayStore.acknowledge(params.purchaseToken);
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onAcknowledgePurchaseResponse(billingResult);
			}
		});
	}
}
