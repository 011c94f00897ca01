package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a network receipt printer: raw TCP on 127.0.0.1:9100, the port the app's Wi-Fi
 * printer code connects to. It takes any number of connections, keeps every byte it is sent,
 * never answers, and holds each connection open until the app closes it. Run alone, it prints the
 * text it receives (control bytes left out).
 */
public final class Printer {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean echo;

    private Printer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(this::accept, "printer-stub-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the printer on 127.0.0.1:port (the app uses 9100). */
    public static Printer start(int port) {
        try {
            return new Printer(port);
        } catch (IOException e) {
            throw new IllegalStateException("printer stand-in did not start: " + e, e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every byte received so far, over all connections, in arrival order. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        start(port).echo = true;
        System.out.println("printer stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                Thread reader = new Thread(() -> read(socket), "printer-stub-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void read(Socket socket) {
        byte[] buffer = new byte[4096];
        try (socket; InputStream in = socket.getInputStream()) {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
                if (echo) {
                    System.out.print(new String(buffer, 0, n, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}&&[^\n\t]]", ""));
                    System.out.flush();
                }
            }
        } catch (IOException e) {
            // connection reset or closed by stop()
        } finally {
            open.remove(socket);
        }
    }
}
