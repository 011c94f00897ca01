/*
 * Reads and parses messages from the socket's input stream on its own thread and passes each to
 * the MessageHandler. While nothing is available it polls every 10 ms and counts idle time in
 * idleDataRead. After the first message, or after about five seconds idle, it stops polling and
 * blocks in AbstractMessage.parse instead. The loop ends when stopped, when BtConnection reports
 * off, or on a parse or I/O failure; it then reports its death to the handler and releases the
 * stream.
 */
package com.adyen.transport;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.real.BtConnection;
import com.adyen.transport.message.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class MessageReceiverThread implements Runnable {
    private static final String tag = "adyen-lib-" + MessageReceiverThread.class.getSimpleName();
    /**
     * Poll interval in milliseconds, and also the amount added to idleDataRead per idle pass.
     */
    private static int SLEEP_WHEN_NO_DATA = 10;
    private MessageHandler handler;
    private volatile InputStream in;
    private boolean running;
    /**
     * Set by the first stop call, so later calls, such as the one at the end of run, do nothing.
     */
    private boolean stopInProgress;
    private Thread thread;

    // warning: it's count -> interval integrity is not kept ... values are just added
    long idleDataRead = 0;

    protected MessageReceiverThread(MessageHandler handler, InputStream in) {
        this.handler = handler;
        this.in = in;
    }

    protected void start() {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * The interrupt wakes the poll sleep and closing the stream ends a read blocked in parse; the
     * reference is then nulled so run sees no stream.
     */
    public void stop() {
        if (!stopInProgress) {
            stopInProgress = true;
            running = false;
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(tag, "Closing of the inputstream failed", e);
                }
                in = null;
            }
        }
    }

    @Override
    public void run() {
        boolean checkDataAvailable = true;

        try {
            while (running && (BtConnection.isOn())) {
                // Takes the poll branch only while checkDataAvailable is true and nothing is
                // readable; a null stream also counts as nothing to read.
                if (checkDataAvailable && (in == null || in.available() <= 0)) {

                    // idleDataRead grows in 10 ms steps, so this logs once per full idle second,
                    // at 1000, 2000, 3000 and so on.
                    if (idleDataRead != 0 && idleDataRead % 1000 == 0 && AdyenBuildConfig.DEBUG) {
                        Log.d(tag, String.format("Bluetooth: nothing to read in %s seconds", idleDataRead / 1000));
                    }

                    // Every 5 seconds we try to force the in.available() method to check the socket for data.
                    if (idleDataRead != 0 && idleDataRead % 5000 == 0) {
                        // disable check. This statement will force InputStream.read and this have in result this when
                        // data is available this statement will return it, if not the thread will block on the io.
                        checkDataAvailable = false;
                        if (AdyenBuildConfig.DEBUG) {
                            Log.d(tag, "forcing a data read");
                        }
                    }

                    idleDataRead += SLEEP_WHEN_NO_DATA;
                    try {
                        Thread.sleep(SLEEP_WHEN_NO_DATA);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Once checkDataAvailable is false, every pass ends here and parse blocks
                    // until data arrives, so available() polling never resumes for this thread.
                    if (!stopInProgress) {
                        if (in != null) {
                            AbstractMessage msg = AbstractMessage.parse(in);
                            if (msg != null) {
                                checkDataAvailable = false;
                            }

                            handler.handleRemoteIncomingMessage(msg);
                            // Resetting after each parse restarts the one-second log and
                            // five-second forced-read counters.
                            idleDataRead = 0;
                        }
                    }
                }
            }

        } catch (ParseException e) {
            // PARSING FAILURE
            this.handler.checkParserException(e);
            // A parse failure leaves the loop, so the connection is shut down below.
            Log.w(tag, "Invalid message received", e);
        } catch (IOException e) {
            if (!stopInProgress)
                Log.w(tag, "Communication problem ", e);
        }

        // The handler nulls its receiver reference before closing, so its close does not stop this
        // thread; the stop call below closes the input stream itself.
        handler.receiverThreadDied();
        running = false;
        stop(); // clean up resources
    }

    public boolean isRunning() {
        return running;
    }

    public long getIdleDataRead() {
        return idleDataRead;
    }
}
