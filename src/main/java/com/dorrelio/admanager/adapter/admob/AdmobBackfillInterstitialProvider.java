/*
 * Wraps one AdMob InterstitialAd and reports its lifecycle to the InterstitialProvider base
 * through the onInterstitial callbacks. initialize builds the ad from the interstitial_adunit
 * config value and stores the activity. fetchAd and showInterstitial then post SDK work to that
 * activity's UI thread, and the listener from getAdListener forwards SDK events back. fetchAd does
 * nothing until initialize has set all three fields. Apart from the id it returns, it behaves the
 * same as AdmobInterstitialProvider.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
// Interstitial provider for AdMob.
//-----------------------------------------------------------------------------

public class AdmobBackfillInterstitialProvider extends InterstitialProvider {

    /**
     * Set by initialize and replaced by each showInterstitial call, so later fetches post to the
     * most recently shown activity.
     */
    private Activity m_activity;
    /**
     * Stays null if the key is missing or construction throws, which keeps fetchAd and
     * showInterstitial away from the SDK.
     */
    private InterstitialAd m_interstitialAd;
    private String m_adUnit;

    //-------------------------------------------------------------------------
    // Initialize.
    //-------------------------------------------------------------------------

    public void initialize(Activity activity, JSONObject config)
    {
        logDebugSecret("initialize with: " + config.toString());

        //---------------------------------------------------------------------

        if(config.has("interstitial_adunit")) {
            // Any exception here, including one from getString or the InterstitialAd constructor,
            // is logged, and onInterstitialInitialized is then not reported.
            try {
                m_adUnit = config.getString("interstitial_adunit");
                if(m_adUnit != null) {
                    m_activity = activity;
                    m_interstitialAd = new InterstitialAd(m_activity);
                    m_interstitialAd.setAdListener(getAdListener());
                    m_interstitialAd.setAdUnitId(m_adUnit);
                    onInterstitialInitialized();
                }
            }
            catch (Throwable ex) {
                logError("error initializing: " + ex.toString(), ex);
            }
        } else {
            logDebug("not initialized");
        }
    }

    //-------------------------------------------------------------------------
    // Fetch ad from network.
    //-------------------------------------------------------------------------

    public void fetchAd()
    {
        // If initialize never completed, this returns silently without reporting loading or
        // failure.
        if(m_adUnit != null && m_interstitialAd != null && m_activity != null) {
            logDebug("fetchAd");
            // Reported on the calling thread before the request is posted, so the loading state is
            // visible before the UI thread runs it.
            onInterstitialLoading();
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // With consent the request carries no extras; without it the AdMobAdapter
                        // extras bundle gets npa set to 1.
                        if(!ProviderManager.getInstance().getUserConsent()) {
                            // fallback to nonpersonalized ads.
                            Bundle extras = new Bundle();
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                            extras.putString("npa", "1");
                        }
                        AdRequest adRequest = builder.build();
                        // The result arrives later through the listener, as onAdLoaded or
                        // onAdFailedToLoad.
                        m_interstitialAd.loadAd(adRequest);
                    }
                    catch (Throwable ex) {
                        // A failure here ends the loading state reported earlier, as a failed
                        // load does.
                        logError("error in fetchAd: " + ex.toString(), ex);
                        onInterstitialFailedToLoad();
                    }
                }
            });
        }
    }

    //-------------------------------------------------------------------------
    // Get show ad now.
    //-------------------------------------------------------------------------

    public void showInterstitial(Activity activity)
    {
        if(activity != null) {
            // Kept for later fetchAd calls even if no ad ends up being shown.
            m_activity = activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // isLoaded is checked on the UI thread, so a load still in flight counts
                        // as no ad and is reported as a failure to show.
                        if(m_interstitialAd != null && m_interstitialAd.isLoaded()) {
                            logDebug("show ad now");
                            // Consumed is reported before show(), so a throw from show() produces
                            // both consumed and failed-to-show.
                            onInterstitialConsumed();
                            m_interstitialAd.show();
                        } else {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    }
                    catch(Throwable ex) {
                        logError("error in showInterstitial: " + ex.toString(), ex);
                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    //-------------------------------------------------------------------------
    // Get AdListener instance.
    //-------------------------------------------------------------------------

    private AdListener getAdListener()
    {
        return new AdListener() {

            @Override
            public void onAdClosed()
            {
                logDebug("onAdClosed");
                onInterstitialClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // The error code is only logged; the base callback gets no reason.
                logDebug("onAdFailedToLoad with error: " + errorCode);
                onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLeftApplication()
            {
                logDebug("onAdLeftApplication");
                // Leaving the application is reported as a tap.
                onInterstitialTapped();
            }

            @Override
            public void onAdOpened()
            {
                logDebug("onAdOpened");
                onInterstitialOpened();
            }

            @Override
            public void onAdLoaded()
            {
                logDebug("onAdLoaded");
                onInterstitialLoaded();
            }
        };
    }

    //-------------------------------------------------------------------------
    // Description.
    //-------------------------------------------------------------------------

    public String getId() {
        // Same id as AdmobBackfillCoreProvider.
        return "admob_backfill";
    }

    //-------------------------------------------------------------------------
}
