/*
 * Writes queued messages to the socket's output stream on its own thread: it blocks on
 * MessageHandler.pendingMessage, serializes each message with construct, then writes and flushes
 * the bytes. A write failure or an interrupt ends the loop, and the handler is then told so it can
 * close the connection.
 */
package com.adyen.transport;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;

import java.io.IOException;
import java.io.OutputStream;

public class MessageSenderThread implements Runnable {
    private static final String tag = "adyen-lib-" + MessageSenderThread.class.getSimpleName();
    private MessageHandler handler;
    private volatile OutputStream out;
    private boolean running;
    private Thread thread;
    private boolean suppressInterruptedException=false;

    protected MessageSenderThread(MessageHandler handler, OutputStream out) {
        this.handler = handler;
        this.out = out;
    }

    protected void start() {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Stopping relies on the interrupt, which makes the blocking take in pendingMessage throw; the
     * flag keeps that expected interrupt out of the log.
     */
    public void stop() {
        if (thread != null && thread.isAlive()) {
            suppressInterruptedException = true;
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                AbstractMessage msg;
                msg = handler.pendingMessage();
                byte[] bytes = msg.construct();
                if (AdyenBuildConfig.DEBUG)
                Log.d(tag, "writing " + msg.getMessageType().name() + " " + Util.getCondensedString(new String(bytes))
                        + " size:" + bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            Log.w(tag, "Sending failed", e);
        } catch (InterruptedException e) {
            if (!suppressInterruptedException) {
                Log.w(tag, "Interrupted", e);
            }
        }
        running = false;
        // The handler nulls its sender reference before closing, so its close does not try to stop
        // this finished thread.
        handler.senderThreadDied();
    }
}
