package com.dorrelio.admanager.provider;

/**
 * Base of analytics providers, which receive the events that ProviderManager reports.
 */
public abstract class ReportingProvider extends Provider {

    @Override
    public String getType() {
        return "reporting";
    }

    public abstract void reportEvent(String eventName);

    public abstract void reportEventWithData(String eventName, String dataName, String dataValue);
}
