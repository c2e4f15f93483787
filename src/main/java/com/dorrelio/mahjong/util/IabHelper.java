/*
 * Wraps the billing service's binder calls behind asynchronous methods with listeners. startSetup
 * must connect first: it stores the service binder and whether subscriptions are supported, and
 * the query, purchase and consume calls all read these. A query walks both item types page by page
 * into one Inventory and keeps only purchases whose signature verifies. A purchase takes two
 * steps: launchFlow remembers the request code, item type and listener, and the host activity
 * passes the buy screen's answer to handleActivityResult. Outcomes are IabResult codes, either the
 * service's own or this helper's negative codes.
 */
package com.dorrelio.mahjong.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dorrelio.grumpy.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3), which it binds to by intent.
 * Queries and consumption run on a worker thread; every listener is called on the main thread,
 * except the purchase listener, which handleActivityResult calls on its own thread. A purchase
 * counts only once its signature is verified against the public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    /**
     * Item type strings sent to the service; purchases and SKU details are queried once per type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Most SKUs the service describes in one call.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    // response codes of the billing service
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    /**
     * The helper also uses this code itself when nothing is bound or connected, or when
     * subscriptions are unsupported.
     */
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // codes for failures of this helper's own
    static final int ERROR_REMOTE_EXCEPTION = -1001;
    /**
     * Covers malformed service replies and unreadable JSON, and also a consume request for a
     * purchase that is not an in-app item.
     */
    static final int ERROR_BAD_RESPONSE = -1002;
    /**
     * Used only in handleActivityResult: the purchase data or signature is missing, or the
     * signature does not verify.
     */
    static final int ERROR_VERIFICATION_FAILED = -1003;

    /**
     * startSetup calls this directly when nothing binds; otherwise the connection callback calls
     * it each time the service connects.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Receives the inventory even on failure, holding whatever was read before the failing call.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * purchase is null unless the result is a success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Arguments come purchase first, then result, the reverse of the purchase listener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Application context taken in the constructor; binding, unbinding and package-name lookups
     * all go through it.
     */
    private final Context m_context;
    /**
     * Base64 X.509 RSA key, decoded again on each verification, so a bad key makes every purchase
     * fail verification instead of failing the constructor.
     */
    private final String m_publicKey;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set and cleared by the connection callbacks and read by the worker threads; null before
     * connecting, after dispose, and after a disconnect.
     */
    private volatile IInAppBillingService m_service;
    /**
     * Non-null only while a bind is in effect, so dispose unbinds only what was bound.
     */
    private ServiceConnection m_connection;
    /**
     * Set by the setup check; it gates the subscription half of each query and
     * launchSubscriptionPurchaseFlow.
     */
    private volatile boolean m_subscriptionsSupported;

    // the purchase flow waiting for its activity result
    private int m_purchaseRequestCode;
    private String m_purchaseItemType;
    /**
     * Non-null marks a purchase flow as pending; a new launch replaces any earlier pending flow.
     */
    private OnIabPurchaseFinishedListener m_purchaseListener;

    /**
     * Nothing binds here; startSetup has to run before the other calls can reach the service.
     */
    public IabHelper(Context context, String base64PublicKey) {
        m_context = context.getApplicationContext();
        m_publicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service; where none binds, the listener is told at once of a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        m_connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null binder gives a null interface, which is reported as billing unavailable
                // below.
                m_service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    if (m_service == null) {
                        result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service did not answer.");
                    } else {
                        String packageName = m_context.getPackageName();
                        // Only the in-app check decides the setup result; the subscription check
                        // only sets the flag, so a device without subscriptions still sets up
                        // successfully.
                        int response = m_service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        m_subscriptionsSupported = m_service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
                        result = new IabResult(response, response == RESPONSE_OK ? "Setup successful." : "In-app billing is not supported.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls answer billing unavailable until the service connects again.
                m_service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind intent to the Play Store package.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // bindService is tried only when some service resolves the intent; otherwise bound
            // stays false and setup fails at once.
            if (!m_context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                bound = m_context.bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
            }
        } catch (SecurityException e) {
            // Handled like a failed bind.
            Log.e(TAG, "not allowed to bind to the billing service: " + e.toString());
        }
        // Clearing the connection keeps dispose from unbinding something that never bound; the
        // listener is then called on the caller's own thread.
        if (!bound) {
            m_connection = null;
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds and forgets the service and any pending purchase, so handleActivityResult then
     * returns false for that purchase's result.
     */
    public void dispose() {
        if (m_connection != null) {
            m_context.unbindService(m_connection);
        }
        m_connection = null;
        m_service = null;
        m_purchaseListener = null;
    }

    /**
     * Reads the purchases of both item types and, when asked, the details of the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so results of calls made together can arrive in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                // Remains the result when setup never connected.
                int response = RESPONSE_BILLING_UNAVAILABLE;
                try {
                    if (m_service != null) {
                        response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                        // Each stage runs only after the one before it succeeded; the first
                        // failing code becomes the result, and subscription stages are skipped
                        // when unsupported.
                        if (response == RESPONSE_OK && m_subscriptionsSupported) {
                            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                        }
                        // The same SKU list is sent for both item types, and only when details
                        // were asked for and a list was given.
                        if (response == RESPONSE_OK && querySkuDetails && skus != null) {
                            response = querySkuDetails(inventory, ITEM_TYPE_INAPP, skus);
                            if (response == RESPONSE_OK && m_subscriptionsSupported) {
                                response = querySkuDetails(inventory, ITEM_TYPE_SUBS, skus);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // Exceptions end the query with a helper code, and the listener still gets the
                    // partial inventory.
                    response = ERROR_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = ERROR_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == RESPONSE_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                m_mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads one item type's owned purchases page by page and returns the first non-OK code, or
     * ERROR_BAD_RESPONSE when the data and signature lists are missing or differ in length.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // A null token asks for the first page; paging stops once the returned token is null or
        // empty.
        String continuationToken = null;
        do {
            Bundle owned = m_service.getPurchases(API_VERSION, m_context.getPackageName(), itemType, continuationToken);
            int response = responseCode(owned);
            if (response != RESPONSE_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are paired by index, so their sizes must match.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return ERROR_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); ++i) {
                // A purchase that fails verification is logged and left out; the query does not
                // fail because of it.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, data.get(i)));
                } else {
                    Log.e(TAG, "purchase signature does not verify, purchase ignored");
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() != 0);
        return RESPONSE_OK;
    }

    /**
     * Sends the SKUs in batches of SKU_DETAILS_BATCH: with 45 SKUs, start takes 0, 20 and 40,
     * giving batches of 20, 20 and 5. An empty list makes no call and returns OK.
     */
    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // The sublist is copied into a new ArrayList because putStringArrayList takes an
            // ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = m_service.getSkuDetails(API_VERSION, m_context.getPackageName(), itemType, query);
            int response = responseCode(details);
            if (response != RESPONSE_OK) {
                return response;
            }
            // A missing DETAILS_LIST counts as a bad response; SKUs that the list does not
            // describe simply get no entry.
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                return ERROR_BAD_RESPONSE;
            }
            for (String json : list) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return RESPONSE_OK;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked before the service is touched; the flag stays false until setup has connected.
        if (!m_subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the service's buy screen; its answer comes back through handleActivityResult with
     * the same request code.
     */
    private void launchFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (m_service == null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "In-app billing is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, itemType, extraData);
            int response = responseCode(buyIntentBundle);
            // The intent is read even when the code is not OK: with code OK but no intent the
            // result is ERROR_BAD_RESPONSE, and a non-OK code is passed on unchanged.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (response != RESPONSE_OK || pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE, "Unable to buy item."), null);
                return;
            }
            // The pending state is stored before the buy screen starts, so the activity result
            // always finds it.
            m_purchaseRequestCode = requestCode;
            m_purchaseItemType = itemType;
            m_purchaseListener = listener;
            // The request code given here is the one handleActivityResult matches against.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Clears the stored listener so that a later activity result is not taken for this
            // failed launch.
            m_purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE_EXCEPTION, "Failed to start the purchase: " + e.toString()), null);
        }
    }

    /**
     * Returns false for a result that is not the pending purchase's; otherwise tells its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code, or no pending purchase, leaves the result to the caller.
        if (m_purchaseListener == null || requestCode != m_purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // Cleared before any listener call, so each flow is answered once and a flow launched from
        // inside the listener is not wiped.
        m_purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No data in the purchase result."), null);
            return true;
        }
        // A response code missing from the extras counts as OK.
        int response = responseCode(data.getExtras());
        // RESULT_OK with code OK is verified and reported as a purchase; RESULT_CANCELED with code
        // OK becomes USER_CANCELED; any other pair reports the service's code, so RESULT_OK with
        // code 5 gives 5.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature does not verify."), null);
                return true;
            }
            try {
                // Uses the item type remembered at launch.
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful."), new Purchase(m_purchaseItemType, purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Purchase data is not readable."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && response == RESPONSE_OK) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        }
        return true;
    }

    /**
     * Consumes one in-app purchase on a worker thread; a subscription is refused with
     * ERROR_BAD_RESPONSE and no service call.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    if (m_service == null) {
                        response = RESPONSE_BILLING_UNAVAILABLE;
                    } else if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                        response = ERROR_BAD_RESPONSE;
                    } else {
                        response = m_service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken());
                    }
                } catch (RemoteException e) {
                    response = ERROR_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == RESPONSE_OK ? "Consumed." : "Error consuming " + purchase.getSku());
                m_mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * The service sends its response code as an int or a long; a missing one means success.
     */
    private static int responseCode(Bundle bundle) {
        // A null bundle, such as an intent without extras, also counts as OK.
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) {
            return RESPONSE_OK;
        }
        // Any number type is narrowed to int, so a Long 0 gives 0; a value of any other type is a
        // bad response.
        return o instanceof Number ? ((Number) o).intValue() : ERROR_BAD_RESPONSE;
    }

    /**
     * Decodes the key, then checks the SHA1withRSA signature over the data's UTF-8 bytes; any
     * exception, including bad Base64 or a bad key, gives false.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "error verifying a purchase signature: " + e.toString());
            return false;
        }
    }
}
