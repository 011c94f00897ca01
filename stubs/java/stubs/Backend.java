package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for the payment backend (PSP) the app registers with, syncs to, refunds and pays cash
 * through. The app keeps its fixed https URLs; a run points it here with
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8999. This server answers "CONNECT host:443",
 * does the TLS server side itself with the key in target/stubs/psp.p12 (property
 * stubs.psp.keystore), and serves HTTP/1.1 inside the tunnel, routed on the path. Plain HTTP
 * (no CONNECT) is served as well. Merchant accounts come from stubs/psp-accounts.properties
 * (property stubs.psp.accounts); all other state lives in memory (PspBook).
 */
public final class Backend {

    static final String XML = "text/xml; charset=utf-8";
    static final String JSON = "application/json; charset=utf-8";
    private static final String STORE_PASSWORD = "stubpass";

    /** One HTTP answer. */
    record Answer(int status, String contentType, String body) {
    }

    /** A terminal registered through registerDevice. */
    public record Device(String terminalId, String merchantAccount, String serialNumber, String brand, String type,
                         String appId) {
    }

    /** A batch (transactionId null) or transaction received through batchSync / transactionSync. */
    public record SyncData(String terminalId, String batchId, String transactionId, String data) {
    }

    /** A cash payment accepted through beginCustomPayment. */
    public record Payment(String pspReference, String merchantAccount, String reference, String currency, long value) {
    }

    /**
     * scheduleRefund, cancelOrRefund or authoriseReferral. originalReference is "tender:<ref>" when
     * only a tender reference was given; balance is what is left to refund (-1 when unknown); detail
     * is the refund reason or the authorisation code.
     */
    public record Modification(String operation, String merchantAccount, String originalReference, String pspReference,
                               String currency, long value, long balance, String detail) {
    }

    /** A logSync (kind "log", key = tenderReference, extra = pspReference) or diagnoseSync (kind
     * "diagnose", key = eventType, extra = component) entry, with its decoded data. */
    public record LogEntry(String kind, String uniqueTerminalId, String key, String timeStamp, String extra,
                           String text) {
    }

    private final PspBook book;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private Backend(int port, Properties settings) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.psp.keystore", "target/stubs/psp.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        book = new PspBook(settings);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::accept, "psp-backend-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the backend on 127.0.0.1:port with the accounts in the settings file. */
    public static Backend start(int port) {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("stubs.psp.accounts",
                "stubs/psp-accounts.properties")), StandardCharsets.UTF_8)) {
            settings.load(in);
            return new Backend(port, settings);
        } catch (Exception e) {
            throw new IllegalStateException("payment backend stand-in did not start: " + e, e);
        }
    }

    /** The port it listens on (useful after start(0)). */
    public int port() {
        return server.getLocalPort();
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
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8999;
        start(port);
        System.out.println("payment backend stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    // ---- for tests: read the state, and steer the next answers ----

    public List<String> tokens() {
        return copy(book.sessions.keySet());
    }

    public List<Device> devices() {
        return copy(book.devices.values());
    }

    public List<SyncData> batches() {
        return copy(book.batches.values());
    }

    public List<SyncData> transactions() {
        return copy(book.transactions);
    }

    public List<Payment> cashPayments() {
        return copy(book.payments.values());
    }

    public List<Modification> modifications() {
        return copy(book.modifications);
    }

    public List<LogEntry> logs() {
        return copy(book.logs);
    }

    /** Every request in order: the SOAP operation or call name, or "HEAD <path>". */
    public List<String> calls() {
        return copy(book.calls);
    }

    private <T> List<T> copy(Collection<T> items) {
        synchronized (book) {
            return List.copyOf(items);
        }
    }

    /** The next syncAction that lists this batch answers SUBMIT even when the batch is held already. */
    public void requestSubmit(String terminalId, String batchId) {
        synchronized (book) {
            book.submitRequests.add(terminalId + "/" + batchId);
        }
    }

    /** Queues syncToTerminalData for the terminal; the next syncAction covering it delivers it once. */
    public void queueTerminalUpdate(String terminalId, String data) {
        synchronized (book) {
            book.terminalUpdates.computeIfAbsent(terminalId, t -> new ArrayList<>()).add(data);
        }
    }

    /** Offers a generic config; syncAction sends it until the app lists it as existing. */
    public void offerConfig(String brandModel, String version, String data) {
        synchronized (book) {
            book.configs.add(new String[] {brandModel, version, data});
        }
    }

    /** Changes a settings-file key for this process, e.g. "sync.alwaysSubmit" or "account.X.cashLimit". */
    public void setting(String key, String value) {
        synchronized (book) {
            book.settings.setProperty(key, value);
        }
    }

    // ---- network ----

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                Thread worker = new Thread(() -> serve(socket), "psp-backend-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket raw = socket) {
            raw.setSoTimeout(300_000);
            InputStream in = raw.getInputStream();
            List<String> head = head(in);
            if (head == null) {
                return;
            }
            String[] line = head.get(0).split(" ");
            if (line[0].equals("CONNECT")) {
                OutputStream out = raw.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = line[1].contains(":") ? line[1].substring(0, line[1].lastIndexOf(':')) : line[1];
                SSLSocket ssl = (SSLSocket) tls.createSocket(raw, host, raw.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                try (ssl) {
                    InputStream sin = new BufferedInputStream(ssl.getInputStream());
                    exchange(head(sin), sin, ssl.getOutputStream());
                }
            } else {
                exchange(head, new BufferedInputStream(in), raw.getOutputStream());
            }
        } catch (IOException e) {
            // client went away or the handshake failed; nothing to answer
        } finally {
            open.remove(socket);
        }
    }

    /** Serves requests on one connection until the client closes it or asks for close. */
    private void exchange(List<String> head, InputStream in, OutputStream out) throws IOException {
        while (head != null) {
            String[] line = head.get(0).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h : head.subList(1, head.size())) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            byte[] body = body(in, headers);
            String path = line.length > 1 ? URI.create(line[1]).getRawPath() : "";
            Answer answer;
            try {
                answer = answer(line[0], path == null ? "" : path, headers, body);
            } catch (Exception e) {
                answer = new Answer(500, XML, PspCodec.fault("Server", "Internal error: " + e));
            }
            String connection = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
            boolean close = connection.contains("close") || line.length > 2 && line[2].equals("HTTP/1.0")
                    && !connection.contains("keep-alive");
            byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
            String reply = (line.length > 2 ? line[2] : "HTTP/1.1") + " " + answer.status() + " " + reason(answer.status())
                    + "\r\nContent-Type: " + answer.contentType() + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            if (!line[0].equals("HEAD")) {
                out.write(bytes);
            }
            out.flush();
            head = close ? null : head(in);
        }
    }

    private Answer answer(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        if (!PspBook.known(path)) {
            return html(404, "Not Found", path);
        }
        if (method.equals("HEAD")) {
            synchronized (book) {
                book.calls.add("HEAD " + path);
            }
            return new Answer(200, XML, "");
        }
        if (!method.equals("POST")) {
            return html(405, "Method Not Allowed", method + " " + path);
        }
        return book.post(path, headers.get("authorization"), headers.get("jaastoken"), body);
    }

    static Answer unauthorized() {
        return html(401, "Unauthorized", "This request requires HTTP authentication.");
    }

    private static Answer html(int status, String reason, String detail) {
        return new Answer(status, "text/html; charset=utf-8", "<html><head><title>Error</title></head><body><h1>HTTP Status "
                + status + " - " + PspCodec.esc(reason) + "</h1><p>" + PspCodec.esc(detail) + "</p></body></html>");
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 422 -> "Unprocessable Entity";
            default -> "Internal Server Error";
        };
    }

    /** Request line and header lines up to the blank line, or null at end of stream. */
    private static List<String> head(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line = line(in); line != null; line = line(in)) {
            if (line.isEmpty()) {
                if (lines.isEmpty()) {
                    continue;
                }
                return lines;
            }
            lines.add(line);
        }
        return null;
    }

    /** One CRLF (or LF) terminated line, read byte by byte so nothing after it is consumed. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                buf.write(b);
            }
        }
        return b == -1 && buf.size() == 0 ? null : buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = chunk(in); size > 0; size = chunk(in)) {
                body.write(in.readNBytes(size));
                line(in);
            }
            for (String trailer = line(in); trailer != null && !trailer.isEmpty(); trailer = line(in)) {
                // trailer lines up to the blank line
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static int chunk(InputStream in) throws IOException {
        String size = line(in);
        return size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
    }
}
