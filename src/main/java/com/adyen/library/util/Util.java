/*
 * Static helpers for the payment library. They map brand codes and card application identifiers to
 * CardScheme values, pull error text out of SOAP and HTML responses, do string and amount
 * arithmetic, check transaction states and build refund data from a Payment. Transaction and
 * diagnose logs are built as LogEvent objects and handed to StoreLogTask. Transaction messages
 * that arrive before a tender reference exists are held in a shared static list and flushed once a
 * reference is supplied. executeTask can run background AsyncTasks on a shared bounded thread
 * pool, and all state is static and shared by every caller.
 */
package com.adyen.library.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import com.adyen.adyenpos.DAO.InitiatedTransaction.CardScheme;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.StoreLogTask;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.w3c.dom.Document;

public class Util {

    private final static String tag = "adyen-lib-" + Util.class.getSimpleName();
    private static final int CORE_POOL_SIZE = 5 * 12;
    private static final int MAXIMUM_POOL_SIZE = 80;
    private static final int KEEP_ALIVE_TIME = 10;
    /**
     * The queue holds at most 80 waiting tasks. ThreadPoolExecutor only grows past the 60 core
     * threads once this queue is full. With the default rejection policy, a submit beyond 80
     * running plus 80 queued tasks throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<>(MAXIMUM_POOL_SIZE);
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
            TimeUnit.SECONDS, sWorkQueue);

    private static final Pattern intPattern = Pattern.compile("(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Holds tag and text pairs logged before a tender reference was known. It is only touched
     * inside the synchronized logTransaction, whose lock guards it.
     */
    private static final List<Pair<String, String>> unbondedMessages = new ArrayList<>();

    /**
     * Treats the device as an emulator when the model string contains lowercase "sdk"; the check
     * is case-sensitive, and the detected mode is logged.
     */
    public static boolean isEmulatorMode() {
        boolean useEmul = false;

        if (Build.MODEL.contains("sdk")) {
            Log.i(tag, "mode: emulator");
            useEmul = true;
        } else {
            Log.i(tag, "mode: real device");
        }

        return useEmul;
    }

    /**
     * Matches a brand code exactly but ignoring case. Any unlisted code, or null, yields null
     * because equalsIgnoreCase(null) is false.
     */
    public static CardScheme convertBrandToCardScheme(String brand) {
        CardScheme scheme = null;

        if ("VISA".equalsIgnoreCase(brand)) {
            scheme = CardScheme.VISA_VISA;
        } else if ("MC".equalsIgnoreCase(brand)) {
            scheme = CardScheme.MasterCard_MasterCard;
        } else if ("AMEX".equalsIgnoreCase(brand)) {
            scheme = CardScheme.AmericanExpress;
        } else if ("JCB".equalsIgnoreCase(brand)) {
            scheme = CardScheme.JCB;
        } else if ("SOLO".equalsIgnoreCase(brand)) {
            scheme = CardScheme.Solo;
        } else if ("MAESTRO".equalsIgnoreCase(brand)) {
            scheme = CardScheme.MasterCard_Maestro;
        } else if ("DINERS".equalsIgnoreCase(brand)) {
            scheme = CardScheme.DinersClub;
        } else if ("VISADANKORT".equalsIgnoreCase(brand)) {
            scheme = CardScheme.VISA_Dankort;
        } else if ("ELECTRON".equalsIgnoreCase(brand)) {
            scheme = CardScheme.VISA_Electron;
        } else if ("DANKORT".equalsIgnoreCase(brand)) {
            scheme = CardScheme.Dankort;
        } else if ("MCDEBIT".equalsIgnoreCase(brand)) {
            scheme = CardScheme.MasterCard_Debit;
        } else if ("BCMC".equalsIgnoreCase(brand)) {
            scheme = CardScheme.BCMC;
        } else if ("LASER".equalsIgnoreCase(brand)) {
            scheme = CardScheme.Laser;
        } else if ("MAESTROUK".equalsIgnoreCase(brand)) {
            scheme = CardScheme.MasterCard_MaestroUK;
        } else if ("DISCOVER".equalsIgnoreCase(brand)) {
            scheme = CardScheme.Discover;
        }

        return scheme;
    }

    /**
     * Tests prefixes in the order written and stops at the first hit. The longer specific prefixes
     * must stay ahead of the three short family prefixes at the end, which only catch identifiers
     * no earlier check matched. If the fallback came first, "A0000000032010" would map to
     * VISA_VISA instead of VISA_Electron. Null or unmatched input yields null, and the result is
     * logged either way.
     */
    public static CardScheme convertAidToCardScheme(String AID) {
        CardScheme cardScheme = null;
        if (AID != null) {
            if (AID.startsWith("A0000000031010")) {
                cardScheme = CardScheme.VISA_VISA;
            } else if (AID.startsWith("A0000000032010")) {
                cardScheme = CardScheme.VISA_Electron;
            } else if (AID.startsWith("A0000000031020")) {
                cardScheme = CardScheme.VISA_V_PAY;
            } else if (AID.startsWith("A0000000038010")) {
                cardScheme = CardScheme.VISA_PLUS;
            } else if (AID.startsWith("A0000000041010")) {
                cardScheme = CardScheme.MasterCard_MasterCard;
            } else if (AID.startsWith("A0000000049999")) {
                cardScheme = CardScheme.MasterCard_MasterCard;
            } else if (AID.startsWith("A0000000043060")) {
                cardScheme = CardScheme.MasterCard_Maestro;
            } else if (AID.startsWith("A0000000046000")) {
                cardScheme = CardScheme.MasterCard_Cirrus;
            } else if (AID.startsWith("A0000000050001")) {
                cardScheme = CardScheme.MasterCard_MaestroUK;
            } else if (AID.startsWith("A0000000050002")) {
                cardScheme = CardScheme.Solo;
            } else if (AID.startsWith("A00000002501")) {
                cardScheme = CardScheme.AmericanExpress;
            } else if (AID.startsWith("A0000005241010")) {
                cardScheme = CardScheme.RuPay;
            } else if (AID.startsWith("A0000001523010")) {
                cardScheme = CardScheme.Discover;
            } else if (AID.startsWith("A0000002771010")) {
                cardScheme = CardScheme.interac;
            } else if (AID.startsWith("A0000000651010")) {
                cardScheme = CardScheme.JCB;
            } else if (AID.startsWith("A0000000291010")) {
                cardScheme = CardScheme.Link;
            } else if (AID.startsWith("A00000001211010")) {
                cardScheme = CardScheme.Dankort;
            } else if (AID.startsWith("A00000001410001")) {
                cardScheme = CardScheme.CoGeBan;
            } else if (AID.startsWith("A00000001544442")) {
                cardScheme = CardScheme.Banrisul;
            } else if (AID.startsWith("A0000003591010028001")) {
                cardScheme = CardScheme.ZKA;
            } else if (AID.startsWith("A0000000421010")) {
                cardScheme = CardScheme.CB;
            } else if (AID.startsWith("A000000003")) {
                cardScheme = CardScheme.VISA_VISA;
            } else if (AID.startsWith("A000000004")) {
                cardScheme = CardScheme.MasterCard_MasterCard;
            } else if (AID.startsWith("A000000025")) {
                cardScheme = CardScheme.AmericanExpress;
            }
        }
        Log.i(tag, "AID[" + AID + "] converted into Cardscheme[" + cardScheme + "]");
        return cardScheme;
    }

    /**
     * Returns null only for null input. Otherwise it returns the text of the first faultstring
     * element found depth-first, or an empty string when parsing fails or no such element exists,
     * because getElementValue defaults to empty.
     */
    public static String getSoapError(String xml) {
        String result = null;

        if (xml != null) {
            Document doc = (Document) XmlUtil.parseXml(xml);
            result = XmlUtil.getElementValue(doc, "faultstring");
        }

        return result;
    }

    /**
     * Only input that starts exactly with "<html>" is examined. When "HTTP Status" appears, the 15
     * characters from it are returned, which is enough for "HTTP Status 500". Otherwise the text
     * between the first <h1> and </h1> is returned, and null when neither applies.
     */
    public static String getHtmlError(String html) {
        String result = null;

        if (html != null && html.startsWith("<html>")) {
            if (!html.contains("HTTP Status")) {
                // some other type of html received
                if (html.contains("<h1>") && html.contains("</h1>")) {
                    int start = html.indexOf("<h1>") + 4;
                    int end = html.indexOf("</h1>");
                    result = html.substring(start, end);
                }
            } else {
                // html with status
                int index = html.indexOf("HTTP Status");
                result = html.substring(index, index + 15);
            }
        }

        return result;
    }

    /**
     * Strings over 128 characters keep their first and last 32 characters. For example, a
     * 200-character input becomes its first 32 characters, "... 136 characters not shown ...",
     * then its last 32. Null and shorter input come back unchanged.
     */
    public static String getCondensedString(String input) {
        if (input != null && input.length() > 128) {
            StringBuffer sb = new StringBuffer();
            // first 32 characters
            sb.append(input.substring(0, 32));

            // condensed
            sb.append(String.format("... %s characters not shown ...", input.length() - 64));

            // last 32 characters
            sb.append(input.substring(input.length() - 32, input.length()));

            return sb.toString();
        } else {
            return input;
        }
    }

    /**
     * Applies a whole-number percentage, and integer division truncates the discount toward zero.
     * For example, amount 1999 at 15 gives product 29985, discount 299 and result 1700. A
     * percentage above 100 gives a negative result.
     */
    public static long getDiscountedAmount(long amount, long discountPercentage) {
        long product = discountPercentage * amount;
        long discount = product / 100;

        return (amount - discount);
    }

    /**
     * Parses the first run of digits anywhere in the input, so "T-42ab7" gives 42. Returns -1 for
     * null, empty or digit-free input. It also returns -1 when the digit run exceeds the int
     * range, because the exception from parseInt is swallowed.
     */
    public static int extractInt(String input) {
        int result = -1;
        if (!(input == null || "".equalsIgnoreCase(input))) {
            Matcher m = intPattern.matcher(input);
            if (m.find()) {
                String tmp = m.group(1);
                try {
                    result = Integer.parseInt(tmp);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the part of the message after the first "Exception:", or the message unchanged if it has none
     *
     * @param exceptionMessage Exception message
     * @return shorted exception message
     */
    public static String extractExceptionMessage(String exceptionMessage) {
        if (exceptionMessage != null && exceptionMessage.contains("Exception:")) {
            int index = exceptionMessage.indexOf("Exception:");
            // Adds 10, the length of "Exception:", so any space after the colon is kept:
            // "java.io.IOException: timeout" becomes " timeout".
            exceptionMessage = exceptionMessage.substring(index + 10);
        }
        return exceptionMessage;
    }

    /**
     * A null list and an empty list both yield an empty string. Null elements are appended as the
     * text "null" by string concatenation.
     */
    public static String listToString(List<String> list, String delimeter) {
        String result = "";
        if (list == null) {
            return result;
        }

        String csv = new String();
        for (String string : list) {
            csv += string;
            csv += delimeter;
        }

        // drop the trailing delimiter, if anything was appended
        result = csv.isEmpty() ? csv : csv.substring(0, csv.length() - 1);
        return result;
    }

    /**
     * The delimiter is a regular expression passed to String.split, so characters such as "|" or
     * "." need escaping, and trailing empty fields are dropped. Null input gives a one-element
     * list holding an empty string, and the returned list is fixed-size.
     */
    public static List<String> stringToList(String string, String delimeter) {
        if (string == null) {
            return Arrays.asList("");
        }

        return Arrays.asList(string.split(delimeter));
    }


    /**
     * Unknown names and null make valueOf throw; the exception is logged through LogDiagnose and
     * false is returned. This differs from the enum overload, which treats null as final.
     */
    public static boolean isTransactionFinalState(String state) {
        boolean result = false;

        try {
            result = isTransactionFinalState(TenderStates.valueOf(state));
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        return result;
    }

    /**
     * Final means APPROVED, DECLINED, CANCELLED or ERROR, the same set getAllFinalStates returns.
     * A null state also counts as final here.
     */
    public static boolean isTransactionFinalState(TenderStates state) {
        return state == null ||
                TenderStates.APPROVED == state || TenderStates.DECLINED == state || TenderStates.CANCELLED == state
                || TenderStates.ERROR == state;
    }

    /**
     * Builds five random uppercase letters, a space, then today's date in the device's date format
     * taken from the given Context.
     */
    public static String generatePaymentReference(Context context) {
        int rangeMin = 0;
        int rangeMax = 26;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int codeOfA = 'A';
            // Math.random() is in [0,1), so multiplying by 26 and casting gives 0 to 25, and the
            // letter stays between 'A' and 'Z'.
            int rand = (int) (Math.random() * (rangeMax - rangeMin + rangeMin));
            char letter = (char) (codeOfA + rand);
            sb.append(letter);
        }
        sb.append(" ");

        sb.append(getFormatDateString(context));

        return sb.toString();
    }

    public static String getFormatDateString(Context context) {
        Date date = new Date();
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    /**
     * All four arguments must be non-null. Amount characters add their offset from '0', and
     * currency and result characters add their offset from '@', so 'A' counts 1. Each session id
     * character goes into the multiplier: its offset from '@' if it is a non-digit, from '0' if it
     * is a digit. The total times the multiplier is reduced mod 100. Example: "100" gives 1, "EUR"
     * gives 5+21+18=44 and result "A" gives 1, for a total of 46; session id "1B" gives 1+2=3, so
     * 46*3=138 and the result is "38".
     */
    public static String computeCheckSum(String amount, String currency, String sessionid, String result) {
        long total = 0;
        long multiply = 0;

        for (char temp : amount.toCharArray()) {
            int value = temp - '0';
            total += value;
        }

        String append = currency + result;
        for (char temp : append.toCharArray()) {
            int value = temp - '@';
            total += value;
        }

        for (char temp : sessionid.toCharArray()) {
            if (Util.isAlphanumerical(Pattern.compile("\\D+"), String.valueOf(temp))) {
                multiply += temp - '@';
            } else {
                multiply += temp - '0';
            }
        }

        // A session id contributing nothing would zero every checksum, so the multiplier falls
        // back to 1.
        if (multiply == 0) {
            multiply = 1;
        }
        long finalTotal = total * multiply;
        finalTotal = finalTotal % 100;

        return Long.toString(finalTotal);
    }

    /**
     * Keeps only the digits, so "12.50" becomes "1250"; null or empty input gives an empty string.
     */
    public static String getValueFromAmount(String amount) {
        String value = "";
        if (null != amount && amount.length() > 0) {
            value = value + amount.replaceAll("\\D+", "");
        }
        return value;
    }

    /**
     * Uses find, so this is true when the pattern matches anywhere in the input, not only when it
     * matches the whole string.
     */
    public static boolean isAlphanumerical(Pattern p, String input) {
        Matcher m = p.matcher(input);
        return m.find();
    }

    public static String[] getAllFinalStates() {
        return new String[]{TenderStates.APPROVED.name(), TenderStates.DECLINED.name(), TenderStates.CANCELLED.name(),
                TenderStates.ERROR.name()};
    }

    public static String[] getAllProcessingStates() {
        return new String[]{ProcessingState.InProgress.name(), ProcessingState.Processed.name(),
                ProcessingState.Reversed.name()};
    }

    public static String[] getTechnicalReversalStates() {
        return new String[]{ProcessingState.InProgress.name()};
    }

    /**
     * From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial executor, so tasks
     * go to the shared pool here and can run in parallel. Older releases fall back to execute,
     * which already used a pool.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeTask(AsyncTask<Void, Void, Void> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(Util.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
    }

    /**
     * Copies the payment's description into both reference fields, and copies the amount, PSP
     * reference, tender reference and terminal id. It then derives the terminal identification and
     * source id below.
     */
    public static RefundData getRefundData(Payment payment) {
        RefundData refundData = new RefundData();
        refundData.setReference(payment.getDescription());
        refundData.setOriginatorsTransactionReference(payment.getDescription());
        refundData.setModificationAmount(payment.getAmount());
        refundData.setOriginalReference(payment.getPspReference());

        refundData.setTenderReference(payment.getTenderReference());

        refundData.setUniqueTerminalId(payment.getTerminalId());

        String tmpTerminalIdentification = null;

        // use the tid from the Payment if present
        if (!Text.isEmptyOrNull(payment.getTid())) {
            tmpTerminalIdentification = payment.getTid();
        }
        // otherwise derive it from the terminal id
        else {
            // With no tid, the first digit run of the terminal id is zero-padded to eight, so
            // terminal id "T12345" gives "00012345". A terminal id without digits leaves the
            // identification null.
            int tmp = extractInt(payment.getTerminalId());
            if (tmp > -1) {
                tmpTerminalIdentification = String.format(Locale.getDefault(), "%08d", tmp);
            }
        }

        // only in case we have some terminalIdentification
        if (!Text.isEmptyOrNull(tmpTerminalIdentification)) {
            refundData.setTerminalIdentification(tmpTerminalIdentification);
            // For an eight-character identification, the digits after its first three become the
            // source id, padded to eight: "00012345" gives "12345", which becomes "00012345"
            // again. Other lengths, possible with a tid, use the terminal id as the source id.
            if (tmpTerminalIdentification.length() == 8) {
                int srcId = extractInt(tmpTerminalIdentification.substring(3));
                refundData.setSrcId(String.format("%08d", srcId));
            } else {
                refundData.setSrcId(payment.getTerminalId());
            }
        } else {
            // With no identification from either source, the raw terminal id fills both fields.
            refundData.setTerminalIdentification(payment.getTerminalId());
            refundData.setSrcId(payment.getTerminalId());
        }

        return refundData;
    }

    /**
     * Synchronized so the shared cache of unbonded messages is never read and cleared while
     * another thread adds to it. Messages logged with an empty reference wait for a call that has
     * one. They are then stored first, in arrival order and under that call's reference, followed
     * by the call's own message.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static synchronized void logTransaction(String tag, String info, String tenderReference) {
        // cache till tenderReference is here
        if (Text.isEmptyOrNull(tenderReference)) {
            unbondedMessages.add(new Pair<>(tag, info));
        } else {
            // write previous cached logs
            if (unbondedMessages.size() > 0) {
                for (Pair<String, String> pair : unbondedMessages) {
                    storeLogTransaction(pair.first, pair.second, tenderReference);
                }
                // Cleared after flushing so each cached message is stored only once.
                unbondedMessages.clear();
            }
            storeLogTransaction(tag, info, tenderReference);
        }
    }

    /**
     * Builds a TRANSACTION LogEvent stamped with the current time and the terminal id from device
     * preferences, then hands it to a new StoreLogTask. Any exception is logged and dropped.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void storeLogTransaction(String tag, String info, String tenderReference) {
        try {
            DevicePreferences devicePreferences = new DevicePreferences(LibraryReal.getLib().getContext());

            LogEvent logEvent = new LogEvent();

            logEvent.setLogType(LogEvent.LogType.TRANSACTION)
                    .setTag(tag)
                    .setTenderReference(tenderReference)
                    .setUniqueTerminalId(devicePreferences.getTerminalId())
                    .setTimeStamp(System.currentTimeMillis())
                    .setData(info);

            StoreLogTask task = new StoreLogTask();
            task.execute(logEvent);
        } catch (Exception e) {
            Log.e(Util.tag, "", e);
        }
    }

    /**
     * Builds a DIAGNOSE LogEvent and looks up the terminal id only when addTerminalId is set.
     * Exceptions are logged and not rethrown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void logDiagnoses(String data, String tag, DiagnoseSyncRequest.EventType eventType, boolean addTerminalId, StackTraceElement ste) {
        try {
            LogEvent logEvent = new LogEvent();

            logEvent.setLogType(LogEvent.LogType.DIAGNOSE)
                    .setTag(tag)
                    .setEventType(eventType)
                    .setTimeStamp(System.currentTimeMillis())
                    .setData(data);

            if (addTerminalId) {
                DevicePreferences devicePreferences = new DevicePreferences(LibraryReal.getLib().getContext());
                logEvent.setUniqueTerminalId(devicePreferences.getTerminalId());
            }

            // When a stack element is given, the component field gets library and device build
            // details. The element's file name goes into component detail, and its class, method
            // and line number into keys one to three.
            if (ste != null) {
                String component = String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]"
                        , "1.19.4", Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY);
                logEvent.setComponent(component)
                        .setComponentDetail(ste.getFileName())
                        .setKey1(ste.getClassName())
                        .setKey2(ste.getMethodName())
                        .setKey3(Integer.toString(ste.getLineNumber()));
            }

            StoreLogTask task = new StoreLogTask();
            task.execute(logEvent);
        } catch (Exception e) {
            Log.e(Util.tag, "", e);
        }
    }

    /**
     * Concatenates the value of every header, content and footer line in that order, skipping null
     * sections. Returns the CRC32 of the bytes in the platform default charset, and 0 for a null
     * receipt. Any change in line text or order changes the checksum.
     */
    public static long calculateChecksumReceipt(Receipt receipt) {
        long checksum = 0;
        if (receipt != null) {
            List<ReceiptLine> receiptContent = new ArrayList<>();
            if (receipt.getHeader() != null) {
                receiptContent.addAll(receipt.getHeader());
            }
            if (receipt.getContent() != null) {
                receiptContent.addAll(receipt.getContent());
            }
            if (receipt.getFooter() != null) {
                receiptContent.addAll(receipt.getFooter());
            }

            StringBuffer receiptValue = new StringBuffer();
            for (ReceiptLine receiptLine : receiptContent) {
                receiptValue.append(receiptLine.getValue());
            }

            CRC32 crc = new CRC32();
            crc.update(receiptValue.toString().getBytes());

            checksum = crc.getValue();
        }

        return checksum;
    }

    /**
     * Formats the current time with a literal 'Z' suffix. The zone must be set to UTC because the
     * quoted 'Z' is plain text, not a zone pattern.
     */
    public static String getUTCFormatDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
}
