/*
 * Wraps the AdMob RewardedVideoAd and passes its lifecycle to the RewardedAdProvider base through
 * the onRewardedAd callbacks. initialize gets the ad from MobileAds, attaches the listener and
 * keeps the unit from rewarded_adunit. fetchAd passes that unit with each load request, and
 * showRewardedAd shows a loaded ad on the given activity's UI thread. Unlike the interstitial
 * providers, it keeps no activity, and fetchAd builds and sends its request on the calling thread.
 * The listener turns SDK events into base callbacks; start and completion are only logged.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
// Rewarded ad provider for AdMob.
//-----------------------------------------------------------------------------

public class AdmobRewardedAdProvider extends RewardedAdProvider {

    /**
     * Obtained from MobileAds.getRewardedVideoAdInstance with the activity given to initialize;
     * null when the key is missing or the lookup throws.
     */
    private RewardedVideoAd m_rewardedAd;
    /**
     * Not bound to the ad object; it is passed to loadAd on every fetch.
     */
    private String m_adUnit;

    //-------------------------------------------------------------------------
    // Initialize.
    //-------------------------------------------------------------------------

    public void initialize(Activity activity, JSONObject config)
    {
        logDebugSecret("initialize with: " + config.toString());

        //---------------------------------------------------------------------

        if(config.has("rewarded_adunit")) {
            // If setting the listener throws, m_rewardedAd and m_adUnit are already set, so
            // fetchAd can still proceed even though onRewardedAdInitialized was not reported.
            try {
                m_adUnit = config.getString("rewarded_adunit");
                if(m_adUnit != null) {
                    m_rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
                    m_rewardedAd.setRewardedVideoAdListener(getAdListener());
                    onRewardedAdInitialized();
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
        // Both fields must be set; otherwise nothing is logged or reported.
        if(m_rewardedAd != null && m_adUnit != null) {

            try {

                // Loading is reported before the request is built, so any exception after it,
                // including one from loadAd, is answered with onRewardedAdFailedToLoad.
                logDebug("fetchAd");

                //-------------------------------------------------------------

                onRewardedAdLoading();

                //-------------------------------------------------------------

                AdRequest.Builder builder = new AdRequest.Builder();

                // Without consent, the AdMobAdapter extras bundle gets npa set to 1; with consent
                // the request has no extras.
                if(!ProviderManager.getInstance().getUserConsent()) {

                    // fallback to nonpersonalized ads.
                    Bundle extras = new Bundle();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    extras.putString("npa", "1");
                }

                // The built request is loaded with m_adUnit, and the result comes back through
                // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
                AdRequest adRequest = builder.build();

                //-------------------------------------------------------------

                m_rewardedAd.loadAd(m_adUnit, adRequest);
            }
            catch (Throwable ex) {
                // A failure here ends the loading state reported earlier, as a failed load does.
                logError("error in fetchAd: " + ex.toString(), ex);
                onRewardedAdFailedToLoad();
            }
        }
    }

    //-------------------------------------------------------------------------
    // Get show ad now.
    //-------------------------------------------------------------------------

    public void showRewardedAd(Activity activity)
    {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        // An ad still loading counts as unavailable and is reported as a failure
                        // to show.
                        if(m_rewardedAd != null && m_rewardedAd.isLoaded()) {
                            logDebug("show ad now");

                            //---------------------------------------------
                            // Mark the ad as consumed before showing it.
                            //---------------------------------------------

                            onRewardedAdConsumed();

                            //---------------------------------------------

                            onRewardedAdShowRequest();
                            // Consumed and show-request are both reported before this call, so a
                            // throw here adds onRewardedAdFailedToShow after them.
                            m_rewardedAd.show();

                        } else {
                            logDebug("no ad available");
                            onRewardedAdFailedToShow();
                        }
                    }
                    catch(Throwable ex) {
                        logError("error in showRewardedAd: " + ex.toString(), ex);
                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }

    //-------------------------------------------------------------------------
    // Get AdListener instance.
    //-------------------------------------------------------------------------

    private RewardedVideoAdListener getAdListener(){
        return new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded()
            {
                logDebug("onRewardedVideoAdLoaded");
                // The base learns of a finished load only here; fetchAd itself reports just the
                // loading state.
                onRewardedAdLoaded();
            }

            @Override
            public void onRewardedVideoAdOpened()
            {
                logDebug("onRewardedVideoAdOpened");
                onRewardedAdOpened();
            }

            @Override
            public void onRewardedVideoStarted()
            {
                // Only logged; nothing is passed on to the base.
                logDebug("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed()
            {
                logDebug("onRewardedVideoAdClosed");
                onRewardedAdClosed();
            }

            @Override
            public void onRewarded(RewardItem reward)
            {
                logDebug("onRewarded");
                // The type and amount in the RewardItem are ignored; only the fact of the reward
                // is passed on.
                onRewardGranted();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                logDebug("onRewardedVideoAdLeftApplication");
                // Leaving the app is reported as a tap, as in the interstitial providers.
                onRewardedAdTapped();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode)
            {
                logDebug("onRewardedVideoAdFailedToLoad");
                // The error code is neither logged nor passed on.
                onRewardedAdFailedToLoad();
            }

            @Override
            public void onRewardedVideoCompleted()
            {
                // Only logged; the reward itself is signalled by onRewarded.
                logDebug("onRewardedVideoCompleted");
            }
        };
    }

    //-------------------------------------------------------------------------
    // Description.
    //-------------------------------------------------------------------------

    public String getId() {
        // Same id as AdmobCoreProvider and AdmobInterstitialProvider.
        return "admob";
    }

    //-------------------------------------------------------------------------
}
