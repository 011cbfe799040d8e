package com.talromex.mway.mobilepartner.services;

import com.talromex.mway.mobilepartner.model.Configuration;

/**
 * Configuration stub: it ignores section and key and stores nothing.
 */
public class ConfigurationService {
    /**
     * Log tag
     */
    private static final String TAG = ConfigurationService.class
            .getCanonicalName();

    /**
     * Constructor
     */
    public ConfigurationService() {
    }

    /**
     * Start service
     * 
     * @return Boolean
     */
    public boolean start() {
        // Always reports success, because there is nothing to start.
        return true;
    }

    /**
     * Stop service
     * 
     * @return Boolean
     */
    public boolean stop() {
        // Always reports success, because there is nothing to stop.
        return true;
    }

    /**
     * Returns a String entry of the configuration.
     * 
     * @param section
     *            The section
     * @param key
     *            The entry
     * @param defaultValue
     *            The default value
     * @return The default value
     */
    public String getString(Configuration.CONFIGURATION_SECTION section,
            Configuration.CONFIGURATION_ENTRY key, String defaultValue) {
        // The caller's default is always returned, whatever section or key is given.
        return defaultValue;
    }

    /**
     * Returns an Integer entry of the configuration.
     * 
     * @param section
     *            The section
     * @param key
     *            The entry
     * @param defaultValue
     *            The default value
     * @return The default value
     */
    public int getInt(Configuration.CONFIGURATION_SECTION section, Configuration.CONFIGURATION_ENTRY key,
            int defaultValue) {
        // The caller's default is always returned, so callers must pass usable defaults.
        return defaultValue;
    }

    /**
     * Returns a Float entry of the configuration.
     * 
     * @param section
     *            The section
     * @param key
     *            The entry
     * @param defaultValue
     *            The default value
     * @return The default value
     */
    public float getFloat(Configuration.CONFIGURATION_SECTION section,
            Configuration.CONFIGURATION_ENTRY key, float defaultValue) {
        return defaultValue;
    }

    /**
     * Returns a Boolean entry of the configuration.
     * 
     * @param section
     *            The section
     * @param key
     *            The entry
     * @param defaultValue
     *            The default value
     * @return The default value
     */
    public boolean getBoolean(Configuration.CONFIGURATION_SECTION section,
            Configuration.CONFIGURATION_ENTRY key, boolean defaultValue) {
        return defaultValue;
    }

}
