package com.adyen.posregister;

import com.adyen.services.payment.PosAcquirerResponse;

/**
 * The Enum PosResultCode.
 */
public enum PosResultCode{
	UNKNOWN,
	APPROVED,
	DECLINED,
	REFERRAL,
	ERROR,
	BLOCK_CARD,
	CARD_EXPIRED,
	INVALID_AMOUNT,
	INVALID_CARD,
	ISSUER_UNAVAILABLE,
	NOT_SUPPORTED,
	NOT_ENOUGH_BALANCE,
	PENDING,
	CANCELLED,
	ACQUIRER_FRAUD,
	FRAUD,
	PARTIALLY_APPROVED,
	TERMINAL_IN_USE,
	RECEIPT_NOT_PRINTED,
	TERMINAL_UNAVAILABLE,
	INVALID_MERCHANT,
	UNFINISHED_TENDER,
	TERMINAL_NOT_CONFIGURED,
	SHOPPER_CANCELLED,
	INVALID_PIN,
	PIN_TRIES_EXCEEDED,		//this pin has no tries left
	PIN_VALIDATION_NOT_POSSIBLE,
	WITHDRAWAL_AMOUNT_EXCEEDED, // Withdrawal amount limit has been exceeded
	WITHDRAWAL_COUNT_EXCEEDED; // Withdrawal Count limit has been exceeded
	
	/**
	 * Converts a generic response code name to PosResultCode.
	 *
	 * @param genericResponseCode the generic response code
	 * @return the pos result code, UNKNOWN if no code matches
	 */
	static public PosResultCode convertGenericResponseCode(String genericResponseCode){
		// Falls back to UNKNOWN when nothing matches, including for a null input.
		PosResultCode result = UNKNOWN;
		//iterate through the response codes and search for the response code name
		for(PosResultCode code:PosResultCode.values()){
			// Exact, case-sensitive match on the constant name. "DECLINED" gives DECLINED, but
			// "declined" gives UNKNOWN. Renaming a constant changes which input maps to it.
			if(code.name().equals(genericResponseCode)){
				result=code;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Convert generic response code using acquirer specific response code
	 */
	static public PosResultCode convertGenericResponseCode(String genericResponseCode,PosAcquirerResponse posAcquirerResponse){
		
		// Acquirer codes "65" and "61" take precedence over the generic code. Any other acquirer
		// code, or a null acquirer response, falls through to the name lookup.
		if(posAcquirerResponse != null && "65".equals(posAcquirerResponse.getAuthorisationResponseCode())){
			return WITHDRAWAL_COUNT_EXCEEDED;
		} else if(posAcquirerResponse != null && "61".equals(posAcquirerResponse.getAuthorisationResponseCode())){
			return WITHDRAWAL_AMOUNT_EXCEEDED;
		}
		return convertGenericResponseCode(genericResponseCode);
	}

}
