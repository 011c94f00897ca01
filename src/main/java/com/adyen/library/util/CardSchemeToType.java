/*
 * A fixed table that pairs each card scheme code reported by the terminal with a display name.
 * getCardTypeByScheme searches the table linearly.
 */
package com.adyen.library.util;

import com.adyen.util.Text;

/**
 * Maps the card scheme reported by the terminal to a readable card type.
 * */
public enum CardSchemeToType {
	VISA_VISA("VISA","Visa"),
	VISA_ELECTRON("ELECTRON","Visa Electron"),
	VISA_DANKORT("VISADANKORT","Visa Dankort"),
	VISA_V_PAY("VPAY","Visa Vpay"),
	VISA_PLUS("VISAPLUS","Visa Plus"),

	MASTERCARD_DEBIT("MCDEBIT","MasterCard Debit"),
	MASTERCARD_MAESTRO("MAESTRO","MasterCard Maestro"),
	MASTERCARD_MASESTROUK("MAESTROUK","MasterCard Maestro UK"),
	/**
	 * The match is exact, so "MCDEBIT" resolves to the debit entry above and never to this one.
	 */
	MASTERCARD_MASTERCARD("MC","Master Card"),

	AMERICAN_EXPRESS("AMEX","American Express"),
	JCB("JCB","JCB"),
	DINNERS_CLUB("DINERS","Dinners Club"),

	DANKORT("DANKORT","DANKORT"),
	DISCOVER("DISCOVER","DISCOVER"),
	LASER("LASER","LASER"),
	BCMC("BCMC","BCMC"),
	CUP("CUP","China Union Pay"),
	SOLO("SOLO","SOLO");

	private String cardScheme;
	private String cardType;

	CardSchemeToType(String cardScheme, String cardType) {
		this.cardScheme = cardScheme;
		this.cardType = cardType;
	}

	public String getCardScheme() {
		return cardScheme;
	}

	public String getCardType() {
		return cardType;
	}


	/**
	 * The match ignores case (lowercased with the default locale), and the first matching constant
	 * wins. For example, "mcdebit" gives "MasterCard Debit". A null, empty or unlisted scheme
	 * gives null.
	 */
	public static String getCardTypeByScheme(String cardScheme)
	{
		for (CardSchemeToType cardSchemeToType : CardSchemeToType.values())
		{
			if (!Text.isEmptyOrNull(cardScheme)
					&& cardScheme.toLowerCase().equals(cardSchemeToType.getCardScheme().toLowerCase()))
			{
				return cardSchemeToType.getCardType();
			}
		}
		return null;
	}
}
