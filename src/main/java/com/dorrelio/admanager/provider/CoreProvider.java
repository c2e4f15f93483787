package com.dorrelio.admanager.provider;

/**
 * Base of a network's core provider, which starts the network's SDK and registers the network's
 * ad providers as sub providers.
 */
public abstract class CoreProvider extends Provider {

    @Override
    public String getType() {
        return "core";
    }
}
