/*
 * Static access point for the shared FunctionsHandler and Configuration. Each method calls their
 * getInstance, so create only makes both exist early.
 */
package com.peldavia.core;

/**
 * Hands out the two singletons the app shares: the server functions and the configuration.
 */
public class CoreFactory {

    public static void create() {
        FunctionsHandler.getInstance();
        Configuration.getInstance();
    }

    public static FunctionsHandler Funcs() {
        return FunctionsHandler.getInstance();
    }

    public static Configuration Prefs() {
        return Configuration.getInstance();
    }
}
