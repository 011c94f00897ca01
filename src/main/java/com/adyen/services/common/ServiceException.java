/*
 * Defines a checked SOAP fault exception that sorts failures by a coarse Type and a numbered
 * Error, and that can recover both from a message string shaped like "<type> <code> <text>".
 * Constructors that take a String or Throwable pass that text to fillTypeAndError, which sets
 * type, error and, for templated errors, errorMessage. Constructors that take a Type store it as
 * given and build their message from an Error's code and template. parseErrorMessage is shared by
 * the Error constants and those constructors to fill "{n}" placeholders from a list of entries.
 * The SOAP fault fields are filled separately, by the two-string constructor and the setters.
 */
package com.adyen.services.common;

import java.util.List;
import java.util.regex.Matcher;

import javax.xml.ws.WebFault;

import org.adyen.mvesoap.annotations.EnumRestriction;
import org.adyen.mvesoap.annotations.HideInWSDL;

@WebFault
public class ServiceException extends Exception
{
	/**
	 * Coarse category of a failure. The parsing constructors read the first space-separated word
	 * of a message with Type.valueOf, which matches case-sensitively, so the lowercase spelling of
	 * these constants is part of the message format. For example, "validation 101 x" yields
	 * validation, while "Validation 101 x" falls back to internal.
	 */
	public enum Type
	{
		/**
		 * derived from String prefix
		 */
		internal,
		/**
		 * derived from String prefix
		 */
		validation,
		/**
		 * derived from String prefix
		 */
		security,
		/**
		 * A message that starts with "configuration" resolves here in the same way as the three
		 * constants above, because fillTypeAndError tries the first word against every name
		 * through valueOf.
		 */
		configuration,
	}
	/**
	 * Each constant holds a code string, a message template, a hasEntries flag and optional
	 * hppFields and hppKeys arrays. fillTypeAndError compares the code with the second word of a
	 * message as an exact string, so "600" and "1_600" are different codes. The EnumRestriction
	 * annotation's allowed list names nine of these constants.
	 */
	@EnumRestriction(
	allowed = "Unknown,NotAllowed,NoAmountSpecified,UnableToDetermineVariant,PaymentDetailsAreNotSupported,InvalidMerchantAccount,RequestMissing,InternalError,UnableToProcess")
	public enum Error
	{
		/**
		 * fillTypeAndError assigns Unknown before parsing, so it also stands for any message whose
		 * code is missing or not listed here. Codes are strings, so the leading zeros in "000" and
		 * "010" are kept and must appear the same way in a parsed message.
		 */
		Unknown("000", "Unknown"), NotAllowed("010", "Not allowed"),

		/* Validation */
		NoAmountSpecified("100", "No amount specified"),
		/**
		 * This constant uses the four-argument constructor. hppFields and hppKeys are stored as
		 * given and returned unchanged by getHppFields and getHppKeys, and nothing else in this
		 * class reads them. The two arrays need not have the same length: InvalidBankAccountNumber
		 * (108) has two fields and one key.
		 */
		InvalidCardNumber("101", "Invalid card number", new String[] { "cardNumber" },
						  new String[] { "card.validation_cardNumber_invalid" }),
		/**
		 * Several constants share this chained line, each ending at its closing parenthesis.
		 * UnableToDetermineVariant gets new arrays with the same content as InvalidCardNumber, so
		 * only the code and the message tell these two apart.
		 */
		UnableToDetermineVariant("102", "Unable to determine variant", new String[] { "cardNumber" },
								 new String[] { "card.validation_cardNumber_invalid" }), CVCisNotTheRightLength("103",
																												"CVC is not the right length",
																												new String[] { "cvcCode" },
																												new String[] { "card.validation_cvcCodeInvalid" }), InvalidLoyaltyAmountSpecified(
																																																 "104",
																																																 "Invalid loyalty amount specified"), InvalidPaRes3dSecure(
																																																																			   "105",
																																																																			   "Invalid paRes from issuer"), SessionAlreadyUsed(
																																																																																			"106",
																																																																																			"This session was already used previously"), RecurringNotEnabled(
																																																																																																			 "107",
																																																																																																			 "Recurring is not enabled"), InvalidBankAccountNumber(
																																																																																																																   "108",
																																																																																																																   "Invalid bankaccount number",
																																																																																																																   new String[] {
																																																																																																																 "bankAccountNumber",
																																																																																																																 "directdebit_NL.bankAccountNumber" },
																																																																																																																   new String[] { "directdebit_NL.validation_bankAccountNumber_invalid" }), InvalidVariant(
																																																																																																																																						   "109",
																																																																																																																																						   "Invalid variant"), InvalidBankDetailsMissing(
																																																																																																																																																						 "110",
																																																																																																																																																						 "BankDetails missing"), InvalidBankCountry(
																																																																																																																																																																	"111",
																																																																																																																																																																	"Invalid BankCountryCode specified",
																																																																																																																																																																	new String[] {
																																																																																																																																																																  "countryCode",
																																																																																																																																																																  "sepadirectdebit.bankCountryCode" },
																																																																																																																																																																	new String[] {
																																																																																																																																																																  "bankTransferStoreToken.countryInvalid",
																																																																																																																																																																  "sepadirectdebit.validation_bankCountryCode" }), BankCountryNotSupported(
																																																																																																																																																																																																						"112",
																																																																																																																																																																																																						"This bank country is not supported",
																																																																																																																																																																																																						new String[] {
																																																																																																																																																																																																					  "countryCode",
																																																																																																																																																																																																					  "sepadirectdebit.bankCountryCode" },
																																																																																																																																																																																																						new String[] {
																																																																																																																																																																																																					  "bankTransferStoreToken.countryInvalid",
																																																																																																																																																																																																					  "sepadirectdebit.validation_bankCountryCode" }), OpenInvoiceLinesMissing(
																																																																																																																																																																																																																													 "113",
																																																																																																																																																																																																																													 "No InvoiceLines provided"), OpenInvoiceLineInvalid(
																																																																																																																																																																																																																																						 "114",
																																																																																																																																																																																																																																						 "Received a incorrect InvoiceLine"), OpenInvoiceLinesInvalidTotalAmount(
																																																																																																																																																																																																																																																									 "115",
																																																																																																																																																																																																																																																									 "Total amount is not the same as the sum of the lines"), InvalidDateOfBirth(
																																																																																																																																																																																																																																																																								 "116",
																																																																																																																																																																																																																																																																								 "Invalid date of birth"), InvalidBillingAddress(
																																																																																																																																																																																																																																																																																				 "117",
																																																																																																																																																																																																																																																																																				 "Invalid billing addresss"), InvalidDeliveryAddress(
																																																																																																																																																																																																																																																																																																					 "118",
																																																																																																																																																																																																																																																																																																					 "Invalid delivery address"), InvalidShopperName(
																																																																																																																																																																																																																																																																																																																								 "119",
																																																																																																																																																																																																																																																																																																																								 "Invalid shopper name"), MissingShopperEmail(
																																																																																																																																																																																																																																																																																																																																				  "120",
																																																																																																																																																																																																																																																																																																																																				  "ShopperEmail is missing"), MissingShopperReference(
																																																																																																																																																																																																																																																																																																																																																					  "121",
																																																																																																																																																																																																																																																																																																																																																					  "ShopperReference is missing"), MissingPhoneNumber(
																																																																																																																																																																																																																																																																																																																																																																	 "122",
																																																																																																																																																																																																																																																																																																																																																																	 "PhoneNumber is missing"), MobilePhoneNumberOnly(
																																																																																																																																																																																																																																																																																																																																																																																													  "123",
																																																																																																																																																																																																																																																																																																																																																																																													  "The PhoneNumber should be mobile"), InvalidPhoneNumber(
																																																																																																																																																																																																																																																																																																																																																																																																																				  "124",
																																																																																																																																																																																																																																																																																																																																																																																																																				  "Invalid PhoneNumber"), RecurringInvalidContract(
																																																																																																																																																																																																																																																																																																																																																																																																																																				   "125",
																																																																																																																																																																																																																																																																																																																																																																																																																																				   "Invalid recurring contract specified"), BankAccountOrBankLocationIdNotValid(
																																																																																																																																																																																																																																																																																																																																																																																																																																																								"126",
																																																																																																																																																																																																																																																																																																																																																																																																																																																								"Bank Account or Bank Location Id not valid or missing"),

		/**
		 * Both constants use the two-argument constructor, so hasEntries is false and both hpp
		 * arrays are null.
		 */
		AccountHolderMissing("127", "Account holder missing"), CardHolderNameMissing("128", "Card Holder Missing"),

		InvalidExpiry("129", "Expiry Date Invalid"),

		/**
		 * Billing address failures get one code for each part named in the text, from 131 (City)
		 * to 135 (StateOrProvince). Codes 136 to 139 follow in the same chain.
		 */
		MissingMerchantReference("130", "Reference Missing"), BillingAddressCityProblem("131",
																						"Billing address problem (City)"), BillingAddressStreetProblem(
																																					   "132",
																																					   "Billing address problem (Street)"), BillingAddressHouseNumberOrNameProblem(
																																																				   "133",
																																																				   "Billing address problem (HouseNumberOrName)"), BillingAddressCountryProblem(
																																																																								"134",
																																																																								"Billing address problem (Country)"), BillingAddressStateOrProvinceProblem(
																																																																																						   "135",
																																																																																						   "Billing address problem (StateOrProvince)"), OpenInvoiceFailedToRetrieveDetails(
																																																																																																							"136",
																																																																																																							"Failed to retrieve OpenInvoiceLines"), InvalidAmount(
																																																																																																																  "137",
																																																																																																																  "Invalid amount specified"), UnsupportedCurrency(
																																																																																																																																   "138",
																																																																																																																																   "Unsupported currency specified"), RecurringRequiredFields(
																																																																																																																																																			  "139",
																																																																																																																																																			  "Recurring requires shopperEmail and shopperReference"),

		/**
		 * 140 and 141 share their field names and key. Only 140's text adds "or before now". The
		 * bracketed ranges in these texts use square brackets, which parseErrorMessage never
		 * touches because it matches only curly-brace placeholders.
		 */
		InvalidCardExpiryOnInPast("140",
								  "Invalid expiryMonth[1..12]/expiryYear[>2000], or before now", new String[] { "expiryMonth", "expiryYear" },
								  new String[] { "card.validation_expiry_in_past" }),

		InvalidCardExpiry("141", "Invalid expiryMonth[1..12]/expiryYear[>2000]", new String[] { "expiryMonth", "expiryYear" },
						  new String[] { "card.validation_expiry_in_past" }),

		/**
		 * InvalidIdealMerchantReturnUrl (143) passes true and has two placeholders. For example,
		 * toMessage with entries ["300", "255"] gives "143 Submitted total iDeal merchantReturnUrl
		 * length is 300, but max size is 255 for this request".
		 */
		BankNameOrBankLocationIsNotValid("142", "Bank Name or Bank Location not valid or missing"), InvalidIdealMerchantReturnUrl(
																																  "143",
																																  "Submitted total iDeal merchantReturnUrl length is {0}, but max size is {1} for this request",
																																  true),

		/**
		 * Start-date checks mirror the expiry checks above, with their own field names and key.
		 */
		InvalidCardStartDateInFuture("144",
									 "Invalid startMonth[1..12]/startYear[>2000], or in the future", new String[] { "startMonth", "startYear" },
									 new String[] { "card.validation_startdate_in_future" }),

		InvalidIssuerCountryCode("145", "Invalid issuer countrycode"),

		InvalidSocialSecurityNumber("146", "Invalid social security number"),

		DeliveryAddressCityProblem("147", "Delivery address problem (City)"), DeliveryAddressStreetProblem("148",
																											"Delivery address problem (Street)"), DeliveryAddressHouseNumberOrNameProblem(
																																														  "149",
																																														  "Delivery address problem (HouseNumberOrName)"), DeliveryAddressCountryProblem(
																																																																				 "150",
																																																																				 "Delivery address problem (Country)"), DeliveryAddressStateOrProvinceProblem(
																																																																																							  "151",
																																																																																							  "Delivery address problem (StateOrProvince)"), InvalidInstallments(
																																																																																																								 "152",
																																																																																																								 "Invalid number of installments"),

		/**
		 * InvalidCVC (153) carries the same cvcCode field and key as CVCisNotTheRightLength (103).
		 * The two differ only by code and message.
		 */
		InvalidCVC("153", "Invalid CVC", new String[] { "cvcCode" }, new String[] { "card.validation_cvcCodeInvalid" }),

		MissingAdditionalData("154", "No additional data specified"),

		MissingAcquirer("155", "No acquirer specified"), MissingAuthorisationMid("156", "No authorisation mid specified"),

		/**
		 * MissingRequiredField (158) has "{0}" in its text but uses the two-argument constructor,
		 * so hasEntries is false. parseErrorMessage still fills the placeholder when entries are
		 * given. When such a message is parsed back, fillTypeAndError sets error to
		 * MissingRequiredField but leaves errorMessage null.
		 */
		MissingFields("157", "No fields specified"), MissingRequiredField("158", "Required field {0} not specified"),

		InvalidNumberOfRequests("159", "Invalid number of requests"),

		PayoutStoreDetailNotAllowed("160", "Not allowed to store Payout Details"),

		/**
		 * InvalidIBAN (161), InconsistentIban (162) and InvalidBIC (163) each carry two field
		 * names and two keys. The key at index 0 and the key at index 1 differ for each of them.
		 */
		InvalidIBAN("161", "Invalid iban", new String[] { "iban", "sepadirectdebit.iban" },
					new String[] { "bankTransferStoreToken.validation_iban_invalid", "sepadirectdebit.validation_iban_invalid" }),

		InconsistentIban("162", "Inconsistent iban", new String[] { "iban", "sepadirectdebit.iban" },
						 new String[] { "bankTransferStoreToken.validation_iban_inconsistent", "sepadirectdebit.validation_iban_invalid" }),

		InvalidBIC("163", "Invalid bic", new String[] { "bic", "sepadirectdebit.bic" },
				   new String[] { "bankTransferStoreToken.validation_bic_invalid", "sepadirectdebit.validation_bic_invalid" }),

		InvalidAutoCaptureDelay("164", "Auto-capture delay invalid or out of range"),

		/**
		 * Codes jump from 164 to 170. The lookup scans every constant and compares whole strings,
		 * so codes need not be continuous.
		 */
		GenerationDateMissing("170", "Generation Date required but missing"),

		GenerationDateParseError("171", "Unable to parse Generation Date"),

		GenerationDateNotInRange("172", "Encrypted data used outside of valid time period"),

		UnableToLoadPrivateKey("173", "Unable to load Private Key for decryption"),

		UnableToDecryptData("174", "Unable to decrypt data"),

		JSONParseError("175", "Unable to parse JSON data"),

		InvalidShopperReference("180", "Invalid shopperReference"),
		InvalidShopperEmail("181", "Invalid shopperEmail"), InvalidSelectedBrand("182", "Invalid selected brand"),
		InvalidRecurringContract("183", "Invalid recurring contract"),
		InvalidRecurringDetailName("184", "Invalid recurring detail name"), InvalidAdditionalData("185",
																									"Invalid additionalData"),
		/**
		 * 186 and 187, like 192 below, hold a "{0}" placeholder without the hasEntries flag.
		 * Parsing such a message therefore sets error but not errorMessage.
		 */
		MissingAdditionalDataField("186", "Missing additionalData field {0}"), InvalidAdditionalDataField("187",
																										   "Invalid additionalData field {0}"),
		InvalidPspEchoData("188", "Invalid pspEchoData"),
		InvalidShopperStatement("189", "Invalid shopperStatement"), InvalidShopperIP("190",
																						 "Invalid shopper IP"), MissingParams(
																																  "191",
																																  "No params specified"), InvalidField("192",
																																													   "Invalid field {0}"),

		/**
		 * The "Invoice_" constants use codes 600 to 611. These never collide with the "1_6xx"
		 * codes below, because the comparison is on whole strings.
		 */
		Invoice_MissingInvoiceProject("600",
									  "No InvoiceProject provided"), Invoice_MissingInvoiceBatch("601",
																													 "No InvoiceBatch provided"), Invoice_MissingCreditorAccount(
																																																 "602",
																																																 "No creditorAccount specified"), Invoice_MissingProjectCode(
																																																																			 "603",
																																																																			 "No projectCode specified"), Invoice_CreditorAccountNotFound(
																																																																																		  "604",
																																																																																		  "No creditorAccount found"), Invoice_ProjectNotFound(
																																																																																																						"605",
																																																																																																						"No project found"), Invoice_InvoiceProjectCouldNotBeCreated(
																																																																																																																						 "606",
																																																																																																																						 "Unable to create InvoiceProject"), Invoice_InvoiceBatchAlreadyExists(
																																																																																																																																														  "607",
																																																																																																																																														  "InvoiceBatch already exists"), Invoice_InvoiceBatchCouldNotBeCreated(
																																																																																																																																																																			  "608",
																																																																																																																																																																			  "Unable to create InvoiceBatch"), Invoice_InvoiceBatchPeriodExceeded(
																																																																																																																																																																																														   "609",
																																																																																																																																																																																														   "InvoiceBatch validity period exceeded"), Invoice_DunningConfigurationNotFound(
																																																																																																																																																																																																														 "610",
																																																																																																																																																																																																														 "No dunning configuration found"), Invoice_DunningConfigurationInvalid(
																																																																																																																																																																																																																																				"611",
																																																																																																																																																																																																																																				"Invalid dunning configuration"),

		/**
		 * The "1_" prefix is part of the code string, so a parsed message must contain, for
		 * example, "1_600" as its second word. Codes must have no spaces, because the message is
		 * split on single spaces. None of the codes here contains one.
		 */
		InvoiceMissingInvoice("1_600", "No invoice set"),
		InvoiceMissingCreditorAccountCode("1_601", "No creditorAccountCode set"),
		InvoiceMissingInvoiceProjectAccountCode("1_602", "No invoiceProjectAccountCode set"),
		/**
		 * DebtorMissingPhoneNumber (1_636) and DebtorInvalidPhoneNumber (1_637) are declared among
		 * the 1_60x codes. Declaration order only decides which constant is found first when
		 * values() is scanned.
		 */
		DebtorMissingDebtorCode("1_603", "No debtorCode set"), DebtorMissingFirstName("1_604",
																								"No debtorFirstName set"), DebtorMissingLastName(
																																						 "1_605",
																																						 "No debtorLastName set"), DebtorMissingStreetAddress(
																																																							  "1_606",
																																																							  "No debtorStreetAddress set"), InvoiceMissingDebtorPostalCode(
																																																																							"1_607",
																																																																							"No debtorPostalCode set"), DebtorMissingCity(
																																																																																		  "1_608",
																																																																																		  "No debtorCity set"), DebtorMissingCountryCode(
																																																																																																						 "1_609",
																																																																																																						 "No debtorCountryCode set"), DebtorMissingAddressCountryCode(
																																																																																																																						  "1_610",
																																																																																																																						  "No debtorAddressCountryCode set"), DebtorMissingEmailAddress(
																																																																																																																																						"1_611",
																																																																																																																																						"No debtorEmailAddress set"), DebtorMissingPhoneNumber(
																																																																																																																																																			   "1_636",
																																																																																																																																																			   "No debtorPhoneNumber set"), DebtorInvalidPhoneNumber(
																																																																																																																																																																			 "1_637",
																																																																																																																																																																			 "Invalid debtorPhoneNumber (use +[countrycode][number], e.g. +31612345678)"),

		/**
		 * Its text is the same as that of DebtorMissingPhoneNumber (1_636). When a message is
		 * parsed, only the code 1_612 tells them apart.
		 */
		InvoiceMissingDebtorPhoneNumber("1_612", "No debtorPhoneNumber set"),
		InvoiceMissingInvoicePayment("1_613", "No invoice payment set"),
		InvoiceMissingReference("1_614", "No invoice reference set"),

		/**
		 * These constants pass true. For example, "validation 1_615 Invalid creditorAccount: ACC1"
		 * parses to type validation and error InvoiceInvalidCreditorAccount, with errorMessage
		 * "Invalid creditorAccount: ACC1".
		 */
		InvoiceInvalidCreditorAccount("1_615", "Invalid creditorAccount: {0}", true),
		InvoiceInvalidInvoiceProject("1_616", "Invalid invoiceProject: {0}", true),
		InvoiceInvalidDebtor("1_617", "Invalid debtor: {0}", true),
		InvoiceInvalidPaymentAmount("1_618", "Invalid payment amount: {0}", true),
		InvoiceInvalidPaymentCurrency("1_619", "Invalid payment currency: {0}", true),
		/**
		 * InvoiceInvalidDebtorType has no flag, while the next two pass true. For example, entries
		 * ["INV1", "D7"] turn 1_622 into "Invoice with reference INV1 is not for debtorCode D7".
		 */
		InvoiceInvalidDebtorType("1_620", "Not able to determine debtorType"), InvoiceDoesNotExists("1_621",
																									   "Invoice with reference {0} does not exists",
																									   true), InvoiceDoesNotExistsForDebtor(
																																		"1_622",
																																		"Invoice with reference {0} is not for debtorCode {1}",
																																		true),
		/**
		 * The single placeholder receives entries.get(0). Any further entries have no slot and are
		 * ignored.
		 */
		InvoicePaymentAmountTooHigh("1_623", "Payment amount is too high, still open amount is {0}", true),
		InvoiceAlreadyPaid("1_624", "Invoice with reference {0} is already paid", true), DebtorMissingDebtor("1_625",
																														"No debtor set"), DebtorMissingAccountCode(
																																								   "1_626",
																																								   "No creditor account code set"),
		DebtorAlreadyExists("1_627", "Debtor with debtor code {0} already exists", true),
		DebtorNotFound("1_628", "Debtor with debtor code {0} was not found", true),
		CreditInvoiceWithNewDebtorNotAllowed("1_629", "Creating credit invoice is not allowed along with a new debtor",
											 true),
		DebtorAndInvoiceDebtorCodeMismatch("1_630",
										   "Debtor code mismatch between invoice and debtor. Debtor: {0}, Invoice: {1}", true),
		DebtorAndInvoiceProjectCodeMismatch("1_631",
											"Project code mismatch between invoice and debtor. Debtor: {0}, Invoice: {1}", true),
		ExplicitInvoiceAlreadyExists("1_632", "Invoice for project code {0} with merchant reference {1} already exists",
									 true),
		InvoiceMandatoryField("1_633", "Invoice is missing a value for field {0}", true),
		NoInvoicesFoundForPaymentReference("1_634", "No invoices found for payment reference {0}", true),
		DebtorDunningConfigurationNotFound("1_635", "No dunning configuration found for debtor {0}", true),
		InvoiceInvalidAmount("1_638", "Invalid amount for invoice: {0}", true),
		InvoiceInvalidInvoiceRecord("1_639", "Invalid invoice record: {0}", true),
		/**
		 * 1_640 and 1_641 have neither placeholders nor the flag. toMessage with entries returns
		 * the same text as toMessage without them.
		 */
		InvoiceInconsistentCurrencies("1_640",
									  "The invoice its total amount and the amount of all its invoice records need to be of the seem currency."),
		InvoiceInvalidTotalAmount("1_641",
								  "The invoice its total amount is not equal to the sum of the total amount (including VAT) of all its invoice records."),
		/**
		 * Example: entries ["X", "OPEN, PAID"] give "1_642 The initial dunning status X of the
		 * invoice is not valid. Valid options are: OPEN, PAID". The entry is inserted as is,
		 * commas included.
		 */
		InvoiceInvalidInitialDunningStatus("1_642",
										   "The initial dunning status {0} of the invoice is not valid. Valid options are: {1}", true),

		/**
		 * Codes 690 to 695 cover storage and configuration failures in the invoice area. 690, 691,
		 * 692, 694 and 695 pass true. 693 has no placeholder and no flag.
		 */
		InvoiceErrorStoreDebtor("690", "Error while storing debtor {0}", true),
		InvoiceErrorStoreInvoice("691", "Error while storing invoice {0}", true),
		InvoiceErrorCheckInvoiceReference("692",
										  "Error while checking if invoice {0} already exists for creditorAccount {1}", true),
		InvoiceErrorSearchInvoices("693", "Error while searching invoices"),
		/**
		 * 695 has two placeholders: entry 0 goes into "configured {0}" and entry 1 into
		 * "creditAccount {1}".
		 */
		InvoiceErrorNoInvoiceConfiguration("694",
										   "No Invoice Configuration configured for creditAccount {0}", true), InvoiceErrorInvalidInvoiceConfiguration(
																																					"695",
																																					"Invalid Invoice Configuration configured {0} for creditAccount {1}",
																																					true),

		/**
		 * The recharge group, codes 800 to 806, has no placeholders and uses only the two-argument
		 * constructor.
		 */
		RechargeContractNotFound("800",
								 "Contract not found"), RechargeTooManyPaymentDetails("801",
																							  "Too many PaymentDetails defined"), RechargeInvalidContract(
																																						  "802",
																																						  "Invalid contract"), RechargeDetailNotFound(
																																																			  "803",
																																																			  "PaymentDetail not found"), RechargeFailedToDisable(
																																																																													 "804",
																																																																													 "Failed to disable"), RechargeDetailNotAvailableForContract(
																																																																																														 "805",
																																																																																														 "RecurringDetailReference not available for provided recurring-contract"), RechargeNoApplicableContractTypeLeft(
																																																																																																																			 "806",
																																																																																																																			 "No applicable contractTypes left for this payment-method"),

		/* Internal Errors */
		InvalidMerchantAccount("901", "Invalid Merchant Account"),
		/**
		 * Both use the two-argument constructor, so they have no flag and null hpp arrays.
		 */
		RequestMissing("902", "Shouldn't have gotten here without a request!"), InternalError("903", "Internal error"),
		/**
		 * PaymentDetailsAreNotSupported passes null for hppFields and a real key array.
		 * getHppFields returns null while getHppKeys does not, so callers must check each getter
		 * on its own.
		 */
		UnableToProcess("904", "Unable To Process"), PaymentDetailsAreNotSupported("905", "Payment details are not supported", null,
																				   new String[] { "paymentdetail.not_supported" }),

		OriginalPspReferenceInvalidForThisEnvironment("906", "Invalid Request: Original pspReference is invalid for this environment!"),

		/**
		 * Same pattern as 905: no field names, but the same key content as 905.
		 */
		USPaymentDetailsAreNotSupported("907", "US Payment details are not supported", null,
										new String[] { "paymentdetail.not_supported" }),

		/* Configuration Errors */
		InvalidAcquirerAccount("950", "Invalid AcquirerAccount"), InvalidConfigurationAuthorisationMid("951",
																									   "Configuration Error (acquirerIdentification)"), InvalidConfigurationAcquirerPassword(
																																															"952",
																																															"Configuration Error (acquirerPassword)"), InvalidConfigurationApiKey(
																																																																  "953",
																																																																  "Configuration Error (apiKey)"), InvalidConfigurationRedirectUrl(
																																																																																				   "954",
																																																																																				   "Configuration Error (redirectUrl)"), InvalidConfigurationAcquirerAccountData(
																																																																																																								   "955",
																																																																																																								   "Configuration Error (AcquirerAccountData)"), InvalidConfigurationCurrencyCode(
																																																																																																																												  "956",
																																																																																																																												  "Configuration Error (currencyCode)"), InvalidConfigurationAuthorisationTerminalId(
																																																																																																																																																					 "957",
																																																																																																																																																					 "Configuration Error (terminalId)"), InvalidConfigurationSerialNumber(
																																																																																																																																																																						   "958",
																																																																																																																																																																						   "Configuration Error (serialNumber)"), InvalidConfigurationPassword(
																																																																																																																																																																																															   "959",
																																																																																																																																																																																															   "Configuration Error (password)"), InvalidConfigurationProjectId(
																																																																																																																																																																																																																 "960",
																																																																																																																																																																																																																 "Configuration Error (projectId)"), InvalidConfigurationMerchantCategoryCode(
																																																																																																																																																																																																																																			  "961",
																																																																																																																																																																																																																																			  "Configuration Error (merchantCategoryCode)"), InvalidConfigurationMerchantName(
																																																																																																																																																																																																																																																												  "962",
																																																																																																																																																																																																																																																												  "Configuration Error (merchantName)"), InvalidConfigurationPrivateKeyAlias(
																																																																																																																																																																																																																																																																																			 "966",
																																																																																																																																																																																																																																																																																			 "Configuration Error (privateKeyAlias)"), InvalidConfigurationPublicKeyAlias(
																																																																																																																																																																																																																																																																																																			  "967",
																																																																																																																																																																																																																																																																																																			  "Configuration Error (publicKeyAlias)"),

		/**
		 * 963 to 965 are declared after 966 and 967. This order does not affect lookup, because
		 * codes are compared one by one.
		 */
		InvalidCompanyRegistrationNumber("963", "Invalid company registration number"),
		InvalidCompanyName("964", "Invalid company name"), MissingCompany("965", "Missing company details"),

		/**
		 * Four-character codes work the same as three-character ones, because the comparison
		 * covers the whole string.
		 */
		CardNumberNotAllowed("1000", "Card number cannot be specified for Incontrol virtual card requests"),
		RecurringNotAllowed("1001", "Recurring not allowed for Incontrol virtual card requests");

		/**
		 * Marks messages whose text holds "{n}" placeholders. When a parsed message matches such a
		 * code, the text after the code is copied into the exception's errorMessage. Constructors without this argument
		 * leave it false.
		 */
		boolean hasEntries = false;

		/**
		 * Compared with equals against the second word of a parsed message. A code that contained
		 * a space could never match.
		 */
		String errorCode;

		/**
		 * Raw template, which may hold "{n}" placeholders. It is filled only through
		 * toMessage(List) or the entries constructors.
		 */
		String message;

		/**
		 * Left null by the two- and three-argument constructors, as is hppKeys. Both are exposed
		 * through getters without copying.
		 */
		String[] hppFields;

		String[] hppKeys;

		/**
		 * Delegates with false, so the three-argument path sets both hpp arrays to null.
		 */
		Error(String errorCode, String message)
		{
			this(errorCode, message, false);
		}

		Error(String errorCode, String message, boolean hasEntries)
		{
			this.errorCode = errorCode;
			this.message = message;
			this.hasEntries = hasEntries;
			hppFields = null;
			hppKeys = null;
		}

		/**
		 * This constructor does not assign hasEntries, so the false from the field initializer
		 * stays. Placeholder errors built here are therefore not marked.
		 */
		Error(String errorCode, String message, String[] hppFields,
			  String[] hppKeys)
		{
			this.errorCode = errorCode;
			this.message = message;
			this.hppFields = hppFields;
			this.hppKeys = hppKeys;
		}

		/**
		 * Returns the template alone, without the code and with any placeholders unfilled.
		 */
		public String getMessage()
		{
			return message;
		}

		/**
		 * Builds "code message", for example "137 Invalid amount specified". The string starts
		 * with the code, not a Type name. Traced through fillTypeAndError, "137" fails as a type
		 * and "Invalid" matches no code, which gives internal and Unknown.
		 */
		public String toMessage()
		{
			return new StringBuilder().append(errorCode).append(' ').append(message).toString();
		}

		/**
		 * Only the template passes through parseErrorMessage; the code goes in unchanged. For
		 * example, InvoiceAlreadyPaid with ["INV-9"] gives "1_624 Invoice with reference INV-9 is
		 * already paid". A null list leaves the template as it is.
		 */
		public String toMessage(List<String> entries)
		{
			return new StringBuilder().append(errorCode).append(' ').
			append(parseErrorMessage(message, entries)).toString();
		}

		/**
		 * Can be null for any constant built with two or three arguments, and for 905 and 907.
		 */
		public String[] getHppFields()
		{
			return hppFields;
		}

		public String[] getHppKeys()
		{
			return hppKeys;
		}

		/**
		 * This is the exact string that fillTypeAndError matches. It carries no Type prefix.
		 */
		public String getErrorCode()
		{
			return errorCode;
		}
	}

	/**
	 * faultCode and faultString are set only by the (String, String) constructor. faultActor and
	 * faultDetail are set only by their setters. All four are null otherwise.
	 */
	@HideInWSDL
	private String faultCode;

	@HideInWSDL
	private String faultString;

	@HideInWSDL
	private String faultActor;

	@HideInWSDL
	private Object faultDetail;

	/**
	 * Set to internal, or to the parsed prefix, by the parsing constructors. The Type-taking
	 * constructors store their argument without checking it.
	 */
	private Type type;

	/**
	 * Assigned only inside fillTypeAndError. The Type-taking constructors never set it, so
	 * getError returns null for them even when an Error argument was passed.
	 */
	private Error error;

	/**
	 * Text parsed after the code for an Error with entries; null otherwise.
	 */
	private String errorMessage;

	/**
	 * Splits the message into at most three words: type, code and the rest. The first word is
	 * matched to a Type and the second to an Error code. For example, "security 010 Not allowed
	 * here" gives security and NotAllowed. NotAllowed has no flag, so errorMessage stays null.
	 */
	private void fillTypeAndError(String msg)
	{
		// The defaults are set before any check, so every early return, including the one for
		// null, leaves internal and Unknown.
		type = Type.internal;
		error = Error.Unknown;

		// Reached when, for example, the Throwable constructor receives an exception whose message
		// is null.
		if (msg == null)
		{
			return;
		}

		// The limit of 3 keeps every space after the second split inside parts[2]. Trailing empty
		// strings are kept, so "validation 101 " splits into ["validation", "101", ""].
		String[] parts = msg.split(" ", 3);

		// A single-word message such as "validation" is not read as a type at all and stays
		// internal. The word "validation" followed by one more word is enough.
		if (parts.length > 1)
		{
			try
			{
				// valueOf throws IllegalArgumentException for an unknown name. The empty catch
				// swallows it, so type keeps its default of internal.
				type = Type.valueOf(parts[0]);
			}
			catch (Throwable e)
			{
			}
		}

		// A code is looked up only when a third part exists. "validation 101" sets type validation
		// but leaves error Unknown, while "validation 101 " matches InvalidCardNumber.
		if (parts.length > 2)
		{
			// Linear scan in declaration order. The first constant whose code equals parts[1]
			// wins.
			for (Error e : Error.values())
			{
				if (e.errorCode.equals(parts[1]))
				{
					error = e;
					// Check if the error message has entries
					if (error.hasEntries)
					{
						// Collects the text after the code, but only for constants flagged with
						// hasEntries.
						StringBuilder sb = new StringBuilder();
						// With the split limited to 3, index 2 is the only element in range. The
						// loop appends parts[2] once, with no separator, so errorMessage is the
						// text after the code exactly as written.
						for (int i = 2; i < parts.length; i++)
						{
							if (i != 2)
							{
								sb.append(" ");
							}
							sb.append(parts[i]);
						}
						errorMessage = sb.toString();
					}
					// Stops the scan at the first match. An unflagged error leaves errorMessage
					// null.
					return;
				}
			}
		}
	}

	/**
	 * faultString becomes the exception message and is parsed for type and error through
	 * this(faultString). faultCode is stored but not parsed.
	 */
	public ServiceException(String faultCode, String faultString)
	{
		this(faultString);
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

	/**
	 * The whole message is parsed, so its first word must be a Type name and its second an Error
	 * code for both to be set.
	 */
	public ServiceException(String message)
	{
		super(message);
		fillTypeAndError(message);
	}

	/**
	 * t must not be null, because t.getCause() dereferences it. super(t) makes this exception's
	 * message t.toString(), but the classification is parsed from the cause's message when there
	 * is a cause, and from t's own message otherwise.
	 */
	public ServiceException(Throwable t)
	{
		super(t);
		// Example: a wrapper whose cause has the message "validation 101 Bad number" is classified
		// as validation and InvalidCardNumber, whatever the wrapper's own message says.
		if (t.getCause() != null)
		{
			fillTypeAndError(t.getCause().getMessage());
		}
		else
		{
			fillTypeAndError(t.getMessage());
		}
	}

	/**
	 * Only the given message is parsed. t is kept as the cause, and its message is ignored for
	 * classification.
	 */
	public ServiceException(String message, Throwable t)
	{
		super(message, t);
		fillTypeAndError(message);
	}

	/**
	 * No parsing happens, even if the message has a "type code" prefix. error and errorMessage
	 * stay null.
	 */
	public ServiceException(Type type, String message)
	{
		super(message);
		this.type = type;
	}

	public ServiceException(Type type, Throwable t)
	{
		super(t);
		this.type = type;
	}

	public ServiceException(Type type, String message, Throwable t)
	{
		super(message, t);
		this.type = type;
	}

	/**
	 * The message is error.toMessage(), for example "101 Invalid card number". The Error itself is
	 * not stored, so getError returns null.
	 */
	public ServiceException(Type type, Error error)
	{
		super(error.toMessage());
		this.type = type;
	}

	public ServiceException(Type type, Error error, Throwable t)
	{
		super(error.toMessage(), t);
		this.type = type;
	}

	/**
	 * Gives the same text as error.toMessage(entries), because the code never holds braces. For
	 * example, 1_631 with ["P1", "P2"] gives "1_631 Project code mismatch between invoice and
	 * debtor. Debtor: P1, Invoice: P2".
	 */
	public ServiceException(Type type, Error error, List<String> entries)
	{
		super(parseErrorMessage(error.toMessage(), entries));
		this.type = type;
	}

	/**
	 * Same message building as the constructor above. t is attached only as the cause.
	 */
	public ServiceException(Type type, Error error, List<String> entries, Throwable t)
	{
		super(parseErrorMessage(error.toMessage(), entries), t);
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}

	public Error getError()
	{
		return error;
	}

	/**
	 * For each index i, every "{i}" in the message is replaced by entries.get(i). A placeholder
	 * with no matching entry stays literal, and entries beyond the highest placeholder change
	 * nothing. For example, "Debtor: {0}, Invoice: {1}" with ["D1"] gives "Debtor: D1, Invoice:
	 * {1}". A null list returns the message unchanged.
	 */
	public static String parseErrorMessage(String message, List<String> entries)
	{
		String newMessage = message;

		// An empty list behaves like null, because the loop body never runs.
		if (entries != null)
		{
			// replaceAll covers every occurrence, so a placeholder used twice is filled both
			// times. Each pass works on the result of the previous one, in index order.
			for (int i = 0; i < entries.size(); i++)
			{
				// Entries are inserted literally, not as regex replacement patterns
				newMessage = newMessage.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(entries.get(i)));
			}
		}

		return newMessage;
	}

	/**
	 * The only place faultActor is set. No constructor touches it.
	 */
	public void setFaultActor(String faultActor)
	{
		this.faultActor = faultActor;
	}

	/**
	 * The only place faultDetail is set. The object is stored as given.
	 */
	public void setFaultDetail(Object faultDetail)
	{
		this.faultDetail = faultDetail;
	}

	/**
	 * Returns null unless the (String, String) constructor was used.
	 */
	public String getFaultCode()
	{
		return faultCode;
	}

	/**
	 * Equals the exception message when it was set by the (String, String) constructor.
	 */
	public String getFaultString()
	{
		return faultString;
	}

	public String getFaultActor()
	{
		return faultActor;
	}

	public Object getFaultDetail()
	{
		return faultDetail;
	}
}
