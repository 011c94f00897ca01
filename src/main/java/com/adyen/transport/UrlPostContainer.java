package com.adyen.transport;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;

/**
 * One post of the terminal that is served inside this process instead of over HTTP. UrlPostServer
 * puts it on the queue that MessageHandler.findUrlPostQueue keeps for the url. Whoever takes it
 * off reads the request body from the input stream, which ends after the last chunk, and writes
 * the reply to the output stream, which UrlPostServer relays back to the terminal.
 */
public class UrlPostContainer {

    private final String url;
    private final Map<String, String> headers;
    private final int contentLength;
    private PipedInputStream inputStream;
    private PipedOutputStream outputStream;

    public UrlPostContainer(String url, Map<String, String> headers, int contentLength) {
        this.url = url;
        this.headers = headers;
        this.contentLength = contentLength;
    }

    public void setInputStream(PipedInputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setOutputStream(PipedOutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
