/*
 * Starts the Mobile Ads SDK at most once per process for both AdMob core providers. The static
 * flag is set before MobileAds.initialize, so if that call throws it is not retried.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

//-----------------------------------------------------------------------------
// Common controller for AdMob.
//-----------------------------------------------------------------------------

public class AdmobCommon {

    /**
     * Static, so it is shared by all callers.
     */
    private static boolean m_initialized = false;

    //-------------------------------------------------------------------------
    // Initialize.
    //-------------------------------------------------------------------------

    public static void initialize(Activity activity)
    {
        if(!m_initialized) {
            m_initialized = true;
            MobileAds.initialize(activity);
        }
    }

    //-------------------------------------------------------------------------
}
