package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * Base of every part that follows the host activity's lifecycle; WorkerManager dispatches each
 * call. Every hook does nothing by default.
 */
public abstract class Worker {

    public void onActivityCreate(Activity activity) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    /**
     * Returns true when this worker took the back press.
     */
    public boolean onActivityBackPressed(Activity activity) {
        return false;
    }
}
