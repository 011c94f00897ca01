/*
 * Turns a posregister state message result into a numeric code, and that code into a localized
 * text. stateMessageResultToCode chooses the code from the tender state together with the integer
 * that Util.extractInt takes from the message. For a decline whose message gives -1, it uses the
 * acquirer result code instead. stateMessageResultCodeToString then needs that code and the same
 * result to pick a string resource, and keeps the raw message when no resource matches.
 * stateToString maps a tender state on its own to a string resource, and the class keeps no state
 * besides its log tag.
 */
package com.adyen.library.util;

import android.content.Context;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.library.R;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;

public abstract class MessageResolver {

    /**
     * This prefix is passed to LogDiagnose when reading the acquirer result code throws.
     */
    private static final String tag = "adyen-lib-" + MessageResolver.class.getSimpleName();
    /**
     *
     * @param stateMessageResult state message result from posregister
     * @return result code: 0 for an approved transaction, a cancelled/declined/error code otherwise,
     * or -1 if the state is not mapped
     */
    @Deprecated
    public static Integer stateMessageResultToCode(StateMessageResult stateMessageResult) {
        // -1 is returned for any tender state without a branch below. It is also returned for a
        // decline whose acquirer result code could not be read because an exception was thrown.
        int errorCode = -1;
        // Switching on a null enum throws NullPointerException, so the result must carry a tender
        // state.
        switch(stateMessageResult.getTenderStates()) {
            case APPROVED:
                // An approved result maps to 0 whatever its message holds, and it returns at once
                // without reading the message.
                errorCode = 0;
                return errorCode;
            case CANCELLED:
                // For a cancelled result, the number taken from the message selects a code in the
                // 30000 range. The order does not follow the input: 103 gives 30004 while 104
                // gives 30002, and 106 gives 30003. The cancelled branch of
                // stateMessageResultCodeToString keys on these output numbers, so both tables must
                // change together.
                switch(Util.extractInt(stateMessageResult.getMessage())) {
                    case 101:
                        errorCode = 30000;
                        break;
                    case 102:
                        errorCode = 30001;
                        break;
                    case 103:
                        errorCode = 30004;
                        break;
                    case 104:
                        errorCode = 30002;
                        break;
                    case 105:
                        errorCode = 30005;
                        break;
                    case 106:
                        errorCode = 30003;
                        break;
                    case 107:
                        errorCode = 30006;
                        break;
                    case 108:
                        errorCode = 30007;
                        break;
                    case 200:
                        errorCode = 30008;
                        break;
                    case 201:
                        errorCode = 30009;
                        break;
                    case 202:
                        errorCode = 30010;
                        break;
                    default:
                        // Any number not listed here, including -1, gives the catch-all 30999.
                        // stateMessageResultCodeToString has no string for 30999, so the caller
                        // sees the raw message.
                        errorCode = 30999;
                }
                return errorCode;
            case DECLINED:
                // For a declined result, a number from the message is tried first. -1 is treated
                // as no number and sends the lookup to the acquirer result code instead.
                final int declinedResultCode = Util.extractInt(stateMessageResult.getMessage());
                if(declinedResultCode != -1) {
                    switch(declinedResultCode) {
                        // For example, a message yielding 905 gives 31001, and 102 gives 31000.
                        case 102:
                            errorCode = 31000;
                            break;
                        case 105:
                            errorCode = 31002;
                            break;
                        case 905:
                            errorCode = 31001; // psp does not support payment details
                            break;
                        default:
                            // Any other message number gives 31999, which also has no string of
                            // its own.
                            errorCode = 31999;
                    }
                } else {
                    // If anything in this block throws, the exception is logged and errorCode
                    // stays at -1, which the branch then returns.
                    try {
                        // acquirer result codes
                        PosResultCode posResultCodeExtention = stateMessageResult.getResultCode() != null ? stateMessageResult.getResultCode() : PosResultCode.UNKNOWN;
                        // Acquirer result codes map onto 31003 to 31020. For example, INVALID_PIN
                        // gives 31018 and PIN_TRIES_EXCEEDED gives 31019, and each of these has a
                        // matching string in the declined branch of
                        // stateMessageResultCodeToString.
                        switch(posResultCodeExtention) {
                            case DECLINED:
                                errorCode = 31003;
                                break;
                            case REFERRAL:
                                errorCode = 31004;
                                break;
                            case ERROR:
                                errorCode = 31005;
                                break;
                            case BLOCK_CARD:
                                errorCode = 31006;
                                break;
                            case CARD_EXPIRED:
                                errorCode = 31007;
                                break;
                            case INVALID_AMOUNT:
                                errorCode = 31008;
                                break;
                            case INVALID_CARD:
                                errorCode = 31009;
                                break;
                            case ISSUER_UNAVAILABLE:
                                errorCode = 31010;
                                break;
                            case NOT_SUPPORTED:
                                errorCode = 31011;
                                break;
                            // gap
                            case NOT_ENOUGH_BALANCE:
                                errorCode = 31013;
                                break;
                            case PENDING:
                                errorCode = 31014;
                                break;
                            // gap
                            case CANCELLED:
                                errorCode = 31016;
                                break;
                            case SHOPPER_CANCELLED:
                                errorCode = 31017;
                                break;
                            case INVALID_PIN:
                                errorCode = 31018;
                                break;
                            case PIN_TRIES_EXCEEDED:
                                errorCode = 31019;
                                break;
                            case PIN_VALIDATION_NOT_POSSIBLE:
                                errorCode = 31020;
                                break;
                            case UNKNOWN:
                                // UNKNOWN and every value without its own case share 31999.
                                errorCode = 31999;
                                break;
                            default:
                                errorCode = 31999;
                        }
                    } catch(Exception e) {
                        LogDiagnose.e(tag, "", e, true);
                    }
                }
                return errorCode;
            case ERROR:
                // For an error result, the message number selects either a device code (600, 601,
                // 700, 701) or a request code in the 20000 range. For example, 503 gives 20003,
                // which reads as the no-printer text. 105 gives 20014, which
                // stateMessageResultCodeToString shows as the merchant error text.
                switch(Util.extractInt(stateMessageResult.getMessage())) {
                    case 103:
                        errorCode = 700;
                        break;
                    case 105:
                        errorCode = 20014;
                        break;
                    case 200:
                        errorCode = 600;
                        break;
                    case 201:
                        errorCode = 601;
                        break;
                    case 202:
                        errorCode = 701;
                        break;
                    case 501:  // ErrorCodeInvalidTransactionType
                        errorCode = 20001;
                        break;
                    case 502:  // ErrorCodeCashBackNotSupported
                        errorCode = 20002;
                        break;
                    case 503:  // ErrorCodeNoPrinter
                        errorCode = 20003;
                        break;
                    case 504:  // ErrorCodeInvalidCurrencyCode
                        errorCode = 20004;
                        break;
                    case 505:  // ErrorCodeCurrencyNotSupported
                        errorCode = 20005;
                        break;
                    case 506:  // ErrorCodeAmountTooLow
                        errorCode = 20006;
                        break;
                    case 507:  // ErrorCodeAskGratuityNotAllowed
                        errorCode = 20007;
                        break;
                    case 508:  // ErrorCodeManualKeyedEntryNotAllowed
                        errorCode = 20008;
                        break;
                    case 509:  // ErrorCodeAmountGratuityCurrenciesNotSameCurrencyCode
                        errorCode = 20009;
                        break;
                    case 510:  // ErrorCodeGratuityTooLow
                        errorCode = 20010;
                        break;
                    case 511:  // ErrorCodeGratuityTooHigh
                        errorCode = 20011;
                        break;
                    case 512:  // ErrorCodeInvalidDate
                        errorCode = 20012;
                        break;
                    case 513:  // ErrorCodeAdjustDateNotAllowed
                        errorCode = 20013;
                        break;
                    default:
                        // Any unlisted number, including -1, gives 20999, and that code keeps the
                        // raw message when converted to text.
                        errorCode = 20999;
                }
                return errorCode;
            default:
                // Every other tender state, such as PROCESSING_TENDER or ACKNOWLEDGED, returns -1
                // without reading the message.
                return errorCode;
        }
    }

    /**
     * get a message for a code generated from stateMessageResultToCode,
     * falling back to the message of the state message result
     * @param errorCode generated from stateMessageResultToCode
     * @param context context used to resolve the string resources
     * @param stateMessageResult state message result from posregister
     * @return the message
     */
    @Deprecated
    public static String stateMessageResultCodeToString(final int errorCode, final Context context, final StateMessageResult stateMessageResult) {
        // The method starts from the raw message, so any code without a case in its state's branch
        // returns that message unchanged. This covers -1, 30999, 31999 and 20999.
        String errorMessage = stateMessageResult.getMessage();
        // A code is looked up only under the tender state of the result passed in. So 30000 with a
        // DECLINED result, or 0 with an ERROR result, keeps the raw message. As in
        // stateMessageResultToCode, a null tender state throws NullPointerException.
        switch(stateMessageResult.getTenderStates()) {
            case APPROVED:
                // Under an approved result, only code 0 is replaced by the approved text.
                switch(errorCode) {
                    case 0:
                        errorMessage = context.getString(R.string.transaction_state_approved);
                    break;
                }
            break;
            case CANCELLED:
                // Cancelled codes 30000 to 30010 each select one string resource. Their meaning
                // follows the numbers assigned in stateMessageResultToCode, not the order of the
                // message numbers; for example, 30004 is the receipt-print failure that came from
                // message number 103.
                switch(errorCode) {
                    case 30000:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_shopper_selection);
                        break;
                    case 30001:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_shopper_pin_entry);
                        break;
                    case 30002:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_merchant);
                        break;
                    case 30003:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_device_timeout_card_entry);
                        break;
                    case 30004:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_failed_print_receipt);
                        break;
                    case 30005:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_merchant_signature_disapproved);
                        break;
                    case 30006:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_card_removed);
                        break;
                    case 30007:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_shopper);
                        break;
                    case 30008:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_emv_error);
                        break;
                    case 30009:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_sapi_error);
                        break;
                    case 30010:
                        errorMessage = context.getString(R.string.transaction_state_cancelled_additional_data_retrieval_error);
                        break;
                }
            break;
            case DECLINED:
                // Declined codes cover both kinds of decline. Codes 31000 to 31002 come from the
                // message number, and codes 31003 to 31020 come from the acquirer result code.
                // Each resolves to its own string resource.
                switch(errorCode) {
                    case 31000:
                        errorMessage = context.getString(R.string.transaction_state_declined_psp_could_not_determine_variant);
                        break;
                    case 31001:
                        errorMessage = context.getString(R.string.transaction_state_declined_psp_does_not_support_payment_details);
                        break;
                    case 31002:
                        errorMessage = context.getString(R.string.transaction_state_declined_device_signature_failed);
                        break;
                    case 31003:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer);
                        break;
                    case 31004:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_referral);
                        break;
                    case 31005:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_error);
                        break;
                    case 31006:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_block_card);
                        break;
                    case 31007:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_card_expired);
                        break;
                    case 31008:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_invalid_amount);
                        break;
                    case 31009:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_invalid_card);
                        break;
                    case 31010:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_issuer_unavailable);
                        break;
                    case 31011:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_not_supported);
                        break;
                    case 31012:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_not_3d_authenticated);
                        break;
                    case 31013:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_not_enough_balance);
                        break;
                    case 31014:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_pending);
                        break;
                    case 31015:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_fraud);
                        break;
                    case 31016:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_cancelled);
                        break;
                    case 31017:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_shopper_cancelled);
                        break;
                    case 31018:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_invalid_pin);
                        break;
                    case 31019:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_pin_tries_exceed);
                        break;
                    case 31020:
                        errorMessage = context.getString(R.string.transaction_state_declined_acquirer_pin_validation_not_possible);
                        break;
                }
            break;
            case ERROR:
                // Error codes cover the device codes 600, 601, 700 and 701 and the request codes
                // 20001 to 20014. For example, 20006 gives the amount-too-low text. 20014 resolves
                // to the merchant error text.
                switch(errorCode) {
                    case 700:   // ResultCodeErrorDevicePrintReceiptFailed
                        errorMessage = context.getString(R.string.transaction_state_error_device_print_receipt_failed);
                        break;
                    case 701:   // ErrorCodePspValidateError
                        errorMessage = context.getString(R.string.transaction_state_error_psp_validate_error);
                        break;
                    case 600:   //ResultCodeErrorDeviceEmvError
                        errorMessage = context.getString(R.string.transaction_state_error_device_emv_error);
                        break;
                    case 601:   //ResultCodeErrorDeviceSapiError
                        errorMessage = context.getString(R.string.transaction_state_error_device_sapi_error);
                        break;
                    case 20001:  // ErrorCodeInvalidTransactionType
                        errorMessage = context.getString(R.string.transaction_state_error_invalid_transaction_type);
                        break;
                    case 20002:  // ErrorCodeCashBackNotSupported
                        errorMessage = context.getString(R.string.transaction_state_error_cashback_not_supported);
                        break;
                    case 20003:  // ErrorCodeNoPrinter
                        errorMessage = context.getString(R.string.transaction_state_error_no_printer);
                        break;
                    case 20004:  // ErrorCodeInvalidCurrencyCode
                        errorMessage = context.getString(R.string.transaction_state_error_invalid_currency_code);
                        break;
                    case 20005:  // ErrorCodeCurrencyNotSupported
                        errorMessage = context.getString(R.string.transaction_state_error_currency_not_supported);
                        break;
                    case 20006:  // ErrorCodeAmountTooLow
                        errorMessage = context.getString(R.string.transaction_state_error_amount_too_low);
                        break;
                    case 20007:  // ErrorCodeAskGratuityNotAllowed
                        errorMessage = context.getString(R.string.transaction_state_error_ask_gratuity_not_allowed);
                        break;
                    case 20008:  // ErrorCodeManualKeyedEntryNotAllowed
                        errorMessage = context.getString(R.string.transaction_state_error_manual_keyed_entry_not_allowed);
                        break;
                    case 20009:  // ErrorCodeAmountGratuityCurrenciesNotSameCurrencyCode
                        errorMessage = context.getString(R.string.transaction_state_error_amount_gratuity_currencies_not_the_same);
                        break;
                    case 20010:  // ErrorCodeGratuityTooLow
                        errorMessage = context.getString(R.string.transaction_state_error_gratuity_too_low);
                        break;
                    case 20011:  // ErrorCodeGratuityTooHigh
                        errorMessage = context.getString(R.string.transaction_state_error_gratuity_too_high);
                        break;
                    case 20012:  // ErrorCodeInvalidDate
                        errorMessage = context.getString(R.string.transaction_state_error_invalid_date);
                        break;
                    case 20013:  // ErrorCodeAdjustDateNotAllowed
                        errorMessage = context.getString(R.string.transaction_state_error_adjust_date_not_allowed);
                        break;
                    case 20014: {
                        errorMessage = context.getString(R.string.transaction_state_error_merchant);
                        break;
                    }
                }
            break;
            default:
            // Every other tender state keeps the raw message whatever the code.
            break;
        }

        return errorMessage;
    }
    /**
     * @param state tender state, may be null
     * @param context context used to resolve the string resources
     * @return a readable message for the state
     */
    public static String stateToString(TenderStates state, Context context){
        String outputMessae;
        // Unlike the two methods above, this one accepts a null state and maps it to the
        // missing-state text instead of throwing.
        if(state == null){
            outputMessae = context.getString(R.string.transaction_state_missing);
        }else{
            // Each listed state selects its own string resource from the given context. The text
            // depends only on the state, not on any message or code.
            switch(state){
                case APPROVED:
                    outputMessae = context.getString(R.string.transaction_state_approved);
                break;
                case CANCELLED:
                    outputMessae = context.getString(R.string.transaction_state_cancelled);
                break;
                case DECLINED:
                    outputMessae = context.getString(R.string.transaction_state_declined);
                break;
                case ERROR:
                    outputMessae = context.getString(R.string.transaction_state_error);
                break;
                case ACKNOWLEDGED:
                    outputMessae = context.getString(R.string.transaction_state_acknowledge);
                break;
                case ADDITIONAL_DATA_AVAILABLE:
                    outputMessae = context.getString(R.string.transaction_state_additional_data_available);
                break;
                case CARD_DETAILS_PROVIDED:
                    outputMessae = context.getString(R.string.transaction_state_card_details_provided);
                break;
                case CHECK_SIGNATURE:
                    outputMessae = context.getString(R.string.transaction_state_check_signature);
                break;
                case INITIAL:
                    outputMessae = context.getString(R.string.transaction_state_initial);
                break;
                case PRINT_RECEIPT:
                    outputMessae = context.getString(R.string.transaction_state_print_receipt);
                break;
                case PROCESSING_TENDER:
                    outputMessae = context.getString(R.string.transaction_state_processing);
                break;
                case PROVIDE_CARD_DETAILS:
                    outputMessae = context.getString(R.string.transaction_state_provide_card_details);
                break;
                case RECEIPT_PRINTED:
                    outputMessae = context.getString(R.string.transaction_state_receipt_printed);
                break;
                case REFERRAL:
                    outputMessae = context.getString(R.string.transaction_state_referral);
                break;
                case REFERRAL_CHECKED:
                    outputMessae = context.getString(R.string.transaction_state_referral_checked);
                break;
                case SIGNATURE_CHECKED:
                    outputMessae = context.getString(R.string.transaction_state_signature_checked);
                break;
                case TENDER_CREATED:
                    outputMessae = context.getString(R.string.transaction_state_created);
                break;
                case WAIT_FOR_AMOUNT_ADJUSTMENT:
                    outputMessae = context.getString(R.string.transaction_state_wait_for_amount_adjustment);
                break;
                case CARD_INSERTED:
                    outputMessae = context.getString(R.string.transaction_state_card_inserted);
                break;
                case APPLICATION_SELECTED:
                    outputMessae = context.getString(R.string.transaction_state_application_selected);
                break;
                case ASK_GRATUITY:
                    outputMessae = context.getString(R.string.transaction_state_ask_gratuity);
                break;
                case CARD_SWIPED:
                    outputMessae = context.getString(R.string.transaction_state_card_swiped);
                break;
                case GRATUITY_ENTERED:
                    outputMessae = context.getString(R.string.transaction_state_gratuity_entered);
                break;
                case PIN_DIGIT_ENTERED:
                    outputMessae = context.getString(R.string.transaction_state_pin_digit_entered);
                break;
                case PIN_ENTERED:
                    outputMessae = context.getString(R.string.transaction_state_pin_entered);
                break;
                case WAIT_FOR_APP_SELECTION:
                    outputMessae = context.getString(R.string.transaction_state_wait_for_app_selection);
                break;
                case WAIT_FOR_PIN:
                    outputMessae = context.getString(R.string.transaction_state_wait_for_pin);
                break;
                case ASK_DCC:
                    outputMessae = context.getString(R.string.transaction_state_ask_dcc);
                break;
                case DCC_ACCEPTED:
                    outputMessae = context.getString(R.string.transaction_state_dcc_accepted);
                break;
                case DCC_REJECTED:
                    outputMessae = context.getString(R.string.transaction_state_dcc_rejected);
                break;
                case ASK_SIGNATURE:
                    outputMessae = context.getString(R.string.transaction_state_ask_signature);
                break;
                case FINAL_STATUS_REACHED:
                    outputMessae = context.getString(R.string.transaction_state_final_status_reached);
                    break;

                case CARD_REMOVED:
                    outputMessae = context.getString(R.string.transaction_state_card_removed);
                break;
                case BALANCE_QUERY_STARTED:
                    outputMessae = context.getString(R.string.transaction_state_balance_query_started);
                break;
                case BALANCE_QUERY_COMPLETED:
                    outputMessae = context.getString(R.string.transaction_state_balance_query_completed);
                break;
                case BALANCE_QUERY_ACQUIRED:
                    outputMessae = context.getString(R.string.transaction_state_balance_query_acquired);
                break;
                case LOAD_STARTED:
                    outputMessae = context.getString(R.string.transaction_state_load_started);
                break;
                case LOAD_COMPLETED:
                    outputMessae = context.getString(R.string.transaction_state_load_completed);
                break;
                case CARD_METHOD_SELECTED:
                    outputMessae = context.getString(R.string.transaction_state_card_method_selected);
                break;
                default:
                    // A state without a case here is shown by its enum constant name, so a
                    // non-null state never yields null.
                    outputMessae = state.name();
                break;
            }
        }
        return outputMessae;
    }
}
