package com.obnemex.app;

/**
 * One published release as read from releases/latest.json: its version, the APK file name, size
 * and SHA-256, the changelog, and the direct and tunnel download URLs.
 */
public final class ReleaseInfo {
    public final int versionCode;
    public final String versionName;
    public final String apkName;
    public final long sizeBytes;
    public final String sha256;
    public final String changelog;
    public final String url;
    public final String tunnelUrl;

    public ReleaseInfo(int versionCode, String versionName, String apkName, long sizeBytes, String sha256, String changelog, String url, String tunnelUrl) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkName = apkName;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.changelog = changelog;
        this.url = url;
        this.tunnelUrl = tunnelUrl;
    }
}
