/*
 * Holds the reply to a payment-device identification: a status, an error message for failures, and
 * the terminal's identity, versions, readiness, server mode and upgrade progress, plus free-form
 * additional data. setStatus also copies the status into the parallel identifyStatus value, but
 * setIdentifyStatus writes only that value, so the two can differ if both setters are used. debug
 * renders the object as text. It picks an error layout or a terminal-details layout based on
 * either status field.
 */
package com.adyen.posregister;

import java.util.Map;

public class IdentifyPaymentDeviceResponse  {
	/**
	 * Primary status. Each constant has a same-named counterpart in IdentifyStatus, so fillStatus
	 * can map one to the other.
	 */
	public enum Status {
		IdentityProvided,
		Error
	}
	public enum ErrorCode {
		TERMINAL_UNAVAILABLE,
		TERMINAL_NOT_CONFIGURED
	}
	
	public enum ServerMode {
		/** A development or test terminal. */
		DEV_OR_TEST_TERMINAL,
		/** A live terminal. */
		LIVE_TERMINAL,
		UNKNOWN
	}
	
	/**
	 * Second status kept alongside Status. debug treats an Error in either one as an error
	 * response.
	 */
	public enum IdentifyStatus {
		IdentityProvided,
		Error		
	}
		
	private Status status;
	private IdentifyStatus identifyStatus;	
	
	/**
	 * This is the only failure detail that debug prints.
	 */
	private String errorMessage;
	private String terminalConfiguredName;
	private String terminalMacAddress;
	private String terminalId;
	/** Explicit Terminal Brand. */
	private String terminalBrand;
	/** The type of the terminal. */
	private String terminalType;
	private String terminalSerialNumber;
	/** Version of the TerminalApi */
	private String terminalApiVersion;

	private String terminalOsVersion;
	private String terminalHardwareVersion;
	private boolean terminalReadyForTender;
	/**
	 * Starts as UNKNOWN rather than null, so debug prints UNKNOWN until a mode is set. The
	 * readiness flag defaults to false, and the upgrade counters below default to 0.
	 */
	private ServerMode terminalServerMode = ServerMode.UNKNOWN;
	private String terminalApiVersionUpgrade;
	private int upgradeLastReceivedInstallOrder;
	private int upgradeBytesReceived;

	private Map<String, String> additionalData;
	
	/**
	 * Stores the status and sets identifyStatus to the constant of the same name, so Error gives
	 * IdentifyStatus.Error. With a null argument, status is assigned first and then the switch
	 * throws NullPointerException, leaving identifyStatus as it was.
	 */
	private void fillStatus(Status theStatus) {
		//fill the status of this object
		this.status=theStatus;
		//fill the Identify Status
		switch (theStatus) {
		case IdentityProvided:
			identifyStatus= IdentifyStatus.IdentityProvided;
			break;
		case Error:
			identifyStatus=IdentifyStatus.Error;	
			break;
		}
	}
	
	public Status getStatus() { return status; }
	public void setStatus(Status status) {
		fillStatus(status);
		}

	/**
	 * Writes identifyStatus only. status keeps its previous value.
	 */
	public void setIdentifyStatus(IdentifyStatus identifyStatus) { this.identifyStatus = identifyStatus;	}

	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getTerminalConfiguredName() {
		return terminalConfiguredName;
	}

	public void setTerminalConfiguredName(String terminalConfiguredName) {
		this.terminalConfiguredName = terminalConfiguredName;
	}

	public String getTerminalMacAddress() {
		return terminalMacAddress;
	}

	public void setTerminalMacAddress(String terminalMacAddress) {
		this.terminalMacAddress = terminalMacAddress;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getTerminalBrand() {
		return terminalBrand;
	}

	public void setTerminalBrand(String terminalBrand) {
		this.terminalBrand = terminalBrand;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getTerminalSerialNumber() {
		return terminalSerialNumber;
	}

	public void setTerminalSerialNumber(String terminalSerialNumber) {
		this.terminalSerialNumber = terminalSerialNumber;
	}

	public String getTerminalApiVersion() {
		return terminalApiVersion;
	}

	public void setTerminalApiVersion(String applicationVersion) {
		this.terminalApiVersion = applicationVersion;
	}

	public Map<String, String> getAdditionalData() { return additionalData; }
	public void setAdditionalData(Map<String, String> additionalData) { this.additionalData = additionalData;	}
	
	/**
	 * Builds a multi-line dump. The error branch is taken when status or identifyStatus is Error,
	 * compared by constant name. That branch shows only the error message. Otherwise the terminal
	 * identity, versions, server mode and readiness are listed. The upgrade version and the two
	 * upgrade counters are printed in neither branch.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nIdentifyPaymentDeviceResponse\n");
		sb.append("-----------------------------\n");		
		sb.append("Status                         : ").append(status).append("\n");
		sb.append("IdentifyStatus                 : ").append(this.identifyStatus).append("\n");
		if( ((status != null) && (status.name().equals(Status.Error.name())))
				||
				((identifyStatus != null) && (identifyStatus.name().equals(IdentifyStatus.Error.name())))
				){
			//this is an error response
			sb.append("Error Message                  : "+errorMessage+"\n");			
		} else{
			//this should be an IdentifyDevice response.
			sb.append("terminalConfiguredName         : ").append(terminalConfiguredName).append("\n");
			sb.append("terminalMacAddress             : ").append(terminalMacAddress).append("\n");
			sb.append("terminalId                     : ").append(terminalId).append("\n");
			sb.append("terminalBrand                  : ").append(terminalBrand).append("\n");
			sb.append("terminalType                   : ").append(terminalType).append("\n");
			sb.append("terminalSerialNumber           : ").append(terminalSerialNumber).append("\n");			
			sb.append("terminalApiVersion             : ").append(terminalApiVersion).append("\n");	
			sb.append("terminalOsVersion              : ").append(terminalOsVersion).append("\n");	
			sb.append("terminalHardwareVersion        : ").append(terminalHardwareVersion).append("\n");	
			sb.append("terminalServerMode             : ").append(terminalServerMode).append("\n");					
			sb.append("terminalIsReadyForTender       : ").append(terminalReadyForTender).append("\n");
		}
		// Additional data is appended after either branch, one key=value line per entry in the
		// map's own iteration order. A null map adds nothing.
		if(additionalData != null)	
			for(Map.Entry<String, String> entry:additionalData.entrySet())
				sb.append("additional data                : ").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");

		return sb.toString();
	}
	public IdentifyStatus getIdentifyStatus() {
		return identifyStatus;
	}
	
	public String getTerminalOsVersion() { return this.terminalOsVersion; }
	public void setTerminalOsVersion(String terminalOsVersion) { this.terminalOsVersion=terminalOsVersion; }
	
	public String getTerminalHardwareVersion() { return this.terminalHardwareVersion; }
	public void setTerminalHardwareVersion(String terminalHardwareVersion) { this.terminalHardwareVersion=terminalHardwareVersion; }

	public String getTerminalApiVersionUpgrade() { return this.terminalApiVersionUpgrade; }
	public void setTerminalApiVersionUpgrade(String terminalApiVersionUpgrade) { this.terminalApiVersionUpgrade=terminalApiVersionUpgrade; }
	
	public int getUpgradeLastReceivedInstallOrder() { return this.upgradeLastReceivedInstallOrder; }
	public void setUpgradeLastReceivedInstallOrder(int upgradeLastReceivedInstallOrder) { this.upgradeLastReceivedInstallOrder = upgradeLastReceivedInstallOrder; }
	
	public int getUpgradeBytesReceived() { return this.upgradeBytesReceived; }
	public void setUpgradeBytesReceived(int upgradeBytesReceived) { this.upgradeBytesReceived = upgradeBytesReceived; }
	
	public boolean isTerminalReadyForTender() { return this.terminalReadyForTender;	}
	public void setTerminalReadyForTender(boolean terminalReadyForTender) { this.terminalReadyForTender=terminalReadyForTender; }
	
	public ServerMode getTerminalServerMode() { return this.terminalServerMode; }
	public void setTerminalServerMode(ServerMode terminalIsLive) { this.terminalServerMode = terminalIsLive; }
		
}
