/*
 * Lazily created singleton that folds os.name into one of three platform keys, which the update
 * tests expect as the os query value.
 */
package com.obnevel.chickenupdater.managers;

public class HardwareManager {

    private static HardwareManager instance;

    private HardwareManager() {
    }

    /**
     * synchronized keeps two threads from each creating an instance on first use.
     */
    public static synchronized HardwareManager getInstance() {
        if (instance == null) {
            instance = new HardwareManager();
        }
        return instance;
    }

    public String getOperatingSystem() {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            return "windows";
        } else if (os.contains("mac")) {
            return "mac";
        } else { // Linux & others
            return "linux";
        }
    }
}
