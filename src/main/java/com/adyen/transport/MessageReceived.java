package com.adyen.transport;

import com.adyen.transport.message.AbstractMessage;

/**
 * Callback a MessageHandler holds per connection id. received is called from the receiver thread
 * for every message of that connection, connectionClosed once when the link goes down while the
 * connection is still registered.
 */
public interface MessageReceived {

    void received(MessageHandler handler, AbstractMessage message);

    void connectionClosed(String reason);
}
