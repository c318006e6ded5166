package com.jalvivik.aframework.vendor.version;

public interface VersionListener {
    /**
     * The version check is over; force is true when the app must not go on (a forced update).
     */
    void onVersionCheckOver(boolean force);
}
