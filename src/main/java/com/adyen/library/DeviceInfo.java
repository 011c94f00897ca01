/*
 * Holds the identity, connection and status details of a payment terminal and lets them be passed
 * between Android components as a Parcel. writeToParcel and the Parcel constructor, reached
 * through CREATOR, must write and read the same fields in the same order. Only the fields they
 * list survive that trip, so type, connected and preferredCompressionMethod come back as null or
 * false. Equality and hashing use only deviceId and connectionType, so two objects with different
 * status fields are still equal when those two match. getWifiUrl builds the terminal's remote
 * endpoint from deviceId.
 */
package com.adyen.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The DeviceInfo class models a POS device
 */
public class DeviceInfo implements Parcelable {

    /**
     * Values for connectionType. The field is a plain short, so nothing here stops other numbers
     * from being set.
     */
    public static final short TYPE_WIFI = 1;
    public static final short TYPE_BT = 2;
    public static final short TYPE_USB = 3;
    /**
     * Format pattern for getWifiUrl. The first %s takes the device id as the host, and the second
     * takes the API version as the last path segment; port 8443 is fixed.
     */
    private static final String WIFI_REMOTE_URL = "https://%s:8443/posregister/services/PosRegister/%s";
    /**
     * Android's Parcelable contract looks up this static field to rebuild single objects and
     * arrays of them from a Parcel.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
    private String deviceId;
    private String friendlyName;
    private String apiVersion;
    private String osVersion;
    private short connectionType;
    private boolean registered;
    private boolean paired;
    private String type;
    // transient field (not send over the wire)
    private boolean connected;
    private int batteryPercentage;
    private boolean updateAvailable;
    private String preferredCompressionMethod;
    private String store;
    private int configurationVersion;

    public DeviceInfo() {
    }

    // Unpacking from parcel. Order of operations is important
    public DeviceInfo(Parcel in) {
        // Reads must mirror writeToParcel exactly: a missing or swapped read shifts every later
        // value onto the wrong field.
        this.deviceId = in.readString();
        this.friendlyName = in.readString();
        this.apiVersion = in.readString();
        this.osVersion = in.readString();
        // connectionType travels as an int and is narrowed back to short; for example, TYPE_BT
        // goes out as 2 and returns as (short) 2.
        this.connectionType = (short) in.readInt();
        // Booleans use an inverted code: writeToParcel stores 0 for true and 1 for false, so a 0
        // read here means registered.
        this.registered = (in.readInt() == 0);
        this.paired = (in.readInt() == 0);
        this.batteryPercentage = in.readInt();
        // updateAvailable travels as the text from String.valueOf. parseBoolean gives true only
        // for "true" (ignoring case), and false for null or anything else.
        this.updateAvailable = Boolean.parseBoolean(in.readString());
        this.configurationVersion = in.readInt();
        this.store = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(friendlyName);
        dest.writeString(apiVersion);
        dest.writeString(osVersion);
        dest.writeInt(connectionType);
        // Writes 0 for true and 1 for false. The constructor decodes with == 0, so both sides must
        // change together.
        dest.writeInt(registered ? 0 : 1);
        dest.writeInt(paired ? 0 : 1);
        dest.writeInt(batteryPercentage);
        dest.writeString(String.valueOf(updateAvailable));
        dest.writeInt(configurationVersion);
        dest.writeString(store);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public short getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(short connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * True when a connection exists but the device is not registered. connected is not parceled,
     * so it is only ever set through setConnected.
     */
    public boolean isMisconfigured() {
        return this.connected && !this.registered;
    }

    /**
     * @return The device type
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the same two fields that equals compares, so equal objects hash alike; for
        // example, a null deviceId with connectionType 2 gives 31 * (31 * 1 + 0) + 2 = 963.
        result = prime * result
                + ((deviceId == null) ? 0 : deviceId.hashCode());
        result = prime * result
                + connectionType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceInfo other = (DeviceInfo) obj;
        // Two null ids count as a match; otherwise the ids must be equal strings.
        if (deviceId == null) {
            if (other.getDeviceId() != null)
                return false;
        } else if (!deviceId.equals(other.deviceId))
            return false;
        // Connection type is part of identity, so the same device id over wifi and over Bluetooth
        // gives two unequal objects.
        if (connectionType != other.connectionType)
            return false;
        return true;
    }

    public int getConfigurationVersion() {
        return configurationVersion;
    }

    public void setConfigurationVersion(int configurationVersion) {
        this.configurationVersion = configurationVersion;
    }

    /**
     * The arguments are not checked: a null deviceId or version is formatted as the text "null".
     */
    public String getWifiUrl(String soapApiVersion) {
        return String.format(WIFI_REMOTE_URL, deviceId, soapApiVersion);
    }

    public String getPreferredCompressionMethod() {
        return preferredCompressionMethod;
    }

    public void setPreferredCompressionMethod(String compressionFormat) {
        this.preferredCompressionMethod = compressionFormat;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    /**
     * Prints all info from the device.
     */
    @Override
    public String toString() {
        // Lists every field, including the ones that writeToParcel leaves out.
        return "DeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", type='" + type + '\'' +
                ", connectionType=" + connectionType +
                ", preferredCompressionMethod='" + preferredCompressionMethod + '\'' +
                ", registered=" + registered +
                ", paired=" + paired +
                ", connected=" + connected +
                ", batteryPercentage=" + batteryPercentage +
                ", updateAvailable=" + updateAvailable +
                ", configurationVersion=" + configurationVersion +
                ", store='" + store + '\'' +
                '}';
    }

}
