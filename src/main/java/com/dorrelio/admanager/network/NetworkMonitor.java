/*
 * Tracks whether a Wi-Fi or mobile connection is up, through a connectivity broadcast receiver
 * that is registered only while at least one activity is started. Start and stop calls keep a
 * count of started activities. The first start registers the receiver and the last stop
 * unregisters it. Each broadcast recomputes the connection state, and every broadcast that finds a
 * connection notifies all listeners. Other workers rely on this to retry their loads.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NetworkMonitor extends Worker {
    private static NetworkMonitor m_singleton;
    private static final String TAG = "NetworkMonitor";

    public static NetworkMonitor getInstance() {
        if (m_singleton == null) {
            m_singleton = new NetworkMonitor();
        }
        return m_singleton;
    }

    /**
     * Last state computed by updateConnectivityStatus; false until the first broadcast is handled.
     */
    private boolean m_isConnected;
    /**
     * Number of started activities, raised by each start and lowered by each stop while above
     * zero.
     */
    private int m_nNumActivities;
    private ConnectivityActionReceiver m_receiver;
    /**
     * Activity whose application context holds the registration; unregistration goes through the
     * same context.
     */
    private Activity m_activity;
    private JSONObject m_jsonObject;

    private NetworkMonitor() {
    }

    public interface NetworkListener {
        void onNetworkConnected();
    }


    /**
     * Listeners in the order they were added; updateConnectivityStatus iterates over a copy.
     */
    private final List<NetworkListener> m_listeners = new ArrayList<NetworkListener>();


    public void addListener(NetworkListener listener) {
        m_listeners.add(listener);
    }

    /**
     * Removes the first equal entry; a listener not in the list leaves it unchanged.
     */
    public void removeListener(NetworkListener listener) {
        m_listeners.remove(listener);
    }


    /**
     * Read without locking; it changes only while the receiver is registered and keeps its last
     * value after unregistration.
     */
    public boolean isNetworkConnected() {
        return m_isConnected;
    }


    /**
     * The receiver is registered once, on the application context of the first started activity,
     * so it outlives that activity while others stay started. The count still goes up when
     * registration fails, so the stop calls stay balanced.
     */
    @Override
    public void onActivityStart(Activity activity) {
        if (m_nNumActivities == 0 && m_receiver == null) {
            m_activity = activity;
            m_receiver = new ConnectivityActionReceiver();
            try {
                m_activity.getApplicationContext().registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Throwable t) {
                Log.e(TAG, "error registering receiver: " + t.toString(), t);
            }
        }
        ++m_nNumActivities;
    }

    /**
     * The receiver is unregistered from the same application context it was registered with, once
     * the count drops to zero. The guard keeps extra stop calls from making the count negative.
     */
    @Override
    public void onActivityStop(Activity activity) {
        if (m_nNumActivities > 0) {
            --m_nNumActivities;
            // Example: two started activities give a count of 2; the first stop leaves 1 and the
            // receiver stays, and the second drops it to 0 and unregisters.
            if (m_nNumActivities <= 0 && m_receiver != null && m_activity != null) {
                try {
                    m_activity.getApplicationContext().unregisterReceiver(m_receiver);
                }
                catch (Throwable t) {
                    Log.e(TAG, "error unregistering receiver: " + t.toString(), t);
                }
                // Clearing the receiver lets the next first start register again, since
                // onActivityStart requires it to be null.
                m_receiver = null;
                m_activity = null;
            }
        }
    }


    class ConnectivityActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivityStatus(context);
        }
    }


    /**
     * Counts as connected only an active, connected Wi-Fi or mobile network; any other type, no
     * active network, or an error counts as disconnected.
     */
    private void updateConnectivityStatus(Context ctx) {
        boolean isConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = (activeNetwork != null && activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));
        }
        catch (Throwable t) {
            Log.e(TAG, "error in updateConnectivityStatus: " + t.toString(), t);
        }

        if (isConnected) {
            if (!m_isConnected) {
                m_isConnected = true;
                Log.d(TAG, "network is now connected");
            }
            // Listeners are called on every broadcast that finds a connection, not only on a
            // change, so they must tolerate repeats. The copy lets a listener add or remove
            // listeners during the loop.
            try {
                List<NetworkListener> listeners = new ArrayList<NetworkListener>(m_listeners);
                for (NetworkListener listener : listeners) {
                    listener.onNetworkConnected();
                }
            }
            catch (Throwable t) {
                Log.e(TAG, "error in updateConnectivityStatus: " + t.toString(), t);
            }
        }
        else if (m_isConnected) {
            m_isConnected = false;
            Log.d(TAG, "network is now disconnected");
        }
    }
}
