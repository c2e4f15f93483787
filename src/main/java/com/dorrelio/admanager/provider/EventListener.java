/*
 * Callbacks the ad layer sends to the host app: ad readiness and show lifecycle per placement,
 * plus cross-promotion wall and app-rating results. In the shown providers, Ready fires when a
 * placement gets its first ready provider, and Unavailable fires when none remains.
 */
package com.dorrelio.admanager.provider;

public interface EventListener {

    void onInitialize();

    // interstitial
    void onInterstitialReady(String placementId);
    void onInterstitialUnavailable(String placementId);
    void onInterstitialFailedToFill(String placementId, boolean isConnectedToInternet);
    void onInterstitialFailedToShow(String placementId, String providerId);
    void onInterstitialOpened(String placementId, String providerId);
    void onInterstitialClosed(String placementId, String providerId);

    // rewarded ad
    void onRewardedAdReady(String placementId);
    void onRewardedAdUnavailable(String placementId);
    void onRewardedAdFailedToFill(String placementId, boolean isConnectedToInternet);
    void onRewardedAdFailedToShow(String placementId, String providerId);
    void onRewardedAdOpened(String placementId, String providerId);
    /**
     * wasRewarded is the provider's reward flag, set by onRewardGranted and cleared by
     * onRewardedAdShowRequest.
     */
    void onRewardedAdClosed(String placementId, String providerId, boolean wasRewarded);

    // cross-promotion wall
    void onCrossPromoWallReady();
    void onCrossPromoWallUnavailable();
    void onCrossPromoWallFailedToShow();
    void onCrossPromoWallOpened();
    void onCrossPromoWallClosed();

    // app rating
    void onAppRatingAccepted();
    void onAppRatingDeclined();
}
