/*
 * Holds one offered app version: the download url, the version text, a message, a force flag and a
 * minimum version. Each value is kept exactly as set, with no checks.
 */
package com.jalvivik.aframework.vendor.version;

/**
 * A version the backend offers: where to download it, its text, and whether it must be taken.
 */
public class Version {
    private String url;
    private String version;
    private String message;
    /**
     * This is false until it is set, so a Version read without the flag does not force anything.
     */
    private boolean force;
    private String minimumVersion;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }
}
