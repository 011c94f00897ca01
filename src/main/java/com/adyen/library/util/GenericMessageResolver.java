/*
 * Turns a terminal's final transaction state into a library failure code wrapped in a
 * TransactionFailure. For cancelled or errored tenders, the code comes only from a number
 * extracted from the state message. For declined tenders, the result code is tried first, and the
 * message number is a fallback used only while the outcome is still unknown. Any other tender
 * state, a null input or an unmatched number yields the unknown failure code.
 */
package com.adyen.library.util;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.library.TransactionFailure;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;

public class GenericMessageResolver {

    private static final String tag = "adyen-lib-" + GenericMessageResolver.class.getSimpleName();

    /**
     * Always returns a new TransactionFailure. For null input it carries only the unknown code and
     * no raw message. Otherwise the message text is kept as the raw message beside the mapped
     * code.
     */
    public static TransactionFailure stateMessageResultToCode(StateMessageResult stateMessageResult) {
        TransactionFailure transactionFailure = new TransactionFailure();
        int failureCode = getFailureCodeBasedOnResultMessageCode(stateMessageResult);
        transactionFailure.setFailureCode(failureCode);
        if(stateMessageResult!=null){
        	transactionFailure.setRawMessage(stateMessageResult.getMessage());
        }
        return transactionFailure;
    }



    private static int getFailureCodeBasedOnResultMessageCode(StateMessageResult stateMessageResult) {

        // Starting from unknown means every path that matches nothing, including a null input,
        // returns the unknown code.
        int failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getFailureCode();
        int tmpCode;
        if(stateMessageResult!=null){
            // Cancelled and error states share one mapping. The equals calls are made on the
            // constants, so a null tender state matches neither branch and the result stays
            // unknown.
            if(TenderStates.CANCELLED.equals(stateMessageResult.getTenderStates()) || TenderStates.ERROR.equals(stateMessageResult.getTenderStates())){

                // For these two states the message number alone decides the code; the result code
                // is not consulted.
                tmpCode = Util.extractInt(stateMessageResult.getMessage());
                // Numbers not listed here, including whatever extractInt gives for a message
                // without a number, leave the code unknown. For example, a cancelled tender whose
                // message yields 104 maps to merchant cancelled, 117 to card read failed and 205
                // to card swapped.
                switch (tmpCode) {
                    case 101:
                    case 102:
                    case 106:
                    case 108:
                 	case 109:
                    case 110:
                    case 121:
                    case 125:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getFailureCode();
                        break;
                    case 104:
                    case 105:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_MERCHANT_CANCELLED.getFailureCode();
                        break;
                    case 107:
                    case 111:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_REMOVED.getFailureCode();
                        break;
                    case 116:
                    case 117:
                    case 118:
                    case 119:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_READ_FAILED.getFailureCode();
                        break;
                    case 103:
                    case 114:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_FAILED_TO_PRINTRECEIPT.getFailureCode();
                        break;
                    case 112:
                    case 201:
                    case 202:
                    case 204:
                    case 113:
                    case 115:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getFailureCode();
                        break;
                    // This case gives the same technical-problem code as the group above. Only 300
                    // maps to initialization error.
                    case 200:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getFailureCode();
                        break;
                    case 300:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_INITIALIZATION_ERROR.getFailureCode();
                        break;
                   case 205:
                       failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_SWAPPED.getFailureCode();
                       break;
                }

            } else if(TenderStates.DECLINED.equals(stateMessageResult.getTenderStates())){

                //first try to map the result code; if not mappable -> try to map the code in the message
                tmpCode = Util.extractInt(stateMessageResult.getMessage());
                try
                {
                    // A missing result code is treated as UNKNOWN, so the enum switch never runs
                    // on null, which would throw.
                    PosResultCode posResultCode = (stateMessageResult.getResultCode() == null ? PosResultCode.UNKNOWN : stateMessageResult.getResultCode());
                    // Most result codes collapse to card declined. Only balance, PIN, referral and
                    // unknown results get codes of their own. UNKNOWN and the default both leave
                    // the code unknown, which lets the message fallback below run.
                    switch (posResultCode)
                    {
                        case DECLINED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case ERROR:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case ISSUER_UNAVAILABLE:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case INVALID_CARD:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case NOT_ENOUGH_BALANCE:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_INSUFFICIENT_FUNDS.getFailureCode();
                            break;
                        case INVALID_PIN:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_PIN_DECLINED.getFailureCode();
                            break;
                        case REFERRAL:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_REQUEST_REFERRAL.getFailureCode();
                            break;
                        case CARD_EXPIRED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case BLOCK_CARD:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case PIN_TRIES_EXCEEDED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_PIN_DECLINED.getFailureCode();
                            break;
                        case UNKNOWN:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getFailureCode();
                            break;
                        case NOT_SUPPORTED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case SHOPPER_CANCELLED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case INVALID_AMOUNT:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case PIN_VALIDATION_NOT_POSSIBLE:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case PENDING:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        case CANCELLED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                            break;
                        default:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getFailureCode();
                            break;
                    }
                } catch (Exception ignore) {
                    // If reading or mapping the result code throws, the assignment never happens
                    // and the code stays unknown, so the message fallback still gets a chance.
                    LogDiagnose.e(tag, "", ignore, true);
                }

                // A known result code always wins over the message number. For example, a null
                // result code with message number 107 gives card removed, while a DECLINED result
                // code with the same message stays card declined.
                if (failureCode == TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getFailureCode()) {
                    // The value -1 is treated as "no number in the message" and skipped.
                    if (tmpCode != -1) {
                        // Numbers here map differently from the cancelled/error switch: 105 gives
                        // technical problem here but merchant cancelled above, so the same number
                        // is read according to the tender state. Unlisted numbers stay unknown.
                        switch (tmpCode) {
                            case 102:
                            case 203:
                            case 905:
                                failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                                break;

                            case 105:
                            case 120:
                                failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getFailureCode();
                                break;

                            case 107:
                                failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_REMOVED.getFailureCode();
                                break;

                            case 122:
                            case 123:
                            case 124:
                                failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getFailureCode();
                                break;

                        }
                    }
                }
            }
        }

        return failureCode;
    }
}
