package stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

import stubs.Backend.Answer;
import stubs.Backend.Device;
import stubs.Backend.LogEntry;
import stubs.Backend.Modification;
import stubs.Backend.Payment;
import stubs.Backend.SyncData;

/**
 * The payment backend stand-in's books and operations (see Backend): merchant accounts from the
 * settings file, sessions (tokens), registered apps and devices, synced batches and transactions,
 * cash payments, refunds with their balances, referrals and the logs received. Every answer is
 * computed from the request and this state.
 */
final class PspBook {

    static final String REGISTER = "/ca/servlet/soap/PosRegistration/v4";
    static final String SYNC = "/pal/servlet/soap/PosRegisterSync/v4";
    static final String POS = "/pal/servlet/soap/Pos";
    static final String PAYMENT = "/pal/servlet/soap/Payment";
    static final String CUSTOM = "/pal/servlet/CustomPayment";
    private static final String CASH_CALL = "/beginCustomPayment";
    private static final String USER_MARK = "@Company.MerchantAccount.";

    private record Session(String username, String merchantAccount, String appId) {
    }

    final Properties settings;
    private final SecureRandom random = new SecureRandom();
    private long nextReference = 8800000000000000L + (System.currentTimeMillis() % 10000000000L) * 100;
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Set<String> apps = new LinkedHashSet<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, SyncData> batches = new LinkedHashMap<>();
    final List<SyncData> transactions = new ArrayList<>();
    final Set<String> submitRequests = new HashSet<>();
    final Map<String, List<String>> terminalUpdates = new LinkedHashMap<>();
    final List<String[]> configs = new ArrayList<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final List<Modification> modifications = new ArrayList<>();
    final List<LogEntry> logs = new ArrayList<>();
    final List<String> calls = new ArrayList<>();

    PspBook(Properties settings) {
        this.settings = settings;
    }

    static boolean known(String path) {
        return Arrays.asList(REGISTER, SYNC, POS, PAYMENT).contains(path) || cash(path);
    }

    /** beginCustomPayment: under CustomPayment (LIVE, TEST), or under the SOAP Payment URL (DEV, BETA). */
    private static boolean cash(String path) {
        return path.equals(CUSTOM + CASH_CALL) || path.equals(PAYMENT + CASH_CALL);
    }

    private String setting(String account, String key) {
        return settings.getProperty("account." + account + "." + key, "").trim();
    }

    private List<String> list(String account, String key) {
        String value = setting(account, key);
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private String reference() {
        return Long.toString(++nextReference);
    }

    /** One POST: authenticate, then run the operation the path and body name. */
    synchronized Answer post(String path, String authorization, String token, byte[] body) throws Exception {
        String[] basic = basic(authorization);
        if (cash(path)) {
            calls.add("beginCustomPayment");
            Session session = session(basic, token);
            return session == null ? Backend.unauthorized() : cash(session, new String(body, StandardCharsets.UTF_8));
        }
        Element op;
        try {
            op = PspCodec.operation(body);
        } catch (Exception e) {
            return fault("Client", "Unreadable SOAP request: " + e.getMessage());
        }
        String name = PspCodec.local(op);
        calls.add(name);
        List<String> ops = switch (path) {
            case REGISTER -> List.of("registerApp", "registerDevice");
            case SYNC -> List.of("syncAction", "batchSync", "transactionSync", "logSync", "diagnoseSync");
            case POS -> List.of("scheduleRefund", "cancelOrRefund");
            default -> List.of("authoriseReferral");
        };
        if (!ops.contains(name)) {
            return fault("Client", "No operation " + name + " at " + path);
        }
        if (name.equals("registerApp")) {
            return registerApp(op, basic, token);
        }
        Session session = session(basic, token);
        if (session == null) {
            return Backend.unauthorized();
        }
        return switch (name) {
            case "registerDevice" -> registerDevice(session, op);
            case "syncAction" -> syncAction(session, op);
            case "batchSync", "transactionSync" -> sync(session, op, name.equals("batchSync"));
            case "logSync", "diagnoseSync" -> logSync(op, name.equals("logSync"));
            case "authoriseReferral" -> referral(session, op);
            default -> modify(session, op, name);
        };
    }

    /** {user, merchantAccount, password, username} from "Basic b64(user@Company.MerchantAccount.M:pw)", or null. */
    private static String[] basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String plain = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = plain.indexOf(':');
        String username = colon < 0 ? plain : plain.substring(0, colon);
        int mark = username.indexOf(USER_MARK);
        if (mark < 0) {
            return null;
        }
        return new String[] {username.substring(0, mark), username.substring(mark + USER_MARK.length()),
                colon < 0 ? "" : plain.substring(colon + 1), username};
    }

    private Session session(String[] basic, String token) {
        Session session = token == null ? null : sessions.get(token);
        return session != null && basic != null && session.username.equals(basic[3]) ? session : null;
    }

    private boolean allowed(Session session, String merchantAccount) {
        return session.merchantAccount.equals(merchantAccount)
                || list(session.merchantAccount, "associated").contains(merchantAccount);
    }

    private static Answer ok(Element op, String inner) {
        return new Answer(200, Backend.XML, PspCodec.answer(op, inner));
    }

    private static Answer fault(String code, String message) {
        return new Answer(500, Backend.XML, PspCodec.fault(code, message));
    }

    private static Answer notAllowed(String merchantAccount) {
        return fault("Client", "Merchant account " + merchantAccount + " is not allowed for this user");
    }

    private Answer registerApp(Element op, String[] basic, String token) {
        if (basic == null || !setting(basic[1], "user").equals(basic[0])) {
            return Backend.unauthorized();
        }
        Session previous = session(basic, token);
        if (previous == null && !setting(basic[1], "password").equals(basic[2])) {
            return Backend.unauthorized();
        }
        String merchantAccount = PspCodec.text(op, "merchantAccount");
        String appId = PspCodec.text(op, "appId");
        if (!merchantAccount.equals(basic[1]) || appId.isEmpty()) {
            return ok(op, PspCodec.el("errorCode", "NotAllowed")
                    + PspCodec.el("errorMessage", "merchant account or app id does not match the user")
                    + PspCodec.el("registerAppStatus", "Failed"));
        }
        String status = apps.add(merchantAccount + "/" + appId) ? "Registered" : "AlreadyRegistered";
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String newToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(newToken, new Session(basic[3], merchantAccount, appId));
        StringBuilder sb = new StringBuilder("<associatedMerchants>");
        list(merchantAccount, "associated").forEach(m -> sb.append(PspCodec.el("merchantAccount", m)));
        sb.append("</associatedMerchants>").append(PspCodec.el("registerAppStatus", status));
        sb.append("<supportedCurrencies>");
        list(merchantAccount, "currencies").forEach(c -> sb.append(PspCodec.el("currency", c)));
        sb.append("</supportedCurrencies><supportedPaymentMethods>");
        for (String method : list(merchantAccount, "paymentMethods")) {
            String[] nameAid = method.split(":", 2);
            sb.append("<PosPaymentMethod>").append(PspCodec.el("AID", nameAid.length > 1 ? nameAid[1] : ""))
                    .append(PspCodec.el("name", nameAid[0])).append("</PosPaymentMethod>");
        }
        sb.append("</supportedPaymentMethods>").append(PspCodec.el("token", newToken));
        return ok(op, sb.toString());
    }

    private Answer registerDevice(Session session, Element op) {
        String merchantAccount = PspCodec.text(op, "merchantAccount");
        String terminalId = PspCodec.text(op, "terminalId");
        if (!allowed(session, merchantAccount)) {
            return notAllowed(merchantAccount);
        }
        Device known = devices.get(terminalId);
        String status;
        if (terminalId.isEmpty() || !PspCodec.text(op, "appId").equals(session.appId)
                || known != null && !known.merchantAccount().equals(merchantAccount)) {
            status = "Failed";
        } else {
            status = known == null ? "Registered" : "AlreadyRegistered";
            devices.put(terminalId, new Device(terminalId, merchantAccount, PspCodec.text(op, "terminalSerialNumber"),
                    PspCodec.text(op, "terminalBrand"), PspCodec.text(op, "terminalType"), session.appId));
        }
        return ok(op, PspCodec.el("registerDeviceStatus", status));
    }

    /** Which terminal/batch to submit or delete, updates queued for the terminals, configs not yet held. */
    private Answer syncAction(Session session, Element op) {
        // terminalId and merchantAccount of the request itself, not those inside its SyncItems
        List<Element> requests = PspCodec.all(op, "request");
        Element request = requests.isEmpty() ? op : requests.get(0);
        String terminalId = PspCodec.childText(request, "terminalId");
        String merchantAccount = PspCodec.childText(request, "merchantAccount");
        Device device = devices.get(terminalId);
        String refusal = null;
        if (!terminalId.isEmpty() && (device == null || !allowed(session, device.merchantAccount()))) {
            refusal = "Terminal " + terminalId + " is not registered for this merchant account";
        } else if (terminalId.isEmpty() && !allowed(session, merchantAccount)) {
            refusal = "Merchant account " + merchantAccount + " is not allowed for this user";
        }
        String reference = reference();
        if (refusal != null) {
            return ok(op, PspCodec.el("errorCode", "NotAllowed") + PspCodec.el("errorMessage", refusal)
                    + PspCodec.el("pspReference", reference));
        }
        Set<String> terminals = new LinkedHashSet<>();
        StringBuilder actions = new StringBuilder();
        boolean always = Boolean.parseBoolean(settings.getProperty("sync.alwaysSubmit", "false").trim());
        for (Element item : PspCodec.all(op, "SyncItem")) {
            String tid = PspCodec.text(item, "terminalId");
            String bid = PspCodec.text(item, "batchId");
            Device owner = devices.get(tid);
            if (owner != null && !allowed(session, owner.merchantAccount())) {
                return ok(op, PspCodec.el("errorCode", "TerminalConfigurationMismatch")
                        + PspCodec.el("errorMessage", "Terminal " + tid + " belongs to another merchant account")
                        + PspCodec.el("pspReference", reference));
            }
            terminals.add(tid);
            boolean held = Boolean.parseBoolean(PspCodec.text(item, "partial"))
                    ? transactions.stream().anyMatch(t -> t.terminalId().equals(tid) && t.batchId().equals(bid))
                    : batches.containsKey(tid + "/" + bid);
            String action = always | submitRequests.remove(tid + "/" + bid) | !held ? "SUBMIT" : "DELETE";
            actions.append("<SyncActionItem>").append(PspCodec.el("action", action)).append(PspCodec.el("batchId", bid))
                    .append(PspCodec.el("terminalId", tid)).append("</SyncActionItem>");
        }
        if (!terminalId.isEmpty()) {
            terminals.add(terminalId);
        } else {
            devices.values().stream().filter(d -> d.merchantAccount().equals(merchantAccount))
                    .forEach(d -> terminals.add(d.terminalId()));
        }
        StringBuilder updates = new StringBuilder();
        for (String tid : terminals) {
            for (String data : terminalUpdates.getOrDefault(tid, List.of())) {
                updates.append("<TerminalUpdateItem>").append(PspCodec.el("syncToTerminalData", data))
                        .append(PspCodec.el("terminalId", tid)).append("</TerminalUpdateItem>");
            }
            terminalUpdates.remove(tid);
        }
        Set<String> existing = new HashSet<>();
        for (Element item : PspCodec.all(op, "ExistingGenericConfigItem")) {
            existing.add(PspCodec.text(item, "brandModel") + "/" + PspCodec.text(item, "version"));
        }
        StringBuilder configList = new StringBuilder();
        for (String[] config : configs) {
            if (!existing.contains(config[0] + "/" + config[1])) {
                int length = config[2].getBytes(StandardCharsets.UTF_8).length;
                configList.append("<GenericConfigData>").append(PspCodec.el("brandModel", config[0]))
                        .append(PspCodec.el("installOrder", 1)).append(PspCodec.el("length", length))
                        .append(PspCodec.el("syncToTerminal", config[2])).append(PspCodec.el("totalupdateSegments", 1))
                        .append(PspCodec.el("updateSegment", 1)).append(PspCodec.el("updateTotalLength", length))
                        .append(PspCodec.el("version", config[1])).append("</GenericConfigData>");
            }
        }
        return ok(op, wrap("batchActionList", actions) + wrap("genericConfigList", configList)
                + PspCodec.el("pspReference", reference) + wrap("updateList", updates));
    }

    private static String wrap(String name, CharSequence inner) {
        return inner.length() == 0 ? "" : "<" + name + ">" + inner + "</" + name + ">";
    }

    /** batchSync or transactionSync: keep what parses, report what was rejected. */
    private Answer sync(Session session, Element op, boolean batch) {
        List<Element> items = PspCodec.all(op, batch ? "BatchSync" : "TransactionItem");
        String reference = reference();
        if (items.isEmpty()) {
            return ok(op, PspCodec.el("errorCode", "EmptySyncList") + PspCodec.el("errorMessage", "nothing to sync")
                    + PspCodec.el("pspReference", reference) + PspCodec.el("status", "ERROR"));
        }
        int accepted = 0;
        String rejectionCode = null;
        for (Element item : items) {
            String tid = PspCodec.text(item, "terminalId");
            String bid = PspCodec.text(item, "batchId");
            String data = PspCodec.text(item, batch ? "syncToProcessorData" : "transactionData");
            Device owner = devices.get(tid);
            if (owner != null && !allowed(session, owner.merchantAccount())) {
                rejectionCode = "TerminalConfigurationProblem";
            } else if (tid.isEmpty() || bid.isEmpty() || data.isEmpty()) {
                rejectionCode = rejectionCode == null ? "ParsingFailed" : rejectionCode;
            } else if (batch) {
                batches.put(tid + "/" + bid, new SyncData(tid, bid, null, data));
                accepted++;
            } else {
                transactions.add(new SyncData(tid, bid, PspCodec.text(item, "transactionId"), data));
                accepted++;
            }
        }
        String status = accepted == items.size() ? "ACCEPTED" : accepted == 0 ? "FULLY_REJECTED" : "PARTIAL_REJECTED";
        return ok(op, PspCodec.el("pspReference", reference) + PspCodec.el("rejectionCode", rejectionCode)
                + PspCodec.el("rejectionMessage", rejectionCode == null ? null : (items.size() - accepted) + " of "
                        + items.size() + " rejected") + PspCodec.el("status", status));
    }

    /** logSync or diagnoseSync: the Base64 payload is decoded and kept. */
    private Answer logSync(Element op, boolean log) {
        String key = PspCodec.text(op, log ? "tenderReference" : "eventType");
        String text;
        try {
            text = new String(Base64.getDecoder().decode(PspCodec.text(op, log ? "logData" : "data")),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            text = null;
        }
        String reference = reference();
        if (key.isEmpty() || text == null) {
            return ok(op, PspCodec.el("errorCode", "Internal")
                    + PspCodec.el("errorMessage", (log ? "tenderReference" : "eventType") + " or data missing or not Base64")
                    + PspCodec.el("pspReference", reference) + PspCodec.el("status", "ERROR"));
        }
        logs.add(new LogEntry(log ? "log" : "diagnose", PspCodec.text(op, "uniqueTerminalId"), key,
                PspCodec.text(op, "timeStamp"), log ? PspCodec.text(op, "pspReference") : PspCodec.text(op, "component"),
                text));
        return ok(op, PspCodec.el("pspReference", reference) + PspCodec.el("status", "ACCEPTED"));
    }

    /** scheduleRefund or cancelOrRefund against the payment's remaining balance. */
    private Answer modify(Session session, Element op, String name) {
        String merchantAccount = PspCodec.text(op, "merchantAccount");
        String original = PspCodec.text(op, "originalReference");
        String tender = PspCodec.text(op, "tenderReference");
        if (!allowed(session, merchantAccount)) {
            return notAllowed(merchantAccount);
        }
        if (original.isEmpty() && tender.isEmpty()) {
            return fault("Client", "Neither originalReference nor tenderReference given");
        }
        String key = original.isEmpty() ? "tender:" + tender : original;
        Payment payment = payments.get(original);
        List<Element> amounts = PspCodec.all(op, "modificationAmount");
        String currency = amounts.isEmpty() ? "" : PspCodec.text(amounts.get(0), "currency");
        long value = amounts.isEmpty() ? 0 : number(PspCodec.text(amounts.get(0), "value"));
        // the app sends the refund's own amount as amountAuthorised, so only a payment held here has a known total
        long total = payment != null ? payment.value() : -1;
        String totalCurrency = payment != null ? payment.currency() : currency;
        for (Modification m : modifications) {
            if (m.originalReference().equals(key) && m.balance() >= 0) {
                total = m.balance();
                totalCurrency = m.currency().isEmpty() ? totalCurrency : m.currency();
            }
        }
        if (name.equals("scheduleRefund")) {
            if (value <= 0 || currency.isEmpty() || !totalCurrency.isEmpty() && !totalCurrency.equals(currency)) {
                return fault("Client", "Invalid modification amount " + currency + " " + value);
            }
            if (total >= 0 && value > total) {
                return fault("Client", "Refund of " + value + " exceeds the remaining balance of " + total);
            }
        } else {
            value = Math.max(total, 0);
            currency = totalCurrency;
        }
        String reference = reference();
        String reason = "";
        for (Element entry : PspCodec.all(op, "entry")) {
            reason = PspCodec.text(entry, "key").equals("cancelOrRefundReason") ? PspCodec.text(entry, "value") : reason;
        }
        modifications.add(new Modification(name, merchantAccount, key, reference, currency, value,
                total < 0 ? -1 : total - value, reason));
        return ok(op, PspCodec.el("pspReference", reference) + PspCodec.el("response", "[" + name + "-received]"));
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Answer referral(Session session, Element op) {
        String merchantAccount = PspCodec.text(op, "merchantAccount");
        String original = PspCodec.text(op, "originalReference");
        String code = PspCodec.text(op, "authorisationCode");
        if (!allowed(session, merchantAccount)) {
            return notAllowed(merchantAccount);
        }
        if (original.isEmpty() || code.isEmpty()) {
            return fault("Client", "A referral needs originalReference and authorisationCode");
        }
        if (modifications.stream().anyMatch(m -> m.originalReference().equals(original) && !m.operation().equals("authoriseReferral"))) {
            return fault("Client", "Payment " + original + " was already refunded or cancelled");
        }
        String reference = reference();
        modifications.add(new Modification("authoriseReferral", merchantAccount, original, reference, "", 0, -1, code));
        return ok(op, PspCodec.el("pspReference", reference) + PspCodec.el("response", "[authoriseReferral-received]"));
    }

    /** beginCustomPayment (JSON): a cash payment within the account's currencies and cash limit. */
    private Answer cash(Session session, String body) {
        if (!body.trim().startsWith("{")) {
            return new Answer(400, Backend.JSON, PspCodec.json("status", "400", "errorCode", "100", "message",
                    "Request is not a JSON object"));
        }
        String merchantAccount = String.valueOf(PspCodec.jsonValue(body, null, "merchantAccount"));
        String currency = String.valueOf(PspCodec.jsonValue(body, "amount", "currency"));
        String amount = PspCodec.jsonValue(body, "amount", "value");
        long value = amount == null ? -1 : number(amount);
        String account = setting(merchantAccount, "user").isEmpty() ? session.merchantAccount : merchantAccount;
        String limit = setting(account, "cashLimit");
        String[] error = null;
        if (!allowed(session, merchantAccount)) {
            error = new String[] {"403", "103", "Merchant account not allowed"};
        } else if (value <= 0) {
            error = new String[] {"422", "101", "Invalid amount"};
        } else if (!list(account, "currencies").contains(currency)) {
            error = new String[] {"422", "102", "Currency " + currency + " not supported"};
        } else if (!limit.isEmpty() && value > Long.parseLong(limit)) {
            error = new String[] {"422", "104", "Amount above the cash limit of " + limit};
        }
        if (error != null) {
            return new Answer(Integer.parseInt(error[0]), Backend.JSON,
                    PspCodec.json("status", error[0], "errorCode", error[1], "message", error[2]));
        }
        String reference = reference();
        payments.put(reference, new Payment(reference, merchantAccount, PspCodec.jsonValue(body, null, "reference"),
                currency, value));
        return new Answer(200, Backend.JSON, PspCodec.json("pspReference", reference));
    }
}
