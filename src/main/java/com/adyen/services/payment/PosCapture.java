package com.adyen.services.payment;

/**
 * Represents a posCapture object
 *
 */
public class PosCapture {
	/*
		Identifies the source of the data in this request.
	*/
	private String srcId;

	/**
	 * Amounts are kept as plain strings. No format or range is checked in this class.
	 */
	private String trxAmount;

	private String trxAmountOther;

	private String cryptogramDate;

	private String cryptogramTime;

	private String prRecords;

	/**
	 * Every byte[] setter keeps the caller's array and every getter returns that same array. A
	 * change made through either reference shows up in both places.
	 */
	private byte[] iccDynNum;

	private byte[] cryptogramInformationData;

	private byte[] applicationRequestCryptogram;

	private byte[] transactionStatusInformation;

	/**
	 * Each ...Enc field has a matching ...EncKey field that is set on its own. Nothing here checks
	 * that both halves of a pair are present.
	 */
	private byte[] applicationExpirationDateEnc;

	private byte[] applicationPANNumberEnc;

	private byte[] applicationExpirationDateEncKey;

	private byte[] applicationPANNumberEncKey;

	private byte[] unpredictableNumber;

	private byte[] applicationUsageControl;

	private byte[] issuerActionCodeDefault;

	private byte[] issuerActionCodeDenial;

	private byte[] issuerActionCodeOnline;

	private byte[] issuerApplicationData;

	private byte[] issuerScriptResults;

	/*
		Electronic Commerce Indicator (ECI)
	*/
	private String electronicCommerceIndicator;

	/**
	 * Stored as a plain String with no masking. The class defines no toString, so string
	 * conversion shows no field contents.
	 */
	private String eComCardNumber;

	/*
		Indicates whether or not the transaction was authorised.
	*/
	private String genericResponseCode;

	/*
		Indicates the card scheme with which the transaction was authorised.
	*/
	private String cardSchemeId;

	/**
	 * Get the encrypted application PAN number
	 *
	 * @return the encrypted application PAN number
	 */
	public byte[] getApplicationPANNumberEnc() {
		// Returns the stored array itself, not a copy.
		return applicationPANNumberEnc;
	}

	/**
	 * Set the encrypted application PAN number
	 *
	 * @param applicationPANNumberEnc the encrypted application PAN number
	 */
	public void setApplicationPANNumberEnc(byte[] applicationPANNumberEnc) {
		// Keeps a reference to the given array, so later changes by the caller are visible here.
		this.applicationPANNumberEnc = applicationPANNumberEnc;
	}

	/**
	 * Get the key of the encrypted application expiration date
	 *
	 * @return the key of the encrypted application expiration date
	 */
	public byte[] getApplicationExpirationDateEncKey() {
		return applicationExpirationDateEncKey;
	}

	/**
	 * Set the key of the encrypted application expiration date
	 *
	 * @param applicationExpirationDateEncKey the key of the encrypted application expiration date
	 */
	public void setApplicationExpirationDateEncKey(byte[] applicationExpirationDateEncKey) {
		this.applicationExpirationDateEncKey = applicationExpirationDateEncKey;
	}

	/**
	 * Get the key of the encrypted application PAN number
	 *
	 * @return the key of the encrypted application PAN number
	 */
	public byte[] getApplicationPANNumberEncKey() {
		return applicationPANNumberEncKey;
	}

	/**
	 * Set the key of the encrypted application PAN number
	 *
	 * @param applicationPANNumberEncKey the key of the encrypted application PAN number
	 */
	public void setApplicationPANNumberEncKey(byte[] applicationPANNumberEncKey) {
		this.applicationPANNumberEncKey = applicationPANNumberEncKey;
	}

	/**
	 * Get the POS Capture src ID
	 *
	 * @return the POS Capture src ID
	 */
	public String getSrcId() {
		return srcId;
	}

	/**
	 * Set the POS Capture src ID
	 *
	 * @param srcId the POS Capture src ID
	 */
	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public byte[] getIssuerScriptResults() {
		return issuerScriptResults;
	}

	public void setIssuerScriptResults(byte[] issuerScriptResults) {
		this.issuerScriptResults = issuerScriptResults;
	}

	public byte[] getApplicationUsageControl() {
		return applicationUsageControl;
	}

	public void setApplicationUsageControl(byte[] applicationUsageControl) {
		this.applicationUsageControl = applicationUsageControl;
	}

	public byte[] getIssuerActionCodeDefault() {
		return issuerActionCodeDefault;
	}

	public void setIssuerActionCodeDefault(byte[] issuerActionCodeDefault) {
		this.issuerActionCodeDefault = issuerActionCodeDefault;
	}

	public byte[] getIssuerActionCodeDenial() {
		return issuerActionCodeDenial;
	}

	public void setIssuerActionCodeDenial(byte[] issuerActionCodeDenial) {
		this.issuerActionCodeDenial = issuerActionCodeDenial;
	}

	public byte[] getIssuerActionCodeOnline() {
		return issuerActionCodeOnline;
	}

	public void setIssuerActionCodeOnline(byte[] issuerActionCodeOnline) {
		this.issuerActionCodeOnline = issuerActionCodeOnline;
	}

	public String getTrxAmount() {
		return trxAmount;
	}

	public void setTrxAmount(String trxAmount) {
		this.trxAmount = trxAmount;
	}

	public String getCryptogramDate() {
		return cryptogramDate;
	}

	public void setCryptogramDate(String cryptogramDate) {
		this.cryptogramDate = cryptogramDate;
	}

	public String getCryptogramTime() {
		return cryptogramTime;
	}

	public void setCryptogramTime(String cryptogramTime) {
		this.cryptogramTime = cryptogramTime;
	}

	public String getCardSchemeId() {
		return cardSchemeId;
	}

	public void setCardSchemeId(String cardSchemeId) {
		this.cardSchemeId = cardSchemeId;
	}

	public byte[] getIccDynNum() {
		return iccDynNum;
	}

	public void setIccDynNum(byte[] iccDynNum) {
		this.iccDynNum = iccDynNum;
	}

	public String getPrRecords() {
		return prRecords;
	}

	public void setPrRecords(String prRecords) {
		this.prRecords = prRecords;
	}

	public byte[] getDataAuthenticationCode() {
		return dataAuthenticationCode;
	}

	public void setDataAuthenticationCode(byte[] dataAuthenticationCode) {
		this.dataAuthenticationCode = dataAuthenticationCode;
	}

	public String getEComCardNumber() {
		return eComCardNumber;
	}

	public void setEComCardNumber(String eComCardNumber) {
		this.eComCardNumber = eComCardNumber;
	}

	public String getElectronicCommerceIndicator() {
		return electronicCommerceIndicator;
	}

	public void setElectronicCommerceIndicator(String electronicCommerceIndicator) {
		this.electronicCommerceIndicator = electronicCommerceIndicator;
	}

	public String getTrxAmountOther() {
		return trxAmountOther;
	}

	public void setTrxAmountOther(String trxAmountOther) {
		this.trxAmountOther = trxAmountOther;
	}

	public byte[] getIssuerApplicationData() {
		return issuerApplicationData;
	}

	public void setIssuerApplicationData(byte[] issuerApplicationData) {
		this.issuerApplicationData = issuerApplicationData;
	}

	public byte[] getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(byte[] unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public byte[] getCryptogramInformationData() {
		return cryptogramInformationData;
	}

	public void setCryptogramInformationData(byte[] cryptogramInformationData) {
		this.cryptogramInformationData = cryptogramInformationData;
	}

	public byte[] getApplicationRequestCryptogram() {
		return applicationRequestCryptogram;
	}

	public void setApplicationRequestCryptogram(byte[] applicationRequestCryptogram) {
		this.applicationRequestCryptogram = applicationRequestCryptogram;
	}

	public byte[] getApplicationExpirationDateEnc() {
		return applicationExpirationDateEnc;
	}

	public void setApplicationExpirationDateEnc(byte[] applicationExpirationDateEnc) {
		this.applicationExpirationDateEnc = applicationExpirationDateEnc;
	}

	public String getGenericResponseCode() {
		return genericResponseCode;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in genericResponseCode.
	 */
	public void setGenericResponseCode(String authReslt) {
		this.genericResponseCode = authReslt;
	}

	public byte[] getTransactionStatusInformation() {
		return transactionStatusInformation;
	}

	public void setTransactionStatusInformation(byte[] transactionStatusInformation) {
		this.transactionStatusInformation = transactionStatusInformation;
	}

	/**
	 * Declared after the accessors that use it. Java allows this because methods can refer to
	 * fields declared anywhere in the class.
	 */
	private byte[] dataAuthenticationCode;
}
