/*
 * Bridges the Unity Ads SDK into the provider framework. registerSubProviders creates one
 * interstitial and one rewarded provider and registers each with the shared ProviderManager.
 * initialize starts the SDK with the configured app id and this object as its listener. Each SDK
 * callback is then logged and forwarded unchanged to both sub-providers, which filter by their own
 * placement. registerSubProviders must run before any callback arrives, because the forwarding
 * methods dereference both fields. Consent is written as SDK metadata: at startup only when it is
 * granted, and later through setUserConsent.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

import org.json.JSONObject;

public class UnityCoreProvider extends CoreProvider implements IUnityAdsExtendedListener {

    /**
     * Set once an app id is read in initialize and never cleared; setUserConsent ignores calls
     * until it is true.
     */
    private boolean m_initialized;
    /**
     * Null until registerSubProviders runs; every listener callback below forwards to this field
     * and the next.
     */
    private UnityInterstitialProvider m_interstitialProvider;
    private UnityRewardedAdProvider m_rewardedAdProvider;

    @Override public String getId() { return "unity"; }

    @Override public void registerSubProviders() {
        m_interstitialProvider = new UnityInterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);

        m_rewardedAdProvider = new UnityRewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }

    @Override public void initialize(final Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());

        // Without an app_id key the SDK is never started, m_initialized stays false, and later
        // consent changes are dropped.
        if (config.has("app_id")) {
            try {
                String appId = config.getString("app_id"); // gameId
                if (appId != null) {
                    // The flag is set before the SDK call, so it remains true even if
                    // UnityAds.initialize throws into the catch below.
                    m_initialized = true;

                    // Consent metadata is committed before initialization; when consent is false
                    // nothing is written here.
                    if (ProviderManager.getInstance().getUserConsent()) {
                        MetaData metaData = new MetaData(activity);
                        metaData.set("gdpr.consent", true);
                        metaData.commit();
                    }

                    // Passing this registers the core provider as the SDK listener, so every SDK
                    // event arrives through the methods below.
                    UnityAds.initialize(activity, appId, this);
                }
            }
            catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        }
        else
            logDebug("not initialized");
    }

    @Override public void onUnityAdsReady(String placementId) {
        logDebug("onUnityAdsReady: " + placementId);

        m_interstitialProvider.onUnityAdsReady(placementId);
        m_rewardedAdProvider.onUnityAdsReady(placementId);
    }

    @Override public void onUnityAdsStart(String placementId) {
        logDebug("onUnityAdsStart: " + placementId);

        m_interstitialProvider.onUnityAdsStart(placementId);
        m_rewardedAdProvider.onUnityAdsStart(placementId);
    }

    @Override public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        logDebug("onUnityAdsFinish: " + placementId + ", state: " + result.toString());

        m_interstitialProvider.onUnityAdsFinish(placementId, result);
        m_rewardedAdProvider.onUnityAdsFinish(placementId, result);
    }

    @Override public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        logDebug("onUnityAdsError: " + message + ", error: " + error.toString());

        m_interstitialProvider.onUnityAdsError(error, message);
        m_rewardedAdProvider.onUnityAdsError(error, message);
    }

    // Implementing IUnityAdsExtendedListener

    @Override public void onUnityAdsClick(String placementId) {
        logDebug("onUnityAdsClick: " + placementId);

        m_interstitialProvider.onUnityAdsClick(placementId);
        m_rewardedAdProvider.onUnityAdsClick(placementId);
    }

    @Override public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldState + ", new: " + newState);

        m_interstitialProvider.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
        m_rewardedAdProvider.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
    }

    /**
     * Unlike initialize, this writes the given value even when it is false, so a withdrawal is
     * recorded; before an app id has been read it does nothing.
     */
    @Override public void setUserConsent(Activity activity, boolean consent) {
        try {
            if (m_initialized) {
                MetaData metaData = new MetaData(activity);
                metaData.set("gdpr.consent", consent);
                metaData.commit();
            }
        }
        catch (Throwable e) {
            logError("error in setUserConsent: " + e.toString(), e);
        }
    }
}
