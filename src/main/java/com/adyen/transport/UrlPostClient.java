/*
 * Runs an HTTP POST over a message handler's remote link instead of a direct socket. The caller's
 * thread submits a setup message and then waits. The handler's threads deliver acknowledgements
 * and response messages to received, which sends the request body in 1024-byte chunks and writes
 * response chunks to the output stream. The fields in, out, finished, ioException and resetTimeout
 * are the state shared between the waiting thread and the callback threads, and wait/notify on the
 * instance wakes the waiting loop. Separate static helpers probe a URL with a HEAD request and
 * check whether the device has a connected network.
 */
package com.adyen.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.processing.DefaultTrustManager;
import com.adyen.adyenpos.transactionapi.emv.processing.IgnoreHostNameVerifier;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.ServerMode;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.MessageType;
import com.adyen.transport.message.UrlPostData;
import com.adyen.transport.message.UrlPostDataAck;
import com.adyen.transport.message.UrlPostFailed;
import com.adyen.transport.message.UrlPostFailedAck;
import com.adyen.transport.message.UrlPostSetup;
import com.adyen.transport.message.UrlPostSetupAck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Client giving readable access to the transport via postToUrl.
 * <p/>
 * For every call a new instance should be created. The MessageReceived
 * callbacks are called from the message handler's threads, so this object
 * is used by multiple threads.
 */
public class UrlPostClient implements MessageReceived {

    private static final String tag = "adyen-lib-" + UrlPostClient.class.getSimpleName();
    /**
     * Timeout in milliseconds (60 s). It is used when postToUrl gets a timeout of zero, and by
     * isReachable for both connect and read.
     */
    public static final int DEFAULT_TIMEOUT = 60 * 1000;
    public static final int DEFAULT_BT_TIMEOUT = 60 * 1000;
    public static final int DEFAULT_BT_JSON_TIMEOUT = 60 * 1000;
    /**
     * Assigned by postToUrl before the setup message is submitted, then read and written by
     * callback threads; both streams are closed once the wait loop ends.
     */
    private volatile InputStream in;
    private IOException ioException;
    private volatile OutputStream out;
    /**
     * Set by callbacks when the response is complete, on setup or server failure, or when a client
     * failure is acknowledged; nothing in the class ever clears it.
     */
    private boolean finished;
    /**
     * Set whenever response bytes are written, so the timeout measures time without progress
     * rather than total call time.
     */
    private boolean resetTimeout;
    /**
     * Built lazily and cached per flavour: one factory with certificate checks off, one with
     * default checks.
     */
    private static TLSSocketFactory tlsSocketFactoryWithNoCertVerification;
    private static TLSSocketFactory tlsSocketFactory;

    /**
     * Returns the cached factory for the requested flavour, building it on first use. The
     * no-verification flavour gets an empty key manager array and a DefaultTrustManager; the other
     * passes nulls. Its only caller here is the static synchronized isReachable, so this lazy
     * setup runs under the class lock.
     */
    private static TLSSocketFactory getTLSSocketFactory(boolean certificateVerificationDisabled) throws NoSuchAlgorithmException, KeyManagementException {
        if (certificateVerificationDisabled) {
            if (tlsSocketFactoryWithNoCertVerification == null) {
                tlsSocketFactoryWithNoCertVerification = new TLSSocketFactory(new KeyManager[0], new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
                Log.d(tag, "TLSSocketFactory (device communication) has been initialized");
            }
            return tlsSocketFactoryWithNoCertVerification;
        }

        if (tlsSocketFactory == null) {
            tlsSocketFactory = new TLSSocketFactory(null, null, null);
            Log.d(tag, "TLSSocketFactory (backoffice communication) has been initialized");
        }
        return tlsSocketFactory;
    }

    /**
     * Sends a byte array as the body, passing its length as the content length (an empty array
     * gives 0), and returns the collected response bytes.
     */
    public byte[] postToUrl(final MessageHandler handler, String url,
                            Map<String, String> headers, byte[] theBytes, int timeout) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        postToUrl(handler, url, headers, theBytes.length, new ByteArrayInputStream(theBytes), bout, timeout);
        return bout.toByteArray();
    }

    /**
     * Streams a body of unknown length, signalled to the setup message by a content length of -1.
     */
    public byte[] postToUrl(final MessageHandler handler, String url,
                            Map<String, String> headers, InputStream theInput, int timeout) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        postToUrl(handler, url, headers, -1, theInput, bout, timeout);
        return bout.toByteArray();
    }

    /**
     * Blocks the calling thread until the exchange finishes, fails or times out. The handler must
     * be running, otherwise an IOException is thrown before anything is sent.
     */
    public void postToUrl(final MessageHandler handler, String url,
                          Map<String, String> headers, int contentLength, InputStream theInput,
                          OutputStream theOutput, int timeout) throws IOException {
        if (!handler.isRunning()) {
            throw new IOException("No connection available");
        }
        int theTimeout;
        // A value of zero selects the 60000 ms default; any other value is used as is. A negative
        // value makes the first elapsed-time check true, so the call fails at once with a timeout.
        if (timeout == 0) {
            theTimeout = DEFAULT_TIMEOUT;
        } else {
            theTimeout = timeout;
        }
        long startTime = System.currentTimeMillis();
        in = theInput;
        out = theOutput;
        Byte connectionId = handler.submit(new UrlPostSetup(url, headers, contentLength), this);
        if (AdyenBuildConfig.DEBUG)
            Log.d(tag, "ConnectionId:" + connectionId + " url:" + url + " header:" + headers + " contentLength:" + contentLength);

        // The 1000 ms wait makes the loop recheck the clock at least once a second, and notify
        // from a callback wakes it sooner. With a 30000 ms timeout, a response chunk at 25 s
        // restarts the window, so failure needs 30 s with no data. The elapsed check runs before a
        // pending reset is consumed.
        while (!finished && ioException == null) {
            if (System.currentTimeMillis() - startTime > theTimeout) {
                break;
            }
            if (resetTimeout) {
                resetTimeout = false;
                startTime = System.currentTimeMillis();
            }
            synchronized (this) {
                try {
                    this.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        handler.removeLocalNotify(connectionId);
        // Both streams are closed on every exit path, including the caller's own output stream in
        // the seven-argument overload. Closing a ByteArrayOutputStream leaves its bytes readable,
        // so the byte-returning overloads still work.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            Log.w(tag, "Failed to close Input", e);
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Log.w(tag, "Failed to close Output", e);
        }
        // finished is also false when only connectionClosed set ioException. In that case the
        // remote is told of a client timeout and the timeout exception is thrown instead of the
        // recorded one.
        if (!finished) {
            handler.submitToRemote(new UrlPostFailed(MessageType.urlPostClientFailed, connectionId, "Client Timeout"));
            throw new IOException("Got a timeout");
        }
        // Reached after offline, failed or server-failure outcomes, which set both fields
        // together.
        if (ioException != null) {
            throw ioException;
        }
    }

    /**
     * Marks progress even when out is null, so incoming response data always restarts the timeout
     * window.
     */
    private void writeOut(byte[] bytes) throws IOException {
        if (out != null) {
            out.write(bytes);
        }
        resetTimeout = true;
    }

    /**
     * Reads the next request chunk from in. It returns the full 1024-byte buffer, a trimmed copy
     * when fewer bytes are reported, or null when finished is set, the read count is zero or
     * negative, or the read throws. Callers treat exactly 1024 bytes as more-to-come and anything
     * else as final. If each read returns as much as is available, a 2500-byte body goes out as
     * 1024, 1024 and a final 452, and a 2048-byte body ends with an empty final chunk.
     */
    private byte[] nextBytes() {
        byte[] buffer = null;
        if (!finished) {
            buffer = new byte[1024];
            try {
                int read = SocketUtil.read(in, buffer, 0, buffer.length);
                if (read == buffer.length) {
                    return buffer;
                } else if (read < buffer.length && read > 0) {
                    byte[] smallerBuffer = new byte[read];
                    System.arraycopy(buffer, 0, smallerBuffer, 0, smallerBuffer.length);
                    return smallerBuffer;
                } else if (read > 0) {
                    resetTimeout = true;
                }
            } catch (IOException e) {
                LogDiagnose.e(tag, "", e, false);
            }
            buffer = null;
        }
        return buffer;
    }

    /**
     * Invoked on the handler's threads for each message on this connection. It drives the upload
     * and download state machine and always notifies the waiting caller in the finally block, even
     * for messages it ignores.
     */
    @Override
    public void received(final MessageHandler handler,
                         final AbstractMessage message) {
        if (AdyenBuildConfig.DEBUG) {
            Log.d(tag, "Received " + message.getMessageType().name());
        }
        try {
            MessageType type = message.getMessageType();
            switch (type) {
                case urlPostSetupAck:

                    // A message of this type that is not a UrlPostSetupAck sets finished without
                    // an exception, so postToUrl returns normally with no response bytes.
                    if (message instanceof UrlPostSetupAck) {
                        UrlPostSetupAck msg = (UrlPostSetupAck) message;
                        switch (msg.getStatus()) {
                            case Offline:
                                ioException = new IOException("Remote system is offline");
                                finished = true;
                                break;
                            case Failed:
                                ioException = new IOException("Connection failed");
                                finished = true;
                                break;
                            case Online_Url_Accepted:
                                if (AdyenBuildConfig.DEBUG)
                                    Log.d(tag, "we are online, and remoteaddr is accepted");

                                // The remote accepted the URL, so the first request chunk is sent,
                                // or an empty final chunk if the body is empty.
                                byte[] data = nextBytes();
                                if (data == null) {
                                    handler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, message.getConnectionId(), new byte[0]));
                                } else if (data.length == 1024){
                                    handler.submitToRemote(new UrlPostData(MessageType.urlPostRequestData, message.getConnectionId(), data));
                                } else {
                                    handler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, message.getConnectionId(), data));
                                }
                                break;
                        }
                    } else {
                        finished = true;
                    }
                    break;
                // Only an Ok acknowledgement of a non-final chunk pulls the next chunk, so exactly
                // one request chunk is outstanding at a time. An acknowledgement of the final
                // chunk just waits for the response, and any other status sends nothing more,
                // leaving the loop to time out.
                case urlPostRequestDataAck:
                case urlPostRequestFinDataAck:
                    if (AdyenBuildConfig.DEBUG)
                        Log.d(tag, "UrlPostRequestDataAck: " + ((UrlPostDataAck) message).getStatus().name());
                    switch (((UrlPostDataAck) message).getStatus()) {
                        case Ok:
                            if (message.getMessageType() == MessageType.urlPostRequestDataAck) {
                                byte[] data = nextBytes();
                                if (data == null) {
                                    handler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, message
                                            .getConnectionId(), new byte[0]));
                                } else if (data.length == 1024) {
                                    handler.submitToRemote(new UrlPostData(MessageType.urlPostRequestData, message
                                            .getConnectionId(), data));
                                } else {
                                    handler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, message
                                            .getConnectionId(), data));
                                }
                            }
                            break;
                    }
                    break;
                // Each response chunk is written, then acknowledged; a write failure is only
                // logged and the chunk is still acknowledged.
                case urlPostResponseData:
                    if (AdyenBuildConfig.DEBUG)
                        Log.d(tag, "Received data: [" + Util.getCondensedString(new String(((UrlPostData) message).getBytes())) + "]");
                    try {
                        writeOut(((UrlPostData) message).getBytes());
                    } catch (IOException e) {
                        Log.w(tag, "Failed to add data", e);
                    }
                    handler.submitToRemote(new UrlPostDataAck(MessageType.urlPostResponseDataAck, message.getConnectionId(), UrlPostDataAck.Status.Ok));
                    break;
                // The last response chunk: finished is set before the acknowledgement is sent, so
                // the caller may already be returning while the ack goes out.
                case urlPostResponseFinData:
                    if (AdyenBuildConfig.DEBUG)
                        Log.d(tag, "Received findata: [" + new String(((UrlPostData) message).getBytes()) + "]");
                    try {
                        writeOut(((UrlPostData) message).getBytes());
                    } catch (IOException e) {
                        Log.w(tag, "Failed to add data", e);
                    }
                    finished = true;
                    handler.submitToRemote(new UrlPostDataAck(MessageType.urlPostResponseFinDataAck, message.getConnectionId(),
                            UrlPostDataAck.Status.Ok));
                    break;
                // The server's failure text becomes the IOException that postToUrl throws.
                case urlPostServerFailed:
                    finished = true;
                    ioException = new IOException(((UrlPostFailed) message).getMessage());
                    handler.submitToRemote(new UrlPostFailedAck(MessageType.urlPostServerFailedAck, message.getConnectionId(),
                            UrlPostFailedAck.Status.Ok));
                    break;
                case urlPostClientFailedAck:
                    Log.i(tag, "Server is informed");
                    finished = true;
                    break;
                default:
                    Log.w(tag, "Not for me " + message.getMessageType().name());
            }
        } finally {
            // Waking the caller here lets it react at once instead of waiting out the one-second
            // poll.
            synchronized (this) {
                this.notify();
            }
        }
    }

    @Override
    public void connectionClosed(String theMessage) {
        // Records the close reason without setting finished.
        ioException = new IOException(theMessage);
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Uses DEFAULT_TIMEOUT for both the connect timeout and the read timeout.
     */
    public static boolean isReachable(String addr, boolean isDevice) {
        return isReachable(addr, DEFAULT_TIMEOUT, isDevice);
    }

    /**
     * Static synchronized, so only one probe runs at a time. It also sets the JVM-wide
     * http.keepAlive property to false, which affects every HttpURLConnection in the process.
     */
    private static synchronized boolean isReachable(String addr, int openTimeout, boolean isDevice) {
        long startTime = System.currentTimeMillis();
        int responseCode = 0;
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection c = null;
        try {
            URL url = new URL(addr);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(openTimeout);
            c.setReadTimeout(openTimeout);
            c.setRequestMethod("HEAD");
            if (c instanceof HttpsURLConnection){

                // Certificate and hostname checks are turned off for device addresses and in DEV
                // server mode; otherwise only the default-verification factory is applied.
                boolean certificateVerificationDisabled = isDevice || LibraryReal.getLib().getServerMode() == ServerMode.DEV;
                HttpsURLConnection secureConnection = (HttpsURLConnection)c;
                if (certificateVerificationDisabled){
                    secureConnection.setHostnameVerifier(new IgnoreHostNameVerifier());
                }
                secureConnection.setSSLSocketFactory(getTLSSocketFactory(certificateVerificationDisabled));
                Log.i(tag, "HTTPS connection setup");
            } else {
                Log.i(tag, "HTTP connection setup");
            }
            byte[] buf = new byte[1024];
            // The body is drained fully before the connection is released. Error statuses make
            // getInputStream throw, so the code is read again and the error stream drained
            // instead. If no response arrives, responseCode stays 0.
            try {
                responseCode = c.getResponseCode();
                InputStream in = c.getInputStream();
                while (in.read(buf) > 0) {
                }
                in.close();
            } catch (IOException e) {
                try {
                    responseCode = c.getResponseCode();
                    InputStream err = c.getErrorStream();
                    if (err != null) {
                        while (err.read(buf) > 0) {
                        }
                        err.close();
                    }
                } catch (IOException ignored) {
                }
            }
            // We accept a 200 a 400, 401 or 500.
            switch (responseCode) {
                // Any of these codes shows a live server answered. Codes outside the list, such as
                // 503, or 0 when nothing came back, count as unreachable.
                case 200: // OK
                case 400: // Bad Request
                case 401: // Unauthorized
                case 500: // Internal Server Error
                    LogDiagnose.d(tag, "isReachable(): " + addr + " is reachable", false);
                    return true;
                default:
                    LogDiagnose.w(tag, "isReachable(): " + addr + " is NOT reachable", true);
                    Log.i(tag, String.format("Url: %s connect response code %s", addr, responseCode));
                    return false;
            }


        } catch (Exception e) {
            Log.w(tag, "isReachable(): " + addr + " is NOT reachable");
            LogDiagnose.e(tag, "", e, false);
            return false;
        } finally {
            // Runs after the result is chosen. It tries to close the input stream again, which
            // throws for error responses and is only logged, then always disconnects.
            if (c != null) {
                try {
                    InputStream is = c.getInputStream();
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    LogDiagnose.w(tag, "Input stream could not be closed explicitly in HEAD request", false);
                }
                c.disconnect();
            }
            LogDiagnose.d(tag, "isReachable - head request completed in " + String.valueOf(System.currentTimeMillis()
                    - startTime) + " milliseconds", true);
        }
    }

    /**
     * Returns true only when an active network reports connected, and false when there is no
     * ConnectivityManager or no active network. Devices matched by skipConnectivityCheck report
     * true without any query.
     */
    public static boolean isOnLine(Context context) {
        boolean status = false;

        if(! skipConnectivityCheck()){ // no wifi or network check for blaze terminal
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                status = (activeNetwork != null && activeNetwork.isConnected());
            }
        }else{
            status = true;
        }
        return status;
    }

    /**
     * Both the device name and the model name must match the fixed strings, ignoring case.
     */
    private static boolean skipConnectivityCheck() {
        return "blaze".equalsIgnoreCase(Build.DEVICE) && "Blaze".equalsIgnoreCase(Build.MODEL);
    }


}
