/*
 * Connects the game's store calls to Google Play in-app billing through IabHelper. The constructor
 * reads and unscrambles a public key from the app's manifest metadata and, when one is found,
 * starts asynchronous billing setup whose listener sets the initialized and available flags.
 * Product info requests go into a queue, and only the first one triggers an inventory query; when
 * that query's listener has filled the price, currency and micros maps, the queued requests are
 * answered as events on the activity. Purchases and subscriptions are launched on the UI thread,
 * their results and restored items are reported through enqueueUserEvent, and coin packs are
 * consumed.
 */
package com.dorrelio.mahjong;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrelio.grumpy.Log;
import com.dorrelio.mahjong.util.IabHelper;
import com.dorrelio.mahjong.util.IabResult;
import com.dorrelio.mahjong.util.Inventory;
import com.dorrelio.mahjong.util.Purchase;
import com.dorrelio.mahjong.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AndroidStoreGoogle extends AndroidStore {
	private final static String CLASS_TAG = "Grumpy.Google";

	/**
	 * Static and set only by the constructor; isEnabled also requires it to be non-empty.
	 */
	private static String m_base64EncodedPublicKey;
	/**
	 * Prefix of every SKU, as base + "." + product name; with this default, "removeads" becomes
	 * "com.testing.removeads". It is replaced by the package name only when a key was found.
	 */
	private static String m_skuBase = "com.testing";
	/**
	 * Products queried in the inventory and checked for restore; names starting with "coinpack"
	 * are consumed after purchase or restore, and the rest stay owned.
	 */
	private final static String [] m_productName =
		{ "removeads", "coinpack1", "coinpack2", "coinpack3", "coinpack4", "doublerewards", "vipclub" };

	private MainActivity m_activity = null;

    /**
     * Written by the setup listener and read by callers, hence volatile; it becomes true after
     * setup finishes, whether it succeeded or failed.
     */
    private volatile boolean m_iabInitialized = false;
    /**
     * True only after successful setup; the request and purchase methods refuse to run without it.
     */
    private volatile boolean m_iabAvailable = false;

    // The helper object
    private IabHelper m_iabHelper = null;

    /**
     * 0 means no inventory query yet, 1 a query in flight, 2 the query failed and 3 it succeeded;
     * the request path and the inventory listener change it under the helper's lock.
     */
    private volatile int m_iabInventoryRefreshState = 0;
    /**
     * Full SKUs waiting for an answer; they are added and drained only while the m_iabHelper lock
     * is held.
     */
    private List<String> m_productInfoRequestList = new ArrayList<String>();
    /**
     * Keyed by full SKU and filled by the inventory listener; the three maps share the same keys.
     */
    private Map<String, String> g_localizedPriceMap = new HashMap<String, String>();
    private Map<String, String> g_currencyCodeMap = new HashMap<String, String>();
    private Map<String, Integer> g_currencyAmount = new HashMap<String, Integer>();

    public AndroidStoreGoogle(MainActivity activity) {
        super(activity);
        m_activity = activity;
		String s = null;
		try {
			// Any failure, such as a missing metadata bundle, is swallowed here and leaves s null,
			// so billing is not set up.
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
			s = appInfo.metaData.getString("dgkey2");
		} catch (Exception e) {}
		if(s!=null) {
			// the stored key has its letters mirrored and case-swapped; undo that
			byte [] b = s.getBytes();
			for(int i=0;i<b.length;++i) {
				// Maps 'A' to 'z', 'C' to 'x' and 'b' to 'Y'; digits, '+', '/' and '=' pass
				// through, and applying the step twice restores the input.
				if(b[i]>='A' && b[i]<='Z') b[i] = (byte)('z' - (b[i] - 'A'));
				else if(b[i]>='a' && b[i]<='z') b[i] = (byte)('Z' - (b[i] - 'a'));
			}
			try {
				// If the charset name is rejected, the key becomes null and the block below is
				// skipped.
				m_base64EncodedPublicKey = new String(b, "ISO_8859_1");
			} catch(Exception e) {
				m_base64EncodedPublicKey = null;
			}
		}

		// With no key, no helper is created and both flags stay false, so isInitialized and
		// isEnabled both return false.
		if(m_base64EncodedPublicKey!=null && m_base64EncodedPublicKey.length()!=0) {
            m_skuBase = m_activity.getPackageName();
			Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
			try {
				// create the helper, passing it our context and the public key to verify signatures with
	            m_iabHelper = new IabHelper(m_activity, m_base64EncodedPublicKey);
	            if(m_iabHelper!=null) {
		            // start setup. This is asynchronous and the specified listener
		            // will be called once setup completes.
		            m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		                public void onIabSetupFinished(IabResult result) {
		                    // Either branch marks setup as finished so that callers polling
		                    // isInitialized stop waiting; only success enables purchasing.
		                    if (result.isSuccess()) {
			                    Log.v(CLASS_TAG, "Google in-app billing initialized successfully");
			                    m_iabAvailable = true;
			                    m_iabInitialized = true;
		                    } else {
			                    Log.e(CLASS_TAG, "Error initializing Google in-app billing: " + result.getMessage());
			                    m_iabAvailable = false;
			                    m_iabInitialized = true;
		                    }
		                }
		            });
	            }
			} catch(Exception e) {
				Log.e(CLASS_TAG, "exception while initializing purchases: " + e.toString());
				e.printStackTrace();
			} catch(Error e) {
				Log.e(CLASS_TAG, "error while initializing purchases: " + e.toString());
				e.printStackTrace();
			}
		}
	}

    public void onPause() {}
    public void onStop() {}
    public void onResume() {}
    public void onStart() {}

	/**
	 * Nulling the helper makes the guards in the request and purchase methods return false after
	 * teardown.
	 */
	public void onDestroy() {
		if (m_iabHelper != null) m_iabHelper.dispose();
		m_iabHelper = null;
		m_activity = null;
	}

	/**
	 * Returns true when the helper claimed the result; false leaves it to the caller.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if(m_iabHelper != null)
			return m_iabHelper.handleActivityResult(requestCode, resultCode, data);
		return false;
	}

	public boolean areSubscriptionsSupported() {
		return true;
	}
	
	public boolean isInitialized() {
		return m_iabInitialized;
	}
	public boolean isEnabled() {
		if(!m_iabAvailable || m_iabHelper==null) return false;
		if(m_base64EncodedPublicKey!=null && m_base64EncodedPublicKey.length()!=0) return true;
		return false;
	}
	public Integer needProductInfoBeforePurchase() {
		return 0;
	}

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_onGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Holding the helper's lock keeps the state change and the queue drain atomic with respect
        // to requestStoreProductInfo adding SKUs.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			synchronized(m_iabHelper) {
                Log.v(CLASS_TAG, "product information result: " + result);
        		if(result.isFailure()) {
	                Log.v(CLASS_TAG, "request for product inventory failed");
                    m_iabInventoryRefreshState = 2;
                }
        		else {
	        		try {
	        			Map<String, SkuDetails> map = inventory.getSkuMap();
		                Log.v(CLASS_TAG, "inventory received");
	                    Set<Map.Entry<String, SkuDetails>> set = map.entrySet();
	                    for(Map.Entry<String, SkuDetails> me : set) {
	                        String sku = me.getValue().getSku();
	                        String price = me.getValue().getPrice();
	                        String currencyCode = me.getValue().getPriceCurrencyCode();
	                        // Price times one million; a price of 1.99 gives 1990000.
	                        int micros = me.getValue().getPriceAmountMicros();
	                        Log.v(CLASS_TAG, "received data for " + sku + ", price is " + price + ", currency code " + currencyCode + ", micros " + micros);
	                        g_localizedPriceMap.put(sku, price);
	                        g_currencyCodeMap.put(sku, currencyCode);
	                        g_currencyAmount.put(sku, new Integer(micros));
	                    }
		                Log.v(CLASS_TAG, "inventory processed");
	                    // State becomes 3 before the restore loop, but an exception thrown in that
	                    // loop resets it to 2 even though the maps are already filled.
	                    m_iabInventoryRefreshState = 3;
	
	                    // report owned products as restored and consume any coin packs among them
	                    for(int i=0; i<m_productName.length; ++i) {
	                        String itemSku = m_skuBase + "." + m_productName[i];
	                        if(inventory.hasPurchase(itemSku)) {
	                            m_activity.enqueueUserEvent("iapPurchaseRestored", m_productName[i]);
	                            // Coin packs are consumed; other owned products are reported as
	                            // restored again on every successful inventory query.
	                            if(m_productName[i].startsWith("coinpack")) {
	    							Log.v(CLASS_TAG, "consume: " + m_productName[i]);
	    							m_iabHelper.consumeAsync(inventory.getPurchase(itemSku), m_purchaseConsumedListener);
	                            }
	                        }
	                    }
	        		} catch (Exception e) {
		                Log.v(CLASS_TAG, "exception processing inventory response: " + e.toString());
		                e.printStackTrace();
	                    m_iabInventoryRefreshState = 2;
	        		}
        		}
                // Posted on both success and failure so that requests queued while the state was 1
                // get an answer; executeProductInfoRequests decides between data and error from
                // the state.
                if(m_activity!=null) {
	    			m_activity.runOnUiThread(new Runnable() {
	    			    public void run() {
	    			        executeProductInfoRequests();
	    			    }
	    			});
                }
			}
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.v(CLASS_TAG, "Purchase result: " + result + ", purchase: " + purchase);
            // Failures produce one event, either iapAlreadyOwned or iapPurchaseFailed, posted to
            // the UI thread.
            if (result.isFailure()) {
				// response code 7: item already owned
				if(result.getResponse() == 7) {
	                Log.v(CLASS_TAG, "product already owned");
	                if(m_activity!=null) {
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
			                    Log.v(CLASS_TAG, "report purchase as already owned");
			                    m_activity.enqueueUserEvent("iapAlreadyOwned", "");
							}
						});
	                }
				} else {
	                Log.v(CLASS_TAG, "purchasing failure");
	                if(m_activity!=null) {
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
			                    Log.v(CLASS_TAG, "report purchase failure");
			                    m_activity.enqueueUserEvent("iapPurchaseFailed", "");
							}
						});
	                }
				}
            } else {
    			Log.v(CLASS_TAG, "successful purchase response received");
    			try {
    				String sku = purchase.getSku();
    		        Log.v(CLASS_TAG, "purchase successful for " + sku);
    		        
    		        String base = m_skuBase + ".";
    		        // For example, "com.testing.coinpack1" gives product "coinpack1"; a SKU
    		        // without this prefix produces no event and is not consumed.
    		        if(sku.startsWith(base)) {
    		        	String product = sku.substring(base.length());
    					m_activity.enqueueUserEvent("iapPurchaseSuccessful", product);
                        if(product.startsWith("coinpack")) {
	    					Log.v(CLASS_TAG, "consume: " + sku);
	    					// Consumption happens after the success event is queued, so the player
	    					// is credited even if consuming later fails.
	    					m_iabHelper.consumeAsync(purchase, m_purchaseConsumedListener);
                        }
    		        }
    			} catch (Exception e) {
    				Log.v(CLASS_TAG, "exception processing successful purchase response: " + e.toString());
    		        e.printStackTrace();
	                if(m_activity!=null) {
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
			                    Log.v(CLASS_TAG, "report purchase failure");
			                    m_activity.enqueueUserEvent("iapPurchaseFailed", "");
							}
						});
	                }
    		    }
            }
        }
    };

    // Callback when a product has been fully consumed
    IabHelper.OnConsumeFinishedListener m_purchaseConsumedListener =
        new IabHelper.OnConsumeFinishedListener() {
            // The consume result is not inspected; only the SKU is logged.
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.v(CLASS_TAG, "purchase consumed: " + purchase.getSku());
            }
        };

	/**
	 * Returns true once the SKU is queued; the real answer arrives later as iapDataReceived or
	 * iapDataError.
	 */
	public boolean requestStoreProductInfo(String product) {
	    // retrieve information about the product
		if(!m_iabAvailable || m_activity==null || m_iabHelper==null) {
			Log.v(CLASS_TAG, "purchasing is not available");
			return false;
		}
		synchronized(m_iabHelper) {
	    	try {
		    	String sku = m_skuBase + "." + product;
	    		Log.d(CLASS_TAG, "requestInAppPurchaseInfo: " + sku);
	    		m_productInfoRequestList.add(sku);

	    		// At state 2 or 3 the inventory outcome is already known, so the queue is drained
	    		// immediately, still inside the lock.
	    		if(m_iabInventoryRefreshState>=2) {
	    			// we already know the result of attempting to get the inventory,
	    			// so execute any queued product information requests
	    	        executeProductInfoRequests();
	        	} else if(m_iabInventoryRefreshState==0) {
	        		// change state so that we don't issue more than one request for product information
	        		m_iabInventoryRefreshState = 1;
	        		// send a request to retrieve the information on our products
	    			m_activity.runOnUiThread(new Runnable() {
	    			    public void run() {
	    					List<String> list = new ArrayList<String>();
	    					for(int i=0; i<m_productName.length; ++i)
	    						list.add(m_skuBase + "." + m_productName[i]);
	    					// The true flag asks for SKU details for the listed products along
	    					// with owned purchases, and this fills the price maps.
	    					m_iabHelper.queryInventoryAsync(true, list, m_onGotInventoryListener);
    		                Log.v(CLASS_TAG, "begin inventory refresh request");
	    			    }
	    			});
	        	}
	    	} catch (Exception e) {
	    		Log.e(CLASS_TAG, "exception in requestStoreProductInfo: " + e.toString(), e);
	    		return false;
	    	}
	        return true;
		}
	}

	/**
	 * Returns true when the flow has been posted, not when the purchase completes; the outcome
	 * arrives through m_onPurchaseFinishedListener.
	 */
	public boolean purchaseStoreProduct(String product) {
		if(!m_iabAvailable || m_activity==null || m_iabHelper==null) {
			Log.v(CLASS_TAG, "purchasing is not available");
			return false;
		}
		try {
			final String curSku = m_skuBase + "." + product;
			m_activity.runOnUiThread(new Runnable() {
			    public void run() {
					Log.v(CLASS_TAG, "begin purchase request for " + curSku);
                    try {
					    // Request code 10001 is shared with subscriptions; the result comes back
					    // through onActivityResult to the helper.
					    m_iabHelper.launchPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
                    } catch(Exception e) {
                        Log.e(CLASS_TAG, "exception launching purchase flow: " + e.toString(), e);
                        m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                    }
			    }
			});
		} catch (Exception e) {
    		Log.e(CLASS_TAG, "exception in purchaseStoreProduct: " + e.toString(), e);
    		return false;
    	}
		return true;
	}

	public boolean subscribeToStoreProduct(String product) {
		if(!m_iabAvailable || m_activity==null || m_iabHelper==null) {
			Log.v(CLASS_TAG, "purchasing is not available");
			return false;
		}
		try {
			final String curSku = m_skuBase + "." + product;
			m_activity.runOnUiThread(new Runnable() {
			    public void run() {
					Log.v(CLASS_TAG, "begin subscription request for " + curSku);
                    try {
					    // Uses the same purchase listener as one-off products, so subscription
					    // results raise the same events and SKUs starting with "coinpack" would be
					    // consumed.
					    m_iabHelper.launchSubscriptionPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
                    } catch(Exception e) {
                        Log.e(CLASS_TAG, "exception launching subscription flow: " + e.toString(), e);
                        m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                    }
			    }
			});
		} catch (Exception e) {
    		Log.e(CLASS_TAG, "exception in subscribeToStoreProduct: " + e.toString(), e);
    		return false;
    	}
	    return true;
	}

	/**
	 * Called with the lock held or from the posted UI runnable. In state 2 it raises a single
	 * iapDataError and keeps the queued SKUs.
	 */
	void executeProductInfoRequests() {
		synchronized(m_iabHelper) {
	    	if(m_iabInventoryRefreshState==2) {
			    m_activity.enqueueUserEvent("iapDataError", "");
	    	} else {
		        for(String sku : m_productInfoRequestList) {
		            String info = null;
		            try {
		            	info = g_localizedPriceMap.get(sku);
		            } catch(Exception e) {}
		            // Each queued SKU produces one event: if "removeads" has a price and
		            // "coinpack1" does not, this gives iapDataReceived "removeads" and then
		            // iapDataError "".
		            if(info!=null) {
		                Log.v(CLASS_TAG, "report information for product " + sku);
		                String base = m_skuBase + ".";
		        		if(sku.startsWith(base))
		        			m_activity.enqueueUserEvent("iapDataReceived", sku.substring(base.length()));
		            } else {
		                Log.v(CLASS_TAG, "missing information for product " + sku);
			    		m_activity.enqueueUserEvent("iapDataError", "");
		            }
		        }
		        // Cleared only on the success path, so a later request at state 3 answers only
		        // newly queued SKUs.
		        m_productInfoRequestList.clear();
	        }
        }
	}

	public String getStoreProductPrice(String product) {
	    // look for it in the in-app purchase dictionary
		String localizedPrice = "N/A";
	    try {
	        String sku = m_skuBase + "." + product;
	        String s = g_localizedPriceMap.get(sku);
	        if(s != null)
	        	localizedPrice = s;
	        else
		        Log.d(CLASS_TAG, "unknown sku: " + product);
	    } catch(Exception e) {
	    	Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + e.toString());
		    e.printStackTrace();
	    }
	    return localizedPrice;
	}

	public String getStoreProductPriceCurrencyCode(String product) {
		// Falls back to "USD" when no currency is stored for the SKU, such as before inventory
		// arrives.
		String currencyCode = "USD";
	    // look for it in the in-app purchase dictionary
	    try {
	        String sku = m_skuBase + "." + product;
	        String s = g_currencyCodeMap.get(sku);
	        if(s != null)
	        	currencyCode = s;
	    } catch(Exception e) {
	    	Log.e(CLASS_TAG, "exception in getStoreProductPriceCurrencyCode: " + e.toString());
		    e.printStackTrace();
	    }
	    return currencyCode;
	}

	public int getStoreProductPriceAmountMicros(String product) {
		int micros = 1990000;	// default to $1.99
	    try {
	        // The same SKU key as the other maps; with no entry, the default micros value is
	        // returned.
	        String sku = m_skuBase + "." + product;
	        Integer m = g_currencyAmount.get(sku);
	        if(m != null)
	        	micros = m.intValue();
	    } catch(Exception e) {
	    	Log.e(CLASS_TAG, "exception in getStoreProductPriceAmountMicros: " + e.toString());
		    e.printStackTrace();
	    }
	    return micros;
	}
}
