package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

public class ConfigurationFetcherHelper {

    private Map<String, Object>							mConfiguration;
    private String										mConfigurationPrefix;

    // The caller that refreshes the configuration map calls the delegate itself, so it is not kept.
    public ConfigurationFetcherHelper(Map<String, Object> configuration, String configurationPrefix, ConfigurationFetcherDelegate delegate) {
        mConfiguration = configuration;
        mConfigurationPrefix = configurationPrefix;
    }

    public String getString(String key) {
        // The caller's own map is read each time, so a value put there later is seen.
        Object value = mConfiguration.get(mConfigurationPrefix + key);
        return value != null ? value.toString() : null;
    }
}
