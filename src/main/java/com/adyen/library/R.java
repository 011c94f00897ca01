package com.adyen.library;

public final class R {
	
	public static final class string {
		public static int error_nonetwork = 2131099783;
		public static int error_noroute = 2131099782;
		public static int success = 2131099784;
		public static int fail = 2131099785;
		public static int error_bad_credentials = 2131099781;
		
//		shopper transaction notes
		
		public static int transaction_state_application_selected = 2131099756;
		public static int transaction_state_approved = 2131099652;
		public static int transaction_state_approved_waiting_for_card_removal = 2131099699;
		public static int transaction_state_ask_gratuity = 2131099757;
		public static int transaction_state_card_swiped = 2131099758;
		public static int transaction_state_gratuity_entered = 2131099759;
		public static int transaction_state_pin_digit_entered = 2131099760;
		public static int transaction_state_pin_entered = 2131099761;
		public static int transaction_state_wait_for_pin = 2131099763;
		public static int transaction_state_card_inserted = 2131099697;
		public static int transaction_state_card_removed = 2131099698;
		public static int transaction_state_wait_for_app_selection = 2131099762;
		public static int transaction_state_ask_dcc = 2131099764;
		public static int transaction_state_card_method_selected = 2131099774;
		public static int transaction_state_receipt_printed = 2131099754;
		public static int transaction_state_print_receipt = 2131099752;
		public static int transaction_state_final_status_reached = 2131099768;
		public static int transaction_state_processing = 2131099753;
		public static int transaction_state_signature_checked = 2131099755;
		public static int transaction_state_ask_signature = 2131099767;
		public static int transaction_state_dcc_accepted = 2131099765;
		public static int transaction_state_dcc_rejected = 2131099766;
		public static int transaction_state_refused_moto_PaymentDetailsAreNotSupported = 2131099790;
		public static int transaction_state_refused_moto_CVCisNotTheRightLength = 2131099787;
		public static int transaction_state_refused_moto_InvalidCardNumber = 2131099786;
		public static int transaction_state_refused_moto_RecurringNotEnabled = 2131099788;
		public static int transaction_state_refused_moto_CardHolderNameMissing = 2131099789;
		public static int transaction_state_unknown_status_tender = 2131099749;
		public static int transaction_state_initial_tender_created = 2131099751;
		public static int transaction_state_initial = 2131099750;
		public static int transaction_state_referral = 2131099694;
		public static int transaction_state_referral_checked = 2131099695;
		public static int transaction_state_wait_for_amount_adjustment = 2131099696;
		public static int transaction_state_connecting = 2131099649;
		public static int transaction_state_identify = 2131099648;
		public static int transaction_state_acknowledge = 2131099650;
		public static int transaction_state_additional_data_available = 2131099651;
		public static int transaction_state_cancelled = 2131099653;
		public static int transaction_state_cancelled_merchant = 2131099655;
		public static int transaction_state_cancelled_merchant_signature_disapproved = 2131099656;
		public static int transaction_state_cancelled_shopper = 2131099657;
		public static int transaction_state_cancelled_emv_error = 2131099658;
		public static int transaction_state_cancelled_sapi_error = 2131099659;
		public static int transaction_state_cancelled_device_timeout_card_entry = 2131099654;
		public static int transaction_state_cancelled_additional_data_retrieval_error = 2131099660;
		public static int transaction_state_cancelled_shopper_pin_entry = 2131099661;
		public static int transaction_state_cancelled_failed_print_receipt = 2131099662;
		public static int transaction_state_cancelled_shopper_selection = 2131099663;
		public static int transaction_state_cancelled_card_removed = 2131099664;
		public static int transaction_state_cancelling = 2131099665;
		public static int transaction_state_check_signature = 2131099666;
		public static int transaction_state_balance_query_acquired = 2131099771;
		public static int transaction_state_balance_query_completed = 2131099770;
		public static int transaction_state_balance_query_started = 2131099769;
		public static int transaction_state_card_details_provided = 2131099692;
		public static int transaction_state_provide_card_details = 2131099693;
		public static int transaction_state_created = 2131099667;
		public static int transaction_state_load_completed = 2131099773;
		public static int transaction_state_load_started = 2131099772;
		public static int transaction_state_declined = 2131099668;
		public static int transaction_state_declined_acquirer = 2131099669;
		public static int transaction_state_declined_acquirer_block_card = 2131099670;
		public static int transaction_state_declined_acquirer_cancelled = 2131099671;
		public static int transaction_state_declined_acquirer_card_expired = 2131099672;
		public static int transaction_state_declined_acquirer_error = 2131099673;
		public static int transaction_state_declined_acquirer_fraud = 2131099674;
		public static int transaction_state_declined_acquirer_invalid_amount = 2131099675;
		public static int transaction_state_declined_acquirer_invalid_card = 2131099676;
		public static int transaction_state_declined_acquirer_invalid_pin = 2131099677;
		public static int transaction_state_declined_acquirer_issuer_unavailable = 2131099678;
		public static int transaction_state_declined_acquirer_not_3d_authenticated = 2131099679;
		public static int transaction_state_declined_acquirer_not_enough_balance = 2131099680;
		public static int transaction_state_declined_acquirer_not_supported = 2131099681;
		public static int transaction_state_declined_acquirer_pending = 2131099682;
		public static int transaction_state_declined_acquirer_pin_tries_exceed = 2131099683;
		public static int transaction_state_declined_acquirer_pin_validation_not_possible = 2131099684;
		public static int transaction_state_declined_acquirer_referral = 2131099685;
		public static int transaction_state_declined_acquirer_shopper_cancelled = 2131099686;
		public static int transaction_state_declined_device_signature_failed = 2131099687;
		public static int transaction_state_declined_psp_could_not_determine_variant = 2131099688;
		public static int transaction_state_declined_psp_does_not_support_payment_details = 2131099689;
		public static int transaction_state_device_connect = 2131099690;
		public static int transaction_state_device_identify = 2131099691;
		public static int transaction_state_error = 2131099722;
		public static int transaction_state_error_identify = 2131099727;
		public static int transaction_state_error_bluetooth = 2131099723;
		public static int transaction_state_error_device_emv_error = 2131099724;
		public static int transaction_state_error_device_print_receipt_failed = 2131099725;
		public static int transaction_state_error_device_sapi_error = 2131099726;
		public static int transaction_state_error_network_error = 2131099728;
		public static int transaction_state_error_no_device_connected = 2131099729;
		public static int transaction_state_error_no_internet_connection = 2131099730;
		public static int transaction_state_error_psp_validate_error = 2131099731;
		public static int transaction_state_error_invalid_currency_code = 2131099735;
		public static int transaction_state_error_cashback_not_supported = 2131099733;
		public static int transaction_state_error_no_printer = 2131099734;
		public static int transaction_state_error_currency_not_supported = 2131099736;
		public static int transaction_state_error_amount_too_low = 2131099737;
		public static int transaction_state_error_ask_gratuity_not_allowed = 2131099738;
		public static int transaction_state_error_manual_keyed_entry_not_allowed = 2131099739;
		public static int transaction_state_error_amount_gratuity_currencies_not_the_same = 2131099740;
		public static int transaction_state_error_gratuity_too_low = 2131099741;
		public static int transaction_state_error_gratuity_too_high = 2131099742;
		public static int transaction_state_error_invalid_date = 2131099743;
		public static int transaction_state_error_adjust_date_not_allowed = 2131099744;
		public static int transaction_state_error_invalid_transaction_type = 2131099732;
		public static int transaction_state_error_status_tender = 2131099746;
		public static int transaction_state_error_merchant = 2131099745;
		public static int transaction_state_error_create_tender = 2131099747;
		public static int transaction_state_error_not_ready_for_tender = 2131099748;
		public static int transaction_state_missing = 2131099779;
		
//		device transaction notes
		
		public static int transaction_state_device_registration_error_identify = 2131099707;
		public static int transaction_state_device_registration_error_register = 2131099708;
		public static int transaction_state_device_registration_error_syncaction = 2131099709;
		public static int transaction_state_device_registration_error_syncdevice = 2131099710;
		public static int transaction_state_device_registration_error_verify = 2131099711;
		public static int transaction_state_device_registration_error_conflicting_server_mode = 2131099714;
		public static int transaction_state_device_registration_error_nonetwork = 2131099712;
		public static int transaction_state_device_registration_error_noroute = 2131099713;
		public static int transaction_state_device_registration_ok = 2131099706;
		public static int transaction_state_device_registration_preparing = 2131099705;
		public static int transaction_state_device_registration_register = 2131099701;
		public static int transaction_state_device_registration_identify = 2131099700;
		public static int transaction_state_device_registration_sync_adyen = 2131099702;
		public static int transaction_state_device_registration_sync_device = 2131099703;
		public static int transaction_state_device_registration_verify = 2131099704;
		public static int transaction_state_device_syncing_completed = 2131099718;
		public static int transaction_state_device_syncing_completed_error_identify = 2131099719;
		public static int transaction_state_device_syncing_identify = 2131099715;
		public static int transaction_state_device_syncing_error_sync_adyen = 2131099720;
		public static int transaction_state_device_syncing_error_sync_device = 2131099721;
		public static int transaction_state_device_syncing_sync_adyen = 2131099716;
		public static int transaction_state_device_syncing_sync_device = 2131099717;
		
		
//		refund transaction notes
		
		public static int transaction_refund_submitted = 2131099775;
		public static int transaction_refund_error_fail = 2131099776;
		public static int transaction_refund_technical_reversal = 2131099777;
		public static int transaction_refund_manual_reversal = 2131099778;
		public static int transaction_refund_queued = 2131099780;
	}
}
