/*
 * Base for rewarded ad providers, mirroring the interstitial base with its own static placement
 * map, so rewarded and interstitial readiness are tracked apart. Subclasses report SDK events
 * through the onRewardedAd* hooks, and onRewardedAdInitialized must come first to start fetching
 * and watching the network. Per show, the expected order is onRewardedAdShowRequest, then possibly
 * onRewardGranted, then onRewardedAdClosed, which reports whether a reward was granted. Closing
 * the ad or failing to show it starts a new fetch.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.network.NetworkMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RewardedAdProvider extends Provider {
    /**
     * Maps placement id to the ids of the providers whose rewarded ad is loaded; static, and
     * separate from the interstitial map.
     */
    private static final Map<String,Set<String>> m_readyProviders = new HashMap<>();

    private boolean m_isInitialized;
    private boolean m_isLoaded;
    private boolean m_isStateKnown;
    /**
     * Set by onRewardGranted and read by onRewardedAdClosed for the wasRewarded argument.
     */
    private boolean m_rewardGranted;

    @Override
    public String getType() {
        return "rewarded";
    }

    public void onRewardedAdInitialized() {
        // first fetch of the ad
        m_isInitialized = true;
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                // A refetch needs initialization done, the last load settled, and no ad held, so
                // reconnecting mid-load doesn't start a duplicate fetch.
                if (m_isInitialized && m_isStateKnown && !isRewardedAdLoaded()) {
                    fetchAd();
                }
            }
        });
        fetchAd();
    }

    public void fetchAd() {
        // override in subclasses
    }

    public void onRewardedAdLoading() {
        m_isStateKnown = false;
    }

    public boolean isRewardedAdLoaded() {
        return m_isLoaded;
    }

    public void onRewardedAdLoaded() {
        try {
            m_isStateKnown = true;
            m_isLoaded = true;
            logDebug("onRewardedAdLoaded");
            String providerId = getId();
            // The "rewarded" type string must match how ProviderManager files rewarded placements;
            // it also equals getType.
            List<String> placementIds = ProviderManager.getInstance().getPlacementsForTypeAndProviderId("rewarded", providerId);
            for (String placementId : placementIds) {
                if (!m_readyProviders.containsKey(placementId)) {
                    m_readyProviders.put(placementId, new HashSet<String>());
                }
                // Ready fires only when the placement had no ready provider before this one, so a
                // second provider or a repeated load stays silent.
                boolean hadProviders = m_readyProviders.get(placementId).size() != 0;
                if (!m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).add(providerId);
                }
                if (hadProviders == false) {
                    logDebug("placement '" + placementId + "' is now ready");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onRewardedAdReady(placementId);
                    }
                }
            }
        } catch (Throwable t) {
            logError("error in onRewardedAdLoaded: " + t.toString(), t);
        }
    }

    public void onRewardedAdFailedToLoad() {
        logDebug("onRewardedAdFailedToLoad");
        m_isStateKnown = true;
        flagRewardedAdAsUnavailable();
    }

    public void onRewardedAdConsumed() {
        logDebug("onRewardedAdConsumed");
        flagRewardedAdAsUnavailable();
    }

    private void flagRewardedAdAsUnavailable() {
        try {
            m_isLoaded = false;
            String providerId = getId();
            List<String> placementIds = ProviderManager.getInstance().getPlacementsForTypeAndProviderId("rewarded", providerId);
            for (String placementId : placementIds) {
                if (m_readyProviders.containsKey(placementId)  && m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).remove(providerId);
                }
                // Unavailable fires when the set is empty or missing after removal, including
                // repeat failures on an already empty placement.
                boolean isStillReady = m_readyProviders.containsKey(placementId) && m_readyProviders.get(placementId).size() != 0;
                if (isStillReady == false) {
                    logDebug("placement '" + placementId + "' is now unavailable");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onRewardedAdUnavailable(placementId);
                    }
                }
            }
        } catch (Throwable t) {
            logError("error in flagRewardedAdAsUnavailable: " + t.toString(), t);
        }
    }

    public void onRewardedAdShowRequest() {
        // The flag is cleared only here, so this call keeps a grant from an earlier show out of
        // the next close report.
        m_rewardGranted = false;
    }

    public abstract void showRewardedAd(Activity activity);

    public void onRewardedAdFailedToShow() {
        logDebug("onRewardedAdFailedToShow");
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onRewardedAdFailedToShow(ProviderManager.getInstance().getCurRewardedPlacementId(), getId());
            }
        } catch (Throwable t) {
            logError("error in onRewardedAdFailedToShow: " + t.toString(), t);
        }
        fetchAd();
    }

    public void onRewardedAdOpened() {
        logDebug("onRewardedAdOpened");
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onRewardedAdOpened(ProviderManager.getInstance().getCurRewardedPlacementId(), getId());
            }
        } catch (Throwable t) {
            logError("error in onRewardedAdOpened: " + t.toString(), t);
        }
    }

    public void onRewardedAdClosed() {
        logDebug("onRewardedAdClosed");
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                // The placement is ProviderManager's current rewarded placement; wasRewarded is
                // false unless onRewardGranted ran after the last show request.
                ProviderManager.getInstance().getEventListener().onRewardedAdClosed(ProviderManager.getInstance().getCurRewardedPlacementId(), getId(), m_rewardGranted);
            }
        } catch (Throwable t) {
            logError("error in onRewardedAdClosed: " + t.toString(), t);
        }
        fetchAd();
    }

    public void onRewardGranted() {
        logDebug("onRewardGranted");
        // Must arrive before onRewardedAdClosed to be reported in that close.
        m_rewardGranted = true;
    }

    public void onRewardedAdTapped() {
        logDebug("onRewardedAdTapped");
    }
}
