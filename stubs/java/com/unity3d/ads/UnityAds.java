/*
 * Stand-in for the Unity Ads SDK (an ad service, not served here), with the members the Unity
 * adapters call. It serves the placements Unity gives a new game by default, "video" and
 * "rewardedVideo". After initialize it tells the listener, posted to the main thread, for each of
 * them onUnityAdsReady and the change from NOT_AVAILABLE to READY; from then on isReady is true
 * for those two alone. Show tells the listener, posted to the main thread, the start, the
 * placement's change from READY to WAITING, the finish as COMPLETED, then the change from WAITING
 * back to READY. No ad is shown.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Arrays;
import java.util.List;

public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    private static IUnityAdsExtendedListener s_listener;

    private static final List<String> PLACEMENTS = Arrays.asList("video", "rewardedVideo");

    public static void initialize(Activity activity, String gameId, final IUnityAdsExtendedListener listener) {
        s_listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String placementId : PLACEMENTS) {
                    listener.onUnityAdsReady(placementId);
                    listener.onUnityAdsPlacementStateChanged(placementId, PlacementState.NOT_AVAILABLE, PlacementState.READY);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return s_listener != null && PLACEMENTS.contains(placementId);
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
