/*
 * Connects the Amazon in-app purchasing service to the AndroidStore interface. The constructor
 * enables purchasing only when the app's manifest meta-data holds the "dgkey2" entry, and in that
 * case it registers an inner listener. Requests turn a base product ID into a full SKU by
 * prefixing the package name and then call PurchasingService, which replies asynchronously to that
 * listener. The listener caches prices in a shared map and queues events on the activity under the
 * base ID, removing the prefix again. onResume drives restoring and fulfilling earlier purchases.
 */
package com.dorrelio.mahjong;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorrelio.grumpy.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidStoreAmazon extends AndroidStore {
	private static final String CLASS_TAG = "Grumpy.Amazon";

	private MainActivity m_activity = null;
	
	/**
	 * Full SKU to localized price string. It is filled only by onProductDataResponse and read by
	 * getStoreProductPrice.
	 */
	private Map<String, String> g_localizedPriceMap;
	/**
	 * This field is static, so every instance shares it. It holds "com.testing" until a
	 * constructor finds the key, after which it becomes the package name; base ID "gold" then maps
	 * to "<package>.gold".
	 */
	private static String m_skuBase = "com.testing";
    /**
     * This is non-null only once the key was found. isEnabled and every request method treat it as
     * the flag that purchasing is available.
     */
    private AmazonPurchasingListener m_purchasingListener = null;
	
    //////////////////////////////////////////////////////////////////////////

	public AndroidStoreAmazon(MainActivity activity) {
        super(activity);

        g_localizedPriceMap = new HashMap<String, String>();
    	m_activity = activity;

		Log.d(CLASS_TAG, "onCreate");
    	String key = null;
		// Any failure of the lookup, such as a missing metaData bundle, leaves key null, so
		// purchasing stays disabled without an error.
		try {
			key = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("dgkey2");
		} catch (Exception e) {
		}
		if (key != null) {
			try {
				// Actual SKUs will be of the form "com.example.MyGame.myItem"
				// where com.example.MyGame is the package name.
				m_skuBase = m_activity.getPackageName();
				Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
				 
				m_purchasingListener = new AmazonPurchasingListener();
				PurchasingService.registerListener(m_activity.getApplicationContext(), m_purchasingListener);
				Log.d(CLASS_TAG, "Sandbox mode:" + PurchasingService.IS_SANDBOX_MODE);
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception while initializing purchases: " + e.toString());
				e.printStackTrace();
			} catch (java.lang.Error e) {
				Log.e(CLASS_TAG, "error while initializing purchases: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	public void onDestroy() {
		Log.d(CLASS_TAG, "onDestroy");
		
		// From here on, the request methods fail their null check and report that purchasing is
		// not available.
		m_activity = null;
	}

    @Override
	public void onStart() {
    	Log.d(CLASS_TAG, "onStart");
    }
    
    @Override
	public void onStop() {
    	Log.d(CLASS_TAG, "onStop");
    }
    
	public void onPause() {
		Log.d(CLASS_TAG, "onPause");
	}
	
	public void onResume() {
		Log.d(CLASS_TAG, "onResume");
		try {
			if (m_purchasingListener != null) {
	            // The user data response is ignored by onUserDataResponse. Only the purchase
	            // updates that follow lead to any action.
	            PurchasingService.getUserData();
	            
	            // Request purchase updates (restores entitlements, fulfills consumables).
				PurchasingService.getPurchaseUpdates(false);
			}
		} catch (Exception e) {
			Log.e(CLASS_TAG, "exception in onResume: " + e.toString());
			e.printStackTrace();
		} catch (java.lang.Error e) {
			Log.e(CLASS_TAG, "error in onResume: " + e.toString());
			e.printStackTrace();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isEnabled() {
		// This depends only on the listener being created, not on any response having arrived.
		return (m_purchasingListener != null);
	}
	
	public boolean isInitialized() {
		return true;
	}

	public Integer needProductInfoBeforePurchase() {
		return 0;
	}
	
	public boolean requestStoreProductInfo(String baseID) {
		boolean sentRequest = false;
		if ((m_activity != null) && (m_purchasingListener != null)) {
			try {
				String id = m_skuBase + "." + baseID;
				Set<String> productSkus = new HashSet<String>();
				productSkus.add(id);
				Log.v(CLASS_TAG, "begin product data request for " + id);
				// This call is asynchronous, so true means only that the request was sent. Prices
				// and the "iapDataReceived" event come later through onProductDataResponse.
				PurchasingService.getProductData(productSkus);
				sentRequest = true;
			} catch (Exception e) {
				Log.v(CLASS_TAG, "exception in requestStoreProductInfo: " + e.toString(), e);
			}
		} else {
			Log.v(CLASS_TAG, "purchasing is not available");
		}
		return sentRequest;
	}

	public boolean areSubscriptionsSupported() {
		return false;
	}

	/**
	 * This returns "N/A" until a product data response has cached the SKU, and also when the
	 * lookup throws.
	 */
	public String getStoreProductPrice(String baseID) {
		String price = null;
		try {
			String id = m_skuBase + "." + baseID;
			price = g_localizedPriceMap.get(id);
		} catch (Exception e) {
			Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + e.toString());
			e.printStackTrace();
		}
		if (price != null) {
			return price;
		} else {
			return "N/A";
		}
	}
	
	public String getStoreProductPriceCurrencyCode(String baseID) {
		// The Amazon backend keeps no currency code, so null stands for "unknown".
		return null;
	}
	
	public int getStoreProductPriceAmountMicros(String baseID) {
		// -1 stands for "unknown", since the amount in micros is never read from the product data.
		return -1;
	}
	
	public boolean purchaseStoreProduct(String baseID) {
		boolean result = false;
		if ((m_activity != null) && (m_purchasingListener != null)) {
			try {
				String id = m_skuBase + "." + baseID;
				Log.v(CLASS_TAG, "begin purchase request for " + id);
				// The outcome is reported later by onPurchaseResponse, so true means only that the
				// request was started.
				PurchasingService.purchase(id);
				result = true;
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception in purchaseStoreProduct: " + e.toString(), e);
			}
		} else {
			Log.v(CLASS_TAG, "purchasing is not available");
		}
		return result;
	}
	
	public boolean subscribeToStoreProduct(String productID) {
		return false;
	}
	
	/**
	 * Runs on the service's callbacks and shares the outer object's price map, SKU base and
	 * activity.
	 */
	class AmazonPurchasingListener implements PurchasingListener {

	    @Override
	    public void onProductDataResponse(ProductDataResponse response) {
	        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
	    		try {
					final Map<String, Product> productData = response.getProductData();
		            
		            Log.v(CLASS_TAG, "product data response received");
					for (Map.Entry<String, Product> productEntry : productData.entrySet()) {
		            	String sku = productEntry.getValue().getSku();
		            	String price = productEntry.getValue().getPrice();
		            	Log.v(CLASS_TAG, "product data request successful for " + sku + ", price is " + price);
		            	// Every returned SKU is cached, but an event is sent only for SKUs under
		            	// the package prefix. For example, "<package>.gold" produces an
		            	// "iapDataReceived" event with "gold".
		            	g_localizedPriceMap.put(sku, price);
		            	String skuBasePrefix = m_skuBase + ".";
		            	if (sku.startsWith(skuBasePrefix)) {
		            		m_activity.enqueueUserEvent("iapDataReceived", sku.substring(skuBasePrefix.length()));
		            	}
		            }
		        } catch (Exception e) {
					Log.e(CLASS_TAG, "exception processing item data response: " + e.toString());
					e.printStackTrace();
				}	        } else {
	    		Log.v(CLASS_TAG, "product data request failed, response.getRequestStatus() = " + response.getRequestStatus());
	    		// The error event carries an empty string because it is not tied to any single
	    		// product.
	    		m_activity.enqueueUserEvent("iapDataError", "");
	        }
	    }
	    @Override
	    public void onUserDataResponse(final UserDataResponse response) {
	    }
	    
	    @Override
	    public void onPurchaseResponse(final PurchaseResponse response) {
	        // ALREADY_PURCHASED counts as success, so the game receives "iapPurchaseSuccessful"
	        // again for an item the user already owns.
	        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL ||
	    	    response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
	    		Log.v("devicePurchase", "successful purchase response received");
	    		try {
					String sku = response.getReceipt().getSku();
					Log.v(CLASS_TAG, "purchase successful for " + sku);
					
					// The purchase was processed successfully.  Deliver the product to the user.
					String skuBasePrefix = m_skuBase + ".";
					// A SKU outside the package prefix produces no event, neither success nor
					// failure.
					if (sku.startsWith(skuBasePrefix)) {
						String productID = sku.substring(skuBasePrefix.length());
						m_activity.enqueueUserEvent("iapPurchaseSuccessful", productID);
					}
		        } catch (Exception e) {
					Log.e(CLASS_TAG, "exception processing successful purchase response: " + e.toString());
					e.printStackTrace();
				}
	        } else {
	    		Log.v(CLASS_TAG, "purchase failed, response.getRequestStatus() = " + response.getRequestStatus());
	        	m_activity.enqueueUserEvent("iapPurchaseFailed", "");
	        }
	    }
	    
	    @Override
	    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
	        // Process receipts
	        
	        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
		        for (final Receipt receipt : response.getReceipts()) {
		    		// Each receipt has its own try, so one bad receipt does not stop processing of
		    		// the rest.
		    		try {
		                // Entitled items are reported as restored. Consumables are confirmed as
		                // fulfilled, so the service stops returning them, and the game gets no
		                // event for them here. Other product types are skipped.
		                if (receipt.getProductType() == ProductType.ENTITLED) {
		                	String sku = receipt.getSku();
		                	Log.v(CLASS_TAG, "product " + sku + " already entitled");
		    				String skuBasePrefix = m_skuBase + ".";
		    				if (sku.startsWith(skuBasePrefix)) {
		    					m_activity.enqueueUserEvent("iapPurchaseRestored", sku.substring(skuBasePrefix.length()));
		    				}
		                } else if (receipt.getProductType() == ProductType.CONSUMABLE) {
		                	String sku = receipt.getSku();
		    				String skuBasePrefix = m_skuBase + ".";
		    				if (sku.startsWith(skuBasePrefix)) {
				            	Log.v(CLASS_TAG, "consume " + sku);		        		
				                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				            }
		                }
		    		} catch (Exception e) {
						Log.e(CLASS_TAG, "exception processing purchase updates response: " + e.toString());
						e.printStackTrace();
					}
		        }
		 
		        // The results arrive in pages. Asking again brings the next page back into this
		        // method, until hasMore is false.
		        if (response.hasMore()) {
		            PurchasingService.getPurchaseUpdates(false);
		        }
	        } else {
	        	// A failed update is only logged, and no event reaches the game.
	        	Log.v(CLASS_TAG, "products update failed, response.getRequestStatus() = " + response.getRequestStatus());
	        }
	    }
	}
}
