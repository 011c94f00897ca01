/*
 * Serves SOAP requests over HTTPS on a pool of daemon threads. handle answers HEAD with 200,
 * refuses other methods except POST with 405, and passes each POST body to answer. answer parses
 * the first SOAP Body element, records its name in calls, dispatches it by local name and turns
 * any exception into a fault, which handle sends with status 500. The operation methods are
 * synchronized on the instance and share the tender map, the tender and batch counters and the
 * chunked config-update state. createTender fixes a tender's whole list of steps up front;
 * statusTender reports the step at its index and then advances it through next unless that step
 * waits for an updateTender, while end sets an outcome and jumps straight to FINAL. Settings are
 * looked up on every use, so system properties can change them while the server runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stands in for the card payment terminal the app drives over Wi-Fi. It answers the SOAP calls the
 * app posts to https://<device>:8443/posregister/services/PosRegister/<version>
 * (identifyPaymentDevice, createTender, statusTender, updateTender, synchronise, txStoreQuery) and
 * the HEAD the app sends to see whether the terminal is up. TLS uses the self-signed key in
 * target/stubs/terminal.p12 (property stubs.terminal.keystore; the app does not check device
 * certificates). Settings come from stubs/terminal.properties (property stubs.terminal.settings);
 * tenders, batches and received updates live in memory.
 *
 * A tender moves one card step per statusTender poll: card read, the steps its options ask for
 * (GetAdditionalData, AskGratuity), DCC when the settings offer another currency, PIN (or a
 * signature with BypassPin or KeyedEntry), authorisation, receipts, then its final state. Steps
 * that need an answer (ADDITIONAL_DATA_AVAILABLE, CHECK_SIGNATURE, PRINT_RECEIPT with the
 * ReceiptHandler option) stay until the matching updateTender arrives, or until waitSeconds have
 * passed and the terminal goes on by itself.
 */
public final class Terminal {

    private static final String STORE_PASSWORD = "stubpass";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String POS = "http://posregister.services.adyen.com";
    private static final String FINAL = "FINAL";

    /** What a test can see of one tender. value is what the card is charged (adjusted amount plus tip). */
    public record TenderView(String tenderReference, String pspReference, String merchantAccount, String reference,
                             String transactionType, String currency, long value, String state, String resultCode,
                             String refusalReason, List<String> options, List<String> updates) {
    }

    /** One tender as the terminal keeps it. */
    private static final class Tender {
        final int number;
        final String ref, merchantAccount, reference, type, currency, shopperReference, shopperEmail;
        final long value, created = System.currentTimeMillis();
        final List<String> options, steps = new ArrayList<>(), updates = new ArrayList<>();
        long tip, lastSeen = created, stepSince = created;
        Long adjusted;
        int index;
        boolean pin, signed, cardRead, handedOver;
        String psp, authCode, outcome, resultCode, refusal, batchId, merchantReceipt;

        Tender(int number, String ref, Element request, String currency, long value, List<String> options) {
            this.number = number;
            this.ref = ref;
            this.merchantAccount = text(request, "merchantAccount");
            this.reference = text(request, "reference");
            this.type = text(request, "transactionType").isEmpty() ? "GOODS_SERVICES" : text(request, "transactionType");
            this.shopperReference = text(request, "shopperReference");
            this.shopperEmail = text(request, "shopperEmail");
            this.currency = currency;
            this.value = value;
            this.options = options;
        }

        String step() { return steps.get(index); }

        boolean finished() { return FINAL.equals(step()); }

        long total() { return (adjusted != null ? adjusted : value) + tip; }

        boolean keyed() { return options.contains("KeyedEntry"); }
    }

    private final Properties settings;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final long started = System.currentTimeMillis();
    private final Map<String, Tender> tenders = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private Map<String, String> lastSynchronise;
    private int counter, batchNumber = 1;
    // config update received in chunks through synchronise; installed on identify with InstallUpdateWhenAvailable
    private String updateVersion, installedUpdate;
    private int updateOrder, updateBytes, updateTotal;
    private volatile boolean verbose;

    private Terminal(int port, Properties settings) throws Exception {
        this.settings = settings;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.terminal.keystore", "target/stubs/terminal.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        pool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "terminal-stub");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(pool);
        server.createContext("/posregister/services/PosRegister", this::handle);
        server.start();
    }

    /** Starts the terminal on 127.0.0.1:port (the app always uses 8443) with the settings file, if there is one. */
    public static Terminal start(int port) {
        Properties settings = new Properties();
        Path file = Paths.get(System.getProperty("stubs.terminal.settings", "stubs/terminal.properties"));
        try {
            if (Files.exists(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    settings.load(in);
                }
            }
            return new Terminal(port, settings);
        } catch (Exception e) {
            throw new IllegalStateException("terminal stand-in did not start: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Terminal terminal = start(port);
        terminal.verbose = true;
        System.out.println("terminal stand-in " + terminal.terminalId() + " listening on https://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    // ---- for tests: what the terminal has seen and done ----

    /** Every request in order: the SOAP operation, or "HEAD". */
    public synchronized List<String> calls() { return List.copyOf(calls); }

    /** Every tender created, oldest first. */
    public synchronized List<TenderView> tenders() {
        List<TenderView> views = new ArrayList<>();
        for (Tender t : tenders.values()) {
            views.add(new TenderView(t.ref, t.psp, t.merchantAccount, t.reference, t.type, t.currency, t.total(),
                    t.finished() ? t.outcome : t.step(), t.resultCode, t.refusal, List.copyOf(t.options),
                    List.copyOf(t.updates)));
        }
        return views;
    }

    /** The fields of the last synchronise request (only those it carried), or null if none came. */
    public synchronized Map<String, String> lastSynchronise() {
        return lastSynchronise == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(lastSynchronise));
    }

    /** The config update version installed on an identify with InstallUpdateWhenAvailable, or null. */
    public synchronized String installedUpdate() { return installedUpdate; }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                note("HEAD");
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String answer = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(answer.contains("<soap:Fault>") ? 500 : 200, out.length);
            exchange.getResponseBody().write(out);
        } finally {
            exchange.close();
        }
    }

    /** The answer to one SOAP request body, a fault if it fails; TerminalBt gives it to the app over Bluetooth too. */
    String answer(String body) {
        String op = "";
        try {
            Element operation = operation(body);
            op = operation.getLocalName();
            note(op);
            Element request = first(operation, "request") != null ? first(operation, "request") : operation;
            return switch (op) {
                case "identifyPaymentDevice" -> identify(request);
                case "createTender" -> createTender(request);
                case "statusTender" -> statusTender(request);
                case "updateTender" -> updateTender(request);
                case "synchronise" -> synchronise(request);
                case "txStoreQuery" -> txStoreQuery(request);
                default -> throw new IllegalArgumentException("Unknown operation " + op);
            };
        } catch (Exception e) {
            return fault(e.getMessage() != null ? e.getMessage() : e.toString(), "txStoreQuery".equals(op));
        }
    }

    private synchronized void note(String call) {
        calls.add(call);
        if (verbose) {
            System.out.println(new Date() + " " + call);
        }
    }

    // ---- operations ----

    private synchronized String identify(Element request) {
        if (texts(request, "PaymentDeviceOption").contains("InstallUpdateWhenAvailable") && updateComplete()) {
            installedUpdate = updateVersion;
            updateVersion = null;
            updateOrder = updateBytes = updateTotal = 0;
        }
        Map<String, String> data = new LinkedHashMap<>();
        String account = text(request, "merchantAccount");
        data.put("DeviceAllowedMerchantAccounts", String.join(",", list("merchantAccounts", account)));
        data.put("SupportedCurrencies", String.join(",", currencies()));
        data.put("SupportedPaymentMethods", String.join(",", list("paymentMethods", "visa,mc,maestro")));
        data.put("SoapVersion", "v19");
        data.put("UnconfirmedBatches", openBatch().isEmpty() ? "0" : "1");
        data.put("UpdateAvailable", updateComplete() ? updateVersion : null);
        data.put("PrinterWidthInPixels", set("printerWidthInPixels", null));
        return respond("identifyPaymentDevice", el("identifyStatus", "IdentityProvided") + el("terminalId", terminalId())
                + el("terminalConfiguredName", set("configuredName", terminalId()))
                + el("terminalBrand", set("terminalBrand", "Stub")) + el("terminalType", set("terminalType", "StubPad"))
                + el("terminalSerialNumber", set("serialNumber", "20000001"))
                + el("terminalApiVersion", set("softwareVersion", "stub-v1_29p0"))
                + el("terminalApiVersionUpgrade", updateComplete() ? updateVersion : null)
                + el("terminalOsVersion", set("osVersion", "1.0")) + el("terminalHardwareVersion", set("hardwareVersion", "1"))
                + el("readyForTender", running() == null) + el("live", set("live", null))
                + el("upgradeLastReceivedInstallOrder", updateOrder > 0 ? updateOrder : null)
                + el("upgradeBytesReceived", updateOrder > 0 ? updateBytes : null) + map(data));
    }

    private synchronized String createTender(Element request) {
        Element amount = first(request, "amount");
        String currency = amount == null ? "" : text(amount, "currency");
        long value = amount == null ? 0 : parseLong(text(amount, "value"));
        String account = text(request, "merchantAccount");
        String code = null;
        String message = null;
        if (running() != null) {
            code = "TERMINAL_IN_USE";
            message = "Terminal is busy with tender " + running().ref;
        } else if (!list("merchantAccounts", "").isEmpty() && !list("merchantAccounts", "").contains(account)) {
            code = "INVALID_MERCHANT";
            message = "Merchant account " + account + " is not set up on this terminal";
        } else if (!currencies().contains(currency)) {
            code = "NOT_SUPPORTED";
            message = "Currency " + currency + " is not supported";
        } else if (value <= 0) {
            code = "INVALID_AMOUNT";
            message = "Invalid amount " + value;
        }
        if (code != null) {
            return respond("createTender", el("createStatus", "Error") + el("errorCode", code) + el("errorMessage", message)
                    + el("resultCode", code));
        }
        int number = ++counter;
        String ref = "T" + Long.toString(started / 1000, 36).toUpperCase() + "-" + String.format("%04d", number);
        Tender t = new Tender(number, ref, request, currency, value, texts(request, "TenderOptions"));
        Element gratuity = first(request, "gratuityAmount");
        t.tip = gratuity != null ? parseLong(text(gratuity, "value"))
                : t.options.contains("AskGratuity") ? percent(value, set("gratuityPercent", "10")) : 0;
        t.pin = !t.keyed() && !t.options.contains("BypassPin") && !"REFUND".equals(t.type);
        t.steps.addAll(t.keyed() ? List.of("PROVIDE_CARD_DETAILS", "CARD_DETAILS_PROVIDED")
                : List.of("CARD_INSERTED", "APPLICATION_SELECTED"));
        if (t.options.contains("GetAdditionalData")) {
            t.steps.add("ADDITIONAL_DATA_AVAILABLE");
        }
        if (set("dccCurrency", null) != null && !set("dccCurrency", null).equals(currency)) {
            t.steps.addAll(List.of("ASK_DCC", Boolean.parseBoolean(set("dccAccept", "true")) ? "DCC_ACCEPTED" : "DCC_REJECTED"));
        }
        if (t.options.contains("AskGratuity")) {
            t.steps.addAll(List.of("ASK_GRATUITY", "GRATUITY_ENTERED"));
        }
        if (t.pin) {
            t.steps.addAll(List.of("WAIT_FOR_PIN", "PIN_DIGIT_ENTERED", "PIN_DIGIT_ENTERED", "PIN_DIGIT_ENTERED",
                    "PIN_DIGIT_ENTERED", "PIN_ENTERED"));
        }
        t.steps.add("PROCESSING_TENDER");
        if (!t.pin && !"REFUND".equals(t.type)) {
            t.steps.addAll(List.of("CHECK_SIGNATURE", "SIGNATURE_CHECKED"));
        }
        t.steps.addAll(List.of("PRINT_RECEIPT", FINAL));
        tenders.put(ref, t);
        return respond("createTender", el("tenderReference", ref) + el("createStatus", "Created"));
    }

    private synchronized String statusTender(Element request) {
        String ref = text(request, "tenderReference");
        Tender t = tenders.get(ref);
        if (t == null) {
            return respond("statusTender", el("tenderReference", ref) + el("state", "ERROR") + el("resultCode", "ERROR")
                    + el("refusalReason", "Unknown tender " + ref));
        }
        long now = System.currentTimeMillis();
        t.lastSeen = now;
        if (waits(t) && now - t.stepSince > 1000L * Long.parseLong(set("waitSeconds", "30"))) {
            // no answer from the app: the terminal goes on by itself (the attendant confirms a signature on the terminal)
            t.updates.add(t.step() + " timed out");
            t.signed |= "CHECK_SIGNATURE".equals(t.step());
            next(t);
        }
        String step = t.step();
        if ("PROCESSING_TENDER".equals(step) && t.outcome == null) {
            authorise(t);
        }
        t.cardRead |= "CARD_INSERTED".equals(step) || "CARD_DETAILS_PROVIDED".equals(step);
        StringBuilder answer = new StringBuilder(el("tenderReference", t.ref) + el("requestReference", t.ref));
        answer.append(el("state", t.finished() ? t.outcome : step));
        if (t.finished()) {
            answer.append(el("resultCode", t.resultCode)).append(el("refusalReason", t.refusal)).append(el("authCode", t.authCode));
        }
        answer.append(map(additionalData(t, step)));
        if ("PRINT_RECEIPT".equals(step)) {
            t.merchantReceipt = receipt(t, true);
            answer.append(wrap("merchantReceipt", t.merchantReceipt)).append(wrap("cardHolderReceipt", receipt(t, false)));
        }
        if (!waits(t)) {
            next(t);
        }
        return respond("statusTender", answer.toString());
    }

    private synchronized String updateTender(Element request) {
        String ref = text(request, "tenderReference");
        String modify = text(request, "modifyState");
        String action = text(request, "attendantActionResultCode");
        Tender t = tenders.get(ref);
        boolean accepted = t != null && !t.finished() && update(t, modify, action, request);
        if (t != null) {
            t.lastSeen = System.currentTimeMillis();
            t.updates.add(modify + (action.isEmpty() ? "" : "/" + action) + (accepted ? "" : " refused"));
        }
        return respond("updateTender", el("tenderReference", ref) + el("requestReference", t != null ? ref : null)
                + el("resultCode", accepted ? "UpdateAccepted" : "UpdateFailed"));
    }

    private boolean update(Tender t, String modify, String action, Element request) {
        String step = t.step();
        switch (modify) {
            case "Cancel":
                if ("PRINT_RECEIPT".equals(step) && !"APPROVED".equals(t.outcome)) {
                    next(t);
                } else {
                    end(t, "CANCELLED", "CANCELLED", "PRINT_RECEIPT".equals(step) ? "103 Receipt not printed" : "104 Merchant cancelled");
                }
                return true;
            case "SignatureVerified":
                if ("Declined".equals(action)) {
                    end(t, "CANCELLED", "CANCELLED", "CHECK_SIGNATURE".equals(step) ? "104 Signature declined" : "104 Merchant cancelled");
                    return true;
                }
                if (!"CHECK_SIGNATURE".equals(step)) {
                    return t.signed; // a late answer for a signature the terminal has already taken
                }
                t.signed = true;
                return next(t);
            case "ReceiptPrinted":
                return "PRINT_RECEIPT".equals(step) && next(t);
            case "JustProcess":
                return "ADDITIONAL_DATA_AVAILABLE".equals(step) && next(t);
            case "AdjustAmount":
                Element amount = first(request, "adjustAmount");
                if (!"ADDITIONAL_DATA_AVAILABLE".equals(step) || amount == null || !t.currency.equals(text(amount, "currency"))
                        || parseLong(text(amount, "value")) <= 0) {
                    return false;
                }
                t.adjusted = parseLong(text(amount, "value"));
                return next(t);
            default:
                return false;
        }
    }

    private synchronized String synchronise(Element request) {
        Map<String, String> got = new LinkedHashMap<>();
        for (String field : List.of("merchantAccount", "terminalId", "syncToTerminal", "terminalConfigUpdateVersion",
                "terminalConfigUpdateInstallOrder", "terminalConfigUpdateTotalLength", "terminalConfigUpdate")) {
            if (first(request, field) != null) {
                got.put(field, first(request, field).getTextContent());
            }
        }
        lastSynchronise = got;
        String error = null;
        String batches = "";
        if (got.containsKey("terminalConfigUpdate")) {
            error = receiveUpdate(got);
        } else if (!openBatch().isEmpty()) {
            // the app stores the closed batch for the backend (only on a plain synchronise, not a config push)
            StringBuilder data = new StringBuilder();
            for (Tender t : openBatch()) {
                data.append(record(t)).append('\n');
                t.handedOver = true;
            }
            batches = wrap("batchSyncList", wrap("BatchSync", el("batchId", batchId())
                    + el("syncToProcessorData", base64(data.toString()))));
            batchNumber++;
        }
        return respond("synchronise", el("status", error == null ? "Successful" : "Error") + el("errorMessage", error) + batches);
    }

    private synchronized String txStoreQuery(Element request) {
        String ref = text(request, "tenderReference");
        String account = text(request, "merchantAccount");
        int max = (int) parseLong(text(request, "maxTransaction"));
        List<Tender> done = new ArrayList<>(tenders.values().stream()
                .filter(t -> t.finished() && (account.isEmpty() || account.equals(t.merchantAccount))).toList());
        Collections.reverse(done); // newest first
        StringBuilder answer = new StringBuilder();
        if (!ref.isEmpty()) {
            Tender t = done.stream().filter(d -> d.ref.equals(ref)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Transaction " + ref + " not found"));
            answer.append(txStore(t, true));
        } else {
            for (Tender t : done.subList(0, max > 0 ? Math.min(max, done.size()) : done.size())) {
                answer.append(txStore(t, false));
            }
        }
        return respond("txStoreQuery", answer.toString());
    }

    // ---- the tender's walk ----

    /** A step that waits for an updateTender from the app. */
    private static boolean waits(Tender t) {
        String step = t.step();
        return "ADDITIONAL_DATA_AVAILABLE".equals(step) || "CHECK_SIGNATURE".equals(step)
                || ("PRINT_RECEIPT".equals(step) && t.options.contains("ReceiptHandler"));
    }

    private boolean next(Tender t) {
        if (!t.finished()) {
            t.index++;
            t.stepSince = System.currentTimeMillis();
            if (t.finished()) {
                t.batchId = batchId();
            }
        }
        return true;
    }

    private void end(Tender t, String outcome, String resultCode, String refusal) {
        t.outcome = outcome;
        t.resultCode = resultCode;
        t.refusal = refusal;
        t.authCode = null;
        t.index = t.steps.size() - 2;
        next(t);
    }

    /** The card is authorised for the amount the tender has reached; the decline rule of the settings applies. */
    private void authorise(Tender t) {
        long total = t.total();
        t.psp = String.format("88%014d", (started % 100_000_000_000L) * 1000 + t.number % 1000);
        boolean declined = list("declineAmount", "").stream().anyMatch(a -> minor(a, t.currency) == total);
        boolean referral = list("referralAmount", "").stream().anyMatch(a -> minor(a, t.currency) == total);
        String above = set("declineAbove", null);
        if (declined || referral || (above != null && total > minor(above, t.currency))) {
            // a referral ends declined with the result code REFERRAL: the merchant calls the issuer for a code
            t.outcome = "DECLINED";
            t.resultCode = declined ? "DECLINED" : referral ? "REFERRAL" : "NOT_ENOUGH_BALANCE";
            t.refusal = declined ? "Refused" : referral ? "Referral" : "Not enough balance";
            t.steps.removeAll(List.of("CHECK_SIGNATURE", "SIGNATURE_CHECKED"));
        } else {
            t.outcome = "APPROVED";
            t.resultCode = "APPROVED";
            t.authCode = String.format("%06d", Math.floorMod((t.ref + total).hashCode(), 1_000_000));
        }
    }

    private Map<String, String> additionalData(Tender t, String step) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("tid", terminalId());
        data.put("mid", t.merchantAccount);
        data.put("shopperReference", t.shopperReference);
        data.put("shopperEmail", t.shopperEmail);
        if (t.cardRead) {
            data.putAll(card(t));
        }
        switch (step) {
            case "ASK_DCC" -> {
                data.put("dcc.org.amount.currency", t.currency);
                data.put("dcc.org.amount.value", Long.toString(t.total()));
                data.put("dcc.converted.amount.currency", set("dccCurrency", null));
                data.put("dcc.converted.amount.value", Long.toString(dccValue(t)));
                data.put("dcc.exchangerate", set("dccRate", "1"));
                data.put("dcc.markup", set("dccMarkup", "0"));
            }
            case "GRATUITY_ENTERED" -> data.put("status.info", Long.toString(t.tip));
            case "PIN_DIGIT_ENTERED" -> data.put("status.info", Integer.toString(t.index - t.steps.indexOf("WAIT_FOR_PIN")));
            case "CHECK_SIGNATURE" -> {
                data.put("signature.amount.value", Long.toString(t.total()));
                data.put("signature.amount.currency", t.currency);
                data.put("signature.merchant.name1", merchantName(t));
                data.put("signature.merchant.name2", set("merchantAddress", "Main Street 1"));
            }
            default -> {
            }
        }
        if (t.psp != null && ("PRINT_RECEIPT".equals(step) || FINAL.equals(step))) {
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            data.put("transactionReferenceNumber", t.psp);
            data.put("txdate", date.format(new Date(t.created)));
            data.put("txtime", time.format(new Date(t.created)));
            data.put("merchantReference", t.reference);
            data.put("transactionType", t.type);
            data.put("posAuthAmountValue", Long.toString(t.total()));
            data.put("posAuthAmountCurrency", t.currency);
            data.put("posOriginalAmountValue", Long.toString(t.adjusted != null ? t.adjusted : t.value));
            data.put("posAdditionalAmountValue", t.tip > 0 ? Long.toString(t.tip) : null);
            data.put("cardHolderVerificationMethodResults", t.pin ? "420300" : t.signed ? "1E0300" : "3F0000");
        }
        if (FINAL.equals(step)) {
            // the terminal's own record of the transaction, which the app forwards to the backend
            data.put("batchId", t.batchId);
            data.put("transactionId", t.ref);
            data.put("transactionData", base64(record(t)));
        }
        return data;
    }

    private Map<String, String> card(Tender t) {
        String pan = set("cardNumber", "5555444433331111");
        String brand = pan.startsWith("4") ? "visa" : pan.startsWith("5") ? "mc" : pan.startsWith("6") ? "maestro" : "card";
        String[] expiry = set("cardExpiry", "03/2030").split("/");
        Map<String, String> card = new LinkedHashMap<>();
        card.put("cardType", brand);
        card.put("cardBin", pan.substring(0, 6));
        card.put("cardSummary", pan.substring(pan.length() - 4));
        card.put("expiryMonth", expiry[0]);
        card.put("expiryYear", expiry[expiry.length - 1]);
        card.put("cardHolderName", set("cardHolderName", "A SHOPPER"));
        card.put("cardIssuerCountryId", set("cardIssuerCountryId", "528"));
        card.put("alias", String.format("A%012d", Math.floorMod((long) pan.hashCode() * 7919, 1_000_000_000_000L)));
        card.put("posEntryMode", t.keyed() ? "KEYED" : "ICC");
        if (!t.keyed()) {
            card.put("AID", switch (brand) {
                case "visa" -> "A0000000031010";
                case "mc" -> "A0000000041010";
                default -> "A0000000043060";
            });
            card.put("applicationPreferredName", brand.toUpperCase());
            card.put("applicationLabel", brand.toUpperCase());
        }
        return card;
    }

    private String receipt(Tender t, boolean merchant) {
        String pan = set("cardNumber", "5555444433331111");
        List<String[]> content = new ArrayList<>();
        content.add(new String[]{"Date", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(t.created)), "Normal"});
        content.add(new String[]{"Terminal", terminalId(), "Normal"});
        content.add(new String[]{"Tender", t.ref, "Normal"});
        content.add(new String[]{"PSP ref", t.psp, "Normal"});
        content.add(new String[]{"Card", "**** " + pan.substring(pan.length() - 4), "Normal"});
        content.add(new String[]{"Entry", t.keyed() ? "KEYED" : "ICC", "Normal"});
        content.add(new String[]{t.type.replace('_', ' '), null, "Normal"});
        if (t.tip > 0) {
            content.add(new String[]{"Amount", amount(t.total() - t.tip, t.currency), "Normal"});
            content.add(new String[]{"Gratuity", amount(t.tip, t.currency), "Normal"});
        }
        content.add(new String[]{"TOTAL", amount(t.total(), t.currency), "Emphasis"});
        if (t.steps.contains("DCC_ACCEPTED")) {
            content.add(new String[]{"Charged", amount(dccValue(t), set("dccCurrency", null)), "Normal"});
            content.add(new String[]{"Exchange rate", set("dccRate", "1"), "Normal"});
        }
        content.add(new String[]{t.outcome, null, "Emphasis"});
        if (t.authCode != null) {
            content.add(new String[]{"Auth code", t.authCode, "Normal"});
        }
        if (merchant && t.signed) {
            content.add(new String[]{"Signature", null, "SignatureArea"});
        }
        return wrap("header", lines(List.<String[]>of(new String[]{merchantName(t), null, "Emphasis"},
                        new String[]{set("merchantAddress", "Main Street 1"), null, "Normal"})))
                + wrap("content", lines(content))
                + wrap("footer", lines(List.<String[]>of(new String[]{merchant ? "MERCHANT COPY" : "CARDHOLDER COPY", null, "Normal"},
                        new String[]{"Please retain receipt", null, "Normal"})));
    }

    private static String lines(List<String[]> lines) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String[] line = lines.get(i);
            xml.append(wrap("ReceiptLine", el("name", line[0]) + el("value", line[1]) + el("format", line[2])
                    + el("mustPrint", "true") + el("position", i)));
        }
        return xml.toString();
    }

    private String txStore(Tender t, boolean details) {
        StringBuilder xml = new StringBuilder(el("tenderReference", t.ref) + el("pspReference", t.psp)
                + el("merchantReference", t.reference) + el("state", t.outcome)
                + el("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(t.created)))
                + el("capturePending", "APPROVED".equals(t.outcome) && !t.handedOver)
                + wrap("amount", el("currency", t.currency) + el("value", t.total())));
        if (details) {
            String pan = set("cardNumber", "5555444433331111");
            xml.append(el("transactionType", t.type));
            if (t.cardRead) {
                xml.append(el("maskedPan", pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4)))
                        .append(el("posEntryMode", t.keyed() ? "KEYED" : "ICC"));
            }
            if (t.merchantReceipt != null) {
                xml.append(wrap("receiptSet", t.merchantReceipt));
            }
        }
        return wrap("txStore", xml.toString());
    }

    // ---- terminal state helpers ----

    /** The tender in progress, if any; one nobody asked about for tenderTimeoutSeconds is given up. */
    private Tender running() {
        for (Tender t : tenders.values()) {
            if (!t.finished()) {
                if (System.currentTimeMillis() - t.lastSeen <= 1000L * Long.parseLong(set("tenderTimeoutSeconds", "30"))) {
                    return t;
                }
                end(t, "ERROR", "ERROR", "112 Tender timed out");
            }
        }
        return null;
    }

    /** Finished tenders not yet handed over in a synchronise. */
    private List<Tender> openBatch() {
        return tenders.values().stream().filter(t -> t.finished() && !t.handedOver).toList();
    }

    private String batchId() { return terminalId() + "-" + batchNumber; }

    private static String record(Tender t) {
        return String.join(";", t.ref, t.psp == null ? "" : t.psp, t.merchantAccount, t.reference, t.outcome, t.currency,
                Long.toString(t.total()), Long.toString(t.created));
    }

    private String receiveUpdate(Map<String, String> got) {
        String version = got.getOrDefault("terminalConfigUpdateVersion", "");
        int order = (int) parseLong(got.get("terminalConfigUpdateInstallOrder"));
        if (version.equals(installedUpdate)) {
            return "Already installed";
        }
        int expected = version.equals(updateVersion) ? updateOrder + 1 : 1;
        if (order != expected && order != 1) {
            return "Install order " + order + " out of sequence, expected " + expected;
        }
        updateBytes = (order == 1 ? 0 : updateBytes) + got.get("terminalConfigUpdate").getBytes(StandardCharsets.UTF_8).length;
        updateVersion = version;
        updateOrder = order;
        updateTotal = (int) parseLong(got.get("terminalConfigUpdateTotalLength"));
        return null;
    }

    private boolean updateComplete() { return updateVersion != null && updateBytes >= updateTotal; }

    private long dccValue(Tender t) {
        String other = set("dccCurrency", null);
        return BigDecimal.valueOf(t.total(), digits(t.currency)).multiply(new BigDecimal(set("dccRate", "1")))
                .setScale(digits(other), RoundingMode.HALF_UP).unscaledValue().longValue();
    }

    private String terminalId() { return set("terminalType", "StubPad") + "-" + set("serialNumber", "20000001"); }

    private String merchantName(Tender t) { return set("merchantName", t.merchantAccount); }

    private List<String> currencies() { return list("currencies", "EUR,USD,GBP"); }

    /** A setting: system property stubs.terminal.<key> (read on every use), else the settings file, else fallback. */
    private String set(String key, String fallback) {
        String value = System.getProperty("stubs.terminal." + key, settings.getProperty(key));
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private List<String> list(String key, String fallback) {
        return Arrays.stream(set(key, fallback).split(",")).map(String::trim).filter(item -> !item.isEmpty()).toList();
    }

    private static long percent(long value, String percent) {
        return new BigDecimal(value).multiply(new BigDecimal(percent)).movePointLeft(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    private static int digits(String currency) {
        try {
            return Math.max(0, Currency.getInstance(currency).getDefaultFractionDigits());
        } catch (Exception e) {
            return 2;
        }
    }

    private static long minor(String major, String currency) {
        return new BigDecimal(major.trim()).movePointRight(digits(currency)).longValue();
    }

    private static String amount(long minor, String currency) {
        return currency + " " + BigDecimal.valueOf(minor, digits(currency)).toPlainString();
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- XML ----

    /** The first element inside the SOAP Body. */
    private static Element operation(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element body = first(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), "Body");
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element element) {
                return element;
            }
        }
        throw new IllegalArgumentException("No operation in the SOAP body");
    }

    /** First element below root with this local name, in any namespace. */
    static Element first(Element root, String local) {
        NodeList found = root.getElementsByTagNameNS("*", local);
        return found.getLength() == 0 ? null : (Element) found.item(0);
    }

    static String text(Element root, String local) {
        Element element = first(root, local);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static List<String> texts(Element root, String local) {
        List<String> values = new ArrayList<>();
        NodeList found = root.getElementsByTagNameNS("*", local);
        for (int i = 0; i < found.getLength(); i++) {
            values.add(found.item(i).getTextContent().trim());
        }
        return values;
    }

    /** A data element, left out when there is no value (the app's txStore parser fails on empty ones). */
    private static String el(String name, Object value) {
        return value == null || value.toString().isEmpty() ? "" : wrap(name, escape(value.toString()));
    }

    private static String wrap(String name, String xml) { return "<pos:" + name + ">" + xml + "</pos:" + name + ">"; }

    /** additionalData in the shape the app writes it: entry/key/value without a namespace. */
    private static String map(Map<String, String> data) {
        StringBuilder xml = new StringBuilder();
        data.forEach((key, value) -> {
            if (value != null && !value.isEmpty()) {
                xml.append("<entry><key>").append(escape(key)).append("</key><value>").append(escape(value)).append("</value></entry>");
            }
        });
        return wrap("additionalData", xml.toString());
    }

    private static String respond(String operation, String xml) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><pos:"
                + operation + "Response xmlns:pos=\"" + POS + "\"><pos:response>" + xml + "</pos:response></pos:"
                + operation + "Response></soap:Body></soap:Envelope>";
    }

    /** txStoreQuery reads soap:faultstring; the other calls read an unqualified faultstring. */
    private static String fault(String message, boolean prefixed) {
        String name = prefixed ? "soap:faultstring" : "faultstring";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><" + name + ">" + escape(message) + "</" + name + "></soap:Fault>"
                + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
