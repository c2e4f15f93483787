/*
 * Defines the interface that each app store backend implements, so the activity can drive any
 * store the same way. The methods cover forwarding of activity lifecycle events, querying product
 * prices, starting purchases and subscriptions, and checking whether the store is available.
 */
package com.dorrelio.mahjong;

import android.app.Activity;
import android.content.Intent;

public abstract class AndroidStore {
	/**
	 * The activity parameter is accepted but not stored, so each subclass must keep its own
	 * reference.
	 */
	public AndroidStore(Activity activity) {
	}
	
	public abstract boolean isInitialized();
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onDestroy();
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();
	public abstract boolean isEnabled();
	public abstract Integer needProductInfoBeforePurchase();

	public abstract boolean requestStoreProductInfo(String productID);

	public abstract boolean areSubscriptionsSupported();

	public abstract boolean purchaseStoreProduct(String productID);
	
	public abstract boolean subscribeToStoreProduct(String productID);

	public abstract String getStoreProductPrice(String productID);

	public abstract String getStoreProductPriceCurrencyCode(String productID);

	public abstract int getStoreProductPriceAmountMicros(String productID);
}
