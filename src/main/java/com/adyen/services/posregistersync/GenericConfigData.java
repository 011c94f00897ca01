/*
 * Describes one segment of generic configuration data sent to a terminal: brand model, version,
 * install order, segment counters, lengths and the segment's bytes. The full constructor fills
 * every field except updateTotalLength, which stays 0 until setUpdateTotalLength is called, and
 * derives length from the byte array. SyncActionResponse carries a list of these.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class GenericConfigData {

    @XmlElement(required=true)
    private String brandModel;

    @XmlElement(required=true)
    @SoapVersion(addedInVersion = 3)
    private String version;

    @XmlElement(required=true)
    @SoapVersion(addedInVersion = 3)
    private int installOrder;

    @XmlElement(required=true)
    @SoapVersion(addedInVersion = 3)
    private int length;

    @XmlElement(required=true)
    @SoapVersion(addedInVersion = 3)
    private int updateTotalLength;

    /**
     * Unlike the other fields, updateSegment and totalupdateSegments carry no required XmlElement
     * mark.
     */
    @SoapVersion(addedInVersion = 3)
    private int updateSegment;

    @SoapVersion(addedInVersion = 3)
    private int totalupdateSegments;

    @XmlElement(required=true)
    private byte[] syncToTerminal;

    public GenericConfigData(){

    }

    /**
     * actionData must not be null, since its length is read; at construction length equals the
     * array size, but setLength and setSyncToTerminal change each on its own, so keep them in
     * step. Example: a 512-byte segment 2 of 5 gives length 512, updateSegment 2,
     * totalupdateSegments 5.
     */
    public GenericConfigData(String combinedVersionName, String brandModel, int order, int segmentCounter, int maxSegments, byte[] actionData) {
        this.updateSegment = segmentCounter;
        this.totalupdateSegments = maxSegments;
        this.syncToTerminal  = actionData;
        this.length = actionData.length;
        this.brandModel = brandModel;
        this.installOrder = order;
        this.version = combinedVersionName;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String terminalType) {
        this.brandModel = terminalType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getSyncToTerminal() {
        return syncToTerminal;
    }

    public void setSyncToTerminal(byte[] data) {
        this.syncToTerminal = data;
    }

    public int getInstallOrder() {
        return installOrder;
    }

    public void setInstallOrder(int order) {
        this.installOrder = order;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getUpdateTotalLength() {
        return updateTotalLength;
    }

    public void setUpdateTotalLength(int updateTotalLength) {
        this.updateTotalLength = updateTotalLength;
    }

    public int getUpdateSegment() {
        return updateSegment;
    }

    public void setUpdateSegment(int updateSegment) {
        this.updateSegment = updateSegment;
    }

    public int getTotalupdateSegments() {
        return totalupdateSegments;
    }

    public void setTotalupdateSegments(int totalupdateSegments) {
        this.totalupdateSegments = totalupdateSegments;
    }

}
