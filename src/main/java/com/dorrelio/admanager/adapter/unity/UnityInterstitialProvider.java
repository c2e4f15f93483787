/*
 * Drives one Unity Ads interstitial placement, named by the interstitial_zone config key, and
 * turns SDK events for that placement into the base class's interstitial lifecycle calls. The core
 * provider forwards every SDK callback here. Each handler acts only when the incoming id equals
 * m_placement, so events for other placements, including the rewarded one, are ignored. Readiness
 * is queried from the SDK each time rather than cached, and showing runs on the UI thread.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityInterstitialProvider extends InterstitialProvider {

    /**
     * Null until initialize finds interstitial_zone; while null, isInterstitialLoaded returns
     * false and every callback is ignored.
     */
    private String m_placement;

    @Override public String getId() { return "unity"; }

    @Override public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());

        if (config.has("interstitial_zone")) {
            try {
                m_placement = config.getString("interstitial_zone");

                // Initialization is reported as soon as the placement name is stored; load
                // progress arrives later through placement state changes.
                onInterstitialInitialized();
            }
            catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        }
        else
            logDebug("not initialized");
    }

    @Override public boolean isInterstitialLoaded() {
        try {
            // Any exception from the SDK query is swallowed and reported as not loaded.
            if (m_placement != null)
                return UnityAds.isReady(m_placement);
        }
        catch (Throwable e) {
        }
        return false;
    }

    @Override public void showInterstitial(final Activity activity) {
        // Readiness is checked again inside the Runnable, on the UI thread; a placement that is
        // not ready and a thrown error both end in onInterstitialFailedToShow.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");
                        UnityAds.show(activity, m_placement);
                    }
                    else {
                        logDebug("no ad available for '" + m_placement + "'");
                        onInterstitialFailedToShow();
                    }
                }
                catch (Throwable e) {
                    logError("error in showInterstitial: " + e.toString(), e);
                    onInterstitialFailedToShow();
                }
            }
        });
    }

    public void onUnityAdsReady(String placementId) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement))
                logDebug("onUnityAdsReady: " + placementId);
        }
    }

    public void onUnityAdsStart(String placementId) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsStart: " + placementId);

                onInterstitialOpened();
            }
        }
    }

    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsFinish: " + placementId + ", state: " + result.toString());

                // Every finish state closes the interstitial the same way, whether completed,
                // skipped or errored.
                onInterstitialClosed();
            }
        }
    }

    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // Matches the message text, not a placement id, against m_placement and only logs; it
        // makes no lifecycle call.
        if (message != null && m_placement != null) {
            if (message.equals(m_placement))
                logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        }
    }

    public void onUnityAdsClick(String placementId) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsClick: " + placementId);

                onInterstitialTapped();
            }
        }
    }

    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldState + ", new: " + newState);

                // READY to WAITING reports consumed and then loading, and any other move into
                // WAITING reports only loading. READY reports loaded, and any other new state
                // reports failed-to-load. For example, NOT_AVAILABLE to READY yields
                // onInterstitialLoaded.
                if (newState == UnityAds.PlacementState.WAITING) {
                    if (oldState == UnityAds.PlacementState.READY)
                        onInterstitialConsumed();
                    onInterstitialLoading();
                }
                else {
                    if (newState == UnityAds.PlacementState.READY)
                        onInterstitialLoaded();
                    else
                        onInterstitialFailedToLoad();
                }
            }
        }
    }
}
