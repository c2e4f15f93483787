/*
 * Stand-in for the Unity Ads SDK (an ad service, not served here), with the members the Unity
 * adapters call. After initialize it serves any placement: isReady is true, and show tells the
 * listener, posted to the main thread, the start, the placement's change from READY to WAITING,
 * the finish as COMPLETED, then the change from WAITING back to READY. No ad is shown.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    private static IUnityAdsExtendedListener s_listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener) {
        s_listener = listener;
    }

    public static boolean isReady(String placementId) {
        return s_listener != null && placementId != null;
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsExtendedListener listener = s_listener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsPlacementStateChanged(placementId, PlacementState.READY, PlacementState.WAITING);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                listener.onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.READY);
            }
        });
    }
}
