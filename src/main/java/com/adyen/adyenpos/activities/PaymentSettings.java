/*
 * Builds the payment settings screen from the payment_preferences XML and keeps each on-screen
 * preference in step with the app's Preferences store. onCreate reads every stored value into its
 * widget, then attaches a change listener that writes the user's choice back, mostly into the same
 * Preferences instance the listeners share. The recurring checkbox controls whether the shopper
 * reference and email fields can be edited, and onBackPressed will not leave the screen while
 * recurring is on and either field is empty. Choosing another associated merchant account also
 * rewrites the stored URL username so that it names the new account.
 */
package com.adyen.adyenpos.activities;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.StaffMember;
import com.adyen.library.real.LibraryReal;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.util.Arrays;

public class PaymentSettings extends SherlockPreferenceActivity {
    /**
     * Log tag made of "adyen-ui-" and the simple name of the Payment class, used by the catch
     * block in onCreate.
     */
    private static final String tag = "adyen-ui-"
	    + Payment.class.getSimpleName();
    /**
     * Library handle set in onCreate from LibraryReal.getLib(); only the print PSP reference
     * listener uses it.
     */
    private AdyenLibraryInterface lib = null;

    @Override
    protected void onResume() {
	// The custom action bar is applied before super.onResume() on every resume, so it is in place
	// each time the screen comes back.
	com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());
	super.onResume();
    }

    @Override
    public void onBackPressed() {
	// A fresh Preferences is read here, so the check sees values the listeners stored during this
	// visit.
	final Preferences prefs = new Preferences(this);
	// With recurring off, back always works; with it on, both shopper fields must hold text. The
	// reference is checked first, so at most one toast appears per press.
	if (prefs.getRecurring()) {
	    if (Text.isEmptyOrNull(prefs.getShopperReference())) {
		Toast.makeText(this,
			getResources().getString(R.string.shopper_reference_required), Toast.LENGTH_SHORT).show();
		// Returning without super.onBackPressed() keeps the activity open so the user can fill in
		// the field.
		return;
	    }
	    if (Text.isEmptyOrNull(prefs.getShopperEmail())) {
		Toast.makeText(this,
			getResources().getString(R.string.shopper_email_required), Toast.LENGTH_SHORT).show();
		return;
	    }
	}
	super.onBackPressed();
    }

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, which is why the warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	addPreferencesFromResource(R.xml.payment_preferences);
    	
    	// Every wiring step runs inside one try, so an exception in one section logs and skips all
    	// sections after it, leaving them without listeners.
    	try {
    		// This single Preferences instance is captured by every listener below, which all
    		// write through it.
    		final Preferences prefs = new Preferences(this);
    		lib = LibraryReal.getLib();

    		// Trans types
    		final ListPreference list_transTypes = (ListPreference) findPreference("transactionTypes");
    		if (list_transTypes != null) {

    			String transactionType = prefs.getTransactionType();
    			// With no stored type, the list keeps the default from the XML and its summary is
    			// left alone.
    			if (transactionType != null) {
    				list_transTypes.setValue(transactionType);

    			// set transaction type on summary
    			if (CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name().equalsIgnoreCase(
    					transactionType)) {
    				list_transTypes
    				.setSummary(R.string.transaction_type_goods_services);
    				list_transTypes.setValueIndex(0);
    			} else if (CreateTenderRequest.TransactionTypes.REFUND.name().equalsIgnoreCase(
    					transactionType)) {
    				list_transTypes.setSummary(R.string.transaction_type_refund);
    				list_transTypes.setValueIndex(1);
    			}
    			}
    			list_transTypes
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					// change transaction type into application
    					if (newValue
    							.equals(CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name())) {
    						prefs.setTransactionType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES
    								.name());

    						list_transTypes
    						.setSummary(R.string.transaction_type_goods_services);
    						list_transTypes.setValueIndex(0);
    					} else if (newValue.equals(CreateTenderRequest.TransactionTypes.REFUND.name())) {
    						prefs.setTransactionType(CreateTenderRequest.TransactionTypes.REFUND.name());

    						list_transTypes
    						.setSummary(R.string.transaction_type_refund);
    						list_transTypes.setValueIndex(1);
    					}
    					// Returning true accepts the change, so the widget also persists its own
    					// new value alongside the Preferences write.
    					return true;
    				}
    			});
    		}

    		// DCC
    		CheckBoxPreference checkBoxPreference_DCC = (CheckBoxPreference) findPreference("dcc");
    		if (checkBoxPreference_DCC != null) {

    			// default state for dcc. false-unselected, true-selected
    			checkBoxPreference_DCC.setChecked(prefs.getDcc());

    			checkBoxPreference_DCC
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					// The checkbox hands over a Boolean, so its text form is compared with
    					// "true"; anything else counts as false.
    					if (newValue.toString().equals(Boolean.TRUE.toString())) {
    						prefs.setDcc(true);
    					} else {
    						prefs.setDcc(false);
    					}
    					return true;
    				}
    			});
    		}

    		// Gratuity
    		CheckBoxPreference checkBoxPreference_Gratuity = (CheckBoxPreference) findPreference("gratuity");
    		if (checkBoxPreference_Gratuity != null) {

    			// default state for gratuity. false-unselected, true-selected
    			checkBoxPreference_Gratuity.setChecked(prefs.getGratuity());

    			checkBoxPreference_Gratuity
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					if (newValue.toString().equals(Boolean.TRUE.toString())) {
    						prefs.setGratuity(true);
    					} else {
    						prefs.setGratuity(false);
    					}
    					return true;
    				}
    			});
    		}

    		// Contactless payment
    		CheckBoxPreference checkBoxPreferenceContactlessPayment = (CheckBoxPreference) findPreference("contactless");
    		if (checkBoxPreferenceContactlessPayment != null) {

    			// default state for contactless payment. false-unselected, true-selected
    			checkBoxPreferenceContactlessPayment.setChecked(prefs.getContactlessPayment());

    			checkBoxPreferenceContactlessPayment
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					if (newValue.toString().equals(Boolean.TRUE.toString())) {
    						prefs.setContactlessPayment(true);
    					} else {
    						prefs.setContactlessPayment(false);
    					}
    					return true;
    				}
    			});
    		}

    		// Print PSP reference
    		CheckBoxPreference checkBoxPreferencePrintPspReference = (CheckBoxPreference) findPreference("printPspRef");
    		if (checkBoxPreferencePrintPspReference != null) {

    			// default state for print psp reference. false-unselected, true-selected
    			checkBoxPreferencePrintPspReference.setChecked(prefs.getPrintPspReference());

    			checkBoxPreferencePrintPspReference
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					if (newValue.toString().equals(Boolean.TRUE.toString())) {
    						// The setting goes to the library through lib, which onCreate set
    						// before this listener could fire.
    						lib.printPspReference(true);
    					} else {
    						lib.printPspReference(false);
    					}
    					return true;
    				}
    			});
    		}

    		// Disable Terminal printer
    		CheckBoxPreference checkBoxPreferenceDisableDevicePrinter = (CheckBoxPreference) findPreference("disableTerminalPrinter");
    		if (checkBoxPreferenceDisableDevicePrinter != null) {
    			// default state for disabling the terminal printer. false-unselected, true-selected
    			checkBoxPreferenceDisableDevicePrinter.setChecked(prefs.getDisableTerminalPrinter());

    			checkBoxPreferenceDisableDevicePrinter
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					if (newValue.toString().equals(Boolean.TRUE.toString())) {
    						prefs.setDisableTerminalPrinter(true);
    					} else {
    						prefs.setDisableTerminalPrinter(false);
    					}
    					return true;
    				}
    			});
    		}

    		/* Recurring payment */
    		// get the objects for disable when checkbox not selected
    		final CheckBoxPreference checkBoxPreference_Recurring = (CheckBoxPreference) findPreference("recurring");
    		final EditTextPreference editTextPref_txtShopperReference = (EditTextPreference) findPreference("shopperReference");
    		final EditTextPreference editTextPref_txtEmail = (EditTextPreference) findPreference("shopperEmail");

    		// All three preferences must exist, because the recurring listener enables, disables
    		// and clears both text fields.
    		if (checkBoxPreference_Recurring != null && editTextPref_txtShopperReference != null && editTextPref_txtEmail != null) {

    			// depending on checkbox state disable related editable text fields or enable them
    			if (prefs.getRecurring()) {
    				// The fields are editable only while recurring is on, matching the rule
    				// onBackPressed enforces.
    				editTextPref_txtShopperReference.setEnabled(true);
    				editTextPref_txtEmail.setEnabled(true);
    			} else {
    				editTextPref_txtShopperReference.setEnabled(false);
    				editTextPref_txtEmail.setEnabled(false);
    			}

    			// default state for recurring payment. false-unselected, true-selected
    			checkBoxPreference_Recurring.setChecked(prefs.getRecurring());

    			checkBoxPreference_Recurring
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					
    					// The literal "true" is compared here, which works the same as
    					// Boolean.TRUE.toString() in the other listeners.
    					if (newValue.toString().equals("true")) {
    						prefs.setRecurring(true);
    						// if recurring payment is selected, enable editable text fields
    						editTextPref_txtShopperReference.setEnabled(true);
    						editTextPref_txtEmail.setEnabled(true);
    					} else {
    						// Turning recurring off wipes both fields in the widgets and in
    						// Preferences and puts back the default titles. A later return to
    						// recurring therefore starts empty, and onBackPressed will require new
    						// values.
    						prefs.setRecurring(false);
    						// if not recurring payment, clear and disable related fields
    						editTextPref_txtShopperReference.setText(null);
    						editTextPref_txtShopperReference.setSummary(null);
    						editTextPref_txtShopperReference.setEnabled(false);
    						editTextPref_txtShopperReference.setTitle(getResources().getString(R.string.shopperReference));
    						editTextPref_txtEmail.setText(null);
    						editTextPref_txtEmail.setSummary(null);
    						editTextPref_txtEmail.setEnabled(false);
    						editTextPref_txtEmail.setTitle(getResources().getString(R.string.shopperEmail));
    						prefs.setShopperEmail(null);
    						prefs.setShopperReference(null);
    					}
    					return true;
    				}
    			});

    			// restore shopper reference
    			editTextPref_txtShopperReference.setText(prefs
    					.getShopperReference());
    			// Once a reference is entered it becomes the title and the summary becomes a fixed
    			// label, so the row shows the value itself. An empty entry is stored as empty,
    			// which onBackPressed then rejects while recurring is on.
    			editTextPref_txtShopperReference
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					// set summary, store value and set title
    					editTextPref_txtShopperReference
    					.setSummary(getResources()
    							.getString(R.string.shopperReferenceSummary));
    					editTextPref_txtShopperReference
    					.setTitle((String) newValue);
    					prefs.setShopperReference((String) newValue);
    					return true;
    				}
    			});

    			// check for existing value and set up the fields
    			if (!Text.isEmptyOrNull(prefs.getShopperReference())) {
    				// Rebuilds the same title and summary the listener sets, so a saved reference
    				// looks the same after the screen is reopened.
    				editTextPref_txtShopperReference.setTitle(prefs
    						.getShopperReference());
    				editTextPref_txtShopperReference.setSummary(getResources()
    						.getString(R.string.shopperReferenceSummary));
    			}

    			// restore shopper email
    			editTextPref_txtEmail.setText(prefs.getShopperEmail());
    			// Works like the shopper reference listener: the typed email becomes the title,
    			// the summary a fixed label, and the value is stored.
    			editTextPref_txtEmail
    			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				@Override
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					// set summary, store value and set title
    					editTextPref_txtEmail.setSummary(getResources()
    							.getString(R.string.shopperEmailSummary));
    					editTextPref_txtEmail.setTitle((String) newValue);
    					prefs.setShopperEmail((String) newValue);
    					return true;
    				}
    			});

    			// check for existing value and set up the fields
    			if (!Text.isEmptyOrNull(prefs.getShopperEmail())) {
    				editTextPref_txtEmail.setTitle(prefs.getShopperEmail());
    				editTextPref_txtEmail.setSummary(getResources().getString(
    						R.string.shopperEmailSummary));
    			}
    		}

    		// Manual Key Entry
    		CheckBoxPreference checkBoxPreference_MKE = (CheckBoxPreference) findPreference("mke");
    		
    		// Staff member loaded from stored preferences; null means no member is recorded, and
    		// the MKE checkbox then stays enabled.
    		StaffMember sm = StaffManagementUtil.getStaffMemberFromPreferences(getApplicationContext());
    		
    		// A member whose getMke() is 0 gets the checkbox greyed out, though its stored ticked
    		// state is still restored below.
    		if (sm != null && sm.getMke() == 0)
    		    checkBoxPreference_MKE.setEnabled(false);
    		
    		// Built before the null check so it can be attached once the checkbox is known to
    		// exist; it stores the Boolean choice like the other checkboxes.
    		Preference.OnPreferenceChangeListener mkePrefChangeListener = new Preference.OnPreferenceChangeListener() {
    			@Override
    			public boolean onPreferenceChange(Preference preference,
    					Object newValue) {
    				if (newValue.toString().equals(Boolean.TRUE.toString())) {
    					prefs.setManualKeyedEntry(true);
    				} else {
    					prefs.setManualKeyedEntry(false);
    				}
    				return true;
    			}
    		};

    		if (checkBoxPreference_MKE != null) {
    			checkBoxPreference_MKE.setChecked(prefs.getManualKeyedEntry());
    			checkBoxPreference_MKE.setOnPreferenceChangeListener(mkePrefChangeListener);
    		}

    		// Associated merchant accounts
    		final ListPreference associatedMerchantsPreference = (ListPreference) findPreference("associatedMerchants");

    		if (associatedMerchantsPreference != null) {
    		    // set summary
    		    associatedMerchantsPreference.setSummary(getString(R.string.selected_account, prefs.getMerchantAccount()));

    		    CharSequence[] associatedAccountsArray;

    		    // get from associated, or fall back to the current merchant account
    		    if (Text.isEmptyOrNull(prefs.getAssociatedMerchants())) {
    		        associatedAccountsArray = new CharSequence[1];
    		        associatedAccountsArray[0] = prefs.getMerchantAccount();
    		    } else {
    		        associatedAccountsArray = prefs.getAssociatedMerchants().split(",");
    		    }

    		    // Entries are sorted by natural String order, so "Shop2,Shop1" is listed as Shop1,
    		    // Shop2; the elements are Strings, which makes them comparable.
    		    Arrays.sort(associatedAccountsArray);

    		    // The same array serves as labels and values, so the chosen label is also the new
    		    // account name.
    		    associatedMerchantsPreference.setEntries(associatedAccountsArray);
    		    associatedMerchantsPreference.setEntryValues(associatedAccountsArray);


    		    // set current one to checked
    		    associatedMerchantsPreference.setValue(prefs.getMerchantAccount());

    		    associatedMerchantsPreference.setOnPreferenceChangeListener(
    		            new Preference.OnPreferenceChangeListener() {
    		                @Override
    		                public boolean onPreferenceChange(Preference preference,
    		                        Object newValue) {

    		                    String newMerchantAccount = (String) newValue;

    		                    // reload urlUsername and replace old merchant account with new one
    		                    String urlUsername = prefs.getUrlUsername();
    		                    urlUsername = urlUsername.replace(prefs.getMerchantAccount(), newMerchantAccount);

    		                    // set the url username and the merchant account
    		                    prefs.setUrlUsername(urlUsername);
    		                    prefs.setMerchantAccount(newMerchantAccount);

    		                    // The summary is refreshed at once because the one set at startup
    		                    // still names the old account.
    		                    associatedMerchantsPreference.setSummary(getString(R.string.selected_account, newMerchantAccount));

    		                    return true;
    		                }
    		            });
    		}

    	} catch (Exception e) {
    		// Logged with an empty message; the screen stays open with whatever was wired before
    		// the failure.
    		Log.e(tag, "", e);
    	}
    }
}
