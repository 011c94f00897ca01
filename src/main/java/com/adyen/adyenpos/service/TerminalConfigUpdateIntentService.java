/*
 * Runs a background job that reschedules itself and pushes generic configuration items to the
 * payment device, one install order at a time. Each intent starts an AsyncTask. When the library
 * exists and is idle, the task either searches for an upgrade (checkConfigUpdateAvailable) or
 * sends the next item for the version in the extras. It then re-arms itself through
 * scheduleNextUpdate. Progress is shared between runs through DevicePreferences: the last sent and
 * last received install orders, the received bytes and a failure count. A search that finds an
 * upgrade starts the send chain, and the chain ends when no item exists for the next order or when
 * the failure count reaches MAX_FAILURES.
 */
package com.adyen.adyenpos.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceData;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.List;

public class TerminalConfigUpdateIntentService extends IntentService {
    private static final String tag = "adyen-lib-" + TerminalConfigUpdateIntentService.class.getSimpleName();

    /**
     * Intent extra keys, read in onHandleIntent and written back by scheduleNextUpdate, so each
     * rescheduled run sees the same terminal, version and mode.
     */
    public static final String CHECK_CONFIG_UPDATE_AVAILABLE = "checkConfigUpdateAvailable";
    public static final String CURRENT_TERMINAL_ID = "currentTerminalId";
    public static final String VERSION = "version";

    /**
     * A run that finds this many recorded failures resets the count to 0 and does not reschedule,
     * which ends the current chain.
     */
    private static final int MAX_FAILURES = 5;
    /**
     * Baseline version for the upgrade search: a stored item must be higher than this to become a
     * candidate.
     */
    private static final String ADYEN_V1_0P0 = "adyen-v1_0p0";

    public TerminalConfigUpdateIntentService() {
        super("AdyenService");
    }

    /**
     * The intent is captured by the anonymous task, so its extras are read inside doInBackground
     * rather than here.
     */
    protected void onHandleIntent(final Intent intent) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // First of all it should check that no transaction is running
                    AdyenLibraryInterface lib = LibraryReal.getLib();
                    // Mode flag: true means search for an upgrade; false with a non-null version
                    // means send the next item of that version.
                    boolean checkConfigUpdateAvailable = intent.getBooleanExtra(CHECK_CONFIG_UPDATE_AVAILABLE, false);
                    String currentTerminalId = intent.getStringExtra(CURRENT_TERMINAL_ID);
                    String version = intent.getStringExtra(VERSION);
                    // A busy or missing library is retried after 15 seconds, but only when a
                    // terminal id was supplied. Without one, the run ends here.
                    if (lib == null || lib.isTransactionRunning() || lib.isDeviceRegistrationRunning() || lib.isDiscovering()) {
                        // It seems is not possible sending it right now
                        if (currentTerminalId != null) {
                            Log.i(tag, "Silent unable to work because terminal is busy or disconnected");
                            scheduleNextUpdate(currentTerminalId, version, checkConfigUpdateAvailable, 15);
                        }
                    } else {
                        DevicePreferences devicePrefs = new DevicePreferences(TerminalConfigUpdateIntentService.this);
                        Log.i(tag, "Silent process woke up");
                        try {
                            DeviceData dd = devicePrefs.getDeviceData();
                            // The run only acts for the terminal stored in DeviceData (compared
                            // ignoring case). An intent for a different terminal ends silently
                            // without rescheduling.
                            if (currentTerminalId != null && currentTerminalId.equalsIgnoreCase(dd.getTerminalId())) {
                                int lastReceivedInstallOrder = devicePrefs.getUpgradeLastReceivedInstallOrder();
                                int lastSentInstallOrder = devicePrefs.getUpgradeLastSentInstallOrder();
                                int silentProcessFailureCount = devicePrefs.getSilentProcessFailureCount();
                                // Below the limit, the run does its work; at or above it, the else
                                // branch resets the counter and stops.
                                if (silentProcessFailureCount < MAX_FAILURES) {
                                    int installOrder;
                                    // Exactly one of three paths is taken: search, send the next
                                    // item, or (flag false and version null) only log that a chain
                                    // is already running.
                                    if (checkConfigUpdateAvailable) {
                                        checkConfigUpdateAvailable(dd);
                                    } else if (version != null) {
                                        // The next install order follows the last sent order
                                        // first, then the last received order, else starts at 1.
                                        // For example, sent 3 gives 4; sent 0 and received 2 gives
                                        // 3; both 0 gives 1.
                                        if (lastSentInstallOrder != 0) {
                                            installOrder = lastSentInstallOrder + 1;
                                            Log.i(tag, String.format("Last successfull install order: %s, brand:%s, version:%s", lastSentInstallOrder, dd.getTerminalBrand(), version));
                                        } else if (lastReceivedInstallOrder != 0) {
                                            installOrder = lastReceivedInstallOrder + 1;
                                            Log.i(tag, String.format("Last successfull install order: %s, brand:%s, version:%s", lastReceivedInstallOrder, dd.getTerminalBrand(), version));
                                        } else {
                                            installOrder = 1;
                                            LogDiagnose.i(tag, String.format("It seems this is the fist Generic config update to send to device. Install order: %s, brand:%s, version:%s", installOrder, dd.getTerminalBrand(), version), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                        }
                                        // Brand and model are concatenated with no separator, and
                                        // retrieveGenericConfig takes the install order as a
                                        // string.
                                        String brandModel = String.format("%s%s", dd.getTerminalBrand(), dd.getTerminalBrandModel());
                                        GenericConfigData genericConfigData = SyncActionDAO.getInstance().retrieveGenericConfig(brandModel, version, Integer.toString(installOrder));
                                        if (genericConfigData != null) {
                                            try {
                                                Log.i(tag, String.format("Generic config update found to send to device install order: %s, brand:%s, version:%s", genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion()));
                                                // The item is sent to the library's default device,
                                                // so the terminal-id check above does not choose
                                                // which device is used.
                                                SyncDeviceResponse syncDeviceResponse = RunSyncDevice.run(lib.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, genericConfigData);
                                                // Only a non-null response with status Successful
                                                // counts as delivered. A null response falls to the
                                                // failure branch and only increments the failure
                                                // count.
                                                if (syncDeviceResponse != null && syncDeviceResponse.getStatus() == SynchroniseResponse.SynchroniseStatus.Successful) {
                                                    LogDiagnose.i(tag, String.format("Generic config update succesfully sent to device install order: %s, brand:%s, version:%s", genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion()), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);

                                                    // Recording the sent order and zeroing the received
                                                    // order makes the next run compute sent + 1. For
                                                    // example, after order 4 succeeds, the next run asks
                                                    // for order 5.
                                                    devicePrefs.setUpgradeLastSentInstallOrder(installOrder);
                                                    devicePrefs.setSilentProcessFailureCount(0);
                                                    devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                                                    devicePrefs.setUpgradeBytesReceived(0);

                                                    // Success chains the next item after one second,
                                                    // with the mode flag false so the same version keeps
                                                    // being sent.
                                                    scheduleNextUpdate(currentTerminalId, version, false, 1);
                                                } else {
                                                    // The two recovery cases match the device error
                                                    // message exactly, ignoring case. Any other message
                                                    // skips both and only counts as a failure.
                                                    if (syncDeviceResponse != null && "No connection available".equalsIgnoreCase(syncDeviceResponse.getErrorMessage())) {
                                                        // once a success connection will happen
                                                        // the process will start from scratch
                                                        // so we can revert the counters
                                                        try {
                                                            lib.connectDevice();
                                                            devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                                                            RunIdentifyPaymentDevice.run(lib.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, true);
                                                        } catch (IOException ee) {
                                                            LogDiagnose.e(tag, "", ee, true);
                                                        }
                                                    } else if (syncDeviceResponse != null && "Validation of the TerminalConfigUpdate failed.".equalsIgnoreCase(syncDeviceResponse.getErrorMessage())) {
                                                        // the device rejected the update, so reset
                                                        // the upgrade related fields
                                                        devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                                                        // After a rejected update the device is identified
                                                        // again, and the sent order and failure count are
                                                        // cleared. The increment below then leaves the count
                                                        // at 1.
                                                        RunIdentifyPaymentDevice.run(lib.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, true);
                                                        cleanSilentProcessVariables(devicePrefs);
                                                    }
                                                    // in case of failure sending we should keep trace that somthing wet wrong
                                                    // in order to try again other updates
                                                    devicePrefs.setSilentProcessFailureCount(devicePrefs.getSilentProcessFailureCount() + 1);

                                                    // The message reads the count again so it shows the
                                                    // value just stored. The response's debug text is
                                                    // only included when there was a response.
                                                    LogDiagnose.i(tag, String.format("Generic config update FAILED[%s] to sent to device install order: %s, brand:%s, version:%s \n %s", devicePrefs.getSilentProcessFailureCount(), genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion(), syncDeviceResponse != null ? syncDeviceResponse.debug() : null), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                                    // in case of failure sending we need to wait some more time in order to retry
                                                    // as soon as possible but we also need to improve the chances that sending is successful
                                                    scheduleNextUpdate(currentTerminalId, version, false, 15);
                                                }
                                            } catch (Exception e) {
                                                // in case of failure sending we should keep trace that somthing wet wrong
                                                // in order to try again other updates
                                                devicePrefs.setSilentProcessFailureCount(devicePrefs.getSilentProcessFailureCount() + 1);

                                                // A thrown exception while sending is handled like a
                                                // failed response: one more failure, logged, and a
                                                // retry after 15 seconds.
                                                LogDiagnose.i(tag, String.format("Generic config update FAILED[%s] to sent to device install order: %s, brand:%s, version:%s \n Exception:%s", devicePrefs.getSilentProcessFailureCount(), genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion(), e.getMessage()), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                                // in case of failure sending we need to wait some more time in order to retry
                                                scheduleNextUpdate(currentTerminalId, version, false, 15);
                                            }
                                        } else {
                                            // No item for this install order ends the chain. Sent
                                            // order and failure count are cleared and nothing is
                                            // rescheduled.
                                            cleanSilentProcessVariables(devicePrefs);
                                            LogDiagnose.i(tag, String.format("No Generic config update found to send to device, install order:%s", installOrder), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PUSHED_TO_DEVICE, true);
                                            Log.i(tag, "Silent process probably finished!!");
                                        }
                                    } else {
                                        // Reached when neither the check flag nor a version was
                                        // supplied, so there is nothing to do and no reschedule.
                                        Log.i(tag, "It seems we already have Silent process running ... no need to started again");
                                    }
                                } else {
                                    // Clearing the counter here means the next intent that arrives
                                    // gets a fresh budget of MAX_FAILURES attempts.
                                    Log.i(tag, "Silent process max failures reached ... going sleep");
                                    devicePrefs.setSilentProcessFailureCount(0);
                                }
                            }
                        } catch (Exception e) {
                            // in case of failure sending we should keep trace that somthing wet wrong
                            // in order to try again other updates
                            devicePrefs.setSilentProcessFailureCount(devicePrefs.getSilentProcessFailureCount() + 1);

                            // Errors outside the sending block add a failure but do not
                            // reschedule, so the chain waits for another intent.
                            Log.i(tag, String.format("Silent process FAILED[%s]", devicePrefs.getSilentProcessFailureCount()));
                            LogDiagnose.e(tag, "", e, true);
                        }
                    }
                    Log.i(tag, "Silent process going sleep");
                } catch (Exception e) {
                    // Last-resort handler: failures while reading the library or extras are only
                    // logged, and no counter changes.
                    LogDiagnose.e(tag, "", e, true);
                }
                // The task has no result; all effects go through DevicePreferences, the device and
                // the alarm.
                return null;
            }
        };
        // The task object is handed to Util.executeTask; onHandleIntent does not use any result
        // from it.
        Util.executeTask(task);
    }

    /**
     * Clears only the failure count and the last sent order. The received order and received bytes
     * are left for callers to reset.
     */
    private void cleanSilentProcessVariables(DevicePreferences devicePrefs) {
        devicePrefs.setSilentProcessFailureCount(0);
        devicePrefs.setUpgradeLastSentInstallOrder(0);
    }

    /**
     * Re-arms this service with the given extras after availabilityInSeconds seconds. Every call
     * path passes either 1 (success or a fresh start) or 15 (busy device or failure).
     */
    private void scheduleNextUpdate(String currentTerminalId, String version, boolean checkConfigUpdateAvailable, int availabilityInSeconds) {
        // The explicit intent targets this class, so the alarm delivers straight back to
        // onHandleIntent.
        Intent intent = new Intent(this, this.getClass());
        intent.putExtra(CURRENT_TERMINAL_ID, currentTerminalId);
        intent.putExtra(VERSION, version);
        intent.putExtra(CHECK_CONFIG_UPDATE_AVAILABLE, checkConfigUpdateAvailable);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // replaces its extras. Only the latest scheduled run carries the data.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long currentTimeInMillis = System.currentTimeMillis();
        // The 1000L factor makes the product a long. For example, 15 seconds gives now + 15000 ms.
        long nextUpdateTimeInMillis = currentTimeInMillis + availabilityInSeconds * 1000L;
        Log.i(tag, String.format("Silent process reschedulled in %s seconds", availabilityInSeconds));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm for an equal PendingIntent replaces the earlier one, so at most one
        // wake-up is pending. RTC_WAKEUP fires at wall-clock time even while the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeInMillis, pendingIntent);
    }

    /**
     * Decides whether a stored upgrade applies to this device. It resumes or accepts an upgrade
     * already waiting on the device, or picks the highest matching stored version and starts the
     * send chain for it.
     */
    private void checkConfigUpdateAvailable(DeviceData dd) {
        final String brandModel = String.format("%s%s", dd.getTerminalBrand(), dd.getTerminalBrandModel());
        // The device's current API version; every candidate is compared against it.
        final ApplicationVersionPaymentDevice deviceApplicationVersionPaymentDevice = new ApplicationVersionPaymentDevice(dd.getTerminalApiVersion());
        ApplicationVersionPaymentDevice upgradeStandingByApplicationVersionPaymentDevice = null;
        // Best candidate so far, starting at the baseline. It takes the device's integrator and
        // PSP so comparisons against it carry the device's values.
        ApplicationVersionPaymentDevice applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade = new ApplicationVersionPaymentDevice(ADYEN_V1_0P0);

        applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade.setIntegrator(deviceApplicationVersionPaymentDevice.getIntegrator());
        applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade.setPsp(deviceApplicationVersionPaymentDevice.getPsp());

        // An unparseable device version stops the search before any preference is touched.
        if (!deviceApplicationVersionPaymentDevice.isVersionValid()) {
            Log.i(tag, "device does currently contain a valid or recognizable apiVersion, skipping the upgrade process");
            return;
        }

        //we can only handle upgrades for api versions from level 30 upwards
        if (deviceApplicationVersionPaymentDevice.getVersionLevel2() < 30) {
            // The second version level must be at least 30; lower devices are skipped without
            // changes.
            Log.i(tag, String.format("device api version[%s] smaller than 30, skipping the upgrade process", deviceApplicationVersionPaymentDevice.getApiVersion()));
            return;
        }

        //
        // check if we have to continue or restart an already cached upgrade...
        //
        if (Text.isEmptyOrNull(dd.getTerminalApiVersionUpgrade()) == false) {
            // An upgrade already stored on the device, if DeviceData reports a non-empty upgrade
            // version.
            upgradeStandingByApplicationVersionPaymentDevice = new ApplicationVersionPaymentDevice(dd.getTerminalApiVersionUpgrade());
        }
        // A standby version equal to the current one counts as no standby and leads to the reset
        // in the else branch.
        if (upgradeStandingByApplicationVersionPaymentDevice != null && !deviceApplicationVersionPaymentDevice.equals(upgradeStandingByApplicationVersionPaymentDevice)) {
            // These progress values come from DeviceData, not from DevicePreferences as in the
            // send path.
            int lastReceivedInstallOrder = dd.getTerminalUpgradeLastReceivedInstallOrder();
            int bytesReceived = dd.getTerminalUpgradeBytesReceived();

            int realGenericConfigItemsCount = SyncActionDAO.getInstance().retrieveCountGenericConfigs(brandModel, upgradeStandingByApplicationVersionPaymentDevice.getApiVersion());
            // Complete means the version has items and the device received all of them, or reports
            // no order at all. For example, 12 items with last order 12 gives complete, and the
            // search stops without sending.
            if (realGenericConfigItemsCount > 0 && (realGenericConfigItemsCount == lastReceivedInstallOrder || lastReceivedInstallOrder == 0)) {
                Log.i(tag, String.format("device [%s] has a COMPLETE upgrade to version[%s] available on board", dd.getTerminalSerialNumber(), upgradeStandingByApplicationVersionPaymentDevice.getApiVersion()));
                cleanSilentProcessVariables(new DevicePreferences(this));
                return;
            } else if (lastReceivedInstallOrder > 0 && bytesReceived > 0) {
                // A partial transfer resumes sending the standby version after one second instead
                // of searching for another version.
                Log.i(tag, String.format("device [%s] has a PARTIAL upgrade to version[%s] available on board", dd.getTerminalSerialNumber(), upgradeStandingByApplicationVersionPaymentDevice.getApiVersion()));
                // The resumed chain uses the standby version, so the send path will pick up from
                // the stored sent or received order.
                scheduleNextUpdate(dd.getTerminalId(), upgradeStandingByApplicationVersionPaymentDevice.getApiVersion(), false, 1);
                return;
            }
        } else {
            // No distinct standby upgrade: clear the sent order and failure count so a new chain
            // starts at order 1.
            cleanSilentProcessVariables(new DevicePreferences(this));
        }

        Log.i(tag, String.format("device [%s] has brand[%s], model[%s] and API version[%s]", dd.getTerminalSerialNumber(), dd.getTerminalBrand(), dd.getTerminalBrandModel(), dd.getTerminalApiVersion()));

        // Ends up holding the item count of the last accepted candidate. A count of 0 means no
        // upgrade is started.
        int upgradeConfigCounter = 0;
        // Every stored brand/model/version combination is scanned; a null or empty list leaves the
        // counter at 0.
        List<ExistingGenericConfigItem> existingGenericConfigItems = SyncActionDAO.getInstance().retrieveExistingGenericConfigItems();
        if (existingGenericConfigItems != null && existingGenericConfigItems.size() > 0) {
            for (ExistingGenericConfigItem egci : existingGenericConfigItems) {
                Log.i(tag, String.format("evaluating existing configuration brandModel=%s, version=%s", egci.getBrandModel(), egci.getVersion()));

                ApplicationVersionPaymentDevice applicationVersionPaymentDevice = new ApplicationVersionPaymentDevice(egci.getVersion());

                // Brand/model must match the device ignoring case. Items for other hardware are
                // only logged.
                if (brandModel.equalsIgnoreCase(egci.getBrandModel())) {
                    Log.i(tag, String.format("brandModel[%s] matches", brandModel));

                    // Each accepted item must be higher than both the device and the current best.
                    // After the loop the best holds the last item accepted.
                    boolean isNewerThanDevice = applicationVersionPaymentDevice.isHigher(deviceApplicationVersionPaymentDevice);
                    // Comparing against the running best keeps lower items from replacing a higher
                    // one already accepted, whatever the list order.
                    boolean isNewerThanOtherUpgradeCandidate = applicationVersionPaymentDevice.isHigher(applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade);

                    //don't consider versions which are lower than the upgrade standing by on the device
                    boolean isNewerOrEqualsToUpgradeStandingBy = true;

                    boolean isUpgradeStandingByDifferentFromCurrent = true;
                    if (upgradeStandingByApplicationVersionPaymentDevice != null) {
                        // With a standby upgrade present, candidates below it are rejected and
                        // equal ones are kept.
                        isNewerOrEqualsToUpgradeStandingBy = applicationVersionPaymentDevice.isHigher(upgradeStandingByApplicationVersionPaymentDevice) || applicationVersionPaymentDevice.equals(upgradeStandingByApplicationVersionPaymentDevice);
                    }

                    //don't upgrade if the upgrade-version is the same as the current property-api-version already on the device
                    if (upgradeStandingByApplicationVersionPaymentDevice == null) {
                        isUpgradeStandingByDifferentFromCurrent = !deviceApplicationVersionPaymentDevice.equals(upgradeStandingByApplicationVersionPaymentDevice);
                    }

                    // All four conditions must hold. Otherwise the item is skipped and the reason
                    // flags are logged.
                    if (isNewerThanDevice && isNewerThanOtherUpgradeCandidate && isNewerOrEqualsToUpgradeStandingBy && isUpgradeStandingByDifferentFromCurrent) {
                        Log.i(tag, String.format("upgrade candidate %s found", applicationVersionPaymentDevice.getApiVersion()));
                        // Replaces the best candidate, and the count below overwrites any earlier
                        // candidate's count.
                        applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade = applicationVersionPaymentDevice;
                        upgradeConfigCounter = SyncActionDAO.getInstance().retrieveCountGenericConfigs(egci.getBrandModel(), egci.getVersion());
                    } else {
                        Log.i(tag, String.format("config version %s skipped, not applicable [newerThanDevice:%s, newerThanOtherUpgradeCandidate:%s, newerOrEqualsToUpgradeStandingBy:%s, standingByDifferentFromCurrent:%s]", applicationVersionPaymentDevice.getApiVersion(), isNewerThanDevice, isNewerThanOtherUpgradeCandidate, isNewerOrEqualsToUpgradeStandingBy, isUpgradeStandingByDifferentFromCurrent));
                    }
                } else {
                    Log.i(tag, String.format("config version %s skipped, brandModel's don't match", applicationVersionPaymentDevice.getApiVersion()));
                }
            }
        }

        // A positive count means the chosen version has items to send for this brand/model.
        if (upgradeConfigCounter > 0) {
            LogDiagnose.i(tag, String.format("upgrade v%dp%d available with %d entries for device %s", applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade.getVersionLevel2(), applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade.getVersionLevel3(), upgradeConfigCounter, dd.getTerminalSerialNumber()), true);
            Log.i(tag, String.format("starting genericConfigUpdate sending for device=%s", dd.getTerminalConfiguredName()));
            DevicePreferences devicePrefs = new DevicePreferences(this);
            // Received order and bytes are zeroed so the first send computes its order from the
            // last sent order, or starts at 1 when that is 0.
            devicePrefs.setUpgradeLastReceivedInstallOrder(0);
            devicePrefs.setUpgradeBytesReceived(0);
            // Starts the chain after one second with the chosen version and the flag false, so the
            // next run sends items instead of searching.
            scheduleNextUpdate(dd.getTerminalId(), applicationVersionPaymentDeviceInDatabaseBackEndForUpgrade.getApiVersion(), false, 1);
        } else {
            // Nothing applicable was found. The run ends without rescheduling, and only the resets
            // done above remain.
            Log.i(tag, String.format("completed, NO upgrade available for device %s with API version v%dp%d", dd.getTerminalSerialNumber(), deviceApplicationVersionPaymentDevice.getVersionLevel2(), deviceApplicationVersionPaymentDevice.getVersionLevel3()));
        }
    }
}
