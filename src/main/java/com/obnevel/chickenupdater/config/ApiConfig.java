/*
 * Supplies the update API base URL. Both sources are read again on every call, so a property set
 * at runtime, as the tests do, applies at once.
 */
package com.obnevel.chickenupdater.config;

public final class ApiConfig {

    private static final String DEFAULT_API_URL = "https://api.launcher.example/api/v2";

    private ApiConfig() {
    }

    // System property "chicken.api.url", else environment variable CHICKEN_API_URL, else the default
    public static String getApiUrl() {
        return System.getProperty("chicken.api.url", System.getenv().getOrDefault("CHICKEN_API_URL", DEFAULT_API_URL));
    }
}
