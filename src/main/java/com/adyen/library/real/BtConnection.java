/*
 * Manages one process-wide Bluetooth RFCOMM link to a terminal through static methods and a single
 * shared MessageHandler, which takes over the socket's streams once a connect succeeds.
 * connectDevice cancels discovery, closes any earlier link, then runs up to five attempts. Each
 * attempt creates either a channel-based socket, reached by reflection, or a UUID-based one. The
 * choice rests on UUID lists and channel numbers stored in DevicePreferences under keys built from
 * the device address. Progress goes out as local broadcasts with the "terminalConnectionStatus"
 * action. The adapter helpers all go through getDefaultAdapter; when there is no adapter, they
 * return false or null, or do nothing.
 */
package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.MessageHandler;
import com.adyen.util.Text;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BtConnection {

    /**
     * This counts total attempts, not extra retries: the loop counter runs from 0 to 4, and the
     * IOException from the attempt with counter 4 is the one rethrown.
     */
    public static final int MAX_CONNECTION_RETRY_COUNT = 5;
    private static final String tag = "adyen-lib-" + BtConnection.class.getSimpleName();
    /**
     * Volatile so that a cancelConnect call from another thread is seen by the retry loop, which
     * checks the flag before each attempt.
     */
    private static volatile boolean cancelConnect = false;

    /**
     * This custom service UUID is preferred over SPP when both are advertised. It is matched by
     * exact string comparison against the UUID list, so the list entries must use this same
     * upper-case form.
     */
    private static final String uuidNew = "00000000-AD1E-C007-AD1E-C007AD1EC007";

    // SPP
    private static final String uuidOld = "00001101-0000-1000-8000-00805F9B34FB";

    private BtConnection() {
    }

    /**
     * True while the shared handler reports running; connectDevice needs this state before it
     * broadcasts CONNECTED.
     */
    public static boolean isActive() {
        return handler.isRunning();
    }

    /**
     * a BT connection is considered busy if the last exchanged communication happened less than 30 seconds ago.
     */
    public static boolean isBusy() {
        // getIdleDataRead is compared in milliseconds: an idle time of 29999 counts as busy, 30000
        // does not.
        return handler.isRunning() && handler.getIdleDataRead() < 30 * 1000L;
    }

    /**
     * The single handler behind every connection: connectDevice hands it the socket streams and
     * disconnectDevice closes it, so a new connect always ends the previous link.
     */
    private static final MessageHandler handler = new MessageHandler("Android");

    public static MessageHandler getHandler() {
        return handler;
    }

    /**
     * Only stops further attempts; an attempt already blocked in the socket connect or in the 500
     * ms pause runs to its end first.
     */
    public static void cancelConnect() {
        cancelConnect = true;
    }

    /**
     * Synchronized, so only one connect runs at a time. It returns silently when there is no
     * adapter. Up to MAX_CONNECTION_RETRY_COUNT attempts run, 500 ms apart. Only the last
     * attempt's IOException reaches the caller. Any other exception (reflection, interruption) is
     * logged and rethrown to the caller wrapped in an IOException.
     */
    public synchronized static void connectDevice(DeviceInfo deviceInfo, Context context, boolean isRegistering)
            throws IOException {
        // Reset on entry, so a cancel left over from an earlier call does not abort this one; a
        // cancel issued before this call therefore has no effect.
        cancelConnect = false;
        // If the adapter is null, then Bluetooth is not supported
        if (BtConnection.getDefaultAdapter() == null) {
            LogDiagnose.i(tag, "BluetoothAdapter no found!", true);
            return;
        }
        // Bluetooth is switched on before the discovery check, because a disabled adapter cannot
        // report or cancel discovery.
        checkAndEnableBt(context);
        if (BtConnection.getDefaultAdapter().isDiscovering()) {
            // discovery should be canceled at any time BEFORE a device connection is made
            if (BtConnection.getDefaultAdapter().cancelDiscovery()) {
                LogDiagnose.i(tag, "Cancel bluetooth discovery successful", true);
            } else {
                LogDiagnose.i(tag, "Cancel bluetooth discovery failed!", true);
            }
        }
        // Closes any running link, then pauses 500 ms, so the shared handler is free to be started
        // again with the new socket.
        disconnectDevice();

        try {
            BluetoothSocket bluetoothSocket = null;
            int connectionAttemptCounter = 0;
            // Kept across attempts: it is set by an SDP-related IOException and sends the next
            // attempt down the reflected-channel path.
            boolean sdpFailed = false;
            boolean supportSdp;
            boolean supportUuidNew = false;
            boolean supportUuidOld = false;
            Method methodIfExist = null;
            // The device is looked up by the address string held in deviceInfo; getRemoteDevice
            // does not open a connection.
            BluetoothDevice bluetoothDevice = BtConnection.getDefaultAdapter().getRemoteDevice(deviceInfo.getDeviceId());
            DevicePreferences devicePreferences = new DevicePreferences(context);

            while (connectionAttemptCounter < MAX_CONNECTION_RETRY_COUNT && !cancelConnect) {
                // Checked again on every attempt, since the adapter may have been switched off
                // after a failed attempt.
                checkAndEnableBt(context);

                // update retry counter in broadcast intent
                broadcastRetryCounter(context, connectionAttemptCounter);

                // Cleared at the start of each attempt, so the UUID support found by one attempt
                // never leaks into the next.
                supportUuidNew = false;
                supportUuidOld = false;
                supportSdp = true;
                try {
                    List<String> uuids = new ArrayList<String>();
                    // A comma-separated UUID list cached under "<address>_UUIDS" takes priority.
                    // An SDP fetch and a read of the device's UUIDs happen only when nothing is
                    // cached.
                    String uuidsPreferenceString = devicePreferences.getPreference(bluetoothDevice.getAddress() + "_UUIDS");
                    if (!Text.isEmptyOrNull(uuidsPreferenceString)) {
                        uuids.addAll(Util.stringToList(uuidsPreferenceString, ","));
                    } else {
                        BTUtil.fetchUuidsWithSdp(bluetoothDevice);
                        uuids = BTUtil.getUuids(bluetoothDevice);
                    }
                    // A null or empty list means no usable SDP result. A non-empty list still
                    // counts as no SDP when it holds neither of the two known UUIDs.
                    if (uuids == null || uuids.size() <= 0) {
                        supportSdp = false;
                    } else {
                        supportUuidNew = uuids.contains(uuidNew);
                        supportUuidOld = uuids.contains(uuidOld);     // SPP
                        supportSdp = supportUuidNew || supportUuidOld;
                    }
                } catch (Exception exception) {
                    // Any failure while reading UUIDs is treated as "no SDP" instead of failing
                    // the attempt.
                    supportSdp = false;
                    LogDiagnose.e(tag, "", exception, true);
                }
                // Cleared so that the close in the IOException handler only touches the socket
                // made by this attempt.
                bluetoothSocket = null;
                // A value of 0 means no channel was chosen; after a successful connect, this
                // decides whether channel preferences are written.
                int channelToConnect = 0;

                try {
                    LogDiagnose.i(tag, String.format("Socket connect attempt: %s, address:%s, name:%s, state:%s, discovering:%s, supportSdp:%s, supportUuidNew:%s, supportUuidOld:%s, sdpFailed:%s, isRegistering:%s",
                            connectionAttemptCounter+1, bluetoothDevice.getAddress(), bluetoothDevice.getName(), BtConnection.getDefaultAdapter().getState(), BtConnection.getDefaultAdapter().isDiscovering(),
                            supportSdp, supportUuidNew, supportUuidOld, sdpFailed, isRegistering), true);

                    // connect by reflection on the stored RFCOMM channel
                    if ((!supportSdp && !isRegistering) || sdpFailed) {
                        // Taken when SDP gave nothing usable outside registration, or after an SDP
                        // failure. If the device is marked with an invalid channel, the saved
                        // channel flips: 1 becomes 2, 2 becomes 1, any other value becomes 1.
                        // Without that mark the saved channel is reused, and 0 (never saved)
                        // becomes 1 just below.
                        boolean invalidChannelValue = devicePreferences.getPreferenceBoolean(bluetoothDevice.getAddress() + "_INVALID_CHANNEL");
                        int savedCurrentChannel = devicePreferences.getPreferenceInt(bluetoothDevice.getAddress() + "_CURRENT_CHANNEL");
                        if (invalidChannelValue) {
                            if (savedCurrentChannel == 1) {
                                channelToConnect = 2;
                            } else if (savedCurrentChannel == 2) {
                                channelToConnect = 1;
                            } else {
                                channelToConnect = 1;
                            }
                        } else {
                            channelToConnect = savedCurrentChannel;
                        }

                        if (channelToConnect == 0) {
                            // was not set yet, choose first channel.
                            channelToConnect = 1;
                        }

                        // createRfcommSocket(int) is reached by reflection. If it is missing, the
                        // exception is not an IOException, so the outer catch logs it and ends all
                        // attempts, rethrowing it wrapped in an IOException.
                        methodIfExist = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                        LogDiagnose.i(tag, String.format("Creating socket binding using reflecting using channel %s, sdpFailed: %s",
                                channelToConnect, sdpFailed), true);
                        // invoke returns Object, so the result is cast to BluetoothSocket. Any
                        // reflection failure is not an IOException and ends the whole connect.
                        bluetoothSocket = (BluetoothSocket) methodIfExist.invoke(bluetoothDevice, channelToConnect);

                    } else if (supportUuidNew) {
                        // Chosen whenever the custom UUID is advertised, even if SPP is advertised
                        // as well.
                        UUID uuid = UUID.fromString(uuidNew);
                        LogDiagnose.i(tag, String.format("Creating socket binding using UUID: %s", uuid), true);
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                    } else if (supportUuidOld) {
                        // The channel here is picked the same way as in the reflected branch and
                        // is written to preferences after a successful connect, while the socket
                        // itself comes from the SPP UUID.
                        boolean invalidChannelValue = devicePreferences.getPreferenceBoolean(bluetoothDevice.getAddress() + "_INVALID_CHANNEL");
                        int savedCurrentChannel = devicePreferences.getPreferenceInt(bluetoothDevice.getAddress() + "_CURRENT_CHANNEL");
                        if (invalidChannelValue) {
                            if (savedCurrentChannel == 1) {
                                channelToConnect = 2;
                            } else if (savedCurrentChannel == 2) {
                                channelToConnect = 1;
                            } else {
                                channelToConnect = 1;
                            }
                        } else {
                            channelToConnect = savedCurrentChannel;
                        }

                        if (channelToConnect == 0) {
                            // was not set yet, choose first channel.
                            channelToConnect = 1;
                        }

                        methodIfExist = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                        LogDiagnose.i(tag, String.format("Creating socket binding using reflecting using channel %s, sdpFailed: %s",
                                channelToConnect, sdpFailed), true);
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuidOld));
                    } else {
                        // alternate between both UUIDs on each attempt
                        UUID uuid = connectionAttemptCounter % 2 == 0 ? UUID.fromString(uuidNew) : UUID.fromString(uuidOld);
                        // Reached only while registering, when SDP gave nothing usable and has not
                        // failed. Attempts 0, 2 and 4 use the custom UUID; attempts 1 and 3 use
                        // SPP.
                        LogDiagnose.i(tag, String.format("Creating socket binding using UUID: %s", uuid), true);
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                    }

                    // Blocks until the link is up or an IOException is thrown; that exception goes
                    // to the per-attempt handler below.
                    bluetoothSocket.connect();
                    // A successful channel-based connect clears the invalid-channel mark and saves
                    // the working channel, so the next connect starts from it.
                    if (channelToConnect != 0) {
                        devicePreferences.setPreferenceBoolean(bluetoothDevice.getAddress() + "_INVALID_CHANNEL", false);
                        devicePreferences.setPreferenceInt(bluetoothDevice.getAddress() + "_CURRENT_CHANNEL", channelToConnect);
                    }

                    BluetoothSocket finalBluetoothSocket = bluetoothSocket;
                    // From here the handler owns both socket streams; the input stream is wrapped
                    // in a BufferedInputStream.
                    handler.start(finalBluetoothSocket, new BufferedInputStream(finalBluetoothSocket.getInputStream()), finalBluetoothSocket.getOutputStream(), context);

                    if (handler.isRunning()) {
                        // the readingthread was started, the connection is actually established. Return to the caller.
                        broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTED, null);
                        return;
                    }
                    // getting here we have no exception but the readingthread was not started: try again
                } catch (IOException ioException) {
                    // Only a failure mentioning service discovery, while SDP looked supported,
                    // switches the next attempt to the channel path. It also clears isRegistering,
                    // so the rest of this call stops alternating UUIDs. Any other IOException
                    // clears sdpFailed, and the next attempt returns to the UUID choice.
                    if (supportSdp && ioException != null && !Text.isEmptyOrNull(ioException.getMessage()) &&
                            (ioException.getMessage().contains("Service discovery failed") || ioException.getMessage().contains("Unable to start Service Discovery"))) {
                        sdpFailed = true;
                        isRegistering = false;
                    } else {
                        sdpFailed = false;
                    }
                    // report the failed attempt
                    broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTING_FAILED, ioException.getMessage());
                    // The broken socket is closed before the next attempt, so it does not linger.
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException e) {
                            // expected
                            LogDiagnose.e(tag, "Got exception when closing broken socket (expected)", e, true);
                        }
                    }
                    LogDiagnose.e(tag, "problem connecting BT: ", ioException, true);
                    // Bluetooth is switched back on in case the failure was caused by a disabled
                    // adapter.
                    checkAndEnableBt(context);
                    //Maximal number of tries reached. throw the last exception
                    if (connectionAttemptCounter == MAX_CONNECTION_RETRY_COUNT - 1) {
                        // On the attempt with counter 4 the exception is thrown; the outer catch
                        // logs it again and rethrows it unchanged.
                        throw ioException;
                    }
                }
                Log.i(tag, "Socket was not connected, trying again in 500ms");
                // An interruption here lands in the outer catch, which keeps the interrupt status
                // and rethrows it wrapped in an IOException.
                Thread.sleep(500);
                // The counter only advances after the pause. If cancelConnect was called
                // meanwhile, the loop ends and the method returns normally without another
                // broadcast.
                connectionAttemptCounter++;
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "problem connecting BT: ", e, true);
            // IOExceptions pass through unwrapped, so callers see the real socket error.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored before wrapping, so code further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
            }
            throw new IOException(e);
        }
    }

    /**
     * The message extra is added only when the text is non-empty, so receivers must handle the
     * extra being absent.
     */
    private static void broadcastConnectionStatus(Context context, TerminalConnectionStatus status, String message) {
        Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
        terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", status);
        if (!Text.isEmptyOrNull(message)) {
            terminalConnectionStatusIntent.putExtra("terminalConnectionMessage", message);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
    }

    /**
     * The counter is zero-based: the first attempt broadcasts 0 and the fifth broadcasts 4.
     */
    private static void broadcastRetryCounter(Context context, int connectionAttemptCounter) {
        Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
        terminalConnectionStatusIntent.putExtra("terminalConnectionStatus",
                TerminalConnectionStatus.CONNECTING);
        terminalConnectionStatusIntent
                .putExtra("terminalConnectionRetryCounter", connectionAttemptCounter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
    }

    /**
     * Check to see if BT is enabled, this function is to be used before any BT operation is
     * performed. If BT is not on, the adapter is enabled.
     */
    public static void checkAndEnableBt(Context context) {
        if (!isOn()) {
            LogDiagnose.i(tag, "Got BT adapter disabled", true);
            enable(context);
        }
    }

    /**
     * An interruption only cuts the 500 ms pause short; it is logged and the method returns
     * normally.
     */
    public static void disconnectDevice() {
        handler.close();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LogDiagnose.e(tag, "Disconnect sleep interrupted", e, true);
        }
    }

    /**
     * Set after the first getDefaultAdapter call, so Looper.prepare runs at most once in the whole
     * process.
     */
    private static boolean looperAlreadyCalled = false;

    public static boolean isOn() {
        return getDefaultAdapter() != null ? getDefaultAdapter().isEnabled() : false;
    }

    public static BluetoothAdapter getDefaultAdapter() {
        // make sure the calling thread has a Looper before the adapter is obtained
        if (!looperAlreadyCalled) {
            try {
                // Looper.prepare throws a RuntimeException when the thread already has a Looper;
                // that exception is ignored and the flag is set anyway.
                Looper.prepare();
            } catch (RuntimeException e) { //already have a looper
            }
            looperAlreadyCalled = true;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }


    public static boolean isDiscovering() {
        return getDefaultAdapter() != null ? getDefaultAdapter().isDiscovering() : false;
    }

    public static BluetoothDevice getRemoteDevice(String adr) {
        return getDefaultAdapter() != null ? getDefaultAdapter().getRemoteDevice(adr) : null;
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        return getDefaultAdapter() != null ? getDefaultAdapter().getBondedDevices() : null;
    }

    public static String getAddress() {
        return getDefaultAdapter() != null ? getDefaultAdapter().getAddress() : null;
    }

    /**
     * Cancel BTconnection discovery
     */
    public static void cancelDiscovery() {
        if (getDefaultAdapter() != null) {
            try {
                getDefaultAdapter().cancelDiscovery();
            } catch (Exception ex) {
                LogDiagnose.e(tag, "", ex, true);
            }
        }
    }

    /**
     * Try to enable BT and wait 2 sec for adapter to get active state
     */
    public static void enable(Context context) {
        if (getDefaultAdapter() != null) {
            try {
                // The result of enable() is not checked. The fixed 2000 ms sleep is the only wait,
                // and an interruption is logged like any other failure.
                getDefaultAdapter().enable();
                Thread.sleep(2000);
            } catch (Exception ex) {
                LogDiagnose.e(tag, "", ex, true);
            }
        }
    }

    /**
     * Try to disable BT and wait 2 sec for adapter to get disabled
     */
    public static void disable(Context context) {
        if (getDefaultAdapter() != null) {
            try {
                // As with enable, the result is ignored and only the fixed 2000 ms sleep follows.
                getDefaultAdapter().disable();
                Thread.sleep(2000);
            } catch (Exception ex) {
                LogDiagnose.e(tag, "", ex, true);
            }
        }
    }
}
