package com.adyen.library;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.adyen.adyenpos.modificationapi.RefundData;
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
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.posregister.Receipt;

import java.io.IOException;
import java.util.List;

/**
 * Contract of the payment library. Most operations refuse to start in the wrong state and report
 * it through checked exceptions: app not registered, no default device, or a registration, device
 * addition or transaction already running. initiateTransaction and the no-argument connectDevice
 * need a default device. initiateCashTransaction and connectDevice(DeviceInfo, ...) do not declare
 * NoDefaultDeviceException. getDeviceList(true) returns only connected devices. addStaffMember
 * signals a duplicate with SQLiteConstraintException, which is unchecked, so the compiler will not
 * force callers to handle it.
 */
public interface AdyenLibraryInterface {

    /**
     * Keys for the terminal connection state.
     */
    String TERMINAL_CONNECTION_STATUS = "terminalConnectionStatus";
    /**
     * Interface fields are implicitly public static final. These string keys are compile-time
     * constants copied into callers, so changing a value needs callers to be recompiled.
     */
    String TERMINAL_CONNECTION_MESSAGE = "terminalConnectionMessage";
    String TERMINAL_CONNECTION_RETRY_COUNTER = "terminalConnectionRetryCounter";
    /**
     * Kept separate from TERMINAL_CONNECTION_RETRY_COUNTER, under its own key.
     */
    String TERMINAL_CONNECTION_EAGER_RETRY_COUNTER = "terminalConnectionEagerRetryCounter";

    /**
     * The version of the library.
     */
    String VERSION = "1.19.4";

    /**
     * Returns the logs of the given type.
     *
     * @param type the log type
     */
    String getLogs(LogEvent.LogType type);

    /**
     * Is called to sync the logs
     */
    void syncLogs();

    /**
     * Called to get the application version.
     *
     * @return the version of the library.
     */
    String getVersion();

    /**
     * Returns the merchant account code.
     */
    String getMerchantAccountCode();

    /**
     * Is called to register the android device
     *
     * @param integratorId     integrator id used for authentication
     * @param secretKey        password used for authentication
     * @param merchantId       the id of the merchant for this registration
     * @param registerListener the listener
     */
    void registerApp(String integratorId, String secretKey, String merchantId, RegistrationCompleteListener registerListener)
            throws AppAlreadyRegisteredException, AlreadyRegisteringAppException, InvalidRequestException;

    /**
     * Is called to unregister the android device
     */
    void unRegisterApp() throws AppNotRegisteredException;

    /**
     * Is called to stop scanning for bluetooth devices
     */
    void stopScanBtDevices();

    /**
     * Called to check if the app is already registered
     *
     * @return true, if the app is registered.
     */
    boolean isAppRegistered();

    /**
     * Is called to get the app name
     *
     * @return the app name.
     */
    String getAppName();

    /**
     * Is called to add a {@link StaffMember}

     * @throws SQLiteConstraintException             if the user already exists
     */
    void addStaffMember(StaffMember staffMember) throws SQLiteConstraintException;

    /**
     * Is called to update a {@link StaffMember}
     */
    void updateStaffMember(StaffMember staffMember, long oldTagId, String oldFriendlyName);

    /**
     * Is called to remove a {@link StaffMember}
     */
    void removeStaffMember(long tagId, String friendlyName);

    /**
     * Is called to retrieve a {@link StaffMember}

     * @return the StaffMember
     * @throws StaffMemberNotFoundException if the user doesn't exist
     */
    StaffMember retrieveStaffMember(long tagId, String friendlyName) throws StaffMemberNotFoundException;

    /**
     * Is called to retrieve all {@link StaffMember}
     *
     * @return the list of StaffMember
     */
    List<StaffMember> retrieveStaffMembers();

    /**
     * Is called to retrieve the admin {@link StaffMember}
     *
     * @return the admin StaffMember
     */
    StaffMember retrieveAdmin();

    String getOffline();

    /**
     * Is called to get a list of currencies
     *
     * @return List of currencies
     */
    List<String> getCurrencies() throws AppNotRegisteredException;

    /**
     * Is called to get the device that is set as default.
     *
     * @return the default device.
     */
    DeviceInfo getDefaultDeviceInfo() throws NoDefaultDeviceException;

    /**
     * Is called to get the list of devices
     *
     * @return a List of devices.
     */
    List<DeviceInfo> getDeviceList();

    /**
     * Is called to get the list of devices
     *
     * @param getConnectedDevice, if true will return only the connected devices, else the whole list
     * @return a List of devices.
     */
    List<DeviceInfo> getDeviceList(boolean getConnectedDevice);

    /**
     * Is called to set the default device
     *
     * @throws UnknownDeviceIdException if the device doesn't have a valid id
     */
    void setDefaultDeviceInfo(DeviceInfo defaultDeviceInfo) throws UnknownDeviceIdException;

    /**
     * Is called to add a device
     *
     * @throws DeviceAlreadyAddedException if the device has already been added
     */
    void addDevice(AddDeviceListener listener, DeviceInfo deviceInfo) throws DeviceAlreadyAddedException, AlreadyAddingDeviceException, AppNotRegisteredException;

    /**
     * Is called to get identity of the device
     */
    void getTerminalIdentity(final AddDeviceListener listener, DeviceInfo deviceInfo,boolean broadcast, boolean retry);

    /**
     * Is called to cancel the device addition
     *
     * @throws NotAddingDeviceException if not currently adding a device
     */
    void cancelAddDevice() throws NotAddingDeviceException;

    /**
     * Is called to remove a device
     *
     * @throws UnknownDeviceIdException if the device doesn't have a valid id
     */
    void removeDevice(DeviceInfo deviceInfo) throws UnknownDeviceIdException;

    /**
     * Is called to check if a configuration update is available.
     *
     */
    void checkConfigUpdateAvailable();

    /**
     * Is called to trigger terminal update.
     *
     */
    void triggerTerminalUpdate();

    /**
     * Is called to initiate a request transaction.
     *
     * @see TransactionRequest
     * @throws InvalidTransactionRequestException
     * @throws AlreadyProcessingTransactionException
     * @throws NoDefaultDeviceException
     * @throws IOException
     */
    void initiateTransaction(TransactionRequest transactionRequest, TransactionListener mListener) throws InvalidTransactionRequestException, AlreadyProcessingTransactionException, NoDefaultDeviceException, IOException;

    /**
     * Is called to initiate a cash transaction
     *
     * @see TransactionRequest
     *
     * @throws InvalidTransactionRequestException if {@link TransactionRequest} is invalid
     * @throws AlreadyProcessingTransactionException if a transaction is ongoing
     * @throws IOException
     */
    void initiateCashTransaction(TransactionRequest transactionRequest, CashTransactionListener listener) throws InvalidTransactionRequestException, AlreadyProcessingTransactionException, IOException;

    /**
     * Is called to cancel any ongoing transaction.
     */
    void cancelTransaction() throws NotProcessingTransactionException;

    /**
     * This method can be called to schedule the refund.
     *
     * @see InvalidRequestException
     * @throws InvalidRequestException
     */
    void scheduleRefund(RefundData request, RefundCompleteListener completedListener) throws InvalidRequestException;

    /**
     * Connects to the default device.
     *
     * @throws IOException
     * @throws NoDefaultDeviceException
     */
    void connectDevice() throws IOException, NoDefaultDeviceException;

    /**
     * This method can be called to connect to the device
     *
     * @throws IOException
     */
    void connectDevice(DeviceInfo deviceInfo, boolean isUserTriggered, boolean disconnectFromPreviousDevice) throws IOException;

    /**
     * This method can be called to disconnect from open connections.
     */
    void disconnectDevice();

    /**
     * Disconnects the device.
     *
     * @throws EagerConnectionMisuseException
     */
    void disconnectDevice(boolean isUserTriggered) throws EagerConnectionMisuseException;

    /**
     * Scans the known bluetooth devices.
     *
     * @throws AppNotRegisteredException if App not registered
     */
    void scanKnownBtDevices(BtScanListener listener) throws AppNotRegisteredException;

    /**
     * Scans the available bluetooth devices.
     */
    void scanAvailableBtDevices(BtScanListener listener);

    /**
     * @return true, if discovering, else false.
     */

    boolean isDiscovering();

    /**
     * @return true, if a device registration is running, else false.
     */
    boolean isDeviceRegistrationRunning();

    /**
     * @return true, if a transaction is in progress
     */
    boolean isTransactionRunning();

    /**
     * @return true, if a pspsync is in progress
     */
    boolean isPspSyncRunning();

    /**
     * @return true, if a cancel has been requested.
     */
    boolean isCancelTransactionRequested();

    /**
     * Starts a PSP sync.
     *
     * @throws IOException
     */
    void initiatePspSync(PspSyncListener listener) throws AppNotRegisteredException, IOException, NoDefaultDeviceException;

    /**
     * Tells if terminal is connected.
     */
    boolean isConnected();

    /**
     * Cancels the PSP sync.
     */
    void cancelPspSync();

    /**
     * @param mAdditionalDataListener This will set the listener which will handle additional data entered on the payment terminal
     */
    void setAdditionalDataListener(AdditionalDataListener mAdditionalDataListener);

    /**
     * @param mCurrencyConversionListener This will set the listener which will handle dcc payment option on the payment terminal
     */
    void setDynamicCurrencyConversionListener(DynamicCurrencyConversionListener mCurrencyConversionListener);

    /**
     * @param multiTipListener This will set the listener which will handle the gratuity option on the payment terminal
     */
    void setGratuityListener(GratuityListener multiTipListener);

    /**
     * @param mScanReceiptListener This will set the listener which will allow users to set print receipt option on the payment terminal
     */
    void setPrintReceiptListener(PrintReceiptListener mScanReceiptListener);

    /**
     * @param digitEnteredListener This will set the listener which is notified of PIN digits entered on the payment terminal
     */
    void setPinDigitEnteredListener(PinDigitEnteredListener digitEnteredListener);

    void setSignatureListener(SignatureListener listener);

    void setReferralListener(ReferralListener listener);

    /**
     * Registering takes one listener and unregistering takes no argument, so it cannot single out
     * one of several listeners.
     */
    void registerTerminalConnectionListener(TerminalConnectionListener listener);

    void unregisterTerminalConnectionListener();

    /**
     * print the psp reference / z-report
     *
     * @param isPspReference, if true will print the pspReference receipt, otherwise the z-report
     */

    void printPspReference(boolean isPspReference);

    /**
     * Is called to know if a device sync is needed
     *
     * @return the flag
     */
    boolean needsToSyncDevice();

    /**
     * Starts the linger timeout
     */
    void startLingerTimeout(long mLingerTimeout);

    /**
     * Cancels the linger timeout
     */
    void cancelLingerTimeout();

    /**
     * isEagerConnectionEnabled reports what these two switches set. disconnectDevice(boolean) is
     * the call that declares EagerConnectionMisuseException.
     */
    void enableEagerConnection();

    void disableEagerConnection();

    boolean isEagerConnectionEnabled();

    /**
     * Returns the context
     *
     * @return the context.
     */
    Context getContext();

    /**
     * Looks up a single payment by reference; getPayments returns all of them.
     */
    Payment getPaymentByTenderReference(String transactionReference);

    List<Payment> getPayments();

    /**
     * Both forms declare the broad Exception, so callers must catch it. setMaxTransactions caps
     * how many transactions the days form may be asked for.
     */
    List<Transaction> getLastTransactions() throws Exception;

    /**
     * @param days
     * 
     * @return a list of recent transactions
     * @throws Exception
     */
    List<Transaction> getLastTransactions( int days ) throws Exception;
    
    /**
     * Details are keyed by pspReference, and failures surface as a plain Exception.
     */
    TransactionDetails getTransactionDetails(String pspReference) throws Exception;

    void setServerMode(ServerMode serverMode);

    ServerMode getServerMode();

    /**
     * Set the maximum number of transactions that can be asked for in one call to {@link AdyenLibraryInterface#getLastTransactions(int)}.
     * @param maxTransactions Number of maximum transactions.
     */

    void setMaxTransactions(int maxTransactions);

    /**
     *
     * @param merchantReference
     * @param receiptType
     * @return a list of receipts
     * @throws InvalidReceiptTypeException
     */
    List<Receipt> getReceipts(String merchantReference, ReceiptType receiptType) throws InvalidReceiptTypeException;

}
