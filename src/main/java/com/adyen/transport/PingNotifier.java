/*
 * Waiter for ping(): it records its creation time and notifies its own monitor on either a reply
 * or a closed connection, so ping returns elapsed time in both cases.
 */
package com.adyen.transport;

import com.adyen.transport.message.AbstractMessage;

public class PingNotifier implements MessageReceived {
    private final long started;

    public PingNotifier() {
        started = System.currentTimeMillis();
    }

    @Override
    public void received(MessageHandler handler, AbstractMessage message) {
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void connectionClosed(String reason) {
        synchronized (this) {
            notify();
        }
    }

    public long getStarted() {
        return started;
    }

}
