package com.adyen.services.payment;

import com.adyen.entities.accounting.Payment;
import com.adyen.services.common.TransactionConstraint;
import com.adyen.util.CollectionsUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Defines the active relation to a certain payment method and account. It holds additional information for this relation,
 * such as 3D-secure support, the default shopper interaction and additional data.
 */
public class MerchantPaymentMethod extends MerchantMethod implements Comparable<MerchantPaymentMethod> {
	
	/** 
	 * flag that is set if a transaction supports 3D-secure or not. 
	 */
	private boolean threeDEnabled;

	/**
	 * the default shopper interaction.
	 */
	private String defaultShopperInteraction;
		
	/**
	 *  map of additional fields. 
	 */
	private Map<String, String> additionalData;

	public MerchantPaymentMethod() {		
		super();
	}

	public MerchantPaymentMethod(String merchantCode, String paymentMethod, String applicableCurrency, List<TransactionConstraint> constraints, List<String> applicableShopperInteractions, 
		boolean threeDEnabled, String defaultShopperInteraction, Map<String, String> additionalData) {
		
		super(merchantCode, paymentMethod, applicableCurrency, constraints, applicableShopperInteractions);
		this.threeDEnabled = threeDEnabled;
		this.defaultShopperInteraction = defaultShopperInteraction;
		this.additionalData = additionalData;
	}

	public boolean isThreeDEnabled() {
		return this.threeDEnabled;
	}

	public void setThreeDEnabled(boolean threeDEnabled) {
		this.threeDEnabled = threeDEnabled;
	}

	public String getDefaultShopperInteraction() {
		return this.defaultShopperInteraction;
	}

	public void setDefaultShopperInteraction(String defaultShopperInteraction) {
		this.defaultShopperInteraction = defaultShopperInteraction;
	}

	public Map<String, String> getAdditionalData() {
		return this.additionalData;
	}

	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}
	
	/**
	 * Compares the pmm to another pmm in order of the pmm's attributes. 
	 */
	@Override
	public int compareTo(MerchantPaymentMethod o) {
				
		// Order: merchant code, payment method, 3D flag, default shopper interaction, currency,
		// applicable interactions, additional data, constraints.
		int cmp = getMerchantCode().compareTo(o.getMerchantCode());
		if (cmp != 0) {
			return cmp;
		}
		
		cmp = getPaymentMethod().compareTo(o.getPaymentMethod());
		if (cmp != 0) {
			return cmp;
		}
		
		// 3d enabled is higher
		if(this.threeDEnabled != o.threeDEnabled) {
			// A 3D-enabled method sorts after one without 3D.
			return this.threeDEnabled ? 1 : -1;
		}

		// When the default interactions differ, the result is decided here and
		// later fields are never compared. Otherwise the comparison moves on to the currency.
		boolean sameInteraction = this.defaultShopperInteraction == null ? o.defaultShopperInteraction == null : this.defaultShopperInteraction.equals(o.defaultShopperInteraction);
		if(!sameInteraction) {
			// different default shopper interaction: ecommerce is higher, then null, others are lower
			String ecommerce = Payment.ShopperInteraction.Ecommerce.name();
			if(ecommerce.equals(this.defaultShopperInteraction)) {
				return 1;
			} else if(ecommerce.equals(o.defaultShopperInteraction)) {
				return -1;
			} else if(this.defaultShopperInteraction == null) {
				return 1;
			} else if(o.defaultShopperInteraction == null) {
				return -1;
			} else {
				return this.defaultShopperInteraction.compareTo(o.defaultShopperInteraction);
			}
		}

		if(getApplicableCurrency() == null && o.getApplicableCurrency() == null) {
			cmp = 0;
		} else if(getApplicableCurrency() != null && o.getApplicableCurrency() != null) {
			cmp = getApplicableCurrency().compareTo(o.getApplicableCurrency());
		} else if(getApplicableCurrency() != null) {
			cmp = -1; // null must be last on value comparison.
		} else {
			cmp = 1;			
		}
		if (cmp != 0) {
			return cmp;
		}

		cmp = CollectionsUtil.compareTo(getApplicableShopperInteractions(), o.getApplicableShopperInteractions());
		if (cmp != 0) {
			return cmp;
		}
		
		// Null additional data sorts before non-null.
		if(getAdditionalData() == null) {
			if(o.getAdditionalData() != null) {
				return -1;
			}
		} else {
			if(o.getAdditionalData() == null) {
				return 1;
			} else {				
				// The TreeMap copies order the keys, so the strings do not depend on the maps' own
				// iteration order. For example, {b=2, a=1} becomes "{a=1, b=2}".
				Map<String, String> thisSorted = new TreeMap<String, String>(this.additionalData);
				Map<String, String> otherSorted = new TreeMap<String, String>(o.getAdditionalData());
				cmp = thisSorted.toString().compareTo(otherSorted.toString());
				if (cmp != 0) {
					return cmp;
				}
			}
		}
		
		return CollectionsUtil.compareTo(getTxValueConstraints(), o.getTxValueConstraints());
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash, so fields from both classes count. 1231 and 1237 are the
		// values Boolean.hashCode uses.
		int result = super.hashCode();
		result = prime * result + ((additionalData == null) ? 0 : additionalData.hashCode());
		result = prime * result + ((defaultShopperInteraction != null) ? defaultShopperInteraction.hashCode() : 0);
		result = prime * result + (threeDEnabled ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MerchantPaymentMethod other = (MerchantPaymentMethod) obj;
		if (additionalData == null) {
			if (other.additionalData != null)
				return false;
		} else if (!additionalData.equals(other.additionalData))
			return false;
		if (defaultShopperInteraction == null) {
			if (other.defaultShopperInteraction != null)
				return false;
		} else if (!defaultShopperInteraction.equals(other.defaultShopperInteraction))
			return false;
		if (threeDEnabled != other.threeDEnabled)
			return false;
		return true;
	}
	

}
