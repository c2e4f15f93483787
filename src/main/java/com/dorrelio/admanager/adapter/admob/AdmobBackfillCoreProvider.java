/*
 * Sets up AdMob backfill: it registers a single interstitial provider with the shared
 * ProviderManager. It starts the Mobile Ads SDK through AdmobCommon only when the config has an
 * interstitial_adunit value.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
// Core provider for AdMob backfill.
//-----------------------------------------------------------------------------

public class AdmobBackfillCoreProvider extends CoreProvider {

    //-------------------------------------------------------------------------
    // Register sub providers.
    //-------------------------------------------------------------------------

    public void registerSubProviders() {
        // Each call registers a new provider instance; this core and that provider both report the
        // id admob_backfill.
        ProviderManager.getInstance().registerProvider(new AdmobBackfillInterstitialProvider());
    }

    //-------------------------------------------------------------------------
    // Initialize.
    //-------------------------------------------------------------------------

    public void initialize(Activity activity, JSONObject config)
    {
        logDebugSecret("initialize with: " + config.toString());

        // check for interstitial ad unit id.
        String interstitialAdUnit = null;
        // A failed read is swallowed and leaves the unit null, so initialize ends at the
        // not-initialized log instead of throwing.
        try {
            if(config.has("interstitial_adunit")) {
                interstitialAdUnit = config.getString("interstitial_adunit");
            }
        }
        catch (Throwable ex) {
        }

        //---------------------------------------------------------------------

        if(interstitialAdUnit != null) {
            // AdmobCommon starts the SDK only once, so this call does nothing more when the
            // regular AdMob core has already run.
            AdmobCommon.initialize(activity);
        } else {
            logDebug("not initialized");
        }
    }

    //-------------------------------------------------------------------------
    // Description.
    //-------------------------------------------------------------------------

    public String getId() {
        return "admob_backfill";
    }

    //-------------------------------------------------------------------------
}
