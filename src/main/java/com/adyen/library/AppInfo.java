package com.adyen.library;

/**
 * Describes the app and the device it runs on, handed to the registration listener. Unset fields
 * stay null.
 */
public class AppInfo {

    private String appName;
    private String deviceName;
    private String deviceVersion;
    private String devicePlatform;
    private String libVersion;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return new StringBuilder("AppInfo [appName=").append(appName)
                .append(", deviceName=").append(deviceName)
                .append(", deviceVersion=").append(deviceVersion)
                .append(", devicePlatform=").append(devicePlatform)
                .append(", libVersion=").append(libVersion).append("]").toString();
    }
}
