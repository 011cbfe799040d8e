package com.talromex.mway.mobilepartner.model;

/**
 * Keys for services.ConfigurationService: a section and an entry name.
 */
public class Configuration {

    public enum CONFIGURATION_SECTION {
        GENERAL, NETWORK
    }

    public enum CONFIGURATION_ENTRY {
        ENUM_DOMAIN, WIFI, THREE_3G
    }
}
