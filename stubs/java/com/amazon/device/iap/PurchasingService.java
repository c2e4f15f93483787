/*
 * Stand-in for Amazon's in-app purchasing service (a billing service; the served SDK lacks
 * IS_SANDBOX_MODE), with the members AndroidStoreAmazon calls. It answers as a store where
 * nothing is paid, through the registered listener on the main thread: product data and
 * purchases fail, purchase updates succeed with no receipts.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener s_listener;

    public static void registerListener(Context context, PurchasingListener listener) {
        s_listener = listener;
    }

    private static void post(Runnable answer) {
        if (s_listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }

    public static void getUserData() {
        post(new Runnable() {
            public void run() {
                s_listener.onUserDataResponse(new UserDataResponse());
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        post(new Runnable() {
            public void run() {
                s_listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, new HashMap<>()));
            }
        });
    }

    public static void purchase(String sku) {
        post(new Runnable() {
            public void run() {
                s_listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        post(new Runnable() {
            public void run() {
                s_listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false));
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
