/*
 * Single Android implementation of the library interface. registerLib creates the one instance,
 * keeps the context and installs a crash logger, and getLib hands that instance back, so
 * registerLib must run before getLib. The app's registration token, the known devices and the
 * default device live in preferences and DAOs. The default terminal is reached over Bluetooth or
 * Wi-Fi, and registration, transactions, refunds, syncs and device work run as async tasks that
 * report to the caller's listeners. The connection state is cached in a field, and
 * "terminalConnectionStatus" broadcasts feed a receiver that forwards each change to one
 * registered listener. A static handler drops the connection when a linger timeout runs out.
 */
package com.adyen.library.real;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.DAO.StaffManagementDAO;
import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.registrationapi.RegistrationData;
import com.adyen.adyenpos.service.TerminalConfigUpdateIntentService;
import com.adyen.adyenpos.service.TerminalConnectIntentService;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunGetLastTransactions;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem;
import com.adyen.adyenpos.util.JsonCommunicationEvents;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.BtScanListener;
import com.adyen.library.CashTransactionListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.PspSyncListener;
import com.adyen.library.ReceiptType;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.ServerMode;
import com.adyen.library.StaffMember;
import com.adyen.library.Transaction;
import com.adyen.library.TransactionDetails;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.ReferralListener;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.library.exceptions.AlreadyAddingDeviceException;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.exceptions.AlreadyRegisteringAppException;
import com.adyen.library.exceptions.AppAlreadyRegisteredException;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.DeviceAlreadyAddedException;
import com.adyen.library.exceptions.EagerConnectionMisuseException;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAddingDeviceException;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.real.tasks.AppRegistrationTask;
import com.adyen.library.real.tasks.CashTransactionTask;
import com.adyen.library.real.tasks.DeviceInfoTask;
import com.adyen.library.real.tasks.DeviceRegistrationTask;
import com.adyen.library.real.tasks.DeviceSyncTask;
import com.adyen.library.real.tasks.DiagnoseSyncTask;
import com.adyen.library.real.tasks.LogSyncTask;
import com.adyen.library.real.tasks.PspSyncTask;
import com.adyen.library.real.tasks.RefundPosPaymentTask;
import com.adyen.library.real.tasks.TransactionTask;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.posregister.Receipt;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryReal implements AdyenLibraryInterface {
	/**
	 * Log tag shared by every log and diagnose call in this class, including those from the static
	 * handler and the crash handler.
	 */
	private static final String tag = "adyen-lib-" + LibraryReal.class.getSimpleName();
	private String appName;
	/**
	 * Minimum gap between two real connection checks in isConnected. A check runs only when more
	 * than this many milliseconds have passed since lastConnectionCheckTimestamp.
	 */
	private static final long CONNECTION_CHECK_PERIOD_MILLISECONDS = 2000L;
	/**
	 * Default handler found when registerLib ran. sUncaughtExceptionHandler passes each crash on
	 * to it, so the platform's usual crash handling still happens after logging.
	 */
	private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	/**
	 * Epoch millis of the last finished connection check. Only the Wi-Fi check task sets it, so it
	 * stays at 0 while the default device is Bluetooth.
	 */
	private long lastConnectionCheckTimestamp;

	/**
	 * Message code for the linger timeout. cancelLingerTimeout removes every pending message with
	 * this code, re-posted ones included.
	 */
	private static final int LINGER_MESSAGE = 1;

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that first loads this class. That thread must have a Looper, or the constructor throws
	 * during class initialisation.
	 */
	private static Handler lingerTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LINGER_MESSAGE:
				// A busy Bluetooth link is never dropped. The message is posted again with the
				// same delay, so a 5000 ms timeout that finds the link busy checks again 5000 ms
				// later, and it keeps doing so until the link is idle or the timeout is cancelled.
				if (!BtConnection.isBusy()) {
					LogDiagnose.i(tag, "Linger timeout elapsed, disconnecting device", true);
					try {
						// Passing false keeps the stored default device so it can be reconnected
						// later. When eager connection is on, disconnectDevice(false) still drops
						// the link and clears the cache, then throws, and the exception is only
						// logged here.
						lib.disconnectDevice(false);
					} catch (EagerConnectionMisuseException e) {
						Log.e(tag, "", e);
					}
				} else {
					LogDiagnose.i(tag, "Linger timeout elapsed: BTconnection is busy", true);
					LogDiagnose.i(tag, "re issuing Linger timeout: " + msg.obj, true);
					lingerTimeoutHandler.sendMessageDelayed(
							lingerTimeoutHandler.obtainMessage(LINGER_MESSAGE, msg.obj),
							((Long) msg.obj).longValue());
				}
				break;
			}
		}
	};

	/**
	 * The one instance. registerLib sets it once, and no code in this class clears it, so a second
	 * registerLib call always fails.
	 */
	private static AdyenLibraryInterface lib = null;

	/**
	 * Most recent cash transaction task. It is replaced on each initiateCashTransaction call.
	 */
	private CashTransactionTask cashTransactionTask;

	/**
	 * Turns any uncaught exception into an EXCEPTION diagnose event holding the full stack trace,
	 * then hands the crash to the previous default handler.
	 */
	private static Thread.UncaughtExceptionHandler sUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable tr) {
			StringBuffer stringBuffer = new StringBuffer();
			// A null throwable is logged as an empty text rather than skipped.
			if (tr != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				tr.printStackTrace(pw);
				stringBuffer.append(sw.toString());
			}
            Util.logDiagnoses(stringBuffer.toString(), tag, DiagnoseSyncRequest.EventType.EXCEPTION, false,
					LogDiagnose.getStackTraceElement());
			// Null when no default handler was set before registerLib. The crash then ends with
			// the diagnose log alone.
			if (defaultUncaughtExceptionHandler != null) {
				defaultUncaughtExceptionHandler.uncaughtException(thread, tr);
			}
		}
	};

	/**
	 * @param theContext - The context to initiate the library with.
	 * @throws AlreadyRegisteredException if the library has already been registered.
	 */
	public static synchronized void registerLib(final Context theContext, String appName) throws AlreadyRegisteredException {
		// The method is synchronized, so two threads cannot both see null here and create two
		// instances.
		if (lib != null) {
			throw new AlreadyRegisteredException();
		}
		LibraryReal lr = new LibraryReal();
		lr.context = theContext;
		lr.appName = appName;
		lib = lr;
		// The old default must be read before this handler is installed. Read afterwards, it would
		// be this handler itself, and chaining to it would recurse without end.
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(sUncaughtExceptionHandler);
		// Records a LIB_STARTED diagnose event holding the app name that was passed in.
		LogDiagnose.i(tag, String.format("Lib registered by app: %s", appName),
				DiagnoseSyncRequest.EventType.LIB_STARTED, false);
	}

	/**
	 * @return an instance of the library to work with.
	 * @throws com.adyen.library.exceptions.NotYetRegisteredException if the library has not been registered first.
	 */
	public static AdyenLibraryInterface getLib() throws NotYetRegisteredException {
		// Any call made before registerLib fails here, with no instance created lazily.
		if (lib == null) {
			throw new NotYetRegisteredException();
		}
		return lib;
	}
	/**
	 * Cached result of the last connection check, returned by isConnected. For a Wi-Fi default it
	 * is written from a background task, after isConnected may already have returned.
	 */
	boolean connected = false;

    /**
     * Registers the app with the given credentials.
     * 
	 * @param merchantCode the merchant code as registered in the processing platform
	 * @param userName the web service user name used to authenticate your app in the processing platform.
	 * @param password the web service password used to authenticate your app in the processing platform.
	 * @param listener listeners for success and error of the registration.
	 * @throws com.adyen.library.exceptions.AppAlreadyRegisteredException
	 * @throws com.adyen.library.exceptions.AlreadyRegisteringAppException
	 * @throws com.adyen.library.exceptions.InvalidRequestException if one of the credentials is empty
	 */
	@Override
	public void registerApp(String merchantCode, String userName,
			String password, RegistrationCompleteListener listener)
			throws AppAlreadyRegisteredException,
			AlreadyRegisteringAppException, InvalidRequestException {
		// All three credentials must be non-null and non-empty. Otherwise the call fails before
		// any task or network work starts.
		if (Text.isEmptyOrNull(merchantCode) || Text.isEmptyOrNull(userName)
				|| Text.isEmptyOrNull(password)) {
			throw new InvalidRequestException();
		}
		RegistrationData rd = new RegistrationData();
		rd.setUser(userName);
		rd.setMerchant(merchantCode);
		rd.setPassword(password);
		// Registration runs asynchronously, so this returns at once and the outcome reaches the
		// listener from the task.
		new AppRegistrationTask(context, listener).execute(new RegistrationData[]{rd});
	}

    @Override
    public void scheduleRefund(RefundData refundData, RefundCompleteListener listener)
            throws InvalidRequestException {
        // Both the refund data and its modification amount are required. A missing one throws
        // before the refund task is created.
        if (refundData == null || refundData.getModificationAmount() == null) {
            throw new InvalidRequestException();
        }
        Log.i(tag, "Refund using Terminal ID and Tender Reference");
        // Runs as an async task, with the result going to the listener.
        new RefundPosPaymentTask(context, listener).execute(refundData);
    }

	/**
	 * After this method is executed, the library does not work anymore, and properties are cleared!
	 */
	@Override
	public void unRegisterApp() throws AppNotRegisteredException {
		// Throws when no token is stored, so unregistering twice fails the second time.
		if (!isAppRegistered()) {
			throw new AppNotRegisteredException();
		}
		// An empty token makes isAppRegistered return false from here on, since it tests the token
		// for null or empty.
		new Preferences(context).setToken("");

		// Each known device goes through removeDevice. That disconnects it if it is the default
		// device, which also clears the stored default, and deletes it from the known-device
		// store.
		List<DeviceInfo> devices = getDeviceList();
		for (DeviceInfo di : devices) {
            try {
                removeDevice(di);
            } catch (UnknownDeviceIdException e) {
                // removeDevice does not actually throw this here
            }
		}
		// Clears the device-specific preferences after the devices themselves are gone.
		new DevicePreferences(context).cleanDeviceData();

		// Empties the batch, device-version, known-device, payment, receipt and transaction
		// tables, so no stored sales or device state outlives the registration.
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                .execSQL("DELETE FROM " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName());
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                .execSQL("DELETE FROM " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName());
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                .execSQL("DELETE FROM " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName());
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                .execSQL("DELETE FROM " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName());
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                .execSQL("DELETE FROM " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName());
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                .execSQL("DELETE FROM " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName());
		// Closes the writable database once all deletes are done.
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();


		// Clearing the "currencies" preferences makes getCurrencies return an empty list until
		// they are filled again.
		this.context.getSharedPreferences("currencies", 0).edit().clear().commit();

		// Drops the cached default device, so the next getDefaultDeviceInfo call reads preferences
		// again.
		defaultDeviceInfo = null;
	}

	/**
	 * Check if the app has been registered already.
	 */
	@Override
	public boolean isAppRegistered() {
		// Registration is judged only by a non-empty token in Preferences, and registerApp's task
		// is the expected writer of that token.
		return !Text.isEmptyOrNull(new Preferences(this.context).getToken());
	}

	/**
	 * Adds a device to the app.
     * @throws AppNotRegisteredException
	 */
	@Override
	public void addDevice(AddDeviceListener listener, DeviceInfo deviceInfo) throws DeviceAlreadyAddedException, AlreadyAddingDeviceException, AppNotRegisteredException {
		// execute returns the task itself, and keeping it lets isDeviceRegistrationRunning check
		// its status. The call returns at once, and progress and completion reach the listener.
		deviceRegistrationTask = new DeviceRegistrationTask(context, listener, lib, deviceInfo).execute(new TransactionData[0]);
	}

	/**
	 * Most recent device registration task. Each addDevice call overwrites it.
	 */
	private AsyncTask<TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String>> deviceRegistrationTask;

    /**
     * Cancel the in progress addDevice request
     */
    @Override
	public void cancelAddDevice() throws NotAddingDeviceException {
        // Delegates to BtConnection.cancelConnect. It does not cancel the stored
        // deviceRegistrationTask itself.
        BtConnection.cancelConnect();
    }

	/**
	 * Retrieve the list of devices that have been added so far.
	 */
	@Override
	public List<DeviceInfo> getDeviceList() {
		// Returns the DAO's list as it is, which may be whatever the DAO gives when no device is
		// stored.
		return KnownDevicesDAO.getInstance().retrieveDevices();
	}

	/**
	 * Retrieve the known devices, together with the bonded adyen and payleven bluetooth devices.
	 *
	 * @param pairedDevices If set to true, paired bluetooth devices will be returned as well
	 * @return the known devices, marked as paired where a bonded device matches, plus the unknown bonded devices
	 */
	@Override
	public List<DeviceInfo> getDeviceList(boolean pairedDevices) {
		// Starts from the stored devices and merges in the Bluetooth devices bonded to the phone.
		// Bonded devices that match a stored one mark it paired, and the rest are appended as new
		// entries.
		List<DeviceInfo> knownDevices = KnownDevicesDAO.getInstance().retrieveDevices();
		Set<BluetoothDevice> bluetoothDevices = BtConnection.getBondedDevices();
		if (bluetoothDevices != null) {
			for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
				// Only bonded devices whose names start with "adyen" or "payleven" are considered.
				// The match is case-sensitive.
				if (bluetoothDevice.getName() != null && (bluetoothDevice.getName().startsWith("adyen") || bluetoothDevice.getName().startsWith("payleven"))) {
					// Starts a service-discovery lookup of the device's UUIDs for each matching
					// bonded device.
					BTUtil.fetchUuidsWithSdp(bluetoothDevice);
					boolean found = false;
					if (knownDevices != null) {
						// a bonded device matches a known device when the digits of their names are equal
						for (DeviceInfo knownDeviceInfo : knownDevices) {
							// Example: the stored name "Terminal 123456" and the bonded name
							// "adyen-123456" both reduce to "123456" once the non-digits are
							// removed, so they match.
							if (knownDeviceInfo.getFriendlyName() != null &&
									bluetoothDevice.getName() != null &&
									knownDeviceInfo.getFriendlyName().replaceAll("\\D+", "").equals(bluetoothDevice.getName().replaceAll("\\D+", ""))) {
								// Changes the object from the DAO list in place, and the first
								// match ends the search.
								knownDeviceInfo.setPaired(true);
								found = true;
								break;
							}
						}
					} else {
						// With no stored list, a new list is created so that unmatched bonded
						// devices can still be added. The method returns null only when the DAO
						// returns null and no bonded device passes the name filter.
						knownDevices = new ArrayList<DeviceInfo>();
					}
					if (!found) {
						// Entry for a bonded device that is not stored. Its id is the Bluetooth
						// hardware address, its name is the Bluetooth name, and it is marked
						// paired but not registered.
						DeviceInfo di = new DeviceInfo();
						di.setDeviceId(bluetoothDevice.getAddress());
						di.setFriendlyName(bluetoothDevice.getName());
						di.setConnectionType(DeviceInfo.TYPE_BT);
						di.setRegistered(false);
						di.setPaired(true);
						knownDevices.add(di);
					}
				}
			}
		}
		return knownDevices;
	}

	/**
	 * Removes a device from the app.
	 */
    @Override
	public void removeDevice(DeviceInfo deviceInfo) throws UnknownDeviceIdException {
        try {
            // Removing the current default device first drops its connection. disconnectDevice()
            // with no argument also clears the stored default.
            DeviceInfo defaultDeviceInfo = getDefaultDeviceInfo();
            if (defaultDeviceInfo != null && defaultDeviceInfo.getDeviceId().equalsIgnoreCase(deviceInfo.getDeviceId())) {
                disconnectDevice();
            }
        } catch (NoDefaultDeviceException e) {
            Log.i(tag, "No Default Device Found");
        }

        if (!deviceInfo.isPaired()) {
            try {
                BluetoothDevice bluetoothDevice = BtConnection.getRemoteDevice(deviceInfo.getDeviceId());
                BTUtil.unpairDevice(bluetoothDevice);
            } catch (Exception e) {
                Log.e(tag, "", e);
            }
        }
		// The stored entry is deleted in every path that reaches here.
		KnownDevicesDAO.getInstance().removeDevice(deviceInfo.getDeviceId());
	}

	/**
	 * Sets the default device to collect payments on.
     * @throws UnknownDeviceIdException if the device is unknown
	 */
    @Override
	public void setDefaultDeviceInfo(DeviceInfo deviceInfo) throws UnknownDeviceIdException {
        // A null device is reported the same way as an unknown id.
        if (deviceInfo == null) {
            throw new UnknownDeviceIdException();
        }
        List<DeviceInfo> deviceInfos = KnownDevicesDAO.getInstance().retrieveDevices();
        boolean found = false;
        if (deviceInfos != null) {
            for (DeviceInfo info : deviceInfos) {
                // Only ids already in the known-device store are accepted, compared without regard
                // to case. The caller's object is cached, not the DAO's copy.
                if (deviceInfo.getDeviceId().equalsIgnoreCase(info.getDeviceId())) {
                    found = true;
                    this.defaultDeviceInfo = deviceInfo;
                    // Stores "id|name|type". getDefaultDeviceInfo later needs exactly three
                    // fields, so a friendly name containing '|' yields a value that will not parse
                    // back.
                    new DevicePreferences(this.context).setDefaultDevice(String.format("%s|%s|%s", deviceInfo.getDeviceId(), deviceInfo.getFriendlyName(), deviceInfo.getConnectionType()));
                    break;
                }
            }
        }
        if (!found) {
            throw new UnknownDeviceIdException();
        }

	}

    /**
     * In-memory copy of the default device. Null means it must be reloaded from preferences on the
     * next getDefaultDeviceInfo call.
     */
    private DeviceInfo defaultDeviceInfo;
    /**
	 * Retrieves the default device.
	 */
    @Override
    public synchronized DeviceInfo getDefaultDeviceInfo() throws NoDefaultDeviceException {
        // Fills the cache lazily. It parses the stored "id|name|type" value, finds the id in the
        // known-device store, and caches and returns that stored object. Only the id field is used
        // for the lookup.
        if (defaultDeviceInfo == null) {
            String defaultDeviceString = new DevicePreferences(this.context).getDefaultDevice();
            if (!Text.isEmptyOrNull(defaultDeviceString)) {
                List<String> devInfoList = Text.stringToList(defaultDeviceString, '|');
                // Exactly three fields are required. Fewer or more log a warning and end in
                // NoDefaultDeviceException.
                if (devInfoList != null && devInfoList.size() == 3) {
                    String deviceid = devInfoList.get(0);
                    List<DeviceInfo> deviceInfos = KnownDevicesDAO.getInstance().retrieveDevices();
                    if (deviceInfos != null) {
                        for (DeviceInfo deviceInfo : deviceInfos) {
                            if (deviceid.equalsIgnoreCase(deviceInfo.getDeviceId())) {
                                defaultDeviceInfo = deviceInfo;
                                return defaultDeviceInfo;
                            }
                        }
                    }
                } else {
                    LogDiagnose.w(tag, "DeviceInfo for default device does not parse :" + defaultDeviceString, true);
                }
            }
        } else {
            return defaultDeviceInfo;
        }
        // Reached when nothing is stored, the value does not parse, or the id is no longer a known
        // device. The method therefore never returns null.
        throw new NoDefaultDeviceException();
    }

	/**
	 * Connects the default device, unless it is already connected.
     * @throws NoDefaultDeviceException
     * @throws IOException
	 */
	@Override
	public void connectDevice() throws IOException, NoDefaultDeviceException {
		// Uses the stored default device. Device sync is skipped and the connection is made
		// outside registration mode.
		if (!isConnected()) {
			connectDevice(getDefaultDeviceInfo(), true, false);
		}
	}

	@Override
	public void connectDevice(DeviceInfo deviceInfo, boolean skipDeviceSync, boolean isRegistering) throws IOException {
		// A null device is silently ignored: nothing connects and nothing is thrown.
		if (deviceInfo != null) {
			try {
				LogDiagnose.i(tag, "Connecting device: " + deviceInfo, true);
				// The real connect is skipped only when the link is up and the device equals the
				// cached default. Bluetooth drops any existing link first so a single link
				// remains, and Wi-Fi connects without that step.
				if (!(isConnected() && deviceInfo.equals(defaultDeviceInfo))) {
					if (deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) {
						BtConnection.disconnectDevice();
						BtConnection.connectDevice(deviceInfo, context, isRegistering);
					} else if (deviceInfo.getConnectionType() == DeviceInfo.TYPE_WIFI) {
						WifiConnection.connectDevice(deviceInfo, context);
					}
				}

				LogDiagnose.i(tag, String.format("Device: %s connected", deviceInfo), DiagnoseSyncRequest.EventType.DEVICE_CONNECTED, true);

				// Any connection type that reaches here is marked connected, including types that
				// match neither branch above.
				deviceInfo.setConnected(true);

				// A device sync task is queued only when the caller did not ask to skip it.
				if (!skipDeviceSync) {
					Util.executeTask(new DeviceSyncTask(context));
				}
			} catch (IOException e) {
				deviceInfo.setConnected(false);
				Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
				terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING_FAILED);
				terminalConnectionStatusIntent.putExtra("terminalConnectionMessage", e.getMessage());
				LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
				throw e;
			}
		}
	}

    /**
	 * Returns if the device is activated or not.
	 * @return the last known connection state of the default device
	 */
	@Override
	public boolean isConnected() {
		// Example: with a last check at 10000 ms, a call at 11500 ms returns the cached value,
		// while a call at 12001 ms checks again. For Wi-Fi the check is asynchronous, so even then
		// this returns the previous value.
		if (isTimeToCheckConnection()) {
			isDefaultDeviceConnected();
		}

		return connected;
	}

	/**
	 * Refreshes the connected field for the default device. With no default device the field keeps
	 * its old value.
	 */
	private void isDefaultDeviceConnected() {

		try {
			final DeviceInfo deviceInfo = getDefaultDeviceInfo();
			if (deviceInfo != null && deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) {
				connected = BtConnection.isActive();
			}
			else if (deviceInfo != null && deviceInfo.getConnectionType() == DeviceInfo.TYPE_WIFI) {
				// The Wi-Fi check runs in a background task. It sets the connected field,
				// broadcasts CONNECTED or DISCONNECTED to the status receiver, and only then
				// stamps the check time.
				Util.executeTask(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						connected = WifiConnection.isActive(deviceInfo, context);
						Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
						if (connected) {
							terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTED);
						} else {
							terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
						}
						LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);

						lastConnectionCheckTimestamp = System.currentTimeMillis();

						return null;
					}
				});
			}
		} catch (NoDefaultDeviceException e) {
			Log.i(tag, "No Default Device Found");
		}
	}

	/**
	 * Deactivates the device to save power when no payments are immediately expected.
     * @param cleanDefaultDevice whether the stored default device should be cleared as well
     * @throws EagerConnectionMisuseException if the default device is kept while eager connection is enabled, in which
     * case the manager should disable eager connect first.
     */
    @Override
    public void disconnectDevice(boolean cleanDefaultDevice) throws EagerConnectionMisuseException {
        // Only a Bluetooth link is closed here. A Wi-Fi default is just forgotten from the cache.
        if (defaultDeviceInfo != null) {
            if (defaultDeviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) {
                BtConnection.disconnectDevice();
            }
        }
        defaultDeviceInfo = null;
        // Clears the stored printer width, so it is not carried over to the next device.
        new DevicePreferences(context).setPreference("DEVICE_PRINTER_WIDTH_KEY", "");
        // true also clears the stored default. With false and eager connection on, this throws
        // after the link and cache have already been cleared.
        if (cleanDefaultDevice) {
            new DevicePreferences(context).setDefaultDevice(null);
        } else if (isEagerConnectionEnabled()) {
            throw new EagerConnectionMisuseException();
        }
    }

    @Override
    public void disconnectDevice() {
        // Passing true takes the branch that skips the eager-connection check, so no exception is
        // thrown.
        try {
            disconnectDevice(true);
        } catch (EagerConnectionMisuseException e) {
            Log.e(tag, "", e);
        }
    }

    /**
     * Private, so registerLib is the only way to create an instance.
     */
    private LibraryReal() {
    }

    /**
     * @return The last known context the library was initiated with.
     */
    @Override
    public Context getContext() {
        return this.context;
    }

    /**
     * Context given to registerLib. It is used for preferences, tasks, services and local
     * broadcasts for the instance's lifetime.
     */
    private Context context;

    /**
     * The linger timeout is the period of time between the last operation and the time the device should be disconnected, to save power.
     * While the bluetooth connection is busy, the timeout is issued again, so the device won't be dropped in the middle of an ongoing operation.
     *
     * Usually this is a very short period after each transaction has been completed, so it would be: call {@see initiateTransaction}, call {@see startLingerTimeout}
     *
     * @param millis How much time in milliseconds should pass after the last operation, until the device should be disconnected.
     */
    @Override
    public void startLingerTimeout(long millis) {
        // 0 means no timeout. Each call posts another message without removing earlier ones, so
        // several timeouts can be pending at once until cancelLingerTimeout is called.
        if (millis != 0) {
            LogDiagnose.i(tag, "Connection linger timeout starting: " + millis, true);
            lingerTimeoutHandler.sendMessageDelayed(lingerTimeoutHandler.obtainMessage(LINGER_MESSAGE, millis), millis);
        }
    }

    /**
     * Kept only in memory. disconnectDevice(false) reads it to refuse keeping the default device
     * while eager connection is on.
     */
    private boolean eagerConnectionEnabled = false;
    @Override
    public void enableEagerConnection() {
        LogDiagnose.i(tag, "Enabling eager connection", true);
        eagerConnectionEnabled = true;
        // Starts the connect service with no extras. disableEagerConnection sends the same service
        // an "action" extra of "cancel".
        context.startService(new Intent(context, TerminalConnectIntentService.class));
    }

    @Override
    public void disableEagerConnection() {
        LogDiagnose.i(tag, "Disabling eager connection", true);
        eagerConnectionEnabled = false;
        Intent intent = new Intent(context, TerminalConnectIntentService.class);
        intent.putExtra("action", "cancel");
        context.startService(intent);
    }

    @Override
    public boolean isEagerConnectionEnabled() {
        return eagerConnectionEnabled;
    }

    /**
     * Stops the timer that handles disconnecting the device automatically to save power. Use {@see startLingerTimeout} to
     * start the time again afterwards.
     */
    @Override
    public void cancelLingerTimeout() {
        lingerTimeoutHandler.removeMessages(LINGER_MESSAGE);
        LogDiagnose.i(tag, "Cancel linger timeout", true);
    }

    private ServerMode servermode;

    @Override
    public ServerMode getServerMode() {
        // Read once from the "wizard" preferences, key "servermode", falling back to "live" when
        // the key is missing. Later calls return the cached value.
        if (servermode == null) {
            final SharedPreferences prefs = context.getSharedPreferences("wizard", 0);
            if (prefs != null) {
                final String mode = prefs.getString("servermode", "live");
                servermode = ServerMode.getServerModeByName(mode);
            } else {
                servermode = ServerMode.LIVE;
            }
        }
        return servermode;
    }

    @Override
    public List<Receipt> getReceipts(String tenderReference, ReceiptType receiptType) throws InvalidReceiptTypeException {
        // An IllegalArgumentException from the DAO is turned into InvalidReceiptTypeException, and
        // any other exception passes through.
        try {
            return ReceiptDAO.getInstance().retrieveReceipts(tenderReference, receiptType);
        } catch (IllegalArgumentException e) {
            throw new InvalidReceiptTypeException();
        }

    }

    @Override
    public void setMaxTransactions(int maxTransactions) {
        // Stores one less than the given value, so passing 10 stores 9.
        context.getSharedPreferences("maxtransactions", 0).edit().putInt("maxtransactions", maxTransactions - 1).commit();
    }

    /**
     * Most recent card transaction task. isTransactionRunning and cancelTransaction test its
     * status.
     */
    private TransactionTask txTask = null;
	/**
	 * One holder is passed to every TransactionTask. The set*Listener methods replace its fields.
	 */
	private CallbackListenerHolder listenerHolder = new CallbackListenerHolder();
   	/**
	 * Initiate a transaction to make a payment, after making sure all necessary fields are filled in.
     * @throws InvalidTransactionRequestException if the transaction request does not have the right data.
     * @throws NoDefaultDeviceException if no default device is set when it is needed.
     * @throws AlreadyProcessingTransactionException
	 */
	@Override
	public void initiateTransaction(TransactionRequest transactionRequest, TransactionListener listener) throws InvalidTransactionRequestException, AlreadyProcessingTransactionException, NoDefaultDeviceException, IOException {
		// Rejects a null request, a negative value or an empty vendor description. A value of zero
		// is allowed.
		if (transactionRequest == null ||
				transactionRequest.getValue() < 0  ||
				Text.isEmptyOrNull(transactionRequest.getVendorDescription())) {
			throw new InvalidTransactionRequestException();
		}

        DevicePreferences prefs = new DevicePreferences(context);
        // Miura refunds need the default device's API version, and a missing default throws
        // NoDefaultDeviceException. A level-2 version of 30 without JSON support is rejected,
        // while 31 or JSON support lets the refund through.
        if (transactionRequest.getTransactionType() == CreateTenderRequest.TransactionTypes.REFUND && "Miura".equals(prefs.getBrand()))
        {
            String apiVersion = getDefaultDeviceInfo().getApiVersion();
            if (Text.isEmptyOrNull(apiVersion))
            {
                throw new InvalidTransactionRequestException("Could not determine terminal api version on Miura terminal");
            }
            else
            {
                ApplicationVersionPaymentDevice version = new ApplicationVersionPaymentDevice(apiVersion);
                if (version.getVersionLevel2() < 31 && !prefs.getJsonSupport())
                {
                    throw new InvalidTransactionRequestException("Refund is not allowed in terminal version below 31 on Miura terminals");
                }
            }
        }

		// Descriptions are cut to 50 characters on the caller's own request object, so a
		// 60-character text keeps its first 50.
		if (transactionRequest.getVendorDescription().length() > 50) {
			transactionRequest.setVendorDescription(transactionRequest.getVendorDescription().substring(0, 50));
		}

        // Clears any cancel request left from an earlier transaction, so the new one does not
        // start out cancelled. The flag is static and shared.
        cancelTx.set(false);
		TransactionData td = TransactionData.createTransactionData(transactionRequest);
		LogDiagnose.i(tag, String.format("Initial transaction data: %s", td), true);
		// A running PSP sync is cancelled before the transaction task starts.
		cancelPspSync();
		// A new task replaces the txTask reference on every call.
		txTask = new TransactionTask(context, listener, listenerHolder, this);
		txTask.execute(td);
	}

	/**
	 *  Initiate a cash transaction to open the cash register.
	 *
	 * @throws InvalidTransactionRequestException if the transaction request does not have the right data.
	 * @throws AlreadyProcessingTransactionException
     * @throws IOException
	 */
	@Override
	public void initiateCashTransaction(TransactionRequest transactionRequest, CashTransactionListener cashTransactionListener) throws InvalidTransactionRequestException, AlreadyProcessingTransactionException, IOException {
        // Same validation and 50-character cut as initiateTransaction. There is no Miura check,
        // and the cancel flag is not reset here.
        if (transactionRequest == null ||
                transactionRequest.getValue() < 0  ||
                Text.isEmptyOrNull(transactionRequest.getVendorDescription())) {
            throw new InvalidTransactionRequestException();
        }

        if (transactionRequest.getVendorDescription().length() > 50) {
            transactionRequest.setVendorDescription(transactionRequest.getVendorDescription().substring(0, 50));
        }

		TransactionData transactionData = TransactionData.createTransactionData(transactionRequest);
		LogDiagnose.i(tag, String.format("Initial transaction data: %s", transactionData), true);
		// A running PSP sync is cancelled before the cash task starts.
		cancelPspSync();
		cashTransactionTask = new CashTransactionTask(context, this, cashTransactionListener);
		cashTransactionTask.execute(transactionData);
	}

	private AsyncTask<Void, PspSyncListener.CompletedStatus, PspSyncListener.CompletedStatus> pspSyncTask;
	/**
	 * Sync all transactions, unless a sync is already running.
     * @throws AppNotRegisteredException
     * @throws IOException
     * @throws NoDefaultDeviceException
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
	public void initiatePspSync(PspSyncListener listener) throws AppNotRegisteredException, IOException, NoDefaultDeviceException {
		// Only one sync runs at a time. A second call while the stored task is RUNNING only logs
		// and returns.
		if (!isPspSyncRunning()) {
			pspSyncTask = new PspSyncTask(context, listener);
			// From Honeycomb on, plain execute runs tasks one after another. The thread pool lets
			// the sync run alongside other async tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pspSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else{
                pspSyncTask.execute((Void[]) null);
			}
		} else {
			LogDiagnose.i(tag, "PSP sync already runnning, skipped !", false);
		}
	}

    @Override
	public boolean isTransactionRunning() {
		// Only the RUNNING status counts, so a finished task or no task at all gives false.
		return (txTask != null && AsyncTask.Status.RUNNING == txTask.getStatus());
	}

    @Override
	public boolean isPspSyncRunning() {
		return (pspSyncTask != null && AsyncTask.Status.RUNNING == pspSyncTask.getStatus());
	}

    @Override
	public boolean isDeviceRegistrationRunning() {
		return (deviceRegistrationTask != null && AsyncTask.Status.RUNNING == deviceRegistrationTask.getStatus());
	}

    /**
     * Static flag, set by cancelTransaction, cleared by initiateTransaction, and read through
     * isCancelTransactionRequested.
     */
    private static final AtomicBoolean cancelTx = new AtomicBoolean(false);
	/**
	 * Cancel the in progress transaction.
	 */
	@Override
	public void cancelTransaction() throws NotProcessingTransactionException {
		// Only a running card transaction task can be cancelled. Cash tasks are not checked, and
		// the call throws when nothing is running.
		if (txTask != null && txTask.getStatus() == AsyncTask.Status.RUNNING) {
            cancelTx.set(true);
            final DevicePreferences devicePreferences = new DevicePreferences(lib.getContext());
            // Terminals with JSON support get the JSON cancel event. Others get the
            // "cancelTranaction" action, and receivers must match that exact string.
            if (devicePreferences.getJsonSupport()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cancelTranaction"));
            }
		} else {
			throw new NotProcessingTransactionException();
		}
	}

	/**
	 * Stops any ongoing synchronizing logic.
	 */
	@Override
	public void cancelPspSync() {
		// cancel(true) may interrupt the sync's thread. The field is kept, and a finished task is
		// not affected.
		if (pspSyncTask != null) {
			pspSyncTask.cancel(true);
		}
	}

	/**
	 * Retrieves the terminal identity
	 */
	@Override
	public void getTerminalIdentity(AddDeviceListener listener, DeviceInfo deviceInfo, boolean synchroniseNow, boolean installUpdateWhenAvailable) {
        // Runs as an async task, and the identity result reaches the listener. The call returns at
        // once.
        new DeviceInfoTask(context, listener, lib, deviceInfo, synchroniseNow, installUpdateWhenAvailable, true).execute(new TransactionData[0]);
	}


	/**
	 * Sets the listener for the signature.
	 */
    @Override
	public void setSignatureListener(SignatureListener listener) {
		// Stored in the shared holder that each TransactionTask receives.
		listenerHolder.signatureListener = listener;
	}

	/**
	 * Sets the listener for entered pin digits.
	 */
	@Override
	public void setPinDigitEnteredListener(PinDigitEnteredListener listener){
		listenerHolder.pinDigitEnteredListener = listener;
	}
	/**
	 * Sets the listener for dynamic currency conversion.
	 */
	@Override
	public void setDynamicCurrencyConversionListener(DynamicCurrencyConversionListener listener){
		listenerHolder.dynamicCurrencyConversionListener = listener;
	}
	/**
	 * Sets the listener for gratuity.
	 */
    @Override
    public void setGratuityListener(GratuityListener listener) {
        listenerHolder.gratuityListener = listener;
    }

    /**
     * Single target for the receiver's callbacks. Registering again replaces the previous
     * listener.
     */
    private TerminalConnectionListener terminalConnectionListener;
    @Override
    public void registerTerminalConnectionListener(TerminalConnectionListener terminalConnectionListener) {
        this.terminalConnectionListener = terminalConnectionListener;
        //Register for Terminal Connected Status!
        LocalBroadcastManager.getInstance(context).registerReceiver((deviceConnectedMessageReceiver), new IntentFilter("terminalConnectionStatus"));
    }

    @Override
    public void unregisterTerminalConnectionListener() {
        // Stops the broadcasts but keeps the listener reference.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceConnectedMessageReceiver);
    }

    /**
     * Turns status broadcasts into listener callbacks and keeps the eager retry count in step with
     * them.
     */
    private final BroadcastReceiver deviceConnectedMessageReceiver = new BroadcastReceiver() {
        // Latest eager retry round, taken from intents that carry
        // "terminalConnectionEagerRetryCounter". It goes back to 0 on CONNECTED.
        private int eagerRetryCounter = 0;
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // All handling runs in a background task, so listener callbacks arrive on a worker
            // thread rather than the main thread.
            Util.executeTask(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    if (intent != null && "terminalConnectionStatus".equalsIgnoreCase(intent.getAction())) {
                        TerminalConnectionStatus status = (TerminalConnectionStatus) intent.getSerializableExtra("terminalConnectionStatus");
                        if (status != null) {
                            // Intents carrying the eager counter only update that count and
                            // produce no callbacks.
                            if(!intent.hasExtra("terminalConnectionEagerRetryCounter")) {
                                String message = intent.getStringExtra("terminalConnectionMessage");
                                int retryCounter = intent.getIntExtra("terminalConnectionRetryCounter", 0);
                                DeviceInfo deviceInfo = null;
                                try {
                                    // Without a default device no per-status callback runs, but
                                    // onStatusChanged below is still called, with a null device.
                                    deviceInfo = getDefaultDeviceInfo();
                                    if (deviceInfo != null) {
                                        switch (status) {
                                            case CONNECTED:
                                                eagerRetryCounter = 0;
                                                deviceInfo.setConnected(true);
                                                if (terminalConnectionListener != null) {
                                                    terminalConnectionListener.onConnected(deviceInfo);
                                                }
                                                break;
                                            case DISCONNECTED:
                                                if (terminalConnectionListener != null) {
                                                    terminalConnectionListener.onDisconnected(deviceInfo);
                                                }
                                                deviceInfo.setConnected(false);
                                                break;
                                            case CONNECTING:
                                                if (terminalConnectionListener != null) {
                                                    // total retries: eagerRetryCounter times 5 plus retryCounter
                                                    terminalConnectionListener.onConnecting(deviceInfo, eagerRetryCounter * 5 + retryCounter);
                                                }
                                                deviceInfo.setConnected(false);
                                                break;
                                            case CONNECTING_FAILED:
                                                if (terminalConnectionListener != null) {
                                                    terminalConnectionListener.onConnectingFailed(deviceInfo, message);
                                                }
                                                deviceInfo.setConnected(false);
                                                break;
                                            // Any other status only marks the device disconnected.
                                            default:
                                                deviceInfo.setConnected(false);
                                                break;
                                        }
                                    }
                                } catch (NoDefaultDeviceException e) {
                                    Log.i(tag, "No Default Device Found");
                                }
                                // Runs for every status intent without the eager counter, after
                                // the specific callback above.
                                if (terminalConnectionListener != null) {
                                    terminalConnectionListener.onStatusChanged(status, deviceInfo, message);
                                }
                            } else {
                                int intExtra = intent.getIntExtra("terminalConnectionEagerRetryCounter", 0);
                                eagerRetryCounter = intExtra;
                            }
                        }
                    }
                    return null;
                }
            });
        }
    };

    /**
     * Sets the listener to get information on printing the receipts.
     */
    @Override
    public void setPrintReceiptListener(PrintReceiptListener listener) {
        listenerHolder.printReceiptListener = listener;
    }

    /**
     * Sets the referral listener for use during a referral.
     */
    @Override
    public void setReferralListener(ReferralListener listener) {
        listenerHolder.referralListener = listener;
    }

    @Override
    public void setAdditionalDataListener(AdditionalDataListener listener) {
        listenerHolder.additionalDataListener = listener;
    }


    @Override
    public List<Payment> getPayments() {
        // Reads every stored payment straight from the DAO.
        return InitiatedTransactionDAO.getInstance().retrieveAllPayments();
    }

    @Override
    public Payment getPaymentByTenderReference(String tenderReference) {
        return InitiatedTransactionDAO.getInstance().retrievePaymentByTenderReference(tenderReference);
    }

    @Override
    public List<String> getCurrencies() throws AppNotRegisteredException {

        // The currency codes are the keys of the "currencies" preferences, and their values are
        // ignored. No ordering is applied to the result.
        final SharedPreferences curprefs = this.context.getSharedPreferences("currencies", 0);

        List<String> result = new ArrayList<String>();

        Map<String, ?> curs = curprefs.getAll();

        for (String currency : curs.keySet()) {
            result.add(currency);
        }
        return result;

    }

    @Override
    public void scanKnownBtDevices(BtScanListener scanListener) throws AppNotRegisteredException {
    }

    @Override
    public void scanAvailableBtDevices(BtScanListener scanListener) {
        // Each call creates a new scanner for the stored context.
        BtScanner scanner = new BtScanner(context);
        scanner.scanAvailableBtDevices(scanListener);
    }

    @Override
    public void stopScanBtDevices() {
        BtScanner scanner = new BtScanner(context);
        scanner.stopScanBtDevices();
    }


    @Override
    public String getOffline() {
        // Builds a plain-text status report of six sections: pending reversals, transactions,
        // batches, terminal updates, config updates and log counts. They appear in that order,
        // separated by blank lines.
        final StringBuffer resultreversed = new StringBuffer();
        resultreversed.append("TRANSACTIONS to be reversed: \n");
        final StringBuffer resulttransactions = new StringBuffer();
        resulttransactions.append("TRANSACTIONS: \n");
        final StringBuffer resultbatches = new StringBuffer();
        resultbatches.append("BATCHES: \n");
        final StringBuffer resultupdates = new StringBuffer();
        resultupdates.append("UPDATES: \n");
        final StringBuffer resultconfigupdates = new StringBuffer();
        resultconfigupdates.append("CONFIG UPDATES: \n");
        final StringBuffer resultlogentries = new StringBuffer();
        resultlogentries.append("LOG ENTRIES: \n");

        // Payments in technical-reversal states give lines like "T:<tender reference> A:<amount>".
        List<Payment> reversedTransactions = InitiatedTransactionDAO.getInstance().retrievePaymentsByProcessingStates(Util.getTechnicalReversalStates(), false);
        if(reversedTransactions != null && reversedTransactions.size() > 0) {
            for(Payment tx : reversedTransactions) {
                resultreversed.append("T:").append(tx.getTenderReference()).append(" A:").append(tx.getAmount()).append("\n");
            }
        } else {
            resultreversed.append("no transactions to be reversed\n");
        }


        List<TransactionItem> transactions = SyncActionDAO.getInstance().retrieveAllTransactions();
        if(transactions != null && transactions.size() > 0) {
            for (TransactionItem tx : transactions) {
                resulttransactions.append("S:").append(tx.getTerminalId()).append(" B:").append(tx.getBatchId()).append(" T:").append(tx.getTransactionId()).append("\n");
            }
        } else {
            resulttransactions.append("no transactions\n");
        }

        List<BatchSync> batches = SyncActionDAO.getInstance().retrieveAllBatches();
        if(batches != null && batches.size() > 0) {
            for (BatchSync batch : batches) {
                resultbatches.append("S:").append(batch.getTerminalId()).append(" B:").append(batch.getBatchId()).append("\n");
            }
        } else {
            resultbatches.append("no batches\n");
        }

        List<TerminalUpdateItem> updateItems = SyncActionDAO.getInstance().retrieveAllTerminalUpdateItems();
        if(updateItems != null && updateItems.size() > 0) {
            for (TerminalUpdateItem item : updateItems) {
                resultupdates.append("U:").append(item.getTerminalId()).append("\n");
            }
        } else {
            resultupdates.append("no updates\n");
        }

        List<ExistingGenericConfigItem> existingGenericConfigItems = SyncActionDAO.getInstance().retrieveExistingGenericConfigItems();
        if(existingGenericConfigItems != null && existingGenericConfigItems.size() > 0) {
            for (ExistingGenericConfigItem existingGenericConfigItem : existingGenericConfigItems) {
                resultconfigupdates.append("B:").append(existingGenericConfigItem.getBrandModel()).append(" V:").append(existingGenericConfigItem.getVersion()).append("\n");
            }
        } else {
            resultconfigupdates.append("no config updates\n");
        }

         // Only the number of transaction and diagnose log events is shown, not their contents. A
         // null list leaves its line out.
         List<LogEvent> transactionLogEvents = LogDAO.getInstance().retrieveLogEvents(LogEvent.LogType.TRANSACTION.name());
        if(transactionLogEvents != null) {
            resultlogentries.append("T:").append(transactionLogEvents.size()).append("\n");
        }

        List<LogEvent> diagnoseLogEvents = LogDAO.getInstance().retrieveLogEvents(LogEvent.LogType.DIAGNOSE.name());
        if(diagnoseLogEvents != null) {
            resultlogentries.append("D:").append(diagnoseLogEvents.size()).append("\n");
        }

        return new StringBuffer(resultreversed).append("\n\n").append(resulttransactions).append("\n\n").append(resultbatches).append("\n\n").append(resultupdates).append("\n\n").append(resultconfigupdates).append("\n\n").append(resultlogentries).toString();
    }

    @Override
    public boolean needsToSyncDevice() {
        // Returns true while connected. When disconnected it returns true only if the default
        // device has a pending update item with sync data, and false when there is no such item or
        // no default device.
        boolean result = true;
        if (!isConnected()) {
            try {
                DeviceInfo deviceInfo = getDefaultDeviceInfo();
                TerminalUpdateItem terminalUpdateItem = SyncActionDAO.getInstance().retrieveTerminalUpdateItem(deviceInfo.getDeviceId());
                if (terminalUpdateItem != null && terminalUpdateItem.getSyncToTerminalData() != null) {
                    return result;
                }
            } catch (NoDefaultDeviceException e) {
                Log.i(tag, "No Default Device Found");
            }
            result = false;
        }
        return result;
    }

    @Override
    public String getVersion() {
        // Fixed library version string, also written in the header of getLogs.
        return "1.19.4";
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public void checkConfigUpdateAvailable() {
        // Schedules a config-update check 15000 ms from now with a wake-up alarm. Request code 0
        // and FLAG_UPDATE_CURRENT reuse one PendingIntent, so a new call replaces the earlier
        // alarm and its extras.
        long nextUpdateTimeMillis = System.currentTimeMillis() + 15000L;
        Intent intent = new Intent(context, TerminalConfigUpdateIntentService.class);
        intent.putExtra("checkConfigUpdateAvailable", true);
        intent.putExtra("currentTerminalId", new DevicePreferences(context).getTerminalId());
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
        }
    }

    @Override
    public boolean isDiscovering() {
        return BtConnection.isDiscovering();
    }


    @Override
    public void setServerMode(ServerMode mode) {
        // The cached mode changes first and is then saved by enum name, which getServerMode reads
        // back through getServerModeByName.
        servermode = mode;
        final SharedPreferences prefs = context.getSharedPreferences("wizard", 0);
        if (prefs != null) {
            prefs.edit().putString("servermode", mode.name()).commit();
        }
    }

    @Override
    public boolean isCancelTransactionRequested() {
        return cancelTx.get();
    }

    @Override
    public String getLogs(LogEvent.LogType logType) {
        // A null log type gives null rather than an empty report.
        if(logType == null){
            return null;
        }

        // First line names the library version and the phone's model, OS release and build.
        final StringBuffer dataBuffer = new StringBuffer(String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]", getVersion(), android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, android.os.Build.DISPLAY)).append("\n");

        final List<LogEvent> logEvents = LogDAO.getInstance().retrieveLogEvents(logType.name());
        if(logEvents != null && logEvents.size() > 0){
            // Each entry is printed as "MM-dd HH:mm:ss.SSS  tag  data" in the default locale. The
            // year is left out.
            final DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
            for(LogEvent logEvent : logEvents){
                dataBuffer.append(dateFormat.format(new Date(logEvent.getTimeStamp())))
                        .append("  ").append(logEvent.getTag()).append("  ")
                        .append(logEvent.getData()).append("\n");
            }
        }
        return dataBuffer.toString();
    }

    @Override
    public void syncLogs() {
        // Transaction logs and diagnose logs sync as two separate tasks, with no order between
        // them.
        Util.executeTask(new LogSyncTask(context));
        Util.executeTask(new DiagnoseSyncTask(context));
    }

    @Override
    public String getMerchantAccountCode() {
         // The merchant account code is read from the stored URL username preference.
         return new Preferences(this.context).getUrlUsername();
    }

    @Override
    public void addStaffMember(StaffMember member) throws SQLiteConstraintException {
        Log.i(tag, "Add member " + member.getName());
        // Constraint errors from the store reach the caller unchanged. The "added" line is logged
        // only after a successful store.
        try {
            StaffManagementDAO.getInstance().storeStaffMember(member);
            Log.i(tag, "Member " + member.getName() + " added");
        } catch (SQLiteConstraintException e) {
            throw e;
        }
    }

    @Override
    public List<StaffMember> retrieveStaffMembers() {
        return StaffManagementDAO.getInstance().retrieveMembers();
    }

    @Override
    public void removeStaffMember(long pin, String name) {
        // The pin and name together select the member to remove.
        StaffManagementDAO.getInstance().removeStaffMember(pin, name);
    }

    @Override
    public void updateStaffMember(StaffMember member, long pin, String name) {
        StaffManagementDAO.getInstance().updateMember(member, pin, name);
        Log.i(tag, "Member " + member.getName() + " updated");
    }

    @Override
    public StaffMember retrieveStaffMember(long pin, String name)
            throws StaffMemberNotFoundException {
        try {
            return StaffManagementDAO.getInstance().retrieveStaffMember(pin, name);
        } catch (StaffMemberNotFoundException e) {
            throw e;
        }
    }

    @Override
    public StaffMember retrieveAdmin() {
        return StaffManagementDAO.getInstance().retrieveAdmin();
    }

    @Override
    public void printPspReference(boolean isPrintPspReference) {
        Preferences preferences = new Preferences(context);
        preferences.setPrintPspReference(isPrintPspReference);
    }

    @Override
    public void triggerTerminalUpdate() {
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Passes the cached defaultDeviceInfo field as it stands, without loading it from
                // preferences.
                RunIdentifyPaymentDevice.run(defaultDeviceInfo, context, false, true, true);
                return null;
            }
        });
    }

    @Override
    public List<Transaction> getLastTransactions() throws Exception {
        // Uses the stored merchant account and the default device, and throws
        // NoDefaultDeviceException when no default device is set.
        return RunGetLastTransactions.run(context, new Preferences(context).getMerchantAccount(), getDefaultDeviceInfo());
    }

    @Override
    public List<Transaction> getLastTransactions(int maxTransactions) throws Exception {
        return RunGetLastTransactions.run(context, new Preferences(context).getMerchantAccount(), getDefaultDeviceInfo(), maxTransactions);
    }

    @Override
    public TransactionDetails getTransactionDetails(String tenderReference) throws Exception {
        // Same lookup, narrowed to one tender reference, giving that transaction's details.
        return com.adyen.adyenpos.transactionapi.emv.processing.RunGetLastTransactions.run(context, new Preferences(context).getMerchantAccount(), getDefaultDeviceInfo(), tenderReference);
    }

    private boolean isTimeToCheckConnection() {
        // The comparison is strict, so a gap of exactly 2000 ms does not start a new check.
        return System.currentTimeMillis() - lastConnectionCheckTimestamp > CONNECTION_CHECK_PERIOD_MILLISECONDS;
    }
}
