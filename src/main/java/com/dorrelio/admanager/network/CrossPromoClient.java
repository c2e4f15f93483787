/*
 * Loads a cross-promotion feed as a JSON object once and hands it to registered listeners, loading
 * again only after reload. Each created activity gets a network listener that calls download
 * whenever the NetworkMonitor reports a connection. download checks and sets the in-progress flag
 * under the instance lock, then calls parseCrossPromoFeed on the same thread. parseCrossPromoFeed
 * picks the input string, then the copy stored in SharedPreferences, then a built-in feed. It
 * stores the result only if no feed is set yet, and notifies listeners only when it stored one.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dorrelio.admanager.utils.Globals;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CrossPromoClient extends Worker {
    /**
     * Created on the first getInstance call; every later call returns the same instance, so the
     * feed, flags and listeners are shared by all activities.
     */
    private static CrossPromoClient m_singleton;
    private static final String TAG = "CrossPromoClient";

    public static CrossPromoClient getInstance() {
        if (m_singleton == null) {
            m_singleton = new CrossPromoClient();
        }
        return m_singleton;
    }

    /**
     * Set by download before a load and cleared by parseCrossPromoFeed under the lock; while true,
     * further download calls return at once.
     */
    private boolean m_isDownloadingFeed;
    private String m_storageBucket;
    /**
     * Activity of the latest download, whose SharedPreferences parseCrossPromoFeed reads; it must
     * be set before that method runs.
     */
    private Activity m_activity;
    /**
     * Null until a load succeeds; while non-null, download does nothing until reload clears it.
     */
    private JSONObject m_jsonObject;

    private CrossPromoClient() {
    }

    public void setStorageBucket(String storageBucket) {
        m_storageBucket = storageBucket;
    }

    public interface CrossPromoListener {
        void onCrossPromoFeedDownloaded(JSONObject jsonObject);
    }


    /**
     * Listeners are called in the order they were added, each time a load sets a new feed; there
     * is no removal, so each stays for the life of the singleton.
     */
    private final List<CrossPromoListener> m_listeners = new ArrayList<CrossPromoListener>();

    public void addListener(CrossPromoListener listener) {
        m_listeners.add(listener);
    }


    /**
     * Maps each created activity to its own network listener, so onActivityDestroy removes the
     * same instance the monitor holds.
     */
    private final Map<Activity, NetworkMonitor.NetworkListener> m_networkListeners = new HashMap<Activity, NetworkMonitor.NetworkListener>();

    /**
     * Each activity gets a network listener of its own, which its onActivityDestroy removes, so
     * the monitor keeps no destroyed activity.
     */
    @Override
    public void onActivityCreate(Activity activity) {
        NetworkMonitor.NetworkListener listener = new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                download(activity); // will download only if we don't have any info yet
            }
        };
        m_networkListeners.put(activity, listener);
        NetworkMonitor.getInstance().addListener(listener);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // For an activity not in the map, remove returns null, which is not in the monitor's list,
        // so nothing is removed.
        NetworkMonitor.getInstance().removeListener(m_networkListeners.remove(activity));
    }

    /**
     * Clearing the feed first lets download pass its first check, so listeners are told again;
     * holding the lock keeps any other download or reload from running between the clear and the
     * load.
     */
    public void reload(Activity activity) {
        synchronized (this) {
            m_jsonObject = null;
            download(activity);
        }
    }


    private void download(Activity activity) {
        synchronized (this) {
            // Both checks run under the lock, so a loaded feed or a load in progress stops a
            // second load.
            if (m_jsonObject != null) { return; }
            if (m_isDownloadingFeed) { return; }

            // parseCrossPromoFeed reads preferences through this activity, so it is stored before
            // the call.
            m_activity = activity;
            m_isDownloadingFeed = true;

            // no remote fetch: go straight to the stored or built-in feed
            parseCrossPromoFeed(null, "useBuiltInData");
        }
    }


    /**
     * Not synchronized; returns null before the first load and right after reload clears the feed.
     */
    public JSONObject getJSONObject() { return m_jsonObject; }


    /**
     * onPostExecute runs on the main thread and passes the background result through the same
     * parse path; a null result goes straight to the stored copy.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            parseCrossPromoFeed(result, "downloadRemoteJSON");
        }
    }

    /**
     * Tries three sources in turn, each only if the previous one gave no object: the given string,
     * the stored "crosspromo" preference, then the built-in feed. A parse error at any step is
     * logged and the next source is tried.
     */
    private void parseCrossPromoFeed(String jsonString, String sourceMsg) {
        SharedPreferences sharedPrefs = m_activity.getSharedPreferences(Globals.PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        JSONObject jsonObject = null;

        // The string is saved only after it parses, so malformed input never replaces the last
        // good copy; commit writes synchronously.
        if (jsonString != null) {
            try {
                jsonObject = new JSONObject(jsonString);
                sharedPrefs.edit().putString("crosspromo", jsonString).commit();
                Log.d(TAG, "cross-promo feed downloaded");
            } catch (Throwable t) {
                Log.e(TAG, "error parsing cross-promo feed as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        // Example: with a null input and a valid stored feed, the stored feed is used; if the
        // stored text fails to parse, the error is logged and the built-in feed below is used.
        if (jsonObject == null && sharedPrefs.contains("crosspromo")) {
            String storedCrossPromo = sharedPrefs.getString("crosspromo", null);
            try {
                jsonObject = new JSONObject(storedCrossPromo);
                Log.d(TAG, "loaded last known good cross-promo feed");
            }
            catch (Throwable t) {
                Log.e(TAG, "error parsing cross-promo feed as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        if (jsonObject == null) {
            try {
                // Built-in feed: an object whose "apps" array holds entries with icon, title,
                // package and priority fields.
                jsonObject = new JSONObject("{\"apps\": [{\"icon\": \"http://cdn.example/assets-dev/img/0bdea189fb08d5eb10f8a33b9d88657fb4ebe70e-icon.png\", \"title\": \"Match 3 Adventure - Mystery Mansion Puzzle\", \"package\": \"com.dg.dorrelio.match3.new.quest.mystery.mansion\", \"priority\": 1}, {\"icon\": \"http://cdn.example/assets-dev/img/592ad779e08baded344abd8714069d85670d45b8-icon.png\", \"title\": \"Bubble Pop Journey: Fairy King Quest\", \"package\": \"com.dg.dorrelio.bubble.pop.quest.fairy.king\", \"priority\": 2}, {\"icon\": \"http://cdn.example/assets-dev/img/454b61ab39008e4b5c9b3b212622e7e382e3b3d4-icon.png\", \"title\": \"Mahjong Quest - The Fairy King\", \"package\": \"com.dg.dorrelio.mahjong.king\", \"priority\": 1}, {\"icon\": \"http://cdn.example/assets-dev/img/3d1da9935b03e2c531fceb41059e3e0af2776b82-icon.png\", \"title\": \"Mahjong Blitz - Land of Knights & Dragons\", \"package\": \"com.dg.dorrelio.mahjong.blitz.knights.dragons\", \"priority\": 2}, {\"icon\": \"http://cdn.example/assets-dev/img/1d3cbd6239984e080a01360a87ad23e2396e9b9a-icon.png\", \"title\": \"Mahjong Halloween Adventure: Monster Mania\", \"package\": \"com.dg.dorrelio.mahjong.halloween\", \"priority\": 1}, {\"icon\": \"http://cdn.example/assets-dev/img/8bb353ff1a89b2f0d5161884b9aa5149954fd7a1-icon.png\", \"title\": \"Mahjong - Secret Elven Journey\", \"package\": \"com.dg.dorrelio.mahjong.secretelvenjourney\", \"priority\": 2}, {\"icon\": \"http://cdn.example/assets-dev/img/af7ba2a16bb24bc2887ddcf96399aa138a2ff050-icon.png\", \"title\": \"Mahjong Mystery: Escape The Spooky Mansion\", \"package\": \"com.dg.dorrelio.mahjong.mysterymansion\", \"priority\": 2}, {\"icon\": \"http://cdn.example/assets-dev/img/16885403008cbec6b0804b7c539e0dc1d0e2aa2c-icon.png\", \"title\": \"Bubble Pop Secret Elves\", \"package\": \"com.dg.dorrelio.quest.free.secret.elven.journey.adventure\", \"priority\": 1}, {\"icon\": \"http://cdn.example/assets-dev/img/a417577695f72a8bfdfc656a3002e8f68211abbe-icon.png\", \"title\": \"Mahjong World Adventure - The Treasure Trails\", \"package\": \"com.dg.dorrelio.mahjong.world.adventure.treasure\", \"priority\": 1}]}");
                Log.d(TAG, "loaded fallback cross-promo feed");
            }
            catch (Throwable t) {
                Log.e(TAG, "error parsing cross-promo feed as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        boolean hasDownloadedFeed = false;
        // The flag is cleared whatever the outcome, so a failed load does not block later ones.
        synchronized (this) {
            m_isDownloadingFeed = false;

            // A feed is stored only when none is present, so a result arriving after another load
            // set one is dropped and listeners are not told twice.
            if (jsonObject != null && m_jsonObject == null) {
                m_jsonObject = jsonObject;
                hasDownloadedFeed = true;
            }
        }
        if (hasDownloadedFeed) {
            try {
                // Listeners receive the stored feed; one that throws ends the loop, later
                // listeners miss this load, and the error is logged.
                for (CrossPromoListener listener : m_listeners) {
                    listener.onCrossPromoFeedDownloaded(m_jsonObject);
                }
            }
            catch (Throwable t) {
                Log.e(TAG, "error in parseCrossPromoFeed: " + t.toString(), t);
            }
        }
    }
}
