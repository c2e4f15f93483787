/*
 * Robolectric tests that drive the ad manager through MainActivity's static calls and its
 * singletons, then check what reaches the engine, the log and the "admanager_prefs" preferences.
 * Most tests first write a sequence JSON into those preferences and then launch. The sequence
 * names which providers are enabled and which providers each placement tries, with weights. The
 * launch reads that stored sequence, as storedSequenceIsUsed… shows, so the write has to come
 * first. Engine-bound events are checked only after drawFrame() has delivered them. markEngine()
 * is called right before the action under test, and the exact event lists asserted afterwards
 * leave out earlier events.
 */
package com.dorrelio.admanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.AppHarness;
import com.dorrelio.admanager.adapter.admob.AdmobCommon;
import com.dorrelio.admanager.adapter.admob.AdmobInterstitialProvider;
import com.dorrelio.admanager.adapter.admob.AdmobRewardedAdProvider;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderList;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;
import com.dorrelio.admanager.worker.WorkerManager;
import com.dorrelio.mahjong.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads, reporting and the ad manager's network, sequence and provider parts, through MainActivity.
 */
public class AdsTest extends AppHarness {

    /**
     * Uses mode 0 (MODE_PRIVATE). commit() rather than apply() makes the write synchronous, so the
     * value is already stored when the next launch reads it.
     */
    private void storeInPrefs(String key, String json) {
        app.getSharedPreferences("admanager_prefs", 0).edit().putString(key, json).commit();
    }

    @Test
    public void networkMonitorTellsItsListenersWhileAnActivityIsStarted() {
        launchWithAds();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still needs to bump the count.
        final int[] connected = { 0 };
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            public void onNetworkConnected() {
                connected[0]++;
            }
        });
        // The shadow ConnectivityManager starts with a connected network, so the monitor reports
        // connected right after launch.
        assertTrue(NetworkMonitor.getInstance().isNetworkConnected());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        broadcastConnectivity();
        assertFalse(NetworkMonitor.getInstance().isNetworkConnected());
        // A connected Ethernet network still reads as not connected and fires no listener. Whether
        // the monitor counts a network as connected depends on its type, not just its state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        broadcastConnectivity();
        assertFalse(NetworkMonitor.getInstance().isNetworkConnected());
        // Neither of the two broadcasts so far counted as a connection, so the listener has not
        // run.
        assertEquals(0, connected[0]);

        // Going from not connected to connected Wi-Fi is the one change that fires
        // onNetworkConnected, which moves the count from 0 to 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcastConnectivity();
        assertEquals(1, connected[0]);
        assertTrue(NetworkMonitor.getInstance().isNetworkConnected());

        // With the activity paused and stopped, a further broadcast leaves the count at 1.
        controller.pause().stop();
        broadcastConnectivity();
        assertEquals(1, connected[0]);
    }

    private void broadcastConnectivity() {
        // idle() lets the main looper run the receiver before the caller asserts on the monitor's
        // state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void connectionLoadsTheBuiltInSequenceAndFeedOnceAndInitializesProvidersFromTheirKeys() throws Exception {
        launchWithAds();
        // The enabled map of the built-in sequence has unity set to true. The feed read next holds
        // nine apps.
        JSONObject sequence = SequenceClient.getInstance().getJSONObject();
        assertTrue(sequence.getJSONObject("enabled").getBoolean("unity"));
        assertEquals(9, CrossPromoClient.getInstance().getJSONObject().getJSONArray("apps").length());
        assertTrue(MainActivity.isOfferwallReady());
        assertTrue(UnityAds.isReady("video"));
        // field() is called with a Class here, so it reads a static flag on AdmobCommon by
        // reflection.
        assertEquals(true, field(AdmobCommon.class, "m_initialized"));

        // A connectivity broadcast while already connected does not refetch. The very same
        // sequence object is still held.
        broadcastConnectivity();
        assertSame(sequence, SequenceClient.getInstance().getJSONObject());
        ProviderManager.getInstance().reloadMediationData(activity);
        ProviderManager.getInstance().reloadCrossPromoData(activity);
        // An explicit reloadMediationData swaps in a new sequence object. The cross-promo reload
        // still yields the same nine apps.
        assertNotSame(sequence, SequenceClient.getInstance().getJSONObject());
        assertEquals(9, CrossPromoClient.getInstance().getJSONObject().getJSONArray("apps").length());
    }

    @Test
    public void aDestroyedActivityLeavesNoNetworkListenerBehind() throws Exception {
        launchWithAds();
        // This is the monitor's own list, read by reflection, so later size changes show up in the
        // same reference.
        List<?> listeners = (List<?>) field(NetworkMonitor.getInstance(), "m_listeners");
        int before = listeners.size();
        Activity other = Robolectric.buildActivity(Activity.class).create().get();
        // Setting up a second activity registers two more network listeners.
        // ProviderManager.onDestroy for that activity must remove exactly those two.
        WorkerManager.getInstance().onCreate(other);
        assertEquals(before + 2, listeners.size());
        ProviderManager.getInstance().onDestroy(other);
        assertEquals(before, listeners.size());
    }

    @Test
    public void storedSequenceIsUsedAndACorruptOneFallsBackToTheBuiltIn() throws Exception {
        // A stored sequence whose enabled map is empty. It replaces the built-in one, so no
        // provider is initialized and Unity never becomes ready.
        storeInPrefs("sequence", "{\"enabled\": {}, \"ads\": {}}");
        launchWithAds();
        assertEquals(0, SequenceClient.getInstance().getJSONObject().getJSONObject("enabled").length());
        assertFalse("nothing enabled, nothing initialized", UnityAds.isReady("video"));

        freshProcess();
        // Truncated JSON that cannot be parsed. After a fresh process, the launch falls back to
        // the built-in sequence, where admob is enabled and Unity becomes ready.
        storeInPrefs("sequence", "{\"enabled\": ");
        launchWithAds();
        assertTrue(SequenceClient.getInstance().getJSONObject().getJSONObject("enabled").getBoolean("admob"));
        assertTrue(UnityAds.isReady("video"));
    }

    @Test
    public void interstitialShowsThroughUnityWhileAdmobHasNoneLoaded() throws Exception {
        launchWithAds();
        // Delivers launch-time events so the Ready event can be checked before the show.
        drawFrame();
        assertTrue(userEvents().contains("type=\"providerManagerOnInterstitialReady\" arg=null"));
        assertTrue(MainActivity.isInterstitialAdReady());
        markEngine();
        MainActivity.showInterstitialAd();
        idle();
        drawFrame();
        // Opening the ad first makes the interstitial unavailable. Closing it reports Closed, and
        // Unity then reloads and reports Ready again, in that order.
        assertEquals(List.of("type=\"providerManagerOnInterstitialUnavailable\" arg=null",
                "type=\"providerManagerOnInterstitialClosed\" arg=null",
                "type=\"providerManagerOnInterstitialReady\" arg=null"), userEvents());
        assertTrue(logged("Grumpy", "onInterstitialOpened: default"));
        assertTrue(MainActivity.isInterstitialAdReady());
    }

    @Test
    public void rewardedAdShowsThroughUnityAndClosesRewarded() throws Exception {
        launchWithAds();
        drawFrame();
        assertTrue(userEvents().contains("type=\"providerManagerOnRewardedAdReady\" arg=null"));
        assertTrue(MainActivity.isRewardedAdReady());
        markEngine();
        MainActivity.showRewardedAd();
        idle();
        drawFrame();
        // The Closed event carries arg "1" for a rewarded close. The Opened log line also names
        // the provider that served it.
        assertEquals(List.of("type=\"providerManagerOnRewardedAdUnavailable\" arg=null",
                "type=\"providerManagerOnRewardedAdClosed\" arg=\"1\"",
                "type=\"providerManagerOnRewardedAdReady\" arg=null"), userEvents());
        assertTrue(logged("Grumpy", "onRewardedAdOpened: default, provider: unity"));
        assertTrue(MainActivity.isRewardedAdReady());
    }

    @Test
    public void admobCallbacksBecomeReadyUnavailableAndRewardedClosedEvents() throws Exception {
        // An admob-only sequence, with one admob spot in the default interstitial and rewarded
        // placements. This is why the listeners below are the only source of ad events.
        storeInPrefs("sequence", "{\"enabled\": {\"admob\": true}, \"ads\": {\"interstitial\": {\"default\": [{\"admob\": 1}]}, "
                + "\"rewarded\": {\"default\": [{\"admob\": 1}]}}}");
        launchWithAds();
        drawFrame(); // the wall-ready event from the launch
        markEngine();
        AdmobInterstitialProvider interstitial = null;
        AdmobRewardedAdProvider rewarded = null;
        // Reads ProviderManager's static provider list by reflection and keeps the admob
        // interstitial and rewarded instances. The listener calls below would throw on null if
        // either is missing.
        for (Provider p : ((ProviderList) field(ProviderManager.class, "allProviders")).getProviders()) {
            if (p instanceof AdmobInterstitialProvider) {
                interstitial = (AdmobInterstitialProvider) p;
            } else if (p instanceof AdmobRewardedAdProvider) {
                rewarded = (AdmobRewardedAdProvider) p;
            }
        }
        // The ad SDK's listener is taken from the provider's InterstitialAd and called directly,
        // standing in for load results.
        AdListener ads = ((InterstitialAd) field(interstitial, "m_interstitialAd")).getAdListener();
        ads.onAdLoaded();
        assertTrue(interstitial.isInterstitialLoaded());
        // A load failure (error code 3) after a successful load turns into an Unavailable event.
        ads.onAdFailedToLoad(3);
        // The rewarded provider's listener comes from a private method, hence reflection.
        Method listener = AdmobRewardedAdProvider.class.getDeclaredMethod("getAdListener");
        listener.setAccessible(true);
        RewardedVideoAdListener videos = (RewardedVideoAdListener) listener.invoke(rewarded);
        videos.onRewardedVideoAdLoaded();
        videos.onRewardedVideoAdOpened();
        // A reward before the close makes the Closed event carry arg "1". Opened produces only a
        // log line, not an engine event, as the expected list shows.
        videos.onRewarded(null);
        videos.onRewardedVideoAdClosed();
        drawFrame();
        assertEquals(List.of("type=\"providerManagerOnInterstitialReady\" arg=null",
                "type=\"providerManagerOnInterstitialUnavailable\" arg=null",
                "type=\"providerManagerOnRewardedAdReady\" arg=null",
                "type=\"providerManagerOnRewardedAdClosed\" arg=\"1\""), userEvents());
        assertTrue(logged("Grumpy", "onRewardedAdOpened"));
    }

    @Test
    public void withNoAdLoadedTheRequestFailsToFillAndOneWithinASecondIsRefused() {
        // Launched without ads, so nothing has loaded and the interstitial request can only fail
        // to fill.
        launch(null);
        MainActivity.showInterstitialAd();
        assertTrue(logged("ProviderManager", "failed to fill for showInterstitialAd"));
        assertTrue(logged("Grumpy", "onInterstitialFailedToFill: default"));
        MainActivity.showRewardedAd();
        assertTrue(logged("ProviderManager", "rewarded ad requested too quickly, ignore"));
        assertTrue(logged("Grumpy", "onRewardedAdFailedToFill: default"));
        assertFalse(logged("ProviderManager", "showRewardedAd for"));
    }

    @Test
    public void tenthInterstitialAsksForARatingAndRatingOpensTheStorePage() {
        launchWithAds();
        // Nine interstitials recorded, so this show is the tenth. That shows a rating prompt
        // instead of the ad.
        app.getSharedPreferences("admanager_prefs", 0).edit().putInt("num_interstitials", 9).commit();
        MainActivity.showInterstitialAd();
        idle();
        // The neutral button accepts. It opens this app's store page, sets app_rated, and the
        // interstitial is never opened.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dorrelio.mahjong", store.getDataString());
        assertTrue(app.getSharedPreferences("admanager_prefs", 0).getBoolean("app_rated", false));
        assertTrue(logged("Grumpy", "onAppRatingAccepted"));
        assertFalse(logged("Grumpy", "onInterstitialOpened"));
    }

    @Test
    public void ratingLaterShowsTheInterstitial() {
        launchWithAds();
        app.getSharedPreferences("admanager_prefs", 0).edit().putInt("num_interstitials", 9).commit();
        MainActivity.showInterstitialAd();
        idle();
        assertFalse(logged("Grumpy", "onInterstitialOpened"));
        // The negative button declines. The interstitial then opens, the counter is reset to 0 and
        // app_rated stays false.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(logged("Grumpy", "onAppRatingDeclined"));
        assertTrue(logged("Grumpy", "onInterstitialOpened: default"));
        assertEquals(0, app.getSharedPreferences("admanager_prefs", 0).getInt("num_interstitials", -1));
        assertFalse(app.getSharedPreferences("admanager_prefs", 0).getBoolean("app_rated", false));
    }

    @Test
    public void orderFollowsTheSpotsAndSkipsZeroWeightsAndOddPlacements() {
        // The default placement has two spots: heyzap at weight 100, then admob at 0 and unity at
        // 5. "odd" is not a list and has to be skipped without failing the parse.
        storeInPrefs("sequence", "{\"enabled\": {}, \"ads\": {\"interstitial\": {"
                + "\"default\": [{\"heyzap\": 100}, {\"admob\": 0, \"unity\": 5}], \"odd\": \"notalist\"}}}");
        launchWithAds();
        MainActivity.showInterstitialAd();
        idle();
        // Spots are tried in order, and admob is left out because its weight is 0. That gives
        // [heyzap, unity], even though the enabled map is empty.
        assertTrue(logged("ProviderManager", "showInterstitialAd for 'default', providers: [heyzap, unity]"));
        assertEquals(List.of("default"), ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", "unity"));
        // Weight 0 also keeps admob out of the placement lookup, so it gets an empty list while
        // unity gets ["default"].
        assertEquals(List.of(), ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", "admob"));
    }

    @Test
    public void eventsAreReportedToEveryReportingProviderTheSequenceLists() {
        // The reporting placement lists "stats" and "absent". Only "stats" is registered below,
        // and "absent" matches no registered provider.
        storeInPrefs("sequence", "{\"enabled\": {}, \"ads\": {\"reporting\": {\"default\": [{\"stats\": 1}, {\"absent\": 1}]}}}");
        launchWithAds();
        Reporter listed = new Reporter("stats"), unlisted = new Reporter("other");
        ProviderManager.getInstance().registerProvider(listed);
        ProviderManager.getInstance().registerProvider(unlisted);
        MainActivity.reportEvent("level_up");
        MainActivity.reportEventWithData("buy", "item", "hint");
        // Only the reporter whose id the sequence lists receives events. Data events arrive as one
        // string in the form built by the Reporter.
        assertEquals(List.of("level_up", "buy item=hint"), listed.events);
        assertTrue(unlisted.events.isEmpty());
    }

    /**
     * A ReportingProvider double that records each event as a string. The id it reports is the key
     * compared with the ids listed in the sequence.
     */
    private static class Reporter extends ReportingProvider {
        private final String m_id;
        final List<String> events = new ArrayList<String>();

        Reporter(String id) {
            m_id = id;
        }

        @Override
        public String getId() {
            return m_id;
        }

        @Override
        public void reportEvent(String eventName) {
            events.add(eventName);
        }

        @Override
        public void reportEventWithData(String eventName, String dataName, String dataValue) {
            events.add(eventName + " " + dataName + "=" + dataValue);
        }
    }
}
