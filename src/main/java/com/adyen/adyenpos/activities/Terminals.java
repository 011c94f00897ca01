/*
 * Lists the terminals known to the payment library and lets the user connect, board, disconnect or
 * remove them, or start registering a new one. onResume registers a connection listener and calls
 * setDataInAdapter, which fills the shared terminals list that the adapter displays. Listener
 * callbacks and dialog actions call setDataInAdapter again to refresh the list. A tap connects
 * through getTerminalIdentity or, for a paired terminal that is not registered, opens
 * RegisterTerminal to board it; a long tap on a registered terminal disconnects or removes it. A
 * static visibility flag, set in onResume and cleared in onPause, gates the callbacks that touch
 * the UI.
 */
package com.adyen.adyenpos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.views.TerminalListBaseAdapter;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAddingDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import java.util.ArrayList;
import java.util.List;

public class Terminals extends SherlockFragmentActivity {
	public static final String CONNECT_DEVICE_EXTRA = "connect device";
	public static final String DEVICE_INFO = "deviceInfo";
	//DialogNoConnection
	private final static int DIALOG_NOCONNECTION = 0;
	/**
	 * Both ids are passed to showDialog; onCreateDialog builds the no-connection dialog for
	 * DIALOG_NOCONNECTION and the Bluetooth or Wi-Fi choice for any other id.
	 */
	private final static int DIALOG_WIFI_OR_BT = 1;

	/**
	 * Static, so every instance of this activity shares it; it is true between onResume and
	 * onPause, and library callbacks check it before touching dialogs or the list.
	 */
	private static boolean activityVisible;
	private static final String tag = "adyen-ui-"
			+ Terminals.class.getSimpleName();
	public static int REGISTER_TERMINAL = 1;
	private TerminalListBaseAdapter adapter;
	/**
	 * Set once registration returns RESULT_CANCELED and never reset here, so afterwards
	 * setDataInAdapter stops reopening registration while no terminal is known.
	 */
	private boolean cancelledRegisterTerminal = false;

	/**
	 * Backing list handed to the adapter; setDataInAdapter clears and refills it in place, then
	 * notifies the adapter.
	 */
	private final List<DeviceInfo> terminals = new ArrayList<DeviceInfo>();

	/**
	 * Stays null if the library is not yet registered when onCreate runs.
	 */
	private AdyenLibraryInterface lib = null;
	/**
	 * Starts adding a terminal: if Wi-Fi support is stored, asks the user to choose Bluetooth or
	 * Wi-Fi, otherwise goes straight to Bluetooth registration. The view argument is unused, which
	 * is why setDataInAdapter can pass null.
	 */
	public void clickAddTerminal(View v){

		// The default here is false, but onCreate has already written this key, storing true when
		// it was absent, so this reads that stored value.
		boolean deviceSupportWifi = this.getApplicationContext().getSharedPreferences("device",  Activity.MODE_PRIVATE).getBoolean("deviceSupportWifi", false);
		if(deviceSupportWifi){
			showDialog(DIALOG_WIFI_OR_BT);
		}
		else{
			// This Bluetooth-only path starts registration for a result, as do the dialog paths,
			// so each of them can set cancelledRegisterTerminal.
			Intent intent = new Intent(Terminals.this, RegisterTerminal.class);
			intent.putExtra("type", "bt");
			startActivityForResult(intent, REGISTER_TERMINAL);

		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		

		// Get Library
		try {
			// Every later library call goes through this instance; a NotYetRegisteredException is
			// only logged.
			lib = LibraryReal.getLib();
		} catch (NotYetRegisteredException e1) {
			Log.e(tag, "", e1);

		}

		setContentView(R.layout.listterminals);
		com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());

        // Reads the flag with a default of true and writes the same value back, so a first run
        // stores true and later runs keep whatever value is already stored.
        final boolean deviceSupportWifi = this.getApplicationContext().getSharedPreferences("device",  Activity.MODE_PRIVATE).getBoolean("deviceSupportWifi", true);
        if (deviceSupportWifi) {
        	this.getApplicationContext().getSharedPreferences("device",  Activity.MODE_PRIVATE).edit().putBoolean("deviceSupportWifi", true).commit();
		} else {
			this.getApplicationContext().getSharedPreferences("device",  Activity.MODE_PRIVATE).edit().putBoolean("deviceSupportWifi", false).commit();
		}
		final ListView terminalListView = (ListView) findViewById(R.id.terminallist);
		final TextView emptyText = (TextView) findViewById(android.R.id.empty);
		// The empty view shows in place of the list whenever the adapter has no terminals.
		terminalListView.setEmptyView(emptyText);

		adapter = new TerminalListBaseAdapter(this, terminals);
		terminalListView.setAdapter(adapter);

		// listener for item clicks
		terminalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, final View v, final int position, long id) {
				// Item clicks already arrive on the UI thread, where runOnUiThread runs the block
				// at once.
				Terminals.this.runOnUiThread(new Runnable() {
					@Override public void run() {
						final DeviceInfo deviceInfoItem = (DeviceInfo) terminalListView.getItemAtPosition(position);

						// Connects when the terminal is unpaired or registered; only a paired but
						// unregistered terminal goes straight to boarding.
						if (!deviceInfoItem.isPaired() || deviceInfoItem.isRegistered()) {
							new DevicePreferences(getApplicationContext()).setPreference("DEVICE_PRINTER_WIDTH_KEY", "");
							final ProgressDialog pd = new ProgressDialog(Terminals.this);
							try {
								pd.setMessage(getString(R.string.connecting_terminal) + " " + deviceInfoItem.getFriendlyName());
								pd.setCancelable(true);
								// Cancelling the progress dialog asks the library to stop the
								// pending add; if no add is running, the NotAddingDeviceException
								// is only logged.
								pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										try {
											lib.cancelAddDevice();
										} catch (NotAddingDeviceException e) {
											Log.e(tag, "", e);
										}

									}

								});
								pd.show();
							} catch (Exception e) {
								Log.e(tag, "", e);
							}
							try {

								// Identifies and connects the chosen terminal, and results arrive
								// through this listener; if starting the call throws, the
								// no-connection dialog is shown instead.
								lib.getTerminalIdentity(new AddDeviceListener() {
									public void onProgress(
											ProcessStatus processStatus,
											String message) {
										// Progress messages are applied only while the activity is
										// visible.
										if (isActivityVisible()) {
											pd.setMessage(message);

										}
									}

									@Override
									public void onAddDeviceComplete(
											CompletedStatus status,
											String message,
											DeviceData deviceData) {
										try {
											// The dismiss happens before the visibility check, so
											// the progress dialog closes even when the activity is
											// paused; errors from dismissing are only logged.
											pd.dismiss();
										} catch (Exception e) {
											Log.e(tag, "", e);
										}
										if (isActivityVisible()) {
											if (CompletedStatus.OK == status) {

												SharedPreferences settings = null;
												// Replaces all stored currencies with the terminal's
												// list. For example, a terminal reporting EUR and
												// USD leaves exactly the keys EUR and USD, each
												// mapped to itself. Without a currency list the old
												// entries stay.
												if (deviceData != null && deviceData.getSupportedCurrencies() != null) {
													settings = getSharedPreferences("currencies",Activity.MODE_PRIVATE);
													SharedPreferences.Editor editor = settings.edit();
													editor.clear();

													for (String cur : deviceData.getSupportedCurrencies()) {
														editor.putString(cur, cur);
													}

													editor.commit();
												}

												Toast toast = Toast.makeText(Terminals.this, String.format("%s status %s", deviceInfoItem.getFriendlyName(), status.name()), Toast.LENGTH_LONG);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.show();

												// A successful connection closes this activity.
												finish();
											} else {
												// A "Not Authorized" message, in any letter case,
												// offers to board the terminal through
												// boardTerminal; any other failure only shows the
												// message.
												if ("Not Authorized".equalsIgnoreCase(message)) {
													try {
														new AlertDialog.Builder(Terminals.this)
																.setTitle(message)
																.setCancelable(
																		true)
																.setMessage(
																		"Do you want to board the terminal ?")
																.setNegativeButton(
																		android.R.string.no,new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																			}
																		})
																.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
																			public void onClick(DialogInterface dialog,int which) {
																				boardTerminal(deviceInfoItem);
																			}
																		}).show();
													} catch (Exception e) {
														Log.e(tag, "", e);
													}

												} else {
													try {
														new AlertDialog.Builder(Terminals.this)
																.setTitle(R.string.error)
																.setCancelable(
																		true)
																.setMessage(
																		message)
																.setPositiveButton(
																		android.R.string.ok,
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																			}
																		})
																.show();
													} catch (Exception e) {
														Log.e(tag, "", e);
													}
												}
											}
											// Refreshes the list after every result handled while
											// visible, including after finish on success.
											setDataInAdapter();
										}
									}

								}, deviceInfoItem, false, false);
							} catch (Exception e) {
								// Any exception from starting the connection is not logged; it
								// shows the no-connection dialog, whose OK button restarts this
								// activity.
								showDialog(DIALOG_NOCONNECTION);
							}

						} else {
							boardTerminal(deviceInfoItem);
						}
					}

					// Opens Bluetooth registration with the terminal passed under DEVICE_INFO;
					// this call does not request a result, so returning from it never sets
					// cancelledRegisterTerminal.
					private void boardTerminal(DeviceInfo di) {
						Intent intent = new Intent(Terminals.this,RegisterTerminal.class);
						intent.putExtra("type", "bt");
						intent.putExtra(DEVICE_INFO, di);
						Terminals.this.startActivity(intent);
						return;
					}
				});
			}
		});

		// listener for long clicks
		terminalListView.setLongClickable(true);
		terminalListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView,View view, final int position, long arg3) {
				// retrieve device
				

				final DeviceInfo deviceInfo = terminals.get(position);
				// Only registered terminals get the dialog; returning true consumes the long click
				// either way, so no normal click follows it.
				if (deviceInfo.isRegistered()) {
					AlertDialog.Builder b = new AlertDialog.Builder(Terminals.this);
					b.setIcon(android.R.drawable.ic_dialog_alert);
					// A connected terminal is offered disconnection, any other terminal removal.
					if (deviceInfo.isConnected()) {
						b.setTitle(R.string.disconnect_terminal);
					} else {
						b.setTitle(R.string.delete_terminal);
					}
					b.setMessage(R.string.areyousure);
					b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Guards against the list having shrunk while the dialog was
									// open, since a refresh can run in between.
									if (terminals.size() > position) {
										try {
											if (deviceInfo.isConnected()) {
												lib.disconnectDevice();
											} else {
												// Marks the terminal unpaired before removing it
												// from the library.
												deviceInfo.setPaired(false);
												lib.removeDevice(deviceInfo);
											}
											// Refreshes after either action; an
											// UnknownDeviceIdException skips the refresh and is
											// only logged.
											setDataInAdapter();

										} catch (UnknownDeviceIdException e) {
											Log.e(tag, "", e);
										}
									}
								}
							});
					b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					b.show();
				}
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int mRequestCode, int mResultCode,
			Intent mDataIntent) {
		super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

		// Android delivers this result before onResume, so the refresh in onResume already sees
		// the flag and does not reopen registration when the list is empty.
		if (mRequestCode == REGISTER_TERMINAL && mResultCode == Activity.RESULT_CANCELED){
			cancelledRegisterTerminal = true;
		}
			
	}

	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {


        case DIALOG_NOCONNECTION:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.no_connection)
            .setMessage(R.string.ensure_terminal_on)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    // Removes the cached dialog, then restarts this activity with its own intent,
                    // so onCreate runs again and rebuilds the list.
                    removeDialog(DIALOG_NOCONNECTION);
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            })
            .create();
	        break;
	    // Any id other than DIALOG_NOCONNECTION builds the connection-type choice.
	    default:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_connection_title)
            .setMessage(R.string.dialog_connection_message)
            .setPositiveButton(R.string.dialog_connection_type_bluetooth, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    // removeDialog discards the cached instance, so the next showDialog builds a
                    // fresh one.
                    removeDialog(DIALOG_WIFI_OR_BT);
                    Intent intent = new Intent(Terminals.this, RegisterTerminal.class);
                    intent.putExtra("type", "bt");
                    startActivityForResult(intent, REGISTER_TERMINAL);
                }
            })
            .setNegativeButton(R.string.dialog_connection_type_wifi, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    removeDialog(DIALOG_WIFI_OR_BT);
                    Intent intent = new Intent(Terminals.this, RegisterTerminal.class);
                    intent.putExtra("type", "wifi");
                    startActivityForResult(intent, REGISTER_TERMINAL);
                }
            }).create();
	    }
	    return dialog;
	}
	protected void onResume() {
		super.onResume();
		// Visibility is set before the listener is registered, so status callbacks that arrive
		// right after registration pass the visibility check; Bluetooth is switched on if it is
		// off, then the list is refreshed.
		activityResumed();
		com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());

		lib.registerTerminalConnectionListener(terminalConnectionListener);
		if (!BtConnection.isOn()) {
			Toast.makeText(Terminals.this,
					getString(R.string.enabling_bluetooth),
					Toast.LENGTH_SHORT).show();
			BtConnection.enable(this);

		}
		setDataInAdapter();
	}

	protected void onPause() {
		super.onPause();
		// Clears visibility, so pending callbacks stop touching the UI, then unregisters the
		// listener.
		activityPaused();
		lib.unregisterTerminalConnectionListener();
	}

	private void setDataInAdapter() {
		final List<DeviceInfo> devices = lib.getDeviceList(true);
		
		// With no known terminal and no cancelled registration, opens the add flow instead of
		// filling the list; on first use, onResume therefore goes straight to registration.
		if(!cancelledRegisterTerminal && ( devices==null|| devices.isEmpty())){
			clickAddTerminal(null);
		}
		else{
			DeviceInfo defaultDeviceInfo = null;
			try {
				// The default device carries the current connection state; without one, every
				// listed terminal keeps its own flag.
				defaultDeviceInfo = lib.getDefaultDeviceInfo();
			} catch (NoDefaultDeviceException e) {
				Log.i(tag, "No Default Device Found");
			}
			terminals.clear();
			for (int i = 0; i < devices.size(); i++) {
				final DeviceInfo deviceInfo = devices.get(i);
	
				// Matches by device id: a listed entry with the default's id is marked connected
				// exactly when the default device is.
				if (defaultDeviceInfo != null
						&& defaultDeviceInfo.getDeviceId().equals(deviceInfo.getDeviceId())) {
					deviceInfo.setConnected(defaultDeviceInfo.isConnected());
	
				}
	
				terminals.add(deviceInfo);
			}
			adapter.notifyDataSetChanged();
		}
		
		
	}

	public static boolean isActivityVisible() {
		return Terminals.activityVisible;
	}

	public static void activityResumed() {
		Terminals.activityVisible = true;
	}

	public static void activityPaused() {
		Terminals.activityVisible = false;
	}

	/**
	 * Reacts only to changes of status. lastStatus lives as long as this activity, so repeated
	 * callbacks with the same status do not refresh the list again. The other callbacks do
	 * nothing.
	 */
	private TerminalConnectionListener terminalConnectionListener = new TerminalConnectionListener() {
		private TerminalConnectionStatus lastStatus = null;

		@Override
		public void onStatusChanged(final TerminalConnectionStatus status,
				DeviceInfo deviceInfo, String message) {
			if (isActivityVisible()) {
				Terminals.this.runOnUiThread(new Runnable() {
					public void run() {
						// lastStatus is only read and written inside this UI-thread block.
						if (lastStatus == null || status != lastStatus) {
							setDataInAdapter();
							lastStatus = status;
						}
					}
				});
			}
		}

		@Override
		public void onDisconnected(DeviceInfo deviceInfo) {

		}

		@Override
		public void onConnectingFailed(DeviceInfo deviceInfo, String message) {

		}

		@Override
		public void onConnected(DeviceInfo deviceInfo) {

		}

		@Override
		public void onConnecting(DeviceInfo deviceInfo, int retryCounter) {

		}
	};
}
