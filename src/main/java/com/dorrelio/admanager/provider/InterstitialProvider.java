/*
 * Base for interstitial ad providers. Subclasses report their SDK's events through the
 * onInterstitial* hooks and the base class turns them into EventListener calls. A static map
 * shared by every interstitial provider records which providers have an ad ready for each
 * placement, so readiness events fire per placement, not per provider. Call
 * onInterstitialInitialized first: it triggers the first fetchAd and registers a network listener
 * that refetches after reconnecting when the last load ended without an ad. Closing the ad or
 * failing to show it also starts a new fetch.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.network.NetworkMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class InterstitialProvider extends Provider {
    /**
     * Maps placement id to the ids of the providers whose interstitial is loaded; being static, it
     * is shared across all subclasses and instances.
     */
    private static final Map<String,Set<String>> m_readyProviders = new HashMap<>();

    private boolean m_isInitialized;
    private boolean m_isLoaded;
    /**
     * False while a load is in flight, so a network reconnect doesn't start a second fetch on top
     * of it.
     */
    private boolean m_isStateKnown;

    @Override
    public String getType() {
        return "interstitial";
    }

    public void onInterstitialInitialized() {
        // first fetch of the interstitial
        m_isInitialized = true;
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                // A refetch needs initialization done, the last load settled, and no ad currently
                // held.
                if (m_isInitialized && m_isStateKnown && !isInterstitialLoaded()) {
                    fetchAd();
                }
            }
        });
        fetchAd();
    }

    public void fetchAd() {
        // override in subclasses
    }

    public void onInterstitialLoading() {
        // Call when a fetch starts; the state becomes known again on onInterstitialLoaded or
        // onInterstitialFailedToLoad.
        m_isStateKnown = false;
    }

    public boolean isInterstitialLoaded() {
        return m_isLoaded;
    }

    public void onInterstitialLoaded() {
        try {
            m_isStateKnown = true;
            m_isLoaded = true;
            logDebug("onInterstitialLoaded");
            String providerId = getId();
            List<String> placementIds = ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", providerId);
            for (String placementId : placementIds) {
                if (!m_readyProviders.containsKey(placementId)) {
                    m_readyProviders.put(placementId, new HashSet<String>());
                }
                // Ready only fires on an empty-to-non-empty change. If providers A and B serve
                // placement "p", A loading gives {A} and fires onInterstitialReady("p"); B then
                // gives {A,B} and fires nothing. A repeated load by A also fires nothing.
                boolean hadProviders = m_readyProviders.get(placementId).size() != 0;
                if (!m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).add(providerId);
                }
                if (hadProviders == false) {
                    logDebug("placement '" + placementId + "' is now ready");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onInterstitialReady(placementId);
                    }
                }
            }
        } catch (Throwable t) {
            logError("error in onInterstitialLoaded: " + t.toString(), t);
        }
    }

    public void onInterstitialFailedToLoad() {
        logDebug("onInterstitialFailedToLoad");
        m_isStateKnown = true;
        flagInterstitialAsUnavailable();
    }

    public void onInterstitialConsumed() {
        logDebug("onInterstitialConsumed");
        // Unlike a failed load, this leaves m_isStateKnown unchanged.
        flagInterstitialAsUnavailable();
    }

    private void flagInterstitialAsUnavailable() {
        try {
            m_isLoaded = false;
            String providerId = getId();
            List<String> placementIds = ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", providerId);
            for (String placementId : placementIds) {
                if (m_readyProviders.containsKey(placementId)  && m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).remove(providerId);
                }
                // Unavailable fires whenever the set is empty or missing after removal, even if it
                // was already empty. From {A,B}, A being consumed leaves {B} and stays silent; B
                // failing then leaves {} and fires onInterstitialUnavailable.
                boolean isStillReady = m_readyProviders.containsKey(placementId) && m_readyProviders.get(placementId).size() != 0;
                if (isStillReady == false) {
                    logDebug("placement '" + placementId + "' is now unavailable");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onInterstitialUnavailable(placementId);
                    }
                }
            }
        } catch (Throwable t) {
            logError("error in flagInterstitialAsUnavailable: " + t.toString(), t);
        }
    }

    public abstract void showInterstitial(Activity activity);

    public void onInterstitialFailedToShow() {
        logDebug("onInterstitialFailedToShow");
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                // The placement comes from ProviderManager's current interstitial placement, not
                // from this provider, so it must be set before showing.
                ProviderManager.getInstance().getEventListener().onInterstitialFailedToShow(ProviderManager.getInstance().getCurInterstitialPlacementId(), getId());
            }
        } catch (Throwable t) {
            logError("error in onInterstitialFailedToShow: " + t.toString(), t);
        }
        fetchAd();
    }

    public void onInterstitialOpened() {
        logDebug("onInterstitialOpened");
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onInterstitialOpened(ProviderManager.getInstance().getCurInterstitialPlacementId(), getId());
            }
        } catch (Throwable t) {
            logError("error in onInterstitialOpened: " + t.toString(), t);
        }
    }

    public void onInterstitialClosed() {
        logDebug("onInterstitialClosed");
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onInterstitialClosed(ProviderManager.getInstance().getCurInterstitialPlacementId(), getId());
            }
        } catch (Throwable t) {
            logError("error in onInterstitialClosed: " + t.toString(), t);
        }
        // Fetching the next ad right after close keeps the placement refilled.
        fetchAd();
    }

    public void onInterstitialTapped() {
        logDebug("onInterstitialTapped");
    }
}
