/*
 * Holds a phone number as a country code, a number and an optional type, with equality and hashing
 * over all three fields so instances behave as values in sets and maps. The nested PhoneType enum
 * maps one-letter codes to types, and setPhoneTypeCode goes through that lookup.
 */
package com.adyen.services.common;

import com.adyen.util.Text;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("PhoneNumber")
public class PhoneNumber {
	private String phoneCountryCode;
	private String phoneNumber;
	private PhoneType phoneType;
	
	public PhoneNumber() {
	}
	
	/**
	 * Empty only when no type is set and both strings are null or empty by Text.isEmptyOrNull; a
	 * type alone, with no digits, counts as not empty.
	 */
	public boolean phoneNumberIsEmpty() {
		if ((phoneType == null) &&
			((Text.isEmptyOrNull(phoneCountryCode))) &&
			(Text.isEmptyOrNull(phoneNumber))) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PhoneNumber");
		builder.append(" [");
		builder.append("phoneType=").append(phoneType);
		builder.append(", phoneCountryCode=").append(phoneCountryCode);
		builder.append(", phoneNumber=").append(phoneNumber);
		builder.append("]");
		
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 593;
		int result = 1;
		result = prime * result + ((phoneCountryCode == null) ? 0 : phoneCountryCode.hashCode());
		result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
		// Uses the same three fields as equals, so equal numbers hash alike.
		result = prime * result + ((phoneType != null) ? phoneType.hashCode() : 0);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PhoneNumber other = (PhoneNumber) obj;
		if (phoneCountryCode == null) {
			if (other.phoneCountryCode != null)
				return false;
		} else if (!phoneCountryCode.equals(other.phoneCountryCode))
			return false;
		if (phoneNumber == null) {
			if (other.phoneNumber != null)
				return false;
		} else if (!phoneNumber.equals(other.phoneNumber))
			return false;
		// Enum constants are single instances, so reference comparison is enough; null matches
		// only null.
		if (phoneType != other.phoneType)
			return false;
		return true;
	}
	
	public static enum PhoneType {
		Landline("L"),
		Mobile("M"),
		SIP("S"),
		Fax("F");
		
		private String phoneTypeCode;
		private PhoneType(String phoneTypeCode) {
			this.phoneTypeCode = phoneTypeCode;
		}
		
		public String getPhoneTypeCode() {
			return phoneTypeCode;
		}
		
		/**
		 * Scans the constants in declaration order with a case-sensitive match, so "M" gives
		 * Mobile but "m", null or an unknown code gives null.
		 */
		public static PhoneType getPhoneType(String phoneTypeCode) {
			for (PhoneType p : PhoneType.values()) {
				if (p.getPhoneTypeCode().equals(phoneTypeCode)) {
					return p;
				}
			}
			return null;
		}
	}

	public PhoneType getPhoneType() {
		return phoneType;
	}
	
	public void setPhoneType(PhoneType phoneType) {
		this.phoneType = phoneType;
	}
	
	/**
	 * An unrecognised code does not throw; it clears any previous type to null.
	 */
	public void setPhoneTypeCode(String phoneTypeCode) {
		this.phoneType = PhoneType.getPhoneType(phoneTypeCode);
	}

	/**
	 * @return the phoneCountryCode
	 */
	public String getPhoneCountryCode() {
		return phoneCountryCode;
	}

	/**
	 * @param phoneCountryCode the phoneCountryCode to set
	 */
	public void setPhoneCountryCode(String phoneCountryCode) {
		this.phoneCountryCode = phoneCountryCode;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}	
}
