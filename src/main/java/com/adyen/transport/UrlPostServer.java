/*
 * Relays a URL POST, received as protocol messages, either to an in-process consumer over piped
 * streams or to a real HTTP(S) endpoint. It then returns the response the same way. received()
 * runs on the handler's thread: a setup message prepares the streams and starts a worker thread
 * running run(), request data chunks are written to `out`, and each acknowledgement hands back one
 * queued response message. The worker waits on `mutex` until the request is complete or has
 * failed, then reads the response into chunks queued in `responses`. Setup must arrive before
 * data, and the fields `out`, `failed`, `requestComplete` and `responses` are shared between the
 * two threads.
 */
package com.adyen.transport;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.BluetoothSerialVersion;
import com.adyen.transport.message.MessageType;
import com.adyen.transport.message.PostResponseStart;
import com.adyen.transport.message.UrlPostData;
import com.adyen.transport.message.UrlPostDataAck;
import com.adyen.transport.message.UrlPostFailed;
import com.adyen.transport.message.UrlPostFailedAck;
import com.adyen.transport.message.UrlPostSetup;
import com.adyen.transport.message.UrlPostSetupAck;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

public class UrlPostServer implements MessageReceived, Runnable {

    private static final String tag = "adyen-lib-" + UrlPostServer.class.getSimpleName();
    /**
     * Request body sink: in the internal path it feeds the pipe read by the container's consumer,
     * and in the external path the worker sets it to the buffered HTTP output stream.
     */
    private OutputStream out;
    /**
     * Internal path only: the worker reads the consumer's response from this pipe.
     */
    private InputStream in;
    private String urlString;
    /**
     * Bytes of request body still expected; each data chunk subtracts its length, and reaching
     * zero completes the request just as a fin chunk does.
     */
    private int requestContentLength;
    private Map<String, String> headers;
    private UrlPostContainer container;
    /**
     * When true, setup is answered with Offline status and no streams or worker are created.
     */
    private boolean offline = false;

    /**
     * The worker appends response chunks with putLast, while a failure in run() is pushed to the
     * front so the next takeFirst delivers it before any queued data.
     */
    private BlockingDeque<AbstractMessage> responses = new LinkedBlockingDeque<AbstractMessage>();
    /**
     * Guards the handoff of requestComplete and failed: the worker waits on it, and the handler
     * thread notifies it.
     */
    private Object mutex = new Object();
    private boolean failed = false;
    private boolean requestComplete = false;
    private InputStream responseInputStream = null;
    /**
     * Setup appends one entry; the worker polls it only when no container was created.
     */
    private Queue<MessageFromTerminalToServer> messageToServerQueue = new LinkedBlockingQueue<MessageFromTerminalToServer>();
    private final Byte connectionId;

    private static TLSSocketFactory tlsSocketFactory;

    /**
     * Created on the first HTTPS request and reused by every instance afterwards; it is used only
     * for external connections.
     */
    private static TLSSocketFactory getTLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        if (tlsSocketFactory == null) {
            tlsSocketFactory = new TLSSocketFactory(null, null, null);
            Log.d(tag, "TLSSocketFactory (backoffice communication) has been initialized");
        }
        return tlsSocketFactory;
    }

    public UrlPostServer(Byte theConnectionId) {
        connectionId = theConnectionId;
    }

    @Override
    public void received(MessageHandler theHandler, AbstractMessage message) {
        if (AdyenBuildConfig.DEBUG) {
            Log.d(tag, "received " + message.getMessageType().name() + " from "+ connectionId);
        }
        switch (message.getMessageType()) {
            case urlPostSetup:
                if (offline) {
                    theHandler.submitToRemote(new UrlPostSetupAck(message.getConnectionId(), UrlPostSetupAck.Status.Offline));
                } else {
                    UrlPostSetup setup = (UrlPostSetup)message;
                    // A non-null queue selects the internal path with piped streams, and null
                    // leads run() to open an HTTP connection instead.
                    BlockingDeque<UrlPostContainer> q = theHandler.findUrlPostQueue(setup.getUrl(), false);
                    if (AdyenBuildConfig.DEBUG) {
                        Log.d(tag, String.format("Received request for url:%s type:%s length:%s",
                                setup.getUrl(),
                                setup.getMessageType().name(),
                                setup.getContentLength()));
                    }
                    urlString = setup.getUrl();
                    headers = setup.getHeaders();
                    requestContentLength = setup.getContentLength();
                    // Queued on both paths, but only consumed by handleExternal.
                    messageToServerQueue.add(new MessageFromTerminalToServer(setup.getUrl(), setup.getHeaders(), setup.getContentLength()));
                    if (q != null) {
                        container = new UrlPostContainer(setup.getUrl(), setup.getHeaders(),
                                                         setup.getContentLength());

                        try {
                            // Wiring: bytes written to `out` arrive at inSocket for the consumer,
                            // and what the consumer writes to outMiura is read by the worker from
                            // `in`.
                            PipedInputStream inSocket = new PipedInputStream();
                            in = new PipedInputStream();
                            PipedOutputStream outMiura =
                                    new PipedOutputStream((PipedInputStream)in);
                            out = new PipedOutputStream(inSocket);
                            container.setInputStream(inSocket);
                            container.setOutputStream(outMiura);
                            try {
                                q.putLast(container);
                            } catch (InterruptedException e) {
                                LogDiagnose.e(tag, "", e, true);
                            }
                        } catch (IOException e) {
                            Log.w(tag, "Failed to create UrlPostContainer", e);
                            theHandler.submitToRemote(new UrlPostSetupAck(message.getConnectionId(),
                                                                        UrlPostSetupAck.Status.Failed));
                            return;
                        }
                    }
                    // On the internal path `out` is already set, so the wait below ends at once;
                    // on the external path the worker sets `out` only after the connection's
                    // output stream is opened.
                    new Thread(this).start();

                    // Polls every 100 ms; if the worker throws before opening the stream, run()
                    // sets failed, which ends the loop and yields a Failed ack.
                    while (out == null && !failed) {
                        try {
                            Thread.sleep(100); // wait for the worker thread to open the output stream
                        } catch (InterruptedException e) {
                            LogDiagnose.e(tag, "", e, true);
                        }
                    }
                    if (out == null) {
                        theHandler.submitToRemote(new UrlPostSetupAck(message.getConnectionId(),
                                                                    UrlPostSetupAck.Status.Failed));
                    } else {
                        theHandler.submitToRemote(
                                new UrlPostSetupAck(message.getConnectionId(),
                                                    UrlPostSetupAck.Status.Online_Url_Accepted)
                                                 );
                    }
                }
                break;
            case urlPostRequestData:
            case urlPostRequestFinData:
                // If a response message is already queued, for example a server failure from the
                // worker, that message is sent in place of an ack and this chunk is not written.
                if (!responses.isEmpty()) {
                    try {
                        AbstractMessage msg = responses.takeFirst();
                        theHandler.submitToRemote(msg);
                    } catch (InterruptedException e) {
                        LogDiagnose.e(tag, "", e, true);
                    }
                } else {
                    // The ack type mirrors the incoming type, so a fin chunk gets a fin ack.
                    MessageType rs = message.getMessageType() == MessageType.urlPostRequestData ?
                            MessageType.urlPostRequestDataAck : MessageType.urlPostRequestFinDataAck;
                    try {
                        if (out != null) {
                            out.write(((UrlPostData)message).getBytes());
                            // Example: a content length of 2500 with chunks of 1024, 1024 and 452
                            // leaves 1476, then 452, then 0, so the third chunk completes the
                            // request even if it is not a fin chunk.
                            requestContentLength -= ((UrlPostData)message).getBytes().length;
                            if (AdyenBuildConfig.DEBUG) {
                                Log.d(tag, "pending bytes: " + requestContentLength);
                            }
                            // On completion: flush, wake the worker so it starts reading the
                            // response, ack Final, then block until the worker queues the first
                            // response message and forward it.
                            if (message.getMessageType() == MessageType.urlPostRequestFinData
                                    || requestContentLength == 0) {
                                out.flush();
                                synchronized (mutex) {
                                    requestComplete = true;
                                    mutex.notify();
                                }
                                theHandler.submitToRemote(new UrlPostDataAck(rs,
                                        message.getConnectionId(),
                                        UrlPostDataAck.Status.Final));
                                try {
                                    AbstractMessage msg = responses.takeFirst();
                                    theHandler.submitToRemote(msg);
                                } catch (InterruptedException e) {
                                    LogDiagnose.e(tag, "", e, true);
                                }
                            } else {
                                // After a failure the sender still gets Final, so it stops sending
                                // further chunks.
                                if (failed) {
                                    theHandler.submitToRemote(new UrlPostDataAck(rs,
                                            message.getConnectionId(), UrlPostDataAck.Status.Final));
                                } else {
                                    theHandler.submitToRemote(new UrlPostDataAck(rs,
                                            message.getConnectionId(), UrlPostDataAck.Status.Ok));
                                }
                            }
                        } else {
                            // No stream means setup never succeeded for this connection, so the
                            // chunk is refused with Closed.
                            theHandler.submitToRemote(new UrlPostDataAck(rs,
                                    message.getConnectionId(), UrlPostDataAck.Status.Closed));
                        }
                    } catch (IOException e) {
                        Log.w("Failed", "", e);
                        theHandler.submitToRemote(new UrlPostDataAck(
                                                    rs,
                                                    message.getConnectionId(),
                                                    UrlPostDataAck.Status.Closed));
                    }
                }
                break;
            // The response is paced one chunk per ack; takeFirst blocks until the worker has
            // queued the next chunk.
            case urlPostResponseDataAck:
                try {
                    AbstractMessage msg = responses.takeFirst();
                    theHandler.submitToRemote(msg);
                } catch (InterruptedException e) {
                    LogDiagnose.e(tag, "", e, true);
                }
                break;
            case urlPostResponseFinDataAck:
            case urlPostServerFailedAck:
                // The exchange is over once the last response chunk or a server failure is
                // acknowledged, so this connection id is dropped from the handler.
                theHandler.removeRemoteNotify(connectionId);
                break;
            case urlPostClientFailed:
                // Marks the request failed and wakes the worker so it skips reading any response.
                failed = true;
                synchronized (mutex) {
                    mutex.notify();
                }
                theHandler.submitToRemote(
                        new UrlPostFailedAck(MessageType.urlPostClientFailedAck,
                                             message.getConnectionId(),
                                             UrlPostFailedAck.Status.Ok));

                break;
            // With serial version Two a PostResponseStart goes first, and its acknowledgement
            // pulls the first data chunk, waiting for it if the worker has not queued it yet.
            case postResponseStartAck:
                    try {
                        AbstractMessage msg = responses.takeFirst();
                        theHandler.submitToRemote(msg);
                    } catch (InterruptedException e) {
                        LogDiagnose.e(tag, "", e, true);
                    }
                break;
            default:
                Log.w(tag, "Not for me " + out + in);
                break;
        }
    }

    @Override
    public void connectionClosed(String reason) {
        failed = true;
        synchronized (mutex) {
            mutex.notify();
        }
        if (responseInputStream != null) {
            try {
                responseInputStream.close();
            } catch (IOException e) {
                LogDiagnose.e(tag, "", e, true);
            }
        }
    }

    @Override
    public void run() {
        try {
            if (container != null) {
                handleInternal();
            } else {
                MessageFromTerminalToServer message = messageToServerQueue.poll();
                if (message != null) {
                    handleExternal(message);
                }
            }
        } catch (Throwable e) {
            Log.w(tag, "Failed", e);
            failed = true;
            responses.addFirst(
                    new UrlPostFailed(MessageType.urlPostServerFailed,
                                      connectionId, e.getMessage()));
        }
    }

    /**
     * Waits for the request to finish, closes `out` so the consumer's pipe reaches end of stream,
     * then relays the consumer's reply unless the request failed. `in` is closed in every case.
     */
    private void handleInternal() throws Throwable {
        try {
            synchronized (mutex) {
                try {
                    while (!requestComplete && !failed) {
                        mutex.wait();
                    }
                } catch (Exception e) {
                    LogDiagnose.e(tag, "", e, true);
                }
            }
            out.close();
            if (!failed) {
                read(in);
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(tag, "handleInternal failed", e);
            }
        }
    }

    /**
     * Opens the connection and applies the headers, then exposes its output stream as `out` so
     * received() can stream the body into it. After waiting for completion, it relays the
     * response.
     */
    private void handleExternal(MessageFromTerminalToServer message) throws Throwable {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(message.getUrlString());
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                https.setSSLSocketFactory(getTLSSocketFactory());
            }

            // Only a connect timeout of 60 seconds is set here.
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            for (Map.Entry<String, String> e : message.getHeaders().entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            // A length of zero or less leaves the connection's default body handling in place.
            if (message.getRequestContentLength() > 0) {
                conn.setFixedLengthStreamingMode(message.getRequestContentLength());
            }

            // Assigning `out` is what releases the polling loop in received().
            out = new BufferedOutputStream(conn.getOutputStream());
            synchronized (mutex) {
                try {
                    while (!requestComplete && !failed) {
                        mutex.wait();
                    }
                } catch (Exception e) {
                    LogDiagnose.e(tag, "", e, true);
                }
            }
            if (!failed) {
                if (AdyenBuildConfig.DEBUG) {
                    Log.d(tag, "Server returned " + conn.getResponseCode());
                }
                // With serial version Two the status code, length and header fields are queued
                // ahead of the body chunks.
                if (MessageHandler.bluetoothSerialVersion == BluetoothSerialVersion.Two) {
                    responses.putLast(new PostResponseStart(connectionId,
                            conn.getResponseCode(), conn.getContentLength(), conn.getHeaderFields()));
                }
                // A non-null error stream carries the body of an error status, which is relayed
                // exactly like a success body.
                if (conn.getErrorStream() != null) {
                    read(conn.getErrorStream());
                } else {
                    read(conn.getInputStream());
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Turns the stream into queued response messages: a full 1024-byte read becomes
     * urlPostResponseData and a shorter read becomes urlPostResponseFinData. A 2500-byte body read
     * as 1024, 1024 and 452 thus yields Data, Data, FinData, and the -1 that follows ends the
     * loop.
     */
    private void read(InputStream response) throws IOException, InterruptedException {
        boolean hasLast = false;
        // Kept so connectionClosed can close it and end a blocked read.
        this.responseInputStream = response;
        ByteArrayOutputStream bout = null;
        if (AdyenBuildConfig.DEBUG) {
            bout = new ByteArrayOutputStream();
        }
        byte[] buffer = new byte[1024];
        for ( ; ; ) {
            int nofBytesRead = SocketUtil.read(response, buffer, 0, buffer.length);
            if (nofBytesRead == -1) {
                break;
            } else {
                if (bout != null) {
                    bout.write(buffer, 0, nofBytesRead);
                }
                if (nofBytesRead == buffer.length) {
                    responses.putLast(
                            new UrlPostData(MessageType.urlPostResponseData,
                                    connectionId, buffer));
                } else {
                    byte[] bytes = new byte[nofBytesRead];
                    System.arraycopy(buffer, 0, bytes, 0, nofBytesRead);
                    responses.putLast(
                        new UrlPostData(MessageType.urlPostResponseFinData,
                                        connectionId, bytes));
                    hasLast = true;
                }
            }
        }
        // When every read filled the buffer, or the stream was empty, an empty fin chunk is added;
        // for example a 2048-byte body gives Data, Data, then this empty FinData.
        if (!hasLast) {
            responses.putLast(new UrlPostData(MessageType.urlPostResponseFinData,
                                              connectionId, new byte[]{}));
        }
        if (bout != null && AdyenBuildConfig.DEBUG) {
            Log.d(tag, "Read: " + Util.getCondensedString(new String(bout.toByteArray(), "ASCII")));
        }
    }

    /**
     * Holds the setup's URL, headers and content length for handleExternal.
     */
    class MessageFromTerminalToServer {
        private String urlString;
        private Map<String, String> headers;
        private int requestContentLength;

        MessageFromTerminalToServer(String urlString, Map<String, String> headers, int requestContentLength) {
            this.urlString = urlString;
            this.headers = headers;
            this.requestContentLength = requestContentLength;
        }

        String getUrlString() { return urlString; }
        Map<String, String> getHeaders() { return headers; }
        int getRequestContentLength() { return requestContentLength; }
    }
}
