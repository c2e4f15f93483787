/*
 * Sets up the AdMob core: it registers an interstitial provider and a rewarded provider with the
 * ProviderManager. It starts the Mobile Ads SDK through AdmobCommon when the config names either
 * ad unit.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
// Core provider for AdMob.
//-----------------------------------------------------------------------------

public class AdmobCoreProvider extends CoreProvider {

    //-------------------------------------------------------------------------
    // Register sub providers.
    //-------------------------------------------------------------------------

    public void registerSubProviders() {
        // The two sub providers look for the same keys this core checks: interstitial_adunit and
        // rewarded_adunit respectively.
        ProviderManager.getInstance().registerProvider(new AdmobInterstitialProvider());
        ProviderManager.getInstance().registerProvider(new AdmobRewardedAdProvider());
    }

    //-------------------------------------------------------------------------
    // Initialize.
    //-------------------------------------------------------------------------

    public void initialize(Activity activity, JSONObject config)
    {
        logDebugSecret("initialize with: " + config.toString());

        // check for interstitial and rewarded ad unit ids.
        String interstitialAdUnit = null;
        String rewardedAdUnit = null;
        // Both reads share one try. A throw on the rewarded read keeps an interstitial unit that
        // was already read, while a throw on the first read skips the second and leaves both null.
        try {
            if(config.has("interstitial_adunit")) {
                interstitialAdUnit = config.getString("interstitial_adunit");
            }
            if(config.has("rewarded_adunit")) {
                rewardedAdUnit = config.getString("rewarded_adunit");
            }
        }
        catch (Throwable ex) {
        }

        //---------------------------------------------------------------------

        if(interstitialAdUnit != null || rewardedAdUnit != null) {
            AdmobCommon.initialize(activity);
        } else {
            logDebug("not initialized");
        }
    }

    //-------------------------------------------------------------------------
    // Description.
    //-------------------------------------------------------------------------

    public String getId() {
        return "admob";
    }

    //-------------------------------------------------------------------------
}
