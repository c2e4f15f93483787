/*
 * Common base for ad providers. It gives them logging tagged "id.type", for example
 * "sample.interstitial", and no-op hooks that subclasses override for setup, sub-provider
 * registration and consent.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

public abstract class Provider extends Worker {

    public void logDebugSecret(String message) {
        Log.ds(getId() + "." + getType(), message);
    }

    public void logDebug(String message) {
        Log.d(getId() + "." + getType(), message);
    }

    public void logDebug(String message, Throwable t) {
        Log.d(getId() + "." + getType(), message, t);
    }

    public void logError(String message) {
        Log.d(getId() + "." + getType(), message);
    }

    public void logError(String message, Throwable t) {
        Log.d(getId() + "." + getType(), message, t);
    }

    public abstract String getType();
    public abstract String getId();

    /**
     * Receives the activity and this provider's JSON settings; the base does nothing.
     */
    public void initialize(Activity activity, JSONObject providerJson) {
        // override in subclasses
    }

    public void registerSubProviders() {
        // override in subclasses
    }

    /**
     * False by default, so setUserConsent matters only for subclasses that override this.
     */
    public boolean isConsentRequired() {
        return false;
    }
    public void setUserConsent(Activity activity, boolean consentApproved) {
        // override in subclasses
    }
}
