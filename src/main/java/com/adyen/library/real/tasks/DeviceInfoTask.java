/*
 * Connects a payment device, identifies it with the backend and, on success, stores it as a known
 * device and makes it the library's default. doInBackground publishes a PREPARING step and then an
 * IDENTIFY step. It stops with an error pair at the first stage that fails; otherwise it fills the
 * deviceData field from the identify response. onProgressUpdate and onPostExecute forward the
 * steps and the result to the AddDeviceListener on the main thread. They pass deviceData along,
 * which stays null when identification did not succeed.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.R;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

import java.io.IOException;

/**
 * Background task for connecting the device and retrieve device information.
 */
public class DeviceInfoTask extends AsyncTask <TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String>> {

    private static final String tag = "adyen-lib-" + DeviceInfoTask.class.getSimpleName();

    private AdyenLibraryInterface lib;
    private Context context;
    private AddDeviceListener addDeviceListener;
    private DeviceData deviceData;
    /**
     * Updated in place with connection, battery, update and configuration details before it is set
     * as the default device.
     */
    private DeviceInfo deviceInfo;
    private boolean installUpdateWhenAvailable;
    /**
     * All three flags are passed to the identify call, and synchroniseNow is also passed,
     * inverted, to connectDevice.
     */
    private boolean synchroniseNow;
    private boolean forceAuth;

    public DeviceInfoTask(Context context, AddDeviceListener addDeviceListener, AdyenLibraryInterface lib, DeviceInfo deviceInfo, boolean synchroniseNow, boolean installUpdateWhenAvailable, boolean forceAuth) {
        this.deviceInfo = deviceInfo;
        this.context = context;
        this.addDeviceListener = addDeviceListener;
        this.lib = lib;
        this.installUpdateWhenAvailable = installUpdateWhenAvailable;
        this.synchroniseNow = synchroniseNow;
        this.forceAuth = forceAuth;
    }

    @Override
    protected Pair<AddDeviceListener.CompletedStatus, String> doInBackground(TransactionData... params) {

        LogDiagnose.d(tag, "Device info task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        // notify progress listener of our next step: connecting the device
        publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.PREPARING, context.getString(R.string.transaction_state_device_connect)));

        // connect the device
        try {
            // An IOException while connecting ends the task with ERROR and the Bluetooth error
            // text, before any identify attempt.
            lib.connectDevice(deviceInfo, !synchroniseNow, false);
        } catch (IOException e) {
            return new Pair<>(AddDeviceListener.CompletedStatus.ERROR, context.getString(R.string.transaction_state_error_bluetooth));
        }

        // notify progress listener of our next step: identifying the device
        publishProgress(new Pair<>(AddDeviceListener.ProcessStatus.IDENTIFY, context.getString(R.string.transaction_state_device_identify)));

        // additional check to retrieve the identify result, if any error then WE STOP
        IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse =
                RunIdentifyPaymentDevice.run(deviceInfo, context, synchroniseNow, installUpdateWhenAvailable, forceAuth);

        // The checks run in order: a null response, then a SOAP error, then a status other than
        // IdentityProvided, then IdentityProvided without any allowed merchant accounts. A null
        // status passes every check and continues as a success.
        if (identifyPaymentDeviceResponse==null) {
            // technical error during the identify (https connection error etc)
            Log.i(tag, "identifyPaymentDeviceResponse = null");
            return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, context.getString(R.string.transaction_state_error_identify));
        } else if (identifyPaymentDeviceResponse.soaperror!=null) {
            // a SOAP error from the transport ends up here as well
            return new Pair<>(AddDeviceListener.CompletedStatus.ERROR, identifyPaymentDeviceResponse.soaperror);
        } else if (identifyPaymentDeviceResponse.getStatus()!=null &&
                identifyPaymentDeviceResponse.getStatus()!= com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided) {
            // device identify was unsuccessful (not authorized etc)
            Log.i(tag, "status returned by the identify payment device request was " + identifyPaymentDeviceResponse.getStatus().name());
            return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, identifyPaymentDeviceResponse.getErrorMessage());
        } else if (identifyPaymentDeviceResponse.getStatus()!=null &&
                identifyPaymentDeviceResponse.getStatus()== com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided &&
                identifyPaymentDeviceResponse.getDeviceAllowedMerchantAccounts() == null) {
            // device identify was not successful because device is not authorized to make transaction with any merchantAccount
            return new Pair<>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, "Not Authorized");
        } else {
            Log.i(tag, "identify payment device established");
        }

        // copy some of the device data:
        deviceData = new DeviceData();
        deviceData.setTerminalUpgradeBytesReceived(identifyPaymentDeviceResponse.getUpgradeBytesReceived());
        deviceData.setSupportedCurrencies(identifyPaymentDeviceResponse.getCurrencies());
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
        if (lib != null) {
            // Asks the library to check for a configuration update once the device has been
            // identified.
            lib.checkConfigUpdateAvailable();
        }
        // store the device and make it the default device
        try {
            // The device is stored with the terminal type from the response before its runtime
            // fields are set.
            KnownDevicesDAO.getInstance().storeDevice(deviceInfo, deviceData.getTerminalBrandModel());
            deviceInfo.setConnected(true);
            deviceInfo.setBatteryPercentage(identifyPaymentDeviceResponse.getBatteryPercentage());
            deviceInfo.setUpdateAvailable(identifyPaymentDeviceResponse.isUpdateAvailable());
            deviceInfo.setConfigurationVersion(identifyPaymentDeviceResponse.getConfigurationVersion());
            lib.setDefaultDeviceInfo(deviceInfo);
        } catch (UnknownDeviceIdException udie) {
            // The exception is only logged; the task still returns OK.
            LogDiagnose.e(tag, "Should not have gotten here", udie, true);
        }
        return new Pair<>(AddDeviceListener.CompletedStatus.OK, null);
    }

    @Override
    protected void onPostExecute(Pair<AddDeviceListener.CompletedStatus, String> result) {
        LogDiagnose.d(tag, "Device info task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
        LogDiagnose.d(tag, String.format("addDeviceListener.onAddDeviceComplete: %s, %s, %s", result.first, result.second, deviceData), true);
        // For OK, the null message is replaced by a fixed success text; every other status passes
        // its own message through unchanged.
        switch (result.first) {
            case OK:
                if (addDeviceListener!=null) {
                    addDeviceListener.onAddDeviceComplete(AddDeviceListener.CompletedStatus.OK, "Completed successfully", deviceData);
                }
                break;
            default:
                // notify the main activity of the callback
                if (addDeviceListener != null) {
                    addDeviceListener.onAddDeviceComplete(result.first, result.second, deviceData);
                }
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Pair<AddDeviceListener.ProcessStatus, String>... progress) {
        if (addDeviceListener != null) {
            // Each publishProgress call carries a single pair, so only the first element is read.
            addDeviceListener.onProgress(progress[0].first, progress[0].second);
        }
    }
}
