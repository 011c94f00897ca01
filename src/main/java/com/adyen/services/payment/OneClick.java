/*
 * Holds one stored (one click) payment detail as plain string fields: a reference, the display
 * name and summary line, card verification and expiry values, a transaction variant code and a
 * secure id. createSummary exposes only the display name and summary line, as two name/value pairs
 * in a fixed order. The XStream alias maps the class to the element name "oneclick" for XML
 * serialization.
 */
package com.adyen.services.payment;

import com.adyen.util.NameValuePair;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment details of a stored (one click) payment detail.
 * Its summary consists of the detail name and the summary line.
 */
@XStreamAlias("oneclick")
public class OneClick implements PaymentDetailsSummary {
	
	/**
	 * Reference of the stored detail; it is not part of the summary that createSummary builds.
	 */
	private String detailReference;
	   
    private String detailName;
    private String summaryLine;
    
    /**
     * Verification and expiry values are held as strings only, and none of them appear in the
     * summary.
     */
    private String cvc;
    private String expiryMonth;
    private String expiryYear;
    
    /**
     * The actual transaction variant code.
     * */
    private String actualTxVariantCode;
    
    private String netellerSecureId;

    @Override
    public List<NameValuePair> createSummary() {
        // The name entry always comes before the summary line entry, and both are added even when
        // their values are null.
        List<NameValuePair> ov = new ArrayList<NameValuePair>();
        ov.add(new NameValuePair("oneclick.detailName",detailName));
        ov.add(new NameValuePair("oneclick.summaryLine",summaryLine));
        return ov;
    }

	public String getDetailReference() {
		return detailReference;
	}

	public void setDetailReference(String detailReference) {
		this.detailReference = detailReference;
	}

	public String getDetailName() {
		return detailName;
	}

	public void setDetailName(String detailName) {
		this.detailName = detailName;
	}

	public String getSummaryLine() {
		return summaryLine;
	}

	public void setSummaryLine(String summaryLine) {
		this.summaryLine = summaryLine;
	}

	public String getCvc() {
		return cvc;
	}

	public void setCvc(String cvc) {
		this.cvc = cvc;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}

	public String getActualTxVariantCode() {
		return actualTxVariantCode;
	}

	public void setActualTxVariantCode(String actualTxVariantCode) {
		this.actualTxVariantCode = actualTxVariantCode;
	}

	public String getNetellerSecureId() {
		return netellerSecureId;
	}

	public void setNetellerSecureId(String netellerSecureId) {
		this.netellerSecureId = netellerSecureId;
	}
	
	
}
