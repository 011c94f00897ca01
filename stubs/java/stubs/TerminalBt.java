/*
 * Reads frames from the app on one daemon thread, checks their length and CRC-8, and dispatches
 * each frame by type and connection id. Ids with a Served entry are the app's posts: they are
 * collected until REQUEST_FIN and then answered in 1024-byte chunks, one per ack. Ids with a Relay
 * entry are this terminal's own posts: they are sent chunk by chunk as acks arrive and completed
 * by RESPONSE_FIN or SERVER_FAILED. Every outgoing frame goes through send onto a queue that a
 * second daemon thread alone writes out, so the two threads never write the stream at once. JSON
 * calls are turned into SOAP requests to the wrapped terminal, whose XML answers are mapped back
 * to JSON, and the tender's state is kept in fields between polls.
 */
package stubs;

import static stubs.Terminal.first;
import static stubs.Terminal.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stands in for the card payment terminal the app drives over Bluetooth. Under Robolectric the
 * app's RFCOMM socket is a shadow socket; the test hands this stand-in that socket's other ends
 * (ShadowBluetoothSocket.getOutputStreamSink: what the app writes; getInputStreamFeeder: what it
 * reads). On them it speaks the app's link framing, written here from its rules: type byte,
 * connection id byte, payload length (one byte below 128, else 0x81 n or 0x82 hi lo), payload,
 * CRC-8 of the payload (polynomial 0x07, start 0, no reflection, no final xor). It answers the
 * HTTP posts the app tunnels over the link: SOAP to .../posregister/services/PosRegister/<v> with
 * the Wi-Fi stand-in's own handling (Terminal.answer), or, while it says SOAP is not supported
 * (useJson), the JSON calls .../json/1/posreg/<fn>, which drive that same terminal's tenders. Its
 * own posts (post) go to the app, which relays them to the internet. Its first frame to the app is
 * a ping announcing serial version 2, so a relayed answer starts with its HTTP status.
 */
public final class TerminalBt {

    private static final int PING_REQUEST = 0x01, SETUP = 0x03, SETUP_ACK = 0x04, REQUEST_DATA = 0x05,
            REQUEST_DATA_ACK = 0x06, REQUEST_FIN = 0x07, REQUEST_FIN_ACK = 0x08, RESPONSE_DATA = 0x09,
            RESPONSE_DATA_ACK = 0x0A, RESPONSE_FIN = 0x0B, RESPONSE_FIN_ACK = 0x0C, CLIENT_FAILED = 0x0D,
            CLIENT_FAILED_ACK = 0x0E, SERVER_FAILED = 0x0F, SERVER_FAILED_ACK = 0x10, RESPONSE_START = 0x21,
            RESPONSE_START_ACK = 0x22;
    private static final byte[] OK = {0x01};
    private static final int CHUNK = 1024;

    /** The answer to the terminal's own post: HTTP status (0 if the link carried none) and body. */
    public record Relayed(int status, String body) {
    }

    /** A post of the app, being received, then answered chunk by chunk. */
    private static final class Served {
        final String url;
        final Map<String, String> headers;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final Deque<byte[]> answer = new ArrayDeque<>();

        Served(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }
    }

    /** A post of the terminal, sent chunk by chunk, then its answer collected. */
    private static final class Relay {
        final byte[] body;
        int sent, status;
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        final CompletableFuture<Relayed> done = new CompletableFuture<>();

        Relay(byte[] body) {
            this.body = body;
        }
    }

    private final Terminal terminal;
    private final InputStream in;
    private final OutputStream out;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private final Map<Byte, Served> served = new ConcurrentHashMap<>();
    private final Map<Byte, Relay> relays = new ConcurrentHashMap<>();
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final Thread reader, writer;
    private volatile boolean json, greeted;
    private byte relayId = 0x40;
    // the JSON side: the tender in progress, with what the app started it with
    private String tender, account = "", terminalId = "";
    private List<String> options = List.of();
    private boolean summarised, ended;

    private TerminalBt(Terminal terminal, InputStream fromApp, OutputStream toApp) {
        this.terminal = terminal;
        this.in = fromApp;
        this.out = toApp;
        reader = new Thread(this::read, "terminal-bt-in");
        writer = new Thread(this::write, "terminal-bt-out");
        reader.setDaemon(true);
        writer.setDaemon(true);
    }

    /** Speaks the link on these streams, answering SOAP with the given terminal's handling. */
    public static TerminalBt start(Terminal terminal, InputStream fromApp, OutputStream toApp) {
        TerminalBt bt = new TerminalBt(terminal, fromApp, toApp);
        bt.reader.start();
        bt.writer.start();
        return bt;
    }

    /** From now on SOAP calls get "Soap not supported. Use JSON", and the JSON calls are answered. */
    public void useJson(boolean json) { this.json = json; }

    public void stop() {
        reader.interrupt();
        writer.interrupt();
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
            // the app's end may be gone already
        }
    }

    /**
     * The terminal's own post: it goes over the link to the app, which sends it on to the URL. The
     * terminal signs it with the credentials the app last sent it (authorization, jaastoken).
     */
    public Relayed post(String url, byte[] body) throws Exception {
        Map<String, String> setup = new LinkedHashMap<>(credentials);
        setup.put("content-type", "text/xml; charset=utf-8");
        setup.put("#url", url);
        setup.put("#cl", Integer.toString(body.length));
        Relay relay = new Relay(body);
        byte id;
        synchronized (this) {
            id = ++relayId;
        }
        relays.put(id, relay);
        send(SETUP, id, encode(setup));
        try {
            return relay.done.get(60, TimeUnit.SECONDS);
        } finally {
            relays.remove(id);
        }
    }

    // ---- frames ----

    private void read() {
        try {
            for (int type = in.read(); type >= 0; type = in.read()) {
                byte id = (byte) in.read();
                int length = in.read();
                if (length == 0x81) {
                    length = in.read();
                } else if (length == 0x82) {
                    length = in.read() << 8 | in.read();
                } else if (length > 0x7F) {
                    throw new IOException("bad length byte " + length);
                }
                byte[] payload = in.readNBytes(length);
                if (payload.length != length || in.read() != crc8(payload)) {
                    throw new IOException("frame of type " + type + " is damaged");
                }
                received(type, id, payload);
            }
        } catch (Exception e) {
            if (!Thread.currentThread().isInterrupted()) {
                System.out.println("terminal-bt: link ended: " + e);
            }
        }
        relays.values().forEach(r -> r.done.completeExceptionally(new IOException("link closed")));
    }

    private void write() {
        try {
            while (true) {
                out.write(outgoing.take());
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // stopped, or the app's end is gone
        }
    }

    private void send(int type, byte id, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(type);
        frame.write(id);
        if (payload.length < 128) {
            frame.write(payload.length);
        } else if (payload.length < 256) {
            frame.write(0x81);
            frame.write(payload.length);
        } else {
            frame.write(0x82);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        }
        frame.writeBytes(payload);
        frame.write(crc8(payload));
        outgoing.add(frame.toByteArray());
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
            }
        }
        return crc;
    }

    private void received(int type, byte id, byte[] data) throws Exception {
        if (!greeted) {
            greeted = true;
            // The ping is sent once, on the first frame of any type rather than when the link
            // opens, with connection id 0x7F and payload 00 02.
            send(PING_REQUEST, (byte) 0x7F, new byte[]{0x00, 0x02});
        }
        Served post = served.get(id);
        Relay relay = relays.get(id);
        switch (type) {
            // the app's posts
            case SETUP -> {
                Map<String, String> setup = decode(data);
                for (String key : List.of("authorization", "jaastoken")) {
                    if (setup.get(key) != null && !setup.get(key).isEmpty()) {
                        credentials.put(key, setup.get(key));
                    }
                }
                served.put(id, new Served(setup.remove("#url"), setup));
                send(SETUP_ACK, id, OK);
            }
            case REQUEST_DATA, REQUEST_FIN -> {
                post.body.writeBytes(data);
                send(type + 1, id, OK);
                if (type == REQUEST_FIN) {
                    byte[] answer = answer(post).getBytes(StandardCharsets.UTF_8);
                    for (int at = 0; at == 0 || at < answer.length; at += CHUNK) {
                        post.answer.add(Arrays.copyOfRange(answer, at, Math.min(answer.length, at + CHUNK)));
                    }
                    next(id, post);
                }
            }
            case RESPONSE_DATA_ACK -> next(id, post);
            case RESPONSE_FIN_ACK -> served.remove(id);
            case CLIENT_FAILED -> {
                served.remove(id);
                send(CLIENT_FAILED_ACK, id, OK);
            }
            // the terminal's own posts
            case SETUP_ACK, REQUEST_DATA_ACK -> {
                if (relay != null && data[0] == 0x01) {
                    int n = Math.min(CHUNK, relay.body.length - relay.sent);
                    boolean last = relay.sent + n >= relay.body.length;
                    send(last ? REQUEST_FIN : REQUEST_DATA, id, Arrays.copyOfRange(relay.body, relay.sent, relay.sent + n));
                    relay.sent += n;
                } else if (relay != null && type == SETUP_ACK) {
                    relay.done.completeExceptionally(new IOException("the app refused the post, status " + data[0]));
                }
            }
            case RESPONSE_START -> {
                relay.status = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                send(RESPONSE_START_ACK, id, OK);
            }
            case RESPONSE_DATA, RESPONSE_FIN -> {
                relay.answer.writeBytes(data);
                send(type + 1, id, OK);
                if (type == RESPONSE_FIN) {
                    relay.done.complete(new Relayed(relay.status, relay.answer.toString(StandardCharsets.UTF_8)));
                }
            }
            case SERVER_FAILED -> {
                send(SERVER_FAILED_ACK, id, OK);
                relay.done.completeExceptionally(new IOException("relay failed: " + new String(data, StandardCharsets.UTF_8)));
            }
            default -> {
                // ping answers and the remaining acks need nothing
            }
        }
    }

    private void next(byte id, Served post) {
        byte[] chunk = post.answer.poll();
        if (chunk != null) {
            send(post.answer.isEmpty() ? RESPONSE_FIN : RESPONSE_DATA, id, chunk);
        }
    }

    /** Setup maps: key=value pairs joined by &, values URL-encoded. */
    private static byte[] encode(Map<String, String> map) {
        List<String> pairs = new ArrayList<>();
        map.forEach((k, v) -> pairs.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return String.join("&", pairs).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> decode(byte[] data) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : new String(data, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- the app's calls ----

    private String answer(Served post) throws Exception {
        String path = post.url.replaceFirst("^http://bluetooth-remote", "");
        String body = post.body.toString(StandardCharsets.UTF_8);
        if (path.startsWith("/json/")) {
            return json(path.substring(path.lastIndexOf('/') + 1), body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
        }
        Matcher merchant = Pattern.compile("merchantAccount>([^<]*)<").matcher(body);
        account = merchant.find() ? merchant.group(1) : account;
        if (json) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>Soap not supported. Use JSON"
                    + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        }
        return terminal.answer(body);
    }

    private JSONObject json(String function, JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        switch (function) {
            case "identify" -> {
                Element id = soap("identifyPaymentDevice", el("merchantAccount", account));
                Map<String, String> data = data(id);
                terminalId = text(id, "terminalId");
                // Battery level (100) and configuration version (1) are fixed values in this stub,
                // not read from a device. updateAvailable only reflects whether the SOAP answer
                // carries an UpdateAvailable entry.
                reply.put("deviceinfo", new JSONObject().put("terminalId", terminalId)
                        .put("terminalBrand", text(id, "terminalBrand")).put("terminalType", text(id, "terminalType"))
                        .put("serialNumber", text(id, "terminalSerialNumber")).put("adyenVersion", text(id, "terminalApiVersion"))
                        .put("osVersion", text(id, "terminalOsVersion")).put("hardwareVersion", text(id, "terminalHardwareVersion"))
                        .put("batteryPercentage", 100).put("updateAvailable", data.containsKey("UpdateAvailable"))
                        .put("configurationVersion", 1).put("supportedPaymentMethods", data.get("SupportedPaymentMethods"))
                        .put("currencies", data.get("SupportedCurrencies"))
                        .put("deviceAllowedMerchantAccounts", data.get("DeviceAllowedMerchantAccounts"))
                        .put("readyForTender", !"false".equals(text(id, "readyForTender"))));
            }
            case "pushconfig" -> reply.put("status", "Successful".equals(text(soap("synchronise",
                    el("merchantAccount", account) + el("terminalId", request.optString("terminalId"))), "status")) ? "OK" : "FAILED");
            case "starttx" -> {
                JSONObject amount = request.getJSONObject("amount");
                JSONArray list = request.optJSONArray("options");
                StringBuilder tenderOptions = new StringBuilder();
                options = new ArrayList<>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    options.add(list.getString(i));
                    tenderOptions.append(el("TenderOptions", list.getString(i)));
                }
                account = request.optString("merchantAccount", account);
                terminalId = request.optString("terminalId", terminalId);
                Element created = soap("createTender", el("merchantAccount", account) + el("terminalId", terminalId)
                        + el("reference", request.optString("reference")) + el("transactionType", request.optString("transactionType"))
                        + "<amount>" + el("currency", amount.getString("currency")) + el("value", amount.get("value")) + "</amount>"
                        + "<options>" + tenderOptions + "</options>");
                if ("Created".equals(text(created, "createStatus"))) {
                    tender = text(created, "tenderReference");
                    summarised = ended = false;
                    reply.put("status", "OK").put("tenderRef", tender);
                } else {
                    reply.put("status", "FAILED").put("createTenderError", new JSONObject().put("msg", text(created, "errorMessage")));
                }
            }
            case "getevent" -> reply = event();
            case "acceptsig", "rejectsig" -> update("SignatureVerified", "acceptsig".equals(function) ? "Approved" : "Declined");
            case "updateamount" -> reply.put("status", update(request.has("amount") ? "AdjustAmount" : "JustProcess", "",
                    request.has("amount") ? "<adjustAmount>" + el("currency", request.getJSONObject("amount").getString("currency"))
                            + el("value", request.getJSONObject("amount").get("value")) + "</adjustAmount>" : "") ? "OK" : "FAILED");
            case "canceltx" -> reply.put("status", update("Cancel", "") ? "OK" : "FAILED");
            // In this stub any function name not handled above, not just confirmendstate, gets
            // status OK and has no other effect.
            default -> reply.put("status", "OK"); // confirmendstate
        }
        return reply;
    }

    /** The next event of the tender: each poll moves the terminal's tender one step, as statusTender does. */
    private JSONObject event() throws Exception {
        if (tender == null || ended) {
            return new JSONObject().put("eventCode", "EMPTY");
        }
        JSONObject event = new JSONObject().put("tenderRef", tender);
        if (summarised) {
            ended = true;
            return event.put("eventCode", "END_OF_TRANSACTION");
        }
        Element status = soap("statusTender", el("merchantAccount", account) + el("terminalId", terminalId) + el("tenderReference", tender));
        String state = text(status, "state");
        Map<String, String> data = data(status);
        JSONObject payload = new JSONObject();
        String code = switch (state) {
            case "APPROVED", "DECLINED", "CANCELLED", "ERROR" -> {
                summarised = true;
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    payload.put(entry.getKey(), entry.getValue());
                }
                // ERROR is reported as CANCELLED in endState, so the JSON side never sees an ERROR
                // end state from this stub.
                payload.put("endState", "ERROR".equals(state) ? "CANCELLED" : state).put("pspReference", data.get("transactionReferenceNumber"))
                        .put("aid", data.get("AID")).put("authCode", text(status, "authCode")).put("refusalReason", text(status, "refusalReason"));
                if (data.containsKey("posAuthAmountValue")) {
                    payload.put("txAmount", amount(data.get("posAuthAmountValue"), data.get("posAuthAmountCurrency")));
                }
                yield "TRANSACTION_SUMMARY";
            }
            case "CARD_INSERTED" -> "CARD_PRESENT_EVENT";
            case "APPLICATION_SELECTED" -> {
                payload.put("application", data.get("applicationPreferredName"));
                yield "APP_SELECTED";
            }
            case "WAIT_FOR_PIN", "PIN_DIGIT_ENTERED", "ASK_GRATUITY", "DCC_ACCEPTED", "DCC_REJECTED" -> state;
            case "PIN_ENTERED" -> "PIN_VERIFIED";
            case "CHECK_SIGNATURE" -> {
                payload.put("txAmount", amount(data.get("signature.amount.value"), data.get("signature.amount.currency")))
                        .put("cardSummary", data.get("cardSummary")).put("cardHolderName", data.get("cardHolderName"))
                        .put("cardBin", data.get("cardBin"));
                yield "CHECK_SIGNATURE_EVENT";
            }
            case "PRINT_RECEIPT" -> {
                payload.put("merchantReceipt", receipt(status, "merchantReceipt")).put("customerReceipt", receipt(status, "cardHolderReceipt"))
                        .put("pspReference", data.get("transactionReferenceNumber"));
                if (options.contains("ReceiptHandler")) {
                    update("ReceiptPrinted", ""); // the JSON exchange has no receipt answer: the terminal prints on
                }
                yield "RECEIPTS_EVENT";
            }
            default -> {
                if ("ADDITIONAL_DATA_AVAILABLE".equals(state)) {
                    update("JustProcess", "");
                }
                payload.put("uiMsg", state);
                yield "UI_EVENT";
            }
        };
        return event.put("eventCode", code).put("payload", payload);
    }

    private boolean update(String modify, String action, String... extra) throws Exception {
        return "UpdateAccepted".equals(text(soap("updateTender", el("merchantAccount", account) + el("terminalId", terminalId)
                + el("tenderReference", tender) + el("modifyState", modify) + (action.isEmpty() ? "" : el("attendantActionResultCode", action))
                + String.join("", extra)), "resultCode"));
    }

    private static JSONObject amount(String value, String currency) throws Exception {
        return new JSONObject().put("amount", new JSONObject().put("value", value).put("currency", currency));
    }

    /** A receipt as the JSON exchange carries it: header, content and footer arrays of lines. */
    private static JSONObject receipt(Element status, String name) throws Exception {
        JSONObject receipt = new JSONObject();
        Element root = first(status, name);
        for (String section : List.of("header", "content", "footer")) {
            JSONArray lines = new JSONArray();
            Element part = root == null ? null : first(root, section);
            NodeList found = part == null ? null : part.getElementsByTagNameNS("*", "ReceiptLine");
            for (int i = 0; found != null && i < found.getLength(); i++) {
                Element line = (Element) found.item(i);
                lines.put(new JSONObject().put("name", first(line, "name") == null ? null : text(line, "name"))
                        .put("value", first(line, "value") == null ? null : text(line, "value"))
                        .put("format", text(line, "format").isEmpty() ? "Normal" : text(line, "format"))
                        .put("mustPrint", "true".equals(text(line, "mustPrint")) ? true : null));
            }
            receipt.put(section, lines);
        }
        return receipt;
    }

    // ---- SOAP to the terminal's own handling ----

    private Element soap(String operation, String fields) throws Exception {
        String answer = terminal.answer("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><p:" + operation
                + " xmlns:p=\"http://posregister.services.adyen.com\"><p:request>" + fields + "</p:request></p:" + operation
                + "></s:Body></s:Envelope>");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(answer))).getDocumentElement();
    }


    /** The additionalData entries of an answer. */
    private static Map<String, String> data(Element root) {
        Map<String, String> data = new LinkedHashMap<>();
        NodeList entries = root.getElementsByTagNameNS("*", "entry");
        for (int i = 0; i < entries.getLength(); i++) {
            data.put(text((Element) entries.item(i), "key"), text((Element) entries.item(i), "value"));
        }
        return data;
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
