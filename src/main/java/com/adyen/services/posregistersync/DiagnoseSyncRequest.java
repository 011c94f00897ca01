/*
 * Holds one diagnostic event from a payment device setup: a required platform, timestamp, event
 * type and data string, plus optional register name, terminal id, app id, component, component
 * detail and three generic keys. EventType lists the kinds of event that can be reported. toString
 * prints the fields for logging but reduces data to its character count.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

/**
 * This is the diagnoseSyncRequest body data 
 */
public class DiagnoseSyncRequest {

	/**
	 * The required elements are paymentDevicePlatform, timeStamp, eventType and data; all other
	 * fields may be left null.
	 */
	@XmlElement(required=true)
	private PaymentDevicePlatform paymentDevicePlatform;

	/**
	 * Kept as a String, so its format is whatever the sender supplies; nothing in this class
	 * parses it.
	 */
	@XmlElement(required=true)
	private String timeStamp;

	private String posRegisterConfiguredName;

	private String uniqueTerminalId;

	private String appId;

	@XmlElement(required=true)
	private EventType eventType;


	private String component;
	private String componentDetail;

	private String key1, key2, key3;

	@XmlElement(required=true)
	private String data;



    public enum COMPONENT_BACKGROUND_PROCESS {
        BACKGROUND_SYNC_PSP,
        BACKGROUND_SYNC_DEVICE,
        BACKGROUND_CANCEL_OR_REFUND,
    }


	/**
	 * Transaction, refund and moto events each have a STARTED constant followed by outcome
	 * constants, and software upgrades distinguish a partial push from a full push to the device.
	 * Declaration order fixes each constant's ordinal, so inserting one in the middle shifts the
	 * ordinals of those after it.
	 */
	public static enum EventType{
		LOGISTIC,
		LIB_STARTED,
		DEVICE_CONNECTED,
        DEVICE_BOARDED,
        APP_EVENT,
        BOARDING_APP,
        BOARDING_DEVICE,
        TRANSACTION_STARTED,
        TRANSACTION_COMPLETED_APPROVED,
        TRANSACTION_COMPLETED_DECLINED,
        TRANSACTION_COMPLETED_CANCELLED,
        TRANSACTION_COMPLETED_ERROR,
        REFUND_STARTED,
        REFUND_SCHEDULED,
        REFUND_NOT_SCHEDULED,
        MOTO_STARTED,
        MOTO_SCHEDULED,
        MOTO_NOT_SCHEDULED,
        BACKGROUND_PROCESS_STARTED,
        BACKGROUND_PROCESS_COMPLETED,
        TERMINAL_UPDATE_RECEIVED_FROM_PSP,
        TERMINAL_UPDATE_PUSHED_TO_DEVICE,
        SOFTWARE_UPGRADE_RECEIVED_FROM_PSP,
        SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
        SOFTWARE_UPGRADE_PUSHED_TO_DEVICE,
        EXCEPTION,
		VARIOUS,
		};

	/**
	 * Empty constructor for JAXB unmarshalling; every field starts null.
	 */
	public DiagnoseSyncRequest() {
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
    }

	public String getPosRegisterConfiguredName() {
		return this.posRegisterConfiguredName;
	}

	public void setPosRegisterConfiguredName(String posRegisterConfiguredName) {
		this.posRegisterConfiguredName = posRegisterConfiguredName;
    }

	public String getUniqueTerminalId() {
		return this.uniqueTerminalId;
	}

	public void setUniqueTerminalId(String uniqueTerminalId) {
		this.uniqueTerminalId = uniqueTerminalId;
	}


    /**
     * @return the timeStamp
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * @param timeStamp the timeStamp to set
     */
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * @return the eventType
     */
    public EventType getEventType() {
        return eventType;
    }

    /**
     * @param eventType the eventType to set
     */
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * @return the paymentDevicePlatform
     */
    public PaymentDevicePlatform getPaymentDevicePlatform() {
        return paymentDevicePlatform;
    }

    /**
     * @param paymentDevicePlatform the paymentDevicePlatform to set
     */
    public void setPaymentDevicePlatform(PaymentDevicePlatform paymentDevicePlatform) {
        this.paymentDevicePlatform = paymentDevicePlatform;
    }

	public String getComponent() {
		return this.component;
    }

	public void setComponent(String component) {
		this.component = component;
    }

	public String getComponentDetail() {
		return this.componentDetail;
	}

	public void setComponentDetail(String componentDetail) {
		this.componentDetail = componentDetail;
	}

	public String getKey1() {
		return this.key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getKey2() {
		return this.key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getKey3() {
		return this.key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
    }

    /**
     * Builds a comma-separated log line in which data appears only as its length followed by "
     * characters", with 0 for null, so payload text stays out of the log. Example: data of "abcde"
     * prints data:5 characters.
     */
    public String toString() {
    	return new StringBuffer()
			.append("timeStamp:").append(timeStamp).append(",")
			.append("paymentDevicePlatform:").append(paymentDevicePlatform).append(",")
			.append("posRegisterConfiguredName:").append(posRegisterConfiguredName).append(",")
			.append("uniqueTerminalId:").append(uniqueTerminalId).append(",")
			.append("component:").append(component).append(",")
			.append("componentDetail:").append(componentDetail).append(",")
			.append("key1:").append(key1).append(",")
			.append("key2:").append(key2).append(",")
			.append("key3:").append(key3).append(",")
			.append("data:").append(data != null ? data.length() : 0).append(" characters")
        	.toString();
        }

}
