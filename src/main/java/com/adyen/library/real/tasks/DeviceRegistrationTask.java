/*
 * Runs the onboarding of a payment terminal on a background thread as a fixed chain of steps. The
 * chain is: network and PSP reachability checks, connecting to the device, identifying it,
 * registering it with the merchant account, an account-side sync, a device sync after which the
 * terminal restarts, and a loop that waits for it to answer again. Each step publishes a
 * ProcessStatus with a localized message, which onProgressUpdate forwards to the
 * AddDeviceListener. The first failing step returns its CompletedStatus and message at once, so
 * later steps never run. The identify step fills deviceData, which onPostExecute hands to the
 * listener with the result, and only a verified device is stored and made the library's default.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRegisterDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncAction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.R;
import com.adyen.library.ServerMode;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.IOException;

/**
 * Registers a POS device with an Adyen account. Information about the device is stored in 'deviceData'.
 */
public class DeviceRegistrationTask extends AsyncTask<TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String>> {

	private static final String tag = "adyen-lib-" + DeviceRegistrationTask.class.getSimpleName();

	// interface with the app
	private AddDeviceListener addDeviceListener;

	// holds results to send back to the app
	private DeviceData deviceData;

	// interface with the library
	private AdyenLibraryInterface lib;

	/**
	 * Used for localized status strings, connectivity checks and as the argument every Run* step
	 * receives.
	 */
	private Context context;

	/**
	 * Terminal being onboarded; its registered flag is cleared at the start and set, along with
	 * connected, only after the verify step succeeds.
	 */
	private DeviceInfo deviceInfo;

	/**
	 * Only stores its collaborators; no work starts until the task is executed.
	 */
	public DeviceRegistrationTask(Context context, AddDeviceListener addDeviceListener, AdyenLibraryInterface lib, DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.context = context;
		this.addDeviceListener = addDeviceListener;
		this.lib = lib;
	}

	/**
	 * Returns the outcome as a CompletedStatus with a message; for SOAP errors the message is the
	 * raw soaperror text rather than a localized string.
	 */
	@Override
	protected Pair<AddDeviceListener.CompletedStatus, String> doInBackground(TransactionData... params) {
		LogDiagnose.d(tag, "Device registration task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);
		// PREPARING is published before any check, so the listener gets feedback even when the
		// task fails on the first test.
		publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.PREPARING, context.getString(R.string.transaction_state_device_registration_preparing)));

		// check if there was a network connection
		if (!UrlPostClient.isOnLine(context)) {
			// Connectivity is tested before PSP reachability, so an offline device reports
			// ERROR_NONETWORK rather than ERROR_NOROUTE.
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_NONETWORK, context.getString(R.string.transaction_state_device_registration_error_nonetwork));
		}

		// check whether the PSP is reachable
		if (!UrlPostClient.isReachable(Constants.getPspRegisterUrl(), false)) {
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_NOROUTE, context.getString(R.string.transaction_state_device_registration_error_noroute));
		}

		if(deviceInfo != null) {
			// Cleared here so a device that fails partway through is not left flagged as
			// registered by an earlier run.
			deviceInfo.setRegistered(false);
		}

		// connect to the POS device using the technology specific connector
		try {
			// An IOException from the connector is reported as a plain ERROR with the bluetooth
			// error string.
			lib.connectDevice(deviceInfo, true, true);
		} catch (IOException e) {
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR, context.getString(R.string.transaction_state_error_bluetooth));
		}

		//
		// step IDENTIFY: identify device
		//

		// this step checks on the status of the POS and requests additional info about it
		publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.IDENTIFY, context.getString(R.string.transaction_state_device_registration_identify)));
		IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse = RunIdentifyPaymentDevice.run(deviceInfo, context, false);
		// Three failure cases: no response gives ERROR_IDENTIFY with a generic message, a SOAP
		// error gives ERROR with its text, and any status other than IdentityProvided gives
		// ERROR_IDENTIFY with the terminal's own error message.
		if (identifyPaymentDeviceResponse == null) {
			LogDiagnose.i(tag, "identifyPaymentDeviceResponse = null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, context.getString(R.string.transaction_state_device_registration_error_identify));
		} else if (identifyPaymentDeviceResponse.soaperror != null) {
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR, identifyPaymentDeviceResponse.soaperror);
		} else if (com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != identifyPaymentDeviceResponse.getStatus()) {
			LogDiagnose.i(tag, "status returned by the identify payment device request was " + identifyPaymentDeviceResponse.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, identifyPaymentDeviceResponse.getErrorMessage());
		} else {
			// check that the server modes of the terminal and the library match
			if ((com.adyen.posregister.IdentifyPaymentDeviceResponse.ServerMode.LIVE_TERMINAL == identifyPaymentDeviceResponse.getTerminalServerMode() && lib.getServerMode() != ServerMode.LIVE) ||
					(com.adyen.posregister.IdentifyPaymentDeviceResponse.ServerMode.DEV_OR_TEST_TERMINAL == identifyPaymentDeviceResponse.getTerminalServerMode() && lib.getServerMode() == ServerMode.LIVE)) {
				LogDiagnose.i(tag, "The server modes of the terminal and library conflict. Terminal: " + identifyPaymentDeviceResponse.getTerminalServerMode() + ", Library: " + lib.getServerMode(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
				return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_CONFLICTING_SERVER_MODE, context.getString(R.string.transaction_state_device_registration_error_conflicting_server_mode));
			}

			// deviceData is created only here, so when the task fails before this point
			// onPostExecute passes a null deviceData to the listener.
			deviceData = new DeviceData();
			deviceData.setTerminalId(identifyPaymentDeviceResponse.getTerminalId());
			deviceData.setTerminalApiVersion(identifyPaymentDeviceResponse.getTerminalApiVersion());
			deviceData.setTerminalBrandModel(identifyPaymentDeviceResponse.getTerminalType());
			deviceData.setTerminalBrand(identifyPaymentDeviceResponse.getTerminalBrand());
			deviceData.setTerminalConfiguredName(identifyPaymentDeviceResponse.getTerminalConfiguredName());
			deviceData.setTerminalMacAddress(identifyPaymentDeviceResponse.getTerminalMacAddress());
			deviceData.setTerminalSerialNumber(identifyPaymentDeviceResponse.getTerminalSerialNumber());
			deviceData.setTerminalApiVersionUpgrade(identifyPaymentDeviceResponse.getTerminalApiVersionUpgrade());
			deviceData.setTerminalUpgradeBytesReceived(identifyPaymentDeviceResponse.getUpgradeBytesReceived());
			deviceData.setTerminalUpgradeLastReceivedInstallOrder(identifyPaymentDeviceResponse.getUpgradeLastReceivedInstallOrder());
			deviceData.setTerminalOsVersion(identifyPaymentDeviceResponse.getTerminalOsVersion());
			deviceData.setTerminalHardwareVersion(identifyPaymentDeviceResponse.getTerminalHardwareVersion());
			deviceData.setSupportedCurrencies(identifyPaymentDeviceResponse.getCurrencies());
			deviceData.setUnconfirmedBatches(identifyPaymentDeviceResponse.getUnconfirmedBatches());
			deviceData.setTerminalMerchantAccounts(identifyPaymentDeviceResponse.getDeviceAllowedMerchantAccounts());
		}

		//
		// step REGISTERDEVICE: register device with Adyen account
		//

		publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.REGISTER, context.getString(R.string.transaction_state_device_registration_register)));
		RegisterDeviceResponse registerDeviceResponse = RunRegisterDevice.run(context, deviceInfo);
		if (registerDeviceResponse == null) {
			LogDiagnose.i(tag, "registerDeviceResponse = null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_REGISTER, context.getString(R.string.transaction_state_device_registration_error_register));
		} else if (!Text.isEmptyOrNull(registerDeviceResponse.soaperror)) {
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR, registerDeviceResponse.soaperror);
		} else if (com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.AlreadyRegistered != registerDeviceResponse.getRegisterDeviceStatus() && com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Registered != registerDeviceResponse.getRegisterDeviceStatus()) {
			LogDiagnose.i(tag, "status returned by the register device request was " + registerDeviceResponse.getRegisterDeviceStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_REGISTER, context.getString(R.string.transaction_state_device_registration_error_register));
		}

		//
		// step SYNCACTION: sync device with Adyen account
		//

		publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.SYNCACTION, context.getString(R.string.transaction_state_device_registration_sync_adyen)));
		// Uses the terminal id held in DevicePreferences, not the one just read into deviceData.
		SyncActionResponse syncActionResponse = RunSyncAction.run(context, new DevicePreferences(context).getTerminalId());
		// Fails when there is no response or when the response carries a non-empty error message.
		if (syncActionResponse == null || !Text.isEmptyOrNull(syncActionResponse.getErrorMessage())) {
			LogDiagnose.i(tag, "syncActionResponse has error code or is null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_SYNCACTION, context.getString(R.string.transaction_state_device_registration_error_syncaction));
		}

		//
		// step SYNCDEVICE: synchronise the device, after which it restarts
		//

		publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.SYNCDEVICE, context.getString(R.string.transaction_state_device_registration_sync_device)));
		SyncDeviceResponse syncDeviceResponse = RunSyncDevice.run(deviceInfo, context);
		// Only a Successful synchronise status lets the task go on to verification.
		if (syncDeviceResponse == null || SynchroniseResponse.SynchroniseStatus.Successful != syncDeviceResponse.getStatus()) {
			LogDiagnose.i(tag, "syncActionResponse status null or not successful", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_SYNCDEVICE, context.getString(R.string.transaction_state_device_registration_error_syncdevice));
		}

		//
		// step VERIFY: Verify everything is setup correctly
		//

		publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.VERIFY, context.getString(R.string.transaction_state_device_registration_verify)));
		// Polls up to n = 10 times and sleeps 10000 ms after each attempt that does not find the
		// device, giving the restarting terminal roughly 100 seconds.
		int i = 0;
		int n = 10;
		// Reset so that the checks after the loop judge only the last verify response, not the
		// earlier identify result.
		identifyPaymentDeviceResponse = null;
		boolean devicefound = false;
		// i++ < n lets i go from 0 to 9 inside the loop, which gives exactly 10 attempts.
		while (i++ < n) {
			try {
				// A caught exception is logged and the loop moves on to the next attempt without
				// sleeping.
				identifyPaymentDeviceResponse = RunIdentifyPaymentDevice.run(deviceInfo, context, false, false, true);
				if (null != identifyPaymentDeviceResponse && com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided == identifyPaymentDeviceResponse.getStatus()) {
					LogDiagnose.i(tag, "device has succesfully restarted and has been found status returned by the identify payment device request was " + identifyPaymentDeviceResponse.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
					devicefound = true;
					break;
				} else {
					Thread.sleep(10000);
				}
			} catch (Throwable e) {
				LogDiagnose.e(tag, "error while searching for device ", e, true);
			}
			// Reached after every attempt that did not break out of the loop.
			LogDiagnose.i(tag, "device has not yet been restarted", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
		}

		// The outcome comes from the last response; for example, if all 10 attempts throw, the
		// response stays null and the task ends with ERROR_VERIFY.
		if (identifyPaymentDeviceResponse == null) {
			LogDiagnose.i(tag, "identifyPaymentDeviceResponse2 = null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_VERIFY, context.getString(R.string.transaction_state_device_registration_error_identify));
		} else if (identifyPaymentDeviceResponse.soaperror != null) {
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR, identifyPaymentDeviceResponse.soaperror);
		} else if (com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != identifyPaymentDeviceResponse.getStatus()) {
			LogDiagnose.i(tag, "status returned by the identify payment device request was " + identifyPaymentDeviceResponse.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_VERIFY, identifyPaymentDeviceResponse.getErrorMessage());
		} else if (!devicefound) {
			LogDiagnose.i(tag, "device not found!", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
			return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_VERIFY, context.getString(R.string.transaction_state_device_registration_error_verify));
		}

		// check for configuration updates
		if (lib != null) {
			lib.checkConfigUpdateAvailable();
		}

		// store device
		try {
			// deviceData is non-null here because identify succeeded. If storing throws
			// UnknownDeviceIdException, the exception is only logged, the flags and default device
			// are left unset, and the task still returns OK.
			KnownDevicesDAO.getInstance().storeDevice(deviceInfo, deviceData.getTerminalBrandModel());
			deviceInfo.setRegistered(true);
			deviceInfo.setConnected(true);
			lib.setDefaultDeviceInfo(deviceInfo);
		} catch (UnknownDeviceIdException udie) { // shouldn't happen
			LogDiagnose.e(tag, "Should not have gotten here", udie, true);
		}

		return new Pair<>(AddDeviceListener.CompletedStatus.OK, context.getString(R.string.transaction_state_device_registration_ok));
	}

	/**
	 * Runs on the UI thread. OK is reported with the localized OK string, and every other status
	 * passes through the message produced by doInBackground.
	 */
	protected void onPostExecute(Pair<AddDeviceListener.CompletedStatus, String> result) {

		LogDiagnose.d(tag, "Device registration task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
		LogDiagnose.d(tag, String.format("addDeviceListener.onAddDeviceComplete: %s, %s, %s", result.first, result.second, deviceData), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

		switch (result.first) {
			case OK:
				if (addDeviceListener != null) {
					addDeviceListener.onAddDeviceComplete(AddDeviceListener.CompletedStatus.OK, context.getString(R.string.transaction_state_device_registration_ok), deviceData);
				}
				break;
			default:
				if (addDeviceListener != null) {
					addDeviceListener.onAddDeviceComplete(result.first, result.second, deviceData);
				}
				break;
		}
	}

    /**
     * Forwards only the first pair of each batch; doInBackground always publishes a single pair
     * per call.
     */
    @Override
    protected void onProgressUpdate(Pair<AddDeviceListener.ProcessStatus, String>... progress) {
        if (addDeviceListener != null) {
            addDeviceListener.onProgress(progress[0].first, progress[0].second);
        }
    }
}
