package com.dorrelio.admanager.worker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that hands the host activity's lifecycle to every registered worker, in registration
 * order.
 */
public class WorkerManager {
    private static WorkerManager m_singleton;

    public static WorkerManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new WorkerManager();
        }
        return m_singleton;
    }

    private final List<Worker> m_workers = new ArrayList<Worker>();
    /**
     * Activities between onStart and onStop.
     */
    private final Set<Activity> m_startedActivities = new HashSet<Activity>();

    private WorkerManager() {
    }

    public void registerWorker(Worker worker) {
        m_workers.add(worker);
    }

    /**
     * Workers are often created once consent is known, which on a first launch comes after the
     * activity has started; such an activity is then handed on as started too, once every worker
     * has been created.
     */
    public void onCreate(Activity activity) {
        List<Worker> workers = new ArrayList<Worker>(m_workers);
        for (Worker worker : workers) {
            worker.onActivityCreate(activity);
        }
        if (m_startedActivities.contains(activity)) {
            for (Worker worker : workers) {
                worker.onActivityStart(activity);
            }
        }
    }

    public void onStart(Activity activity) {
        m_startedActivities.add(activity);
        for (Worker worker : new ArrayList<Worker>(m_workers)) {
            worker.onActivityStart(activity);
        }
    }

    public void onResume(Activity activity) {
        for (Worker worker : new ArrayList<Worker>(m_workers)) {
            worker.onActivityResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (Worker worker : new ArrayList<Worker>(m_workers)) {
            worker.onActivityPause(activity);
        }
    }

    public void onStop(Activity activity) {
        m_startedActivities.remove(activity);
        for (Worker worker : new ArrayList<Worker>(m_workers)) {
            worker.onActivityStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (Worker worker : new ArrayList<Worker>(m_workers)) {
            worker.onActivityDestroy(activity);
        }
    }

    /**
     * True as soon as one worker takes the back press; the workers after it are not asked.
     */
    public boolean onBackPressed(Activity activity) {
        for (Worker worker : new ArrayList<Worker>(m_workers)) {
            if (worker.onActivityBackPressed(activity)) {
                return true;
            }
        }
        return false;
    }
}
