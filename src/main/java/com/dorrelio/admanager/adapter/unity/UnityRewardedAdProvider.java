/*
 * Drives one Unity Ads rewarded placement, named by the rewarded_zone config key, and turns SDK
 * events for it into the base class's rewarded-ad lifecycle calls, including whether a reward is
 * granted. Events arrive through the core provider, which forwards all of them. Each handler acts
 * only when the id equals m_placement. Showing runs on the UI thread and announces a show request
 * before handing off to the SDK.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityRewardedAdProvider extends RewardedAdProvider {

    /**
     * Null until initialize finds rewarded_zone; while null, isRewardedAdLoaded returns false and
     * every callback is ignored.
     */
    private String m_placement;

    @Override public String getId() { return "unity"; }

    @Override public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());

        if (config.has("rewarded_zone")) {
            try {
                m_placement = config.getString("rewarded_zone");

                // Reported initialized immediately; actual fill is signalled later by
                // onUnityAdsPlacementStateChanged.
                onRewardedAdInitialized();
            }
            catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        }
        else
            logDebug("not initialized");
    }

    @Override public boolean isRewardedAdLoaded() {
        try {
            if (m_placement != null)
                return UnityAds.isReady(m_placement);
        }
        catch (Throwable e) {
        }
        // Reached when no placement is configured or the SDK query threw.
        return false;
    }

    @Override public void showRewardedAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");

                        // The show request is reported before UnityAds.show, so it precedes the
                        // start and finish callbacks that the show leads to.
                        onRewardedAdShowRequest();

                        UnityAds.show(activity, m_placement);
                    }
                    else {
                        logDebug("no ad available for '" + m_placement + "'");
                        // A placement that is not ready reports a failed show without any show
                        // request. If show itself throws, the catch below runs after the request
                        // has already been reported.
                        onRewardedAdFailedToShow();
                    }
                }
                catch (Throwable e) {
                    logError("error in showRewardedAd: " + e.toString(), e);
                    onRewardedAdFailedToShow();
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

                onRewardedAdOpened();
            }
        }
    }

    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsFinish: " + placementId + ", state: " + result.toString());

                // Only COMPLETED grants the reward; SKIPPED or ERROR finishes just close. The
                // grant comes before the close, so a completed view yields onRewardGranted and
                // then onRewardedAdClosed.
                if (UnityAds.FinishState.COMPLETED == result) onRewardGranted();
                onRewardedAdClosed();
            }
        }
    }

    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // Compares the message text, not a placement id, with m_placement and only logs.
        if (message != null && m_placement != null) {
            if (message.equals(m_placement))
                logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        }
    }

    public void onUnityAdsClick(String placementId) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsClick: " + placementId);

                onRewardedAdTapped();
            }
        }
    }

    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        if (placementId != null && m_placement != null) {
            if (placementId.equals(m_placement)) {
                logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldState + ", new: " + newState);

                // READY to WAITING reports consumed and then loading, and any other move into
                // WAITING reports only loading. READY reports loaded, and any other new state
                // counts as a failed load.
                if (newState == UnityAds.PlacementState.WAITING) {
                    if (oldState == UnityAds.PlacementState.READY)
                        onRewardedAdConsumed();
                    onRewardedAdLoading();
                }
                else {
                    if (newState == UnityAds.PlacementState.READY)
                        onRewardedAdLoaded();
                    else
                        onRewardedAdFailedToLoad();
                }
            }
        }
    }
}
