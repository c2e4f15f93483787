/*
 * Wraps one AdMob InterstitialAd under the admob id and passes its lifecycle to the
 * InterstitialProvider base through the onInterstitial callbacks. initialize creates the ad from
 * interstitial_adunit and keeps the activity. fetchAd builds and loads a request on that
 * activity's UI thread, and showInterstitial shows a loaded ad there. The listener from
 * getAdListener turns SDK events into base callbacks. fetchAd needs initialize to have set all
 * three fields first.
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

public class AdmobInterstitialProvider extends InterstitialProvider {

    /**
     * Used by fetchAd to reach the UI thread; showInterstitial overwrites it with the activity it
     * is given.
     */
    private Activity m_activity;
    /**
     * Created once in initialize with the listener and unit attached; every fetch reuses it.
     */
    private InterstitialAd m_interstitialAd;
    /**
     * Null until initialize reads the config key, and part of the guard in fetchAd.
     */
    private String m_adUnit;

    //-------------------------------------------------------------------------
    // Initialize.
    //-------------------------------------------------------------------------

    public void initialize(Activity activity, JSONObject config)
    {
        logDebugSecret("initialize with: " + config.toString());

        //---------------------------------------------------------------------

        if(config.has("interstitial_adunit")) {
            try {
                m_adUnit = config.getString("interstitial_adunit");
                if(m_adUnit != null) {
                    m_activity = activity;
                    m_interstitialAd = new InterstitialAd(m_activity);
                    m_interstitialAd.setAdListener(getAdListener());
                    m_interstitialAd.setAdUnitId(m_adUnit);
                    // Reached only after the ad object is fully configured; an exception before
                    // this point skips it.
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
        // Unless all three fields are set, nothing is reported and no request is made.
        if(m_adUnit != null && m_interstitialAd != null && m_activity != null) {
            logDebug("fetchAd");
            onInterstitialLoading();
            // Posted to the UI thread, so this method returns before the request is built.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // Consent is read when the runnable runs, not when fetchAd was called.
                        if(!ProviderManager.getInstance().getUserConsent()) {
                            // fallback to nonpersonalized ads.
                            Bundle extras = new Bundle();
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                            extras.putString("npa", "1");
                        }
                        AdRequest adRequest = builder.build();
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
            // Stored before posting, so a later fetchAd uses this activity.
            m_activity = activity;
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Checked at show time on the UI thread; an ad still loading counts as
                        // unavailable and is reported as a failure to show.
                        if(m_interstitialAd != null && m_interstitialAd.isLoaded()) {
                            logDebug("show ad now");
                            // Consumed is reported before show(), so if show() throws, the catch
                            // adds a failed-to-show after it.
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
                // Only passed on to the base; no new fetch is started here.
                onInterstitialClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                logDebug("onAdFailedToLoad with error: " + errorCode);
                // fetchAd's catch also reaches onInterstitialFailedToLoad, so SDK failures and
                // local failures give the base the same signal; the error code is only logged.
                onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLeftApplication()
            {
                logDebug("onAdLeftApplication");
                // Leaving the app is mapped to a tap.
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
        return "admob";
    }

    //-------------------------------------------------------------------------
}
