/*
 * Loads a sequence as a JSON object once and shares it with listeners, with the same control flow
 * as the cross-promo client. Each created activity registers a network listener that calls
 * download on every reported connection. download claims the in-progress flag under the lock and
 * calls parseSequence synchronously. parseSequence takes the given string, else the stored
 * "sequence" preference, else Globals.FALLBACK_SEQUENCE. The first non-null result is stored and
 * passed to listeners; later loads are no-ops until reload clears it.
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

public class SequenceClient extends Worker {
    private static SequenceClient m_singleton;
    private static final String TAG = "SequenceClient";

    public static SequenceClient getInstance() {
        if (m_singleton == null) {
            m_singleton = new SequenceClient();
        }
        return m_singleton;
    }

    /**
     * True only between download claiming a load and parseSequence finishing it; guarded by the
     * instance lock.
     */
    private boolean m_isDownloadingSequence;
    /**
     * Source of the SharedPreferences that parseSequence reads; set by download just before the
     * parse.
     */
    private Activity m_activity;
    /**
     * Null until a load stores a sequence; non-null makes download return at once.
     */
    private JSONObject m_jsonObject;
    private String m_storageBucket;

    private SequenceClient() {
    }

    public void setStorageBucket(String storageBucket) {
        m_storageBucket = storageBucket;
    }

    public interface SequenceListener {
        void onSequenceDownloaded(JSONObject jsonObject);
    }


    /**
     * Never pruned; each listener is told once for every sequence a load stores.
     */
    private final List<SequenceListener> m_listeners = new ArrayList<SequenceListener>();

    public void addListener(SequenceListener listener) {
        m_listeners.add(listener);
    }


    /**
     * Lets onActivityDestroy remove exactly the listener created for that activity.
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
        NetworkMonitor.getInstance().removeListener(m_networkListeners.remove(activity));
    }

    /**
     * Clearing under the same lock as download makes the clear and the new load one step for other
     * download or reload calls, and lets listeners hear about the reloaded sequence.
     */
    public void reload(Activity activity) {
        synchronized (this) {
            m_jsonObject = null;
            download(activity);
        }
    }


    private void download(Activity activity) {
        synchronized (this) {
            // A stored sequence or a load in progress makes this call do nothing.
            if (m_jsonObject != null) { return; }
            if (m_isDownloadingSequence) { return; }

            m_activity = activity;
            m_isDownloadingSequence = true;

            // no remote fetch: go straight to the stored or built-in sequence
            parseSequence(null, "useBuiltInData");
        }
    }


    /**
     * Unsynchronized read; null before the first load and after reload clears it.
     */
    public JSONObject getJSONObject() { return m_jsonObject; }


    /**
     * onPostExecute runs on the main thread and feeds the result into parseSequence; a null result
     * skips to the stored copy.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            parseSequence(result, "downloadRemoteJSON");
        }
    }

    /**
     * Each source is tried only if the previous one gave no object, and parse errors are logged
     * rather than thrown. If every source fails, nothing is stored and no listener is called.
     */
    private void parseSequence(String jsonString, String sourceMsg) {
        SharedPreferences sharedPrefs = m_activity.getSharedPreferences(Globals.PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        JSONObject jsonObject = null;

        // A string is saved under "sequence" only once it parses, so invalid input never
        // overwrites the last good copy.
        if (jsonString != null) {
            try {
                jsonObject = new JSONObject(jsonString);
                sharedPrefs.edit().putString("sequence", jsonString).commit();
                Log.d(TAG, "sequence downloaded");
            } catch (Throwable t) {
                Log.e(TAG, "error parsing sequence as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        // Example: with null input and no stored key, this step is skipped and the fallback below
        // is used.
        if (jsonObject == null && sharedPrefs.contains("sequence")) {
            String storedSequence = sharedPrefs.getString("sequence", null);
            try {
                jsonObject = new JSONObject(storedSequence);
                Log.d(TAG, "loaded last known good sequence");
            }
            catch (Throwable t) {
                Log.e(TAG, "error parsing sequence as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        if (jsonObject == null) {
            try {
                // Last resort when neither the input nor the stored copy parses.
                jsonObject = new JSONObject(Globals.FALLBACK_SEQUENCE);
                Log.d(TAG, "loaded fallback sequence");
            }
            catch (Throwable t) {
                Log.e(TAG, "error parsing sequence as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        boolean hasDownloadedSequence = false;
        // Clearing the flag whatever the outcome lets a later network event retry after a failed
        // load.
        synchronized (this) {
            m_isDownloadingSequence = false;

            // Only the first result stored since the last clear counts; a later one is dropped, so
            // listeners hear of each load once.
            if (jsonObject != null && m_jsonObject == null) {
                m_jsonObject = jsonObject;
                hasDownloadedSequence = true;
            }
        }
        if (hasDownloadedSequence) {
            try {
                // A throwing listener stops the loop for this load; later listeners are skipped
                // and the error is logged.
                for (SequenceListener listener : m_listeners) {
                    listener.onSequenceDownloaded(m_jsonObject);
                }
            }
            catch (Throwable t) {
                Log.e(TAG, "error in parseSequence: " + t.toString(), t);
            }
        }
    }
}
