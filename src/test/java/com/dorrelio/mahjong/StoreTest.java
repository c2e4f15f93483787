/*
 * Tests in-app purchases through MainActivity's static calls, with each store value launched
 * without its key. Google reports no purchases yet claims subscriptions, refuses every request
 * with the price "N/A", and still logs purchases. Amazon counts as initialized but disabled and
 * logs nothing on purchase. A bare IabHelper with no billing service fails setup.
 */
package com.dorrelio.mahjong;

import com.dorrelio.AppHarness;
import com.dorrelio.mahjong.util.IabHelper;
import com.dorrelio.mahjong.util.IabResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In-app purchases through MainActivity's static calls. Neither store has its dgkey2 key, which
 * this project never makes, so each answers as its code does without it.
 */
public class StoreTest extends AppHarness {

    @Test
    public void googleStoreWithoutItsKeyRefusesEveryRequest() {
        launch("googleplay");
        assertFalse(MainActivity.areInAppPurchasesInitialized());
        assertFalse(MainActivity.hasInAppPurchases());
        assertTrue(MainActivity.hasInAppSubscriptions());
        assertFalse(MainActivity.requestInAppPurchaseInfo("coinpack1"));
        // "N/A" marks a known store that cannot answer, whereas a launch with no store returns "".
        assertEquals("N/A", MainActivity.getInAppPurchasePrice("coinpack1"));
        assertFalse(MainActivity.doInAppPurchase("removeads"));
        assertFalse(MainActivity.doInAppSubscription("vipclub"));
        MainActivity.logPurchase("coinpack1");
        // The purchase is logged with the price "USD 1.99", even though no price request
        // succeeded.
        assertTrue(logged("Grumpy", "purchased coinpack1 for USD 1.99"));
    }

    @Test
    public void amazonStoreWithoutItsKeyIsInitializedButNotEnabled() {
        launch("amazon");
        assertTrue(MainActivity.areInAppPurchasesInitialized());
        assertFalse(MainActivity.hasInAppPurchases());
        assertFalse(MainActivity.hasInAppSubscriptions());
        assertFalse(MainActivity.requestInAppPurchaseInfo("coinpack1"));
        assertEquals("N/A", MainActivity.getInAppPurchasePrice("coinpack1"));
        assertFalse(MainActivity.doInAppPurchase("removeads"));
        assertFalse(MainActivity.doInAppSubscription("vipclub"));
        MainActivity.logPurchase("coinpack1");
        // Amazon logs no purchase line at all, unlike Google.
        assertFalse(logged("Grumpy", "purchased"));
    }

    @Test
    public void billingSetupWithoutABillingServiceFails() {
        launch(null);
        final List<IabResult> results = new ArrayList<IabResult>();
        // The listener runs before startSetup returns, since the result is checked with no idle in
        // between.
        new IabHelper(activity, "unused").startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                results.add(result);
            }
        });
        assertEquals(1, results.size());
        assertTrue(results.get(0).isFailure());
        // Setup reports response code 3 as its failure.
        assertEquals(3, results.get(0).getResponse());
    }
}
