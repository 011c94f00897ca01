/*
 * Multiplexes request and response exchanges over one Bluetooth socket, pairing each message with
 * its waiting party by a one-byte connection id. Outgoing messages are queued in toSubmit and
 * drained by a MessageSenderThread through pendingMessage. A MessageReceiverThread parses incoming
 * messages and passes each to handleRemoteIncomingMessage, which routes it by type to the notifier
 * submit registered for a locally started exchange or to the UrlPostServer of a remotely started
 * URL post. start must run first; close, also called when either thread dies, stops both threads,
 * closes the socket and releases every waiter.
 */
package com.adyen.transport;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.BluetoothSerialVersion;
import com.adyen.transport.message.PingRequest;
import com.adyen.transport.message.PingResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class MessageHandler {
    private static final String tag = "adyen-lib-" + MessageHandler.class.getSimpleName();
    /**
     * Static, so shared by every handler instance; each incoming ping request overwrites it with
     * the version the remote announces.
     */
    public static BluetoothSerialVersion bluetoothSerialVersion = BluetoothSerialVersion.One;
    private final String name;

    public static final int MAX_MESSAGE_SIZE = 1024;

    /**
     * Unbounded outgoing queue: submitToRemote adds, the sender thread takes through
     * pendingMessage, and close discards whatever is left.
     */
    private final BlockingQueue<AbstractMessage> toSubmit = new LinkedBlockingDeque<>();
    /**
     * Notifiers for exchanges this side started, keyed by the ids submit hands out; every access
     * synchronizes on the map itself.
     */
    private final Map<Byte, MessageReceived> localNotifyMap = new HashMap<>();
    /**
     * UrlPostServer entries for exchanges the remote started, keyed by the remote's connection
     * ids; every access synchronizes on the map itself.
     */
    private final Map<Byte, MessageReceived> remoteNotifyMap = new HashMap<>();

    /**
     * Last id handed out by submit; only changed while localNotifyMap is locked.
     */
    private byte localConnectionId;

    /**
     * Volatile because the sender and receiver threads set these to null from their own threads
     * when they die.
     */
    private volatile MessageSenderThread sender;

    private volatile MessageReceiverThread receiver;

    private BluetoothSocket socket;
    /**
     * Set by start; close uses it for the disconnect broadcast and checkParserException for device
     * preferences, and close skips the broadcast while it is null.
     */
    private Context context;

    /**
     * Map with a key of the terminal api endpoint with a queue for url posting
     */
    private Map<String, BlockingDeque<UrlPostContainer>> localConnections = new HashMap<>();

    public MessageHandler(String name) {
        this.name = name;
        this.localConnectionId = 0;
    }

    /**
     * Handles a message which is initiated by the remote host !!
     * 
     * @param msg
     *            Message which the remote has send
     */
    protected void handleRemoteIncomingMessage(AbstractMessage msg) {
        // A message flagged as locally initiated is only logged and never routed.
        if (msg.isLocalInitiated()) {
            Log.w(tag, name + ": Not for me " + msg.getMessageType().name());
            return;
        }
        if (AdyenBuildConfig.DEBUG)
        Log.d(tag, name + ": Received " + msg.getMessageType().name() + " ConnectionId:" + msg.getConnectionId());
        switch (msg.getMessageType()) {

        case pingRequest:
            // Records the serial version the remote announces and echoes its connection id so the
            // remote can match the response to its waiter.
            bluetoothSerialVersion = ((PingRequest) msg).getBluetoothSerialVersion();
            submitToRemote(new PingResponse(msg.getConnectionId()));
            break;

        case urlPostSetup:
            // The server entry is created before notifying so notifyRemoteCaller finds it for this
            // same setup message.
            initUrlPost(msg);
            notifyRemoteCaller(msg);
            break;
        // Request data, acknowledgements of response data and client failures within an exchange
        // the remote started go to that exchange's server.
        case urlPostRequestData:
        case urlPostRequestFinData:
        case urlPostResponseDataAck:
        case urlPostResponseFinDataAck:
        case urlPostServerFailedAck:
        case urlPostClientFailed:
            notifyRemoteCaller(msg);
            break;

        // Acknowledgements, response data and server failures for exchanges this side started go
        // to the notifier submit registered.
        case urlPostSetupAck:
        case urlPostRequestDataAck:
        case urlPostRequestFinDataAck:
        case urlPostResponseData:
        case urlPostResponseFinData:
        case urlPostClientFailedAck:
        case urlPostServerFailed:
            notifyLocalCaller(msg);
            break;

        case pingResponse:
            notifyLocalCaller(msg);
            // the ping is answered, so its notifier is no longer needed
            removeLocalNotify(msg.getConnectionId());
            break;
        // Also dispatched to the server registered under the remote's connection id.
        case postResponseStartAck:
            notifyRemoteCaller(msg);
            break;

        // Every other message type is ignored without logging.
        default:
            break;
        }
    }

    /**
     * put on an unbounded deque never waits for space; if the call is interrupted, the message is
     * logged and not sent.
     */
    protected void submitToRemote(AbstractMessage msg) {
        try {
            toSubmit.put(msg);
        } catch (InterruptedException e) {
            LogDiagnose.e(tag, "", e, true);
        }
    }

    /**
     * Submits a message which should be sent to the remote host/terminal
     * 
     * @param msg
     * @return The connectionId which has been used and which should be used to retrieve the result in UrlPostResult
     */
    protected byte submit(AbstractMessage msg, MessageReceived mutex) {
        // Holding the lock across increment, registration and enqueue keeps concurrent callers
        // from getting the same id and puts the notifier in the map before the message can be sent
        // and answered. The byte counter wraps: after 127 comes -128, so the ids 1 to 127, -128 to
        // -1, 0 repeat every 256 calls, and a reused id that is still registered gets its notifier
        // replaced.
        synchronized (localNotifyMap) {
            localConnectionId++;
            Byte connectionId = new Byte(localConnectionId);
            localNotifyMap.put(connectionId, mutex);
            msg.setConnectionId(connectionId);
            submitToRemote(msg);
            return connectionId;
        }
    }

    /**
     * Pings/sends a test messages to see if anything is connected
     * 
     * @return timing in milliSeconds or -1 if not connected
     */
    public long ping() {
        // Without a running receiver no reply could be read, so nothing is sent.
        if (!isRunning()) {
            return -1;
        }
        PingNotifier mutex = new PingNotifier();
        // Submitting while holding the notifier's monitor means PingNotifier.received cannot
        // notify until wait has released that monitor, so even an instant reply is not missed; an
        // interrupt ends the wait early.
        synchronized (mutex) {
            submit(new PingRequest(), mutex);
            try {
                mutex.wait();
            } catch (InterruptedException e1) {
            }
        }
        // Time since the notifier was created, e.g. created at 1000 ms and woken at 1042 ms gives
        // 42; a closed connection also wakes the wait, so that case returns elapsed time as well.
        return (System.currentTimeMillis() - mutex.getStarted());
    }

    /**
     * Only the server keeps track of the setups
     * 
     * @param msg
     */
    private void initUrlPost(AbstractMessage msg) {
        synchronized (remoteNotifyMap) {
            // A repeated setup for an id already present keeps the existing server.
            UrlPostServer server = (UrlPostServer) remoteNotifyMap.get(msg.getConnectionId());
            if (server == null) {
                UrlPostServer posts = new UrlPostServer(msg.getConnectionId());
                remoteNotifyMap.put(msg.getConnectionId(), posts);
            }
        }
    }

    public BlockingDeque<UrlPostContainer> findUrlPostQueue(String url, boolean add) {
        BlockingDeque<UrlPostContainer> deque = null;
        for (Map.Entry<String, BlockingDeque<UrlPostContainer>> e : localConnections.entrySet()) {
            if (url.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        // With no match, add stores a fresh deque under the full url; otherwise the result is
        // null.
        if (add) {
            deque = new LinkedBlockingDeque<>();
            localConnections.put(url, deque);
        }
        return deque;
    }

    /**
     * Notify the caller which has submitted this request earlier
     * 
     * @param msg
     *            message received
     */
    private void notifyLocalCaller(AbstractMessage msg) {
        Object mutex;
        // The lookup happens under the lock and the callback after releasing it, so the notifier's
        // code never runs while localNotifyMap is locked.
        synchronized (localNotifyMap) {
            mutex = localNotifyMap.get(msg.getConnectionId());
        }
        if (mutex != null) {
            if (mutex instanceof MessageReceived) {
                ((MessageReceived) mutex).received(this, msg);
            } else {
                synchronized (mutex) {
                    mutex.notify();
                }
            }
        }
    }

    /**
     * Notify the caller when it's remote initiated ie postResponse(Fin)Data,postResponseStart,clientServerFailed...
     * 
     * @param msg
     */
    private void notifyRemoteCaller(AbstractMessage msg) {
        MessageReceived remoteMutex;
        // Same lookup pattern as notifyLocalCaller; a message for an id with no server is logged
        // and dropped.
        synchronized (remoteNotifyMap) {
            remoteMutex = remoteNotifyMap.get(msg.getConnectionId());
        }
        if (remoteMutex != null) {
            remoteMutex.received(this, msg);
        } else {
            Log.w(tag, "No remote notify for " + msg.getMessageType().name() + " with connectionId: "
                    + msg.getConnectionId());
        }
    }

    /**
     * Removes the URLPost session. To be called when the PostRequest finished/demanded/failed
     * 
     * @param connectionId
     */
    public void removeLocalNotify(Byte connectionId) {
        if (AdyenBuildConfig.DEBUG)
        Log.d(tag, "Removing localNotifyMap " + connectionId);
        synchronized (localNotifyMap) {
            localNotifyMap.remove(connectionId);
        }
    }

    /**
     * Removes the URLPost session. To be called when the PostRequest finished/demanded/failed
     * 
     * @param connectionId
     */
    public void removeRemoteNotify(Byte connectionId) {
        if (AdyenBuildConfig.DEBUG)
        Log.d(tag, "Removing removeRemoteNotify " + connectionId);
        synchronized (remoteNotifyMap) {
            remoteNotifyMap.remove(connectionId);
        }
    }

    public AbstractMessage pendingMessage() throws InterruptedException {
        // Blocks until a message is queued; the sender thread calls it in its loop.
        return toSubmit.take();
    }

    public void start(BluetoothSocket socket, InputStream in, OutputStream out, Context context) {
        this.socket = socket;
        // Both threads are built before either starts; isRunning turns true once the receiver has
        // started.
        this.receiver = new MessageReceiverThread(this, in);
        this.sender = new MessageSenderThread(this, out);
        this.context = context;

        receiver.start();
        sender.start();
    }

    public boolean isRunning() {
        // Reflects only the receiver; a dead sender triggers close, which stops the receiver as
        // well.
        return receiver != null && receiver.isRunning();
    }

    public long getIdleDataRead() {
        // Milliseconds of idle polling since the last parsed message, or 0 before start.
        return (receiver != null) ? receiver.getIdleDataRead() : 0;
    }

    public void close() {
        // close is reached from either dying thread and from outside; the lock keeps two calls
        // from interleaving, and a thread that died has already nulled its own reference, so it is
        // not stopped again here.
        synchronized (this) {
            if (sender != null) {
                sender.stop();
            }

            if (receiver != null) {
                receiver.stop();
            }

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // Closing a socket that is already broken often throws; the exception is logged
                // and shutdown continues.
                LogDiagnose.e(tag, "Got exception when closing broken socket (expected)", e, true);
            }

            if(context != null) {
                // Listeners receive a local broadcast whose action and extra are both named
                // terminalConnectionStatus, carrying DISCONNECTED.
                Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
                terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
            }

            // Unsent messages are discarded, not kept for a later start.
            toSubmit.clear();

            synchronized (localNotifyMap) {
                // Each pending waiter is told the connection closed, so for example a ping blocked
                // in wait returns, and the map is emptied so stale ids no longer match.
                for (MessageReceived mutex : localNotifyMap.values()) {
                    mutex.connectionClosed("Connection is closed");
                }
                localNotifyMap.clear();
            }

            synchronized (remoteNotifyMap) {
                // Servers for remotely started URL posts get the same notice and are removed.
                for (MessageReceived mutex : remoteNotifyMap.values()) {
                    mutex.connectionClosed("Connection is closed");
                }
                remoteNotifyMap.clear();
            }

            synchronized (this) {
                notify(); // wake up a thread waiting on this handler
            }
        }
    }

    public void senderThreadDied() {
        Log.i(tag, "senderThreadDied");
        // Nulling first keeps close from trying to stop the thread that is calling it.
        sender = null;
        close();
    }

    public void receiverThreadDied() {
        Log.i(tag, "receiverThreadDied");
        // Same for the receiver; its run method closes its own stream after this returns.
        receiver = null;
        close();
    }

    public void checkParserException(ParseException e) {
        try {
            // Acts only on a ParseException at offset 1 whose message contains "Unknown
            // messageType 85"; the MAC address of the currently connected device is read from
            // DevicePreferences and flagged with a boolean preference named after it plus
            // _INVALID_CHANNEL.
            if(e != null && e.getErrorOffset() == 1 && e.getMessage() != null && e.getMessage().contains("Unknown messageType 85")) {
                DevicePreferences devicePreferences = new DevicePreferences(context);
                String macAddresCurrentConnectedDevice = devicePreferences.getMacAddress();
                devicePreferences.setPreferenceBoolean(macAddresCurrentConnectedDevice + "_INVALID_CHANNEL", true);
            }
        } catch(Exception ex) {
            // Any failure here, such as a missing context, is logged and swallowed so the
            // receiver's shutdown continues.
            LogDiagnose.e(tag, "", ex, true);
        }
    }
}
