/*
 * Fragment for the payment entry screen: the amount field, a description, the currency, the active
 * staff member, a cash/card or pay button layout, and a live terminal connection bar. onCreate
 * gets the library and the hosting Payment activity. onCreateView binds the views, restores the
 * amount and description from Payment, shows the selected currency and finds the blinking cursor
 * drawable. Between onResume and onPause a listener is registered whose callbacks post status
 * texts and colours to the UI thread. Amount input comes only through clickKeyboard, which
 * rebuilds the amount as a cents number, and saveUiFields writes both fields back to Payment.
 */
package com.adyen.adyenpos.fragments;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.components.AutoResizeTextView;
import com.adyen.adyenpos.components.ValidationTextView;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceInfo;
import com.adyen.library.StaffMember;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.ui.R;

import java.util.List;

public class PaymentInput extends Fragment {

	private static final String tag = "adyen-ui-" + PaymentInput.class.getSimpleName();

	/**
	 * The hosting activity, cast once in onCreate; it holds the amount and description that
	 * loadUiFields reads and saveUiFields writes, so they survive a rebuilt view.
	 */
	private Payment payment;
	private TextView to_merchant;	
	private TextView description;
	private ValidationTextView amount;
	private AutoResizeTextView currencytv;
	private AutoResizeTextView currencycode;
	private Button buttonCharge;
	/**
	 * Animated cursor taken from the amount field's compound drawables by configureBlink; null
	 * when there is none, so every use checks for null first.
	 */
	private AnimationDrawable blink; 
    private NotificationManager notificationManager;
   
    private TextView terminalConnectionStatusView;

    private TextView activeStaffMemberName;
    private ImageView activeStaffMemberPhoto;
    
	/**
	 * Stays null if LibraryReal.getLib threw NotYetRegisteredException in onCreate, because the
	 * assignment happens inside that try.
	 */
	private AdyenLibraryInterface lib;
	
	/**
	 * Read from the "device" preferences key "cash" (default false) in both onCreateView and
	 * onResume, so a change made while paused shows on return.
	 */
	private boolean cashEnabled;    
	private LinearLayout cashCardLayout;
	private LinearLayout payLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained fragment keeps this instance and its fields across activity recreation, so
		// onCreate is not run again then.
		setRetainInstance(true);
		// lib is fetched first; if that throws, notificationManager and payment are never assigned
		// either.
		try {	
			lib = LibraryReal.getLib();
			notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);		    
			payment = (Payment) getActivity();
	    } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
	    }
		
	}

	/**
	 * Reuses the view's current animation or builds a pulse from 80% to full opacity over 800 ms,
	 * reversing forever. It is only started when not running, so the calls from onCreateView and
	 * configureConnectionStatusBar don't restart it.
	 */
	private void configureAnimation(){
		Animation animation = terminalConnectionStatusView.getAnimation();
		if (animation == null) {
			animation = new AlphaAnimation(0.8f, 1.0f);
			animation.setDuration(800);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setRepeatCount(Animation.INFINITE);
		}
		if (animation.hasEnded() || !animation.hasStarted()) {
			terminalConnectionStatusView.startAnimation(animation);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.paymentinput, container, false);
		this.amount = (ValidationTextView) v.findViewById(R.id.paymentinputamount);
		this.description = (TextView) v.findViewById(R.id.paymentinputdescription);
        this.currencytv = (AutoResizeTextView) v.findViewById(R.id.currencysymbol);
        this.currencycode = (AutoResizeTextView) v.findViewById(R.id.currencycode);
        this.buttonCharge = (Button) v.findViewById(R.id.knop);
        this.terminalConnectionStatusView = (TextView) v.findViewById(R.id.terminal_connection_status);
        this.to_merchant = (TextView) v.findViewById(R.id.to_merchant);
        this.activeStaffMemberName = (TextView)v.findViewById(R.id.active_staff_member_name);
        this.activeStaffMemberPhoto = (ImageView)v.findViewById(R.id.active_staff_member_photo);

        // Starts as a zero amount in light grey; loadUiFields below replaces it with the amount
        // held by Payment.
        amount.setText(POSDataUtil.toDisplayAmount("0"));
        amount.setTextColor(getResources().getColor(R.color.grey_light));

		// Returning true consumes the touch, so the amount field never takes focus or opens the
		// soft keyboard; digits reach it only through clickKeyboard, and touching just hides the
		// keyboard and restarts the cursor blink.
		amount.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeNativeKeyboard();
				
				if (blink != null && !blink.isRunning())
					blink.start();
				
				return true;
			}
		});
		
		// When the description gains focus the amount cursor stops blinking, so only one field
		// looks active. When it loses focus the keyboard is hidden.
		description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)  {
					closeNativeKeyboard();
				}
				else if (blink != null && blink.isRunning()) {
					blink.stop();
				}
			} 
		});
		
		cashCardLayout = (LinearLayout) v.findViewById(R.id.cash_card_layout);
		payLayout = (LinearLayout) v.findViewById(R.id.pay_layout);

		// Cash enabled shows the cash/card layout and hides the single pay layout; otherwise the
		// reverse. onResume repeats the same test.
		cashEnabled = getActivity().getApplicationContext()
				.getSharedPreferences("device", Context.MODE_PRIVATE)
				.getBoolean("cash", false);

		if (cashEnabled) {
			
			cashCardLayout.setVisibility(View.VISIBLE);
			payLayout.setVisibility(View.GONE);
		}
		else {
			
			cashCardLayout.setVisibility(View.GONE);
			payLayout.setVisibility(View.VISIBLE);
		}    
		
		// set the active staff member name and photo
		initialiseActiveStaffMember();

		// These need the views bound above and payment set in onCreate; configureBlink runs after
		// the amount text is set.
		loadUiFields();
		setCurrency();
		configureBlink();
		closeNativeKeyboard();
		configureAnimation();
		return v;
	}

	/**
	Details of the active staff member if any
	 */
	public void initialiseActiveStaffMember(){
		// A stored member shows their name with their picture decoded from bytes, or the default
		// icon when there is no picture. With no member, both name and photo are hidden.
		StaffMember activeStaffMember =  StaffManagementUtil.getStaffMemberFromPreferences(getActivity().getApplicationContext());
		if(activeStaffMember != null){
			activeStaffMemberName.setText(activeStaffMember.getName());
			if(activeStaffMember.getPicture() != null){
				// decodeByteArray returns null for bytes it cannot decode, and
				// setImageBitmap(null) then shows no image.
				final Bitmap bmp = BitmapFactory.decodeByteArray(activeStaffMember.getPicture(), 0, activeStaffMember.getPicture().length);
				activeStaffMemberPhoto.setImageBitmap(bmp);
			}
			else{
				activeStaffMemberPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.user_blue_icon));
			}
		}
		else{
			activeStaffMemberName.setVisibility(View.GONE);
			activeStaffMemberPhoto.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Compound drawables come in start, top, end, bottom order; if more than one is an
	 * AnimationDrawable, the last one found wins.
	 */
	private void configureBlink() {
		Drawable[] d = amount.getCompoundDrawables();
		
		if (d != null) {
			for (int i = 0; i < d.length; i++) {
				if (d[i] instanceof AnimationDrawable) {
					blink = (AnimationDrawable) d[i];
				}
			}
		}
	}
	
	private void setCurrency() {		
		
		SharedPreferences sp = getActivity().getSharedPreferences(
				"currency",
				android.content.Context.MODE_PRIVATE);		
	
		// Index into lib.getCurrencies() stored under "selected" in the "currency" preferences; it
		// defaults to 0 when absent.
		int currencyindex = sp.getInt("selected", 0);
		
		try {
			// A null list, or an index past its end (for example index 3 with two currencies),
			// shows a toast and leaves the currency labels as they are.
			if (lib.getCurrencies() == null ||
					lib.getCurrencies().size() <= currencyindex) {
				Log.w(tag, "Currency not available");
				Toast.makeText(getActivity(), R.string.nocurrency, Toast.LENGTH_LONG).show();
			}
			else {
																				
				// A stored -1 passes the bound check above (size <= -1 is false). It is replaced
				// by Payment.getDefaultCurrency's index, or by 0 if that also gives -1, and the
				// result is saved so later calls skip this step.
				if (-1 == currencyindex) {
					//Default currency index has not been saved
					currencyindex = Payment.getDefaultCurrency(lib.getCurrencies());
					
					//Fallback to the list's 1st element if default not found						
					if (-1 == currencyindex) currencyindex = 0;																									
					//Save the default currency index
					sp.edit().putInt("selected", currencyindex).commit();
				}
								
				List<String> currencies = lib.getCurrencies();
				// The list is fetched again, so the bound is checked again before indexing.
				if (currencies != null && currencies.size() > currencyindex) {
					setCurrencySymbol(currencies.get(currencyindex));	
												
				}				
			}
		} catch (AppNotRegisteredException e) {
            Log.e(tag, "", e);
		} 		
	}

	/**
	 * Every callback acts only while the fragment is visible, its status view exists and it has an
	 * activity. The view changes are posted with runOnUiThread, and any exception inside them is
	 * logged rather than thrown.
	 */
	private TerminalConnectionListener terminalConnectionListener = new TerminalConnectionListener() {
		
		@Override
		public void onStatusChanged(final TerminalConnectionStatus status, DeviceInfo info, String message) {
			
			
			// All four Bluetooth states use the blue background with their own text; other
			// statuses leave the bar unchanged.
			if (PaymentInput.this.isVisible() && terminalConnectionStatusView != null && getActivity() != null) {
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							switch (status) {
							case DISABLING_BT:
								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_disabling_bluetooth));
								terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
								break;
							case ENABLING_BT:
								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_enabling_bluetooth));
								terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
								
	    						// Posting under Payment.BLUETOOTH_NOTIFICATION_ID replaces any
	    						// earlier notification with that id. Tapping it opens the system
	    						// Bluetooth settings and auto-cancel removes it.
	    						notificationManager.notify(Payment.BLUETOOTH_NOTIFICATION_ID, new NotificationCompat.Builder(getActivity())
	    						.setAutoCancel(true)
	    						.setContentIntent(PendingIntent.getActivity(getActivity(), 0, 
	    								new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0))
	    						.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
	    						.setContentTitle(getString(R.string.bluetooth_required))
	    						.setContentText(getString(R.string.bluetooth_enabled)).build());								
								
								break;
							case OFF_BT:
								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_off_bluetooth));
								terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
								break;
							case ON_BT:
								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_on_bluetooth));
								terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
								break;
							default:
								break;
							}
						} catch (Exception e) {
                            Log.e(tag, "", e);							
						}
					} 
					
				});
				
			}			
		}
		
		@Override
		public void onConnecting(final DeviceInfo deviceInfo, final int retryCounter) {
					
			if (PaymentInput.this.isVisible() && terminalConnectionStatusView != null && getActivity() != null) {
				
				getActivity().runOnUiThread(new Runnable() {				
					
					@Override
					public void run() {
						// From the tenth retry on (retryCounter >= 10), eager connection is
						// switched off and the activity's retry dialog is shown. This repeats for
						// each later callback with such a counter.
						try {		
							
							//Prompt user to disable terminal connection
							if (retryCounter > 0 && retryCounter >= 10) {
								
								//Disable eager connection to the terminal
	    						lib.disableEagerConnection();	    					
	    						//Prompt the user to initiate a manual connection
	    						getActivity().showDialog(Payment.DIALOG_CONNECTION_RETRY);
							}
							
    						// A null deviceInfo leaves the text unchanged. A positive counter uses
    						// the retry text with the name and count, for example count 3 on the
    						// third retry; zero uses the plain connecting text. Both use a yellow
    						// background.
    						if (deviceInfo != null) {
    							
    							if (retryCounter > 0) {
    								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_connecting_retry, deviceInfo.getFriendlyName(), retryCounter));    								
    							} else {
    								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_connecting, deviceInfo.getFriendlyName()));    
    							}   	
    							
    							terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_yellow));
    						}												
						} catch (Exception e) {
                            Log.e(tag, "", e);							
						}
					} 
					
				});							
			}			
		}
		
		@Override
		public void onConnected(final DeviceInfo deviceInfo) {
			if (PaymentInput.this.isVisible() && terminalConnectionStatusView != null && getActivity() != null) {
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
		
							if (deviceInfo != null) {
								// Green with the terminal's friendly name, the same text
								// configureConnectionStatusBar shows when the library reports a
								// connection on resume.
								terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_connected, deviceInfo.getFriendlyName()));
								terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_green));
							}
												
						} catch (Exception e) {
                            Log.e(tag, "", e);
						}
					} 
					
				});			
			}
		}
		
		
		@Override
		public void onDisconnected(DeviceInfo deviceInfo) {
			if (PaymentInput.this.isVisible() && terminalConnectionStatusView != null && getActivity() != null) {
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
	
							// Grey "not connected", matching what configureConnectionStatusBar
							// shows when lib.isConnected() is false.
							terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_not_connected));
							terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_gray));
	    								
						} catch (Exception e) {
                            Log.e(tag, "", e);
						}
					} 
					
				});			
			}
		}
		
		
		@Override
		public void onConnectingFailed(final DeviceInfo deviceInfo, final String message) {
			if (PaymentInput.this.isVisible() && terminalConnectionStatusView != null && getActivity() != null) {
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
	
							// Red, with the name of the terminal that failed.
							terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_connecting_failed, deviceInfo.getFriendlyName()));
							terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_red));
						} catch (Exception e) {
                            Log.e(tag, "", e);
						}
					} 
					
				});			
			}
		}			
		
	};
	
	@Override
	public void onResume() {
		
		// Eager connection is enabled and the listener registered before the status bar is
		// refreshed below, so the bar starts from the current state and later callbacks update it.
		// onPause undoes both.
		lib.enableEagerConnection();
		lib.registerTerminalConnectionListener(terminalConnectionListener);

		// Rebuilt on every resume so changes to the theme colour or transaction type made
		// elsewhere show up.
		configureChargeButton();
        //Populate the merchant account label with the configured merchant name
		Preferences prefs = new Preferences(getActivity());
		to_merchant.setText(getString(R.string.to_merchant, prefs.getMerchantAccount()));

		if (this.blink != null && !this.blink.isRunning()) {
			this.blink.start();
		}
		
		configureConnectionStatusBar();
		
		cashEnabled = getActivity().getApplicationContext()
				.getSharedPreferences("device", Context.MODE_PRIVATE)
				.getBoolean("cash", false);
		
		if (cashEnabled) {
			
			cashCardLayout.setVisibility(View.VISIBLE);
			payLayout.setVisibility(View.GONE);
		}
		else {
			
			cashCardLayout.setVisibility(View.GONE);
			payLayout.setVisibility(View.VISIBLE);
		}
		
		// super.onResume is called only after all UI state has been refreshed.
		super.onResume();
	}

	@Override
	public void onPause() {
		
		// Stops eager connecting and callbacks while hidden; they resume together in onResume.
		lib.disableEagerConnection();
		lib.unregisterTerminalConnectionListener();
		super.onPause();
	}
	
	@TargetApi(16)
	@SuppressWarnings("deprecation")
	private void configureChargeButton() {
        //Customize button background to use
        StateListDrawable sd = (StateListDrawable) getResources().getDrawable(R.drawable.knopbg);

        //Set get the background for normal state
        GradientDrawable gd = (GradientDrawable) getResources().getDrawable(R.drawable.knopbg_normal);

        // Recolours the normal-state gradient with the theme's primary colour; it is then added as
        // the pressed-state entry of the state list.
        gd.setColor(new ThemePreferences(getActivity()).getPrimaryColor());

        //Set the background when the button is pressed
        sd.addState(new int []{android.R.attr.state_pressed}, gd);

        //setBackground is only available from Jelly Bean on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            this.buttonCharge.setBackgroundDrawable(sd);
        else
            this.buttonCharge.setBackground(sd.getConstantState().newDrawable());

        // The comparison ignores case. A transaction type that is neither GOODS_SERVICES nor
        // REFUND keeps the button's layout text.
        Preferences prefs = new Preferences(getActivity());

        //Label the button referencing the preferred transaction type
        if(CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name().equalsIgnoreCase(prefs.getTransactionType())) {
            buttonCharge.setText(getString(R.string.charge));

        } else if(CreateTenderRequest.TransactionTypes.REFUND.name().equalsIgnoreCase(prefs.getTransactionType())) {
            buttonCharge.setText(getString(R.string.refund));
        }
    }
	
	/**
	 * Keys append digits to the cents value shown. For example, an amount that parses to 1234 with
	 * key 5 passes "12345" to toDisplayAmount. Input is compared with whitespace removed.
	 */
	public void clickKeyboard(int id) {		
		closeNativeKeyboard();		
		
		final String input = amount.getText().toString().replaceAll("\\s+", ""); 		
		//Only accept keys while the input is shorter than 10 characters, delete is always accepted
		if ((input == null || input.length() >= 10) && id != R.id.key_del) {
			
			// At ten or more characters every key except delete is refused with a shake and the
			// amount stays unchanged.
			amount.shake();
			
		} else {
			
			// This colour reflects the value before the key; it is set again after the switch from
			// the new value.
			final long cents = POSDataUtil.parseDisplayAmount(input);
			
			//Set color to grey dark if cents are over 0
			if (cents > 0)
				amount.setTextColor(getResources().getColor(R.color.grey_dark));
			else
				amount.setTextColor(getResources().getColor(R.color.grey_light));

			switch (id) {				
			case R.id.key_0:				
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "0")));				
				break;
			case R.id.key_1:				
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "1")));				
				break;
			case R.id.key_2:				
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "2")));				
				break;
			case R.id.key_3:				
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "3")));				
				break;
			case R.id.key_4:				 
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "4")));				
				break;
			case R.id.key_5:				 
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "5")));				
				break;
			case R.id.key_6:				 
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "6")));				
				break;
			case R.id.key_7:				
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "7")));				
				break;
			case R.id.key_8:				 
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "8")));				
				break;
			case R.id.key_9:				 
				amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "9")));				
				break;
			// Two appended digits need more room, so at exactly nine characters this key does
			// nothing. There is no shake unless the amount is zero.
			case R.id.key_00:
				//Only append two digits while the input is shorter than 9 characters
				if (input != null && input.length() < 9) {
					amount.setText(POSDataUtil.toDisplayAmount(String.format("%s%s", cents, "00")));
				}
				break;
			case R.id.key_del:
				// Delete drops the last digit of the cents value, so 1234 becomes "123".
				final String text = Long.toString(cents);
				if (text.length() > 0)
					amount.setText(POSDataUtil.toDisplayAmount(text.substring(0, text.length()-1)));				
				break;
			default:
				break;
			}
			
			//Verify the output and set text color accordingly
			final long amount = POSDataUtil.parseDisplayAmount(this.amount.getText().toString().replaceAll("\\s+", ""));
			
			//Set color to grey dark if cents are over 0
			if (amount > 0)
				this.amount.setTextColor(getResources().getColor(R.color.grey_dark));
			else {
				this.amount.setTextColor(getResources().getColor(R.color.grey_light));
				this.amount.shake();
			}

		}
	}
	
	/**
	 * Restores the view from Payment and colours the amount dark only when it is above zero, like
	 * clickKeyboard.
	 */
	public void loadUiFields() {
		
		if (payment.getAmount() > 0)
			amount.setTextColor(getResources().getColor(R.color.grey_dark));
		else
			amount.setTextColor(getResources().getColor(R.color.grey_light));
		
		amount.setText(POSDataUtil.toDisplayAmount(payment.getAmount()));
		description.setText(payment.getDescription());
	}
	
	/**
	 * Reverse of loadUiFields: whitespace is stripped before parsing, as in clickKeyboard, so the
	 * same text gives the same cents value.
	 */
	public void saveUiFields() {
    	payment.setDescription(description.getText().toString());
        payment.setAmount(POSDataUtil.parseDisplayAmount(amount.getText().toString().replaceAll("\\s+", "")));		
	}
	
	/**
	 * Hides the soft keyboard using the description's window token, then clears its focus. This
	 * fires the focus listener with hasFocus false, which calls this method once more; that call
	 * finds nothing focused. Any exception, such as having no activity, is logged.
	 */
	public void closeNativeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
		
			description.clearFocus();
		}
		catch (Exception e) {
            Log.e(tag, "", e);
		}
	}
	
	/**
	 * The symbol and the code are shown in separate views; the code itself is displayed as given.
	 */
	public void setCurrencySymbol(String code) {
		final String symbol = POSDataUtil.currencyToSymbol(code);
		currencytv.setText(symbol);
		currencycode.setText(code);
	}

	/**
	 * The bar is made visible and pulsing. If the library reports a connection and a default
	 * device is known, it turns green with that device's name; a NoDefaultDeviceException is
	 * logged and leaves the text as it was. When not connected it shows grey "not connected".
	 */
	private void configureConnectionStatusBar() {
		
		if (terminalConnectionStatusView != null) {
			
			configureAnimation();
			
			terminalConnectionStatusView.setVisibility(View.VISIBLE);
			
			if (getActivity() != null &&
					lib.isConnected()) {
				try {
					DeviceInfo deviceInfo = lib.getDefaultDeviceInfo();
					if (deviceInfo != null && terminalConnectionStatusView != null) {						
						terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_connected, deviceInfo.getFriendlyName()));
						terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_green));
					}
				} catch (NoDefaultDeviceException e) {
                    Log.e(tag, "", e);
				}
				
			}
			else if (getActivity() != null && terminalConnectionStatusView != null) {
				
				terminalConnectionStatusView.setText(getString(R.string.terminal_connection_status_not_connected));
				terminalConnectionStatusView.setBackgroundColor(getResources().getColor(R.color.terminal_connect_gray));

			}
			
		}
		else if (terminalConnectionStatusView != null) {			
			terminalConnectionStatusView.clearAnimation();
			terminalConnectionStatusView.setVisibility(View.GONE);        	
		}				
	}
}
