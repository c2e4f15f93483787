/*
 * Routes an app's ad, analytics and cross-promotion requests to pluggable providers that are
 * loaded by reflection and weighted by a downloaded mediation sequence. onCreate sets up the
 * consent flow, and the consent callbacks then call initializeProviderManager once. That call
 * registers the providers and static workers, and attaches listeners that store the sequence and
 * cross-promo feed. The first sequence download initializes the enabled providers using keys from
 * a raw resource. After that, each show or report call builds a randomized provider order from
 * m_sequence, and lifecycle events are forwarded to WorkerManager.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.utils.Globals;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.WorkerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton. The provider registries and the created flag are static, so every
 * instance shares them. No method here synchronizes, so all calls are expected on one thread.
 */
public class ProviderManager
{
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "ProviderManager";

    /**
     * Created on the first getInstance call and never cleared.
     */
    private static ProviderManager m_singleton = null;
    /**
     * Set to true as the first step of initializeProviderManager. The consent callbacks read it
     * through isCreated() to decide between initializing and forwarding consent.
     */
    private static boolean m_isCreated = false;

    /**
     * Not synchronized: two threads calling this at the same moment could each create an instance.
     * The shared state stays single because it is static.
     */
    public static ProviderManager getInstance()
    {
        if (m_singleton == null)
        {
            m_singleton = new ProviderManager();
        }
        return m_singleton;
    }

    /**
     * Becomes true once initializeProviderManager has started, even if provider setup later fails.
     */
    public boolean isCreated()
    {
        return m_isCreated;
    }

    /**
     * Every registered provider, in registration order. setUserConsent and initializeProviders
     * iterate over this list.
     */
    private static final ProviderList allProviders = new ProviderList();
    /**
     * Providers grouped by their getType() string, such as "interstitial", "rewarded" or
     * "reporting". getProviderById searches only the list for the requested type.
     */
    private static final Map<String, ProviderList> providersForType = new HashMap<String, ProviderList>();

    /**
     * Source of the weighted random picks in orderProvidersFromMap.
     */
    private final Random m_random = new Random();

    /**
     * Tries each known adapter class by name. Adapters not packaged with the app fail to load and
     * are skipped silently, so only bundled networks end up registered.
     */
    private void registerCoreProviders()
    {
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.loopme.LoopMeCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adbuddiz.AdBuddizCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.heyzap.HeyzapCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.firebase.FirebaseAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider");
    }

    /**
     * Reports whether the class can be loaded. Any loading error, including a missing class or a
     * failing static initializer, is caught and gives false.
     */
    private boolean hasProviderClass(String class_name)
    {
        boolean result = false;
        try
        {
            Class<?> class_to_test = Class.forName(class_name);
            if (class_to_test != null)
            {
                result = true;
            }
        }
        catch (Throwable t)
        {
        }
        return result;
    }

    /**
     * Creates the class through its no-argument constructor and registers it only if it is a
     * Provider. Loading, access and construction errors are swallowed, so a broken adapter is
     * simply absent.
     */
    private void registerProviderClass(String class_name)
    {
        try
        {
            Class<?> class_to_instantiate = Class.forName(class_name);
            if (class_to_instantiate != null)
            {
                // Needs an accessible no-argument constructor; otherwise the exception is caught
                // and nothing is registered.
                Object obj = class_to_instantiate.newInstance();
                if (obj != null && obj instanceof Provider)
                {
                    registerProvider((Provider)obj);
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Adds the provider to WorkerManager, the global list and its type list, in that order, and
     * then lets it register sub-providers. A null provider is ignored. Registering the same
     * instance twice adds it twice to each list.
     */
    public void registerProvider(Provider provider)
    {
        if (provider != null)
        {
            // register as worker
            WorkerManager.getInstance().registerWorker(provider);

            // add to global list
            allProviders.add(provider);

            // add to provider list for the type
            String type = provider.getType();
            // A provider with a null type is only in allProviders, so getProviderById can never
            // return it. It can still be initialized through initializeProviders.
            if (type != null)
            {
                if (!providersForType.containsKey(type))
                {
                    providersForType.put(type, new ProviderList());
                }
                // The list for the type is created on first use, so later providers of the same
                // type join the existing list.
                providersForType.get(type).add(provider);
            }

            // ask the provider to register its sub providers
            provider.registerSubProviders();
        }
    }

    /**
     * Receives ad, cross-promo and rating events. Every notification first checks
     * hasEventListener(), so a null listener just mutes the events.
     */
    private EventListener m_eventListener;

    public boolean hasEventListener() { return m_eventListener != null; }

    public EventListener getEventListener() { return m_eventListener; }

    public void setEventListener(EventListener listener)
    {
        m_eventListener = listener;
    }

    /**
     * Placement of the last interstitial actually shown. It is only written when an ad is shown,
     * never when a request fails.
     */
    private String m_curInterstitialPlacementId;
    private String m_curRewardedPlacementId;

    public String getCurInterstitialPlacementId() { return m_curInterstitialPlacementId; }
    public String getCurRewardedPlacementId() { return m_curRewardedPlacementId; }

    /**
     * Set only by initializeProviderManager; the consent update path changes m_userConsent but
     * never this flag.
     */
    private boolean m_isGDPRSubject;
    private boolean m_userConsent;
    /**
     * Kept from onCreate so that later consent dialogs, including those shown by
     * showConsentDialog, reuse the same network list and options.
     */
    private GDPRSetup m_gdprSetup;

    /**
     * Entry point from the host activity. It sets the storage bucket on both download clients and
     * starts the consent check. The consent callbacks below react to the result; the first one
     * that runs while isCreated() is false performs initializeProviderManager.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onCreate(T activity, String storage_bucket)
    {
        // set bucket id
        SequenceClient.getInstance().setStorageBucket(storage_bucket);
        CrossPromoClient.getInstance().setStorageBucket(storage_bucket);

        // initialize GDPR and check if needed
        GDPR.getInstance().init(activity);

        // Only networks whose adapter class is present in the app are listed in the consent
        // dialog; the entries added without a check are always listed.
        List<GDPRNetwork> all_consent_networks = new ArrayList<GDPRNetwork>();
        if (hasProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider")) { all_consent_networks.add(GDPRDefinitions.ADMOB); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.adbuddiz.AdBuddizCoreProvider")) { all_consent_networks.add(GDPRDefinitions.ADBUDDIZ); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider")) { all_consent_networks.add(GDPRDefinitions.ADCOLONY); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider")) { all_consent_networks.add(GDPRDefinitions.APPLOVIN); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider")) { all_consent_networks.add(GDPRDefinitions.CHARTBOOST); }
        all_consent_networks.add(GDPRDefinitions.FABRIC);
        all_consent_networks.add(GDPRDefinitions.FIREBASE_DATABASE);
        all_consent_networks.add(GDPRDefinitions.FIREBASE_CRASH);
        all_consent_networks.add(GDPRDefinitions.FIREBASE_ANALYTICS);
        if (hasProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider")) { all_consent_networks.add(GDPRDefinitions.FLURRY); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider")) { all_consent_networks.add(GDPRDefinitions.GOOGLE_ANALYTICS); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.heyzap.HeyzapCoreProvider")) { all_consent_networks.add(GDPRDefinitions.HEYZAP); }
        all_consent_networks.add(GDPRDefinitions.INFLUENCE_MOBILE);
        if (hasProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider")) { all_consent_networks.add(GDPRDefinitions.KIDOZ); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.loopme.LoopMeCoreProvider")) { all_consent_networks.add(GDPRDefinitions.LOOPME); }
        all_consent_networks.add(GDPRDefinitions.ONESIGNAL);
        if (hasProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider")) { all_consent_networks.add(GDPRDefinitions.UNITY); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider")) { all_consent_networks.add(GDPRDefinitions.VUNGLE); }
        if (hasProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider")) { all_consent_networks.add(GDPRDefinitions.YOUAPPI); }

        // setup, stored before the check since the callbacks use it
        GDPRSetup setup = new GDPRSetup(all_consent_networks.toArray(new GDPRNetwork[0]));
        // Assigned before checkIfNeedsToBeShown, because that call may invoke
        // onConsentNeedsToBeRequested, which reads m_gdprSetup to show the dialog.
        m_gdprSetup = setup;
        setup.withPrivacyPolicy("https://www.iubenda.com/privacy-policy/0000000");
        setup.withBottomSheet(true);
        setup.withForceSelection(true);
        setup.withCheckRequestLocation(true, false, true);
        GDPR.getInstance().checkIfNeedsToBeShown(activity, setup);
    }

    //region GDPR Callbacks

    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentNeedsToBeRequested(T activity, GDPRPreperationData gdpr)
    {
        android.util.Log.d(TAG, "onConsentNeedsToBeRequested");
        // A null preparation object or null location falls into the else branch, which grants
        // consent. So only a known location other than NOT_IN_EAA leads to the dialog.
        if (gdpr != null && gdpr.getLocation() != null && gdpr.getLocation() != GDPRLocation.NOT_IN_EAA)
        {
            android.util.Log.d(TAG, "In EAA or unknown, request consent");
            try
            {
                // When the dialog shows, initialization is left to onConsentInfoUpdate, which runs
                // with the user's choice.
                GDPR.getInstance().showDialog(activity, m_gdprSetup, gdpr.getLocation());
            }
            catch(Throwable t)
            {
                // If the dialog cannot be shown, the manager initializes at once as a GDPR
                // subject with consent false, so providers that require consent are skipped.
                Log.e(TAG, "error showing consent dialog: " + t.toString(), t);

                // initialize right away
                if (!ProviderManager.getInstance().isCreated())
                {
                    android.util.Log.d(TAG, "initialize ProviderManager");

                    // capture consent status
                    m_userConsent = false;

                    // This branch is reached only for a location inside or unknown to the EAA.
                    ProviderManager.getInstance().initializeProviderManager(activity, "ads-bucket.example", true, m_userConsent);
                }
            }
        }
        else
        {
            // Null data or a location outside the EAA: consent is assumed and initialization
            // proceeds without a dialog.
            android.util.Log.d(TAG, "Not in EAA, skip consent request");

            // initialize right away
            if (!ProviderManager.getInstance().isCreated())
            {
                android.util.Log.d(TAG, "initialize ProviderManager");

                // capture consent status
                m_userConsent = true;

                // The isCreated check stops a second initialization if this callback runs again.
                ProviderManager.getInstance().initializeProviderManager(activity, "ads-bucket.example", false, m_userConsent);
            }
        }
    }

    /**
     * Derives subject status and consent from the consent state. On first use it initializes the
     * manager with them; afterwards it pushes the new consent to every registered provider. A null
     * state counts as not a subject and no consent.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentInfoUpdate(T activity, GDPRConsentState consentState, boolean isConsentChangePossible)
    {
        // Unlike onConsentNeedsToBeRequested, a null location here counts as a GDPR subject,
        // because null is not NOT_IN_EAA.
        boolean isGDPRSubject =  (consentState != null && consentState.getLocation() != GDPRLocation.NOT_IN_EAA);
        // Only PERSONAL_CONSENT counts as consent; every other consent value gives false.
        boolean hasConsent = (consentState != null && consentState.getConsent() == GDPRConsent.PERSONAL_CONSENT);

        // capture consent status
        m_userConsent = hasConsent;

        Log.d(TAG, "onConsentInfoUpdate, is GDPR subject: " + isGDPRSubject + ", has consent: " + m_userConsent);

        // initialize ProviderManager now if needed
        if (!ProviderManager.getInstance().isCreated())
        {
            Log.d(TAG, "initialize ProviderManager");

            // Both values come from this consent state, so the providers that later require
            // consent are gated by the user's actual answer.
            initializeProviderManager(activity, "ads-bucket.example", isGDPRSubject, hasConsent);
        }
        else
        {
            // Updates m_userConsent and calls setUserConsent on every provider. Providers not yet
            // initialized are not initialized by this call.
            Log.d(TAG, "forward consent to ProviderManager");

            // forward userConsent property
            setUserConsent(activity, hasConsent);
        }
    }

    /**
     * Reopens the consent dialog with the stored setup and the last known location. It only logs
     * when onCreate has not run or there is no consent state yet, and catches any error from the
     * dialog.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialog(T activity)
    {
        try
        {
            if (m_gdprSetup != null && GDPR.getInstance() != null && GDPR.getInstance().getConsentState() != null)
            {
                GDPR.getInstance().showDialog(activity, m_gdprSetup, GDPR.getInstance().getConsentState().getLocation());
            }
            else
            {
                Log.e(TAG, "error showing consent dialog, GDPR not initialized");
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, "error showing consent dialog: " + t.toString(), t);
        }
    }

    //endregion

    private boolean m_providersInitialized;

    /**
     * Marks the manager as created and stores the consent values. It then registers the providers,
     * the download listeners and the static workers, and finally starts them through
     * WorkerManager.onCreate. Callers check isCreated() first; the method has no guard of its own,
     * so a second call would register all providers and listeners again. The storage_bucket
     * parameter is not read here.
     */
    public void initializeProviderManager(final Activity activity, String storage_bucket, boolean isGDPRSubject, boolean hasGDPRConsent)
    {
        // Set before anything else, so callbacks that check isCreated() during the rest of this
        // method do not start a second initialization.
        m_isCreated = true;

        // store
        m_isGDPRSubject = isGDPRSubject;
        m_userConsent = hasGDPRConsent;

        // The listener's onInitialize is wrapped so an exception there cannot stop provider
        // registration.
        try
        {
            // notify listener we are initializing
            if (hasEventListener())
            {
                getEventListener().onInitialize();
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, "error in onInitialize: " + t.toString(), t);
        }

        // register core provider classes
        registerCoreProviders();

        // Every download replaces m_sequence, so later downloads change the provider ordering.
        // Providers are initialized only on the first download; reloads never initialize them
        // again.
        SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener() {
            @Override
            public void onSequenceDownloaded(JSONObject sequence) {

                Log.d(TAG, "onSequenceDownloaded");

                // store sequence
                m_sequence = sequence;

                // initialize providers based on the scoring sequence
                if (!m_providersInitialized)
                {
                    // Set before initializeProviders runs, so even a failing initialization is
                    // never retried by a later download.
                    m_providersInitialized = true;
                    initializeProviders(activity, sequence);
                }
            }
        });

        // Tracks whether the feed can fill the wall. The ready and unavailable events fire only
        // when the state changes, not on every download.
        CrossPromoClient.getInstance().addListener(new CrossPromoClient.CrossPromoListener() {

            @Override
            public void onCrossPromoFeedDownloaded(JSONObject feed) {
                Log.d(TAG, "onCrossPromoFeedDownloaded");

                // store feed
                m_crossPromoFeed = feed;

                // A feed counts as valid only with a non-empty "apps" array. A missing key, an
                // empty array or a parse error leaves it invalid.
                boolean is_valid = false;
                try
                {
                    // check if it's valid
                    if (m_crossPromoFeed.has("apps"))
                    {
                        JSONArray apps = m_crossPromoFeed.getJSONArray("apps");
                        if (apps != null && apps.length() != 0)
                        {
                            Log.d(TAG, "cross-promo feed contains " + apps.length() + " apps");
                            is_valid = true;

                            // Repeated valid downloads do not raise onCrossPromoWallReady a second
                            // time.
                            if (!m_crossPromoWallReady)
                            {
                                m_crossPromoWallReady = true;

                                if (hasEventListener())
                                {
                                    getEventListener().onCrossPromoWallReady();
                                }
                            }
                        }
                    }
                }
                catch(Throwable t)
                {
                    Log.e(TAG, "error in onCrossPromoFeedDownloaded: " + t.toString(), t);
                }

                // An invalid feed after a valid one resets the state and raises
                // onCrossPromoWallUnavailable once. If the wall was never ready, nothing is
                // raised.
                if (!is_valid && m_crossPromoWallReady)
                {
                    m_crossPromoWallReady = false;

                    if (hasEventListener())
                    {
                        getEventListener().onCrossPromoWallUnavailable();
                    }
                }
            }
        });

        // register static workers
        WorkerManager.getInstance().registerWorker(NetworkMonitor.getInstance());
        // These workers are registered after the providers, which registerProvider has already
        // added, so WorkerManager holds both before its onCreate runs.
        WorkerManager.getInstance().registerWorker(SequenceClient.getInstance());
        WorkerManager.getInstance().registerWorker(CrossPromoClient.getInstance());
        WorkerManager.getInstance().registerWorker(LocalNotificationManager.getInstance());

        // onCreate
        WorkerManager.getInstance().onCreate(activity);
    }

    /**
     * Like the other lifecycle methods below, this only forwards to WorkerManager, which
     * dispatches to every registered worker, including the providers.
     */
    public void onDestroy(Activity activity)
    {
        WorkerManager.getInstance().onDestroy(activity);
    }

    public void onStart(Activity activity)
    {
        WorkerManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity)
    {
        WorkerManager.getInstance().onStop(activity);
    }

    public void onPause(Activity activity)
    {
        WorkerManager.getInstance().onPause(activity);
    }

    public void onResume(Activity activity)
    {
        WorkerManager.getInstance().onResume(activity);
    }

    /**
     * Returns WorkerManager's answer, so the host can tell whether some worker handled the back
     * press.
     */
    public boolean onBackPressed(Activity activity)
    {
        return WorkerManager.getInstance().onBackPressed(activity);
    }

    /**
     * Calls a static onApplicationCreate(Application) on each listed class by reflection and
     * returns true at the first one that returns true. A missing class or method, a non-static
     * method or any thrown error counts as false for that entry.
     */
    public boolean onApplicationCreate(Application application)
    {
        // try running onApplicationCreate from all possible providers
        List<String> list = new ArrayList<String>();
        // Only one candidate class is listed, so the result is that class's own return value, or
        // false when it is not packaged.
        list.add("com.dorrelio.admanager.adapter.facebook.FacebookApplication");

        for (String name: list)
        {
            boolean result = false;
            try
            {
                Class<?> class_ref = Class.forName(name);
                if (class_ref != null)
                {
                    java.lang.reflect.Method m = class_ref.getDeclaredMethod("onApplicationCreate", Application.class);
                    // Invoked with a null receiver, which works only for a static method; an
                    // instance method throws and is caught below.
                    result = (boolean)m.invoke(null, application);
                }
            }
            catch (Throwable t)
            {
                result = false;
            }

            // breaks when it find a successful onApplicationCreate.
            if (result)
            {
                return true;
            }
        }

        // couldn't find onApplicationCreate returning true
        return false;
    }

    /**
     * Last downloaded mediation sequence. It stays null until the first download, and while it is
     * null every ordering lookup returns an empty list.
     */
    private JSONObject m_sequence;
    /**
     * Last downloaded cross-promo feed. It is stored even when invalid; showCrossPromoWall opens
     * it only while the wall is ready.
     */
    private JSONObject m_crossPromoFeed;

    /**
     * Changed only by the cross-promo listener, so ready and unavailable events stay paired.
     */
    private boolean m_crossPromoWallReady;

    public boolean getIsGDPRSubject() { return m_isGDPRSubject; }
    public boolean getUserConsent() { return m_userConsent; }

    /**
     * Stores the new consent and hands it to every provider in allProviders, initialized or not.
     * Each provider decides what to do with it.
     */
    private void setUserConsent(Activity activity, boolean user_consent)
    {
        m_userConsent = user_consent;

        // forward to all providers
        for (Provider p: allProviders.getProviders())
        {
            // forward properties to provider too if it has already been initialized
            p.setUserConsent(activity, user_consent);
        }
    }

    /**
     * Shared by interstitial and rewarded requests, so the one-second throttle applies across both
     * types. Zero means no ad has been requested yet.
     */
    private long m_lastAdTimeInMillis = 0;

    /**
     * Throttles requests and counts the interstitials that pass. On every tenth one it shows a
     * rating prompt before the ad, unless the app is already marked as rated. Otherwise it goes
     * straight to showInterstitialAdNow.
     */
    public void showInterstitialAd(final Activity activity, final String placementId)
    {
        // prevent spamming
        long timeInMillis = System.currentTimeMillis();
        // A rejected request does not update the timestamp. Example: an interstitial passes at
        // 5000 ms and a rewarded request comes at 5600 ms; 600 < 1000, so it fails to fill, and a
        // request at 6100 ms is accepted again.
        if (m_lastAdTimeInMillis != 0 && timeInMillis - m_lastAdTimeInMillis < 1000)
        {
            // too soon, ignore
            Log.d(TAG, "interstitial ad requested too quickly, ignore");

            if (hasEventListener())
            {
                getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }
        }
        else
        {
            // always update time
            m_lastAdTimeInMillis = timeInMillis;

            // rate the app
            boolean rate_app = false;
            // The counter and the rated flag live in this preferences file across launches.
            final SharedPreferences prefs = activity.getSharedPreferences(Globals.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if (!prefs.getBoolean("app_rated", false))
            {
                // Example: a stored count of 9 becomes 10, meets the limit, is reset to 0 and
                // triggers the prompt. A stored 3 becomes 4 and the ad shows directly.
                int num_interstitials = prefs.getInt("num_interstitials", 0);
                ++num_interstitials;
                // Counting stops for good once app_rated is true, which only the rate button sets.
                if (num_interstitials >= Globals.RATING_PLEA_PERIOD)
                {
                    num_interstitials = 0;
                    rate_app = true;
                }

                // store
                prefs.edit().putInt("num_interstitials", num_interstitials).commit();
            }

            // When the prompt is shown, the ad waits for the user's choice. The dialog must be
            // built on the UI thread, hence runOnUiThread.
            if (rate_app)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Rate this game");
                        builder.setMessage("Give it five stars to help us build more great games for free!");
                        // Choosing to rate marks the app as rated, notifies the listener and opens
                        // the store page. No interstitial is shown and no fill failure is reported
                        // on this path.
                        builder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "rate app now");

                                // store
                                prefs.edit().putInt("num_interstitials", 0).putBoolean("app_rated", true).commit();

                                // notify event listener
                                if (hasEventListener())
                                {
                                    getEventListener().onAppRatingAccepted();
                                }

                                // rate the app
                                rateAppNow(activity);
                            }
                        });
                        // "Later" and cancelling behave the same: a declined event, then the
                        // interstitial. The counter was already reset, so the next prompt comes
                        // ten interstitials later.
                        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "app rating declined");

                                try
                                {
                                    // notify event listener
                                    if (hasEventListener())
                                    {
                                        getEventListener().onAppRatingDeclined();
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Log.e(TAG, "error in showInterstitialAd: " + t.toString(), t);
                                }

                                showInterstitialAdNow(activity, placementId);
                            }
                        });
                        // Reached, for example, by the back key. Touches outside are ignored
                        // because of setCanceledOnTouchOutside(false).
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(TAG, "app rating declined");

                                try
                                {
                                    // notify event listener
                                    if (hasEventListener())
                                    {
                                        getEventListener().onAppRatingDeclined();
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Log.e(TAG, "error in showInterstitialAd: " + t.toString(), t);
                                }

                                showInterstitialAdNow(activity, placementId);
                            }
                        });

                        AlertDialog alert = builder.create();
                        // Stops an outside touch from dismissing the dialog without a choice, so
                        // one of the three handlers always decides whether the ad runs.
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                });
            }
            else
            {
                showInterstitialAdNow(activity, placementId);
            }
        }
    }

    /**
     * Tries the providers in the randomized order from the sequence and shows the first
     * interstitial that is already loaded. If none is loaded, or no sequence entry exists, it
     * reports a fill failure with the current network state.
     */
    private void showInterstitialAdNow(final Activity activity, final String placementId)
    {
        // Type key "interstitial" must match both the sequence's "ads" section and the providers'
        // getType() value.
        List<Map<String, Integer>> map = getProvidersMapforTypeAndPlacementId("interstitial", placementId);
        List<String> providers = orderProvidersFromMap(map);

        Log.d(TAG, "showInterstitialAd for '" + placementId + "', providers: " + providers);
        boolean has_ad_available = false;
        // Ids with no matching provider of the right interface, or with nothing loaded, are
        // skipped. At most one ad is shown per call.
        for (String s: providers)
        {
            Provider p = getProviderById("interstitial", s);
            if (p == null || !(p instanceof InterstitialProvider))
            {
                Log.d(TAG, "no provider for: " + s);
            }
            else
            {
                InterstitialProvider ip = (InterstitialProvider)p;

                // if no ad available, skip
                if (!ip.isInterstitialLoaded())
                {
                    // An unloaded provider does not end the search; the next one in the random
                    // order is tried.
                    Log.d(TAG, "no ad available for: " + s);
                    continue;
                }

                // ad is available
                has_ad_available = true;

                Log.d(TAG, "show ad for: " + s);

                // store current interstitial placement
                m_curInterstitialPlacementId = placementId;

                // show the ad
                ip.showInterstitial(activity);

                // break from loop
                break;
            }
        }

        // Also reached with an empty provider list, such as before the first sequence download.
        if (!has_ad_available)
        {
            Log.d(TAG, "failed to fill for showInterstitialAd");

            try
            {
                // notify event listener
                if (hasEventListener())
                {
                    getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
                }
            }
            catch(Throwable t)
            {
                Log.e(TAG, "error in showInterstitialAdNow: " + t.toString(), t);
            }
        }
    }

    /**
     * Opens the store listing for this package. Meta-data "dorrelio.store" selects an
     * alternate store URI when it matches the checked value ignoring case. Errors, such as no app
     * to handle the URI, are only logged.
     */
    private void rateAppNow(Activity activity)
    {
        try
        {
            String app_id = activity.getPackageName();

            // check manifest for dorrelio.store metadata
            String app_store = null;
            try
            {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                // When the application has no meta-data bundle, this throws and is caught, so the
                // default market URI is used.
                app_store = ai.metaData.getString("dorrelio.store");
            }
            catch (Exception e)
            {
                // ignore
            }

            // default url
            String url = "market://details?id=" + app_id;

            // convert url for amazon store
            if (app_store != null && app_store.equalsIgnoreCase("amazon"))
            {
                url = "amzn://apps/android?p=" + app_id;
            }

            Intent rate_intent = new Intent(Intent.ACTION_VIEW);
            rate_intent.setData(Uri.parse(url));
            activity.startActivity(rate_intent);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "error in rateAppNow: " + t.toString(), t);
        }
    }

    /**
     * Same flow as the interstitial path without the rating prompt: a one-second shared throttle,
     * then the first loaded provider in weighted random order. A fill failure is reported when
     * none is loaded.
     */
    public void showRewardedAd(Activity activity, final String placementId)
    {
        // prevent spamming
        long timeInMillis = System.currentTimeMillis();
        // Uses the same timestamp as interstitials, so a rewarded request within a second of any
        // accepted ad request is refused.
        if (m_lastAdTimeInMillis != 0 && timeInMillis - m_lastAdTimeInMillis < 1000)
        {
            // too soon, ignore
            Log.d(TAG, "rewarded ad requested too quickly, ignore");

            if (hasEventListener())
            {
                getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }
        }
        else
        {
            // store time
            m_lastAdTimeInMillis = timeInMillis;

            // Type key "rewarded" must match both the sequence section and the providers'
            // getType() value.
            List<Map<String, Integer>> map = getProvidersMapforTypeAndPlacementId("rewarded", placementId);
            List<String> providers = orderProvidersFromMap(map);

            Log.d(TAG, "showRewardedAd for '" + placementId + "', providers: " + providers);
            boolean has_ad_available = false;
            for (String s: providers)
            {
                Provider p = getProviderById("rewarded", s);
                if (p == null || !(p instanceof RewardedAdProvider))
                {
                    Log.d(TAG, "no provider for: " + s);
                }
                else
                {
                    RewardedAdProvider rap = (RewardedAdProvider)p;

                    // if no ad available, skip
                    if (!rap.isRewardedAdLoaded())
                    {
                        Log.d(TAG, "no ad available for: " + s);
                        continue;
                    }

                    // ad is available
                    has_ad_available = true;

                    Log.d(TAG, "show ad for: " + s);

                    // store current rewarded placement
                    m_curRewardedPlacementId = placementId;

                    // show the ad
                    rap.showRewardedAd(activity);

                    // break from loop
                    break;
                }
            }

            if (!has_ad_available)
            {
                Log.d(TAG, "failed to fill for showRewardedAd");

                try
                {
                    // notify event listener
                    if (hasEventListener())
                    {
                        getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
                    }
                }
                catch(Throwable t)
                {
                    Log.e(TAG, "error in showRewardedAd: " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Sends the event to every "reporting" provider listed for the placement, not just one. The
     * weighted order only changes the order of delivery. An id listed in several spots is reported
     * once per spot.
     */
    public void reportEvent(Activity activity, String placementId, String eventName)
    {
        // ordered providers (based on probabilities)
        List<Map<String, Integer>> map = getProvidersMapforTypeAndPlacementId("reporting", placementId);
        List<String> providers = orderProvidersFromMap(map);

        // Ids without a registered ReportingProvider are logged and skipped.
        for (String s: providers)
        {
            final Provider p = getProviderById("reporting", s);
            if (p == null || !(p instanceof ReportingProvider))
            {
                Log.d(TAG, "no provider for: " + s);
            }
            else
            {
                ((ReportingProvider) p).reportEvent(eventName);
            }
        }
    }

    /**
     * Same fan-out as reportEvent, passing one name and value pair along with the event.
     */
    public void reportEventWithData(Activity activity, String placementId, String eventName, String dataName, String dataValue)
    {
        // ordered providers (based on probabilities)
        List<Map<String, Integer>> map = getProvidersMapforTypeAndPlacementId("reporting", placementId);
        List<String> providers = orderProvidersFromMap(map);

        for (String s: providers)
        {
            final Provider p = getProviderById("reporting", s);
            if (p == null || !(p instanceof ReportingProvider))
            {
                Log.d(TAG, "no provider for: " + s);
            }
            else
            {
                ((ReportingProvider) p).reportEventWithData(eventName, dataName, dataValue);
            }
        }
    }

    public void reportPurchaseForAttribution(Activity activity, String productId, String currencyId, double spend)
    {
    }

    public void reportEventForAttribution(Activity activity, String eventName)
    {
    }

    public void reportEventWithDataForAttribution(Activity activity, String eventName, int addValueCount)
    {
    }

    public void enableLocalNotification(Activity activity, String title, String message, int when)
    {
        LocalNotificationManager.getInstance().enableLocalNotification(activity, title, message, when);
    }

    public void disableLocalNotification(Activity activity)
    {
        LocalNotificationManager.getInstance().disableLocalNotification(activity);
    }

    /**
     * Returns the stored feed object itself, which is null before the first download.
     */
    public JSONObject getCrossPromoFeed()
    {
        return m_crossPromoFeed;
    }

    /**
     * Opens the cross-promo activity in the current orientation when the wall is ready; otherwise
     * it reports failure to show. onCrossPromoWallClosed is raised when that
     * activity sends a result to the receiver passed as an extra.
     */
    public void showCrossPromoWall(final Activity activity)
    {
        try
        {
            // The wall is ready only for a feed with a non-empty "apps" array.
            if (m_crossPromoWallReady)
            {
                // check current device orientation
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics m = new DisplayMetrics();
                display.getMetrics(m);

                // 0 when the display is wider than tall, 1 otherwise. Example: 1920x1080 gives 0,
                // and 1080x1920 or a square display gives 1.
                int orientation = (m.widthPixels > m.heightPixels) ? 0:1;

                Intent intent = new Intent(activity, CrossPromoActivity.class);
                intent.putExtra("orientation", orientation);
                // Created with no Handler, so onReceiveResult runs on whichever thread delivers
                // the result. Any result code closes the wall from the listener's point of view.
                intent.putExtra("listener", new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {

                        // notify event listener
                        if (hasEventListener())
                        {
                            getEventListener().onCrossPromoWallClosed();
                        }
                    }
                });
                // NEW_TASK lets the activity start in its own task, and NO_HISTORY drops it from
                // the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                // notify event listener
                if (hasEventListener())
                {
                    // Raised before startActivity. If the start throws, the error is only logged
                    // and no failure event follows the opened event.
                    getEventListener().onCrossPromoWallOpened();
                }

                activity.startActivity(intent);
            }
            else
            {
                // notify event listener
                if (hasEventListener())
                {
                    getEventListener().onCrossPromoWallFailedToShow();
                }
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, "error in showCrossPromoWall: " + t.toString(), t);
        }
    }

    /**
     * Asks the client to download the sequence again. The listener replaces m_sequence but does
     * not initialize providers a second time.
     */
    public void reloadMediationData(Activity activity)
    {
        // relaunch SequenceClient
        SequenceClient.getInstance().reload(activity);
    }

    public void reloadCrossPromoData(Activity activity)
    {
        // relaunch CrossPromoClient
        CrossPromoClient.getInstance().reload(activity);
    }

    /**
     * Linear search within one type list that returns the first provider whose id matches. An
     * unknown type or id gives null.
     */
    private Provider getProviderById(String type, String provider_id)
    {
        // no provider registered for this type
        ProviderList list = providersForType.get(type);
        if (list == null)
        {
            return null;
        }

        // Assumes getId() is not null, since equals is called on it.
        for (Provider p: list.getProviders())
        {
            if (p.getId().equals(provider_id))
            {
                return p;
            }
        }

        return null;
    }

    /**
     * Builds a weighted random order across all spots, one spot at a time. Each round draws one
     * provider from every non-empty spot and removes it, and rounds repeat until every spot is
     * empty. Example with spots [{A:3,B:1},{C:2}]: round 1 draws A with chance 3/4 or B with 1/4
     * from the first spot, then C. Round 2 draws the rest of the first spot, giving for example
     * [A, C, B]. The maps passed in are emptied.
     */
    private List<String> orderProvidersFromMap(List<Map<String, Integer>> map)
    {
        List<String> orderedProviders = new ArrayList<String>();

        boolean has_entries = false;

        // has_entries is reset each round and set only when some spot still has positive total
        // weight, so the loop ends once a round draws nothing.
        do
        {
            has_entries = false;

            // Spots are visited in list order, so spot order sets the first choices and weights
            // only decide within each spot.
            for (Map<String, Integer> m: map)
            {
                // skip if empty
                if (m.isEmpty())
                {
                    continue;
                }

                // calculate number of choices for "pick number"
                int count = 0;
                // The weights are summed as int; the builder drops weights of 0 or less, so a
                // non-empty spot has a positive total unless the sum overflows.
                for (Map.Entry<String, Integer> entry: m.entrySet())
                {
                    count += entry.getValue().intValue();
                }

                // skip if count is 0 (shouldn't happen since we skip any weight of 0)
                if (count <= 0)
                {
                    continue;
                }

                // we have entries
                has_entries = true;

                // pick number
                int pick_number = m_random.nextInt(count);

                // pick provider based on number
                count = 0;
                // Walks the cumulative sum until it passes pick_number. Example with {A:3,B:1}:
                // picks 0 to 2 select A and 3 selects B.
                for (Map.Entry<String, Integer> entry: m.entrySet())
                {
                    count += entry.getValue().intValue();
                    // The break that follows the remove stops iteration right after the map is
                    // changed, which the entry-set iterator would not allow otherwise.
                    if (count > pick_number)
                    {
                        // get key
                        String key = entry.getKey();

                        // add to chosen list
                        orderedProviders.add(key);

                        // remove from map
                        m.remove(key);

                        // break out of loop
                        break;
                    }
                }
            }
        } while(has_entries);

        return orderedProviders;
    }

    /**
     * Reads m_sequence as "ads", then the type, then the placement id, into a list of spots. Each
     * spot is an object mapping provider id to weight, and each becomes an insertion-ordered map
     * of positive weights. Missing keys give an empty list; a parse error returns the spots read
     * so far.
     */
    private List<Map<String, Integer>> getProvidersMapforTypeAndPlacementId(String type, String placementId)
    {
        List<Map<String, Integer>> map_list = new ArrayList<Map<String, Integer>>();

        try
        {
            // Before the first download m_sequence is null, so every lookup returns an empty list
            // and every show or report call finds no providers.
            if (m_sequence != null && m_sequence.has("ads"))
            {
                JSONObject sequences = m_sequence.getJSONObject("ads");
                if (sequences != null && sequences.has(type))
                {
                    JSONObject types = sequences.getJSONObject(type);
                    if (types != null && types.has(placementId))
                    {
                        // A placement value that is not an array throws a class cast error here,
                        // which the catch below logs, returning an empty list.
                        JSONArray spots = (JSONArray)types.get(placementId);
                        if (spots != null)
                        {
                            for (int i = 0; i < spots.length(); ++i)
                            {
                                JSONObject spot = spots.getJSONObject(i);
                                // LinkedHashMap keeps the JSON key order, so cumulative ranges in
                                // orderProvidersFromMap follow that order.
                                Map<String, Integer> map = new LinkedHashMap<String, Integer>();
                                Iterator<String> iter = spot.keys();
                                while(iter.hasNext())
                                {
                                    String key = iter.next();
                                    if (spot.has(key))
                                    {
                                        int weight = spot.getInt(key);
                                        // Zero or negative weights are dropped here, so an entry
                                        // with weight 0 disables that provider for the spot. A
                                        // non-numeric weight makes getInt throw and ends parsing.
                                        if (weight > 0)
                                        {
                                            map.put(key, weight);
                                        }
                                    }
                                }

                                // add map to the list
                                map_list.add(map);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "error in getProvidersMapforTypeAndPlacementId:" + t.toString(), t);
        }

        return map_list;
    }

    /**
     * Lists every placement of the given type where providerId has a positive weight in at least
     * one spot. Placement values that are not arrays are skipped; a parse error returns what was
     * found so far. An empty list is returned before the first download.
     */
    public List<String> getPlacementsForTypeAndProviderId(String type, String providerId) {

        Set<String> placements = new HashSet<String>();

        try {
            if (m_sequence != null && m_sequence.has("ads")) {
                JSONObject sequences = m_sequence.getJSONObject("ads");
                if (sequences != null && sequences.has(type)) {
                    JSONObject types = sequences.getJSONObject(type);
                    Iterator<String> placementsIterator = types.keys();
                    while (placementsIterator.hasNext())
                    {
                        String placementId = placementsIterator.next();

                        // read placement spots
                        Object obj = types.get(placementId);
                        // Unlike the ordering lookup, non-array placement values are skipped here
                        // rather than raising an error.
                        if (obj instanceof JSONArray)
                        {
                            JSONArray spots = (JSONArray)types.get(placementId);
                            if (spots != null) {
                                for (int i = 0; i < spots.length(); ++i) {
                                    JSONObject spot = spots.getJSONObject(i);
                                    Iterator<String> spotsIterator = spot.keys();
                                    while (spotsIterator.hasNext()) {
                                        String key = spotsIterator.next();
                                        if (spot.has(key)) {
                                            int weight = spot.getInt(key);
                                            // The contains check adds nothing beyond what the
                                            // HashSet already does, and a weight of zero or less
                                            // never counts.
                                            if (weight > 0 && providerId.equals(key) && !placements.contains(placementId)) {
                                                placements.add(placementId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "error in getPlacementsForTypeAndProviderId:" + t.toString(), t);
        }

        return new ArrayList<String>(placements);
    }

    /**
     * Needs an "enabled" object in the sequence and a "keys" object in the raw resource
     * "adsmanager". For every key entry that is an object, it initializes each registered provider
     * with that id. The provider must be enabled, and must not need consent that is missing.
     * Providers with no key entry are never initialized.
     */
    private void initializeProviders(Activity activity, JSONObject sequence)
    {
        // Without "enabled", no provider is initialized, and the one-time flag is already set, so
        // later downloads do not retry.
        if (sequence.has("enabled"))
        {
            // parse source keys
            try
            {
                // parse keys
                String data = readStringFromRawResource(activity, "adsmanager");

                // Null means the resource is missing or unreadable; both cases are logged inside
                // readStringFromRawResource.
                if (data != null)
                {
                    // A malformed resource or a missing "keys" throws here and is caught by the
                    // outer handler, so no provider is initialized.
                    JSONObject keys = new JSONObject(data).getJSONObject("keys");

                    // pairs of <key, value>
                    Iterator<String> iter = keys.keys();

                    // list of all registered providers
                    List<Provider> providers = allProviders.getProviders();

                    // all the enabled networks
                    JSONObject enabled = sequence.getJSONObject("enabled");

                    // loop through all stored keys
                    while(iter.hasNext())
                    {
                        // we only care if it's an object
                        String p = iter.next();
                        // Non-object values under "keys" are skipped, so that id gets no
                        // initialization.
                        if (keys.get(p) instanceof JSONObject)
                        {
                            // get the keys for the given provider network
                            JSONObject keysObject = (JSONObject)keys.get(p);

                            // initialize all providers matching the given network type and ID
                            for (Provider provider: providers) {
                                // Several registered providers may share one id, for example one
                                // per type; each gets the same key object.
                                if (provider.getId().equals(p)) {
                                    // Errors are caught per provider, so one failing network does
                                    // not stop the others. A missing or non-boolean "enabled"
                                    // value is treated like disabled or logged as an error.
                                    try {
                                        // check if it's enabled
                                        if (enabled.has(p) && enabled.getBoolean(p)) {
                                            // don't initialize it if the network requires consent and we don't have it
                                            if (provider.isConsentRequired() && !m_userConsent)
                                            {
                                                Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") requires user consent, skipped");
                                            }
                                            else
                                            {
                                                // Consent is read at this moment. Providers skipped
                                                // for lack of consent are not initialized later when
                                                // consent changes; setUserConsent only forwards the
                                                // flag to them.
                                                provider.initialize(activity, keysObject);
                                            }
                                        } else {
                                            Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") isn't enabled");
                                        }
                                    } catch (Throwable t) {
                                        Log.e(TAG, "error initializing provider " + p + ": " + t.toString(), t);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "error reading provider keys");
                }
            }
            catch (Throwable t)
            {
                Log.e(TAG, "error in initializeProviders:" + t.toString(), t);
            }
        }
        else
        {
            Log.e(TAG, "the list of enabled networks is missing from the sequence");
        }
    }

    /**
     * Resolves a raw resource by name at runtime and returns its content decoded as UTF-8. It
     * returns null when no such resource exists or when reading fails.
     */
    private String readStringFromRawResource(Activity activity, String resourceName)
    {
        String text = null;

        try
        {
            // get resource id
            int resId = activity.getResources().getIdentifier(resourceName, "raw", activity.getPackageName());

            // make sure resource id is valid
            if (resId != 0)
            {
                // open stream
                InputStream is = activity.getResources().openRawResource(resId);

                // read stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads 4096-byte chunks until read returns 0 or -1. Example: a 10000-byte file
                // takes chunks of 4096, 4096 and 1808 bytes, then the end.
                int numRead = 0;
                byte[] buf = new byte[4096];
                // An empty resource ends after the first read and yields an empty string, not
                // null.
                while (true) {
                    // read some
                    numRead = is.read(buf);
                    // A read of 0 also stops the loop, which is treated as the end of the stream.
                    if (numRead <= 0) {
                        break;
                    }

                    // write to mem stream
                    baos.write(buf, 0, numRead);
                }

                // close stream
                is.close();

                // convert to string
                text = baos.toString("UTF-8");
            }
            else
            {
                Log.e(TAG, "unable to read raw resource: " + resourceName);
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "error in readStringFromRawResource:" + t.toString(), t);
        }

        return text;
    }
}
