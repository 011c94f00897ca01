package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import java.util.Map;

/**
 * A request to modify an earlier payment, named by its PSP reference (originalReference).
 * modificationAmount, authorisationCode and additionalData are set only by the modifications
 * that need them.
 */
public class ModificationRequest {

	private String merchantAccount;
	private String originalReference;
	private String reference;
	private Amount modificationAmount;
	private String authorisationCode;
	private Map<String, String> additionalData;

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public String getOriginalReference() {
		return originalReference;
	}

	public void setOriginalReference(String originalReference) {
		this.originalReference = originalReference;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public Amount getModificationAmount() {
		return modificationAmount;
	}

	public void setModificationAmount(Amount modificationAmount) {
		this.modificationAmount = modificationAmount;
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	/**
	 * Returns the stored map itself, not a copy.
	 */
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * Subclasses append their own fields after this text.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[merchantAccount=" + merchantAccount + ",originalReference=" + originalReference
				+ ",reference=" + reference + ",modificationAmount=" + modificationAmount + ",authorisationCode=" + authorisationCode
				+ ",additionalData=" + additionalData + "]";
	}
}
