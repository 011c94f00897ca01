package com.adyen.adyenpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.DbHelper;
import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.DAO.StaffManagementDAO;
import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.fragments.PaymentProcessing;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.adyenpos.receiver.ConnectivityChange;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.ProcessingState;
import com.adyen.library.ReceiptType;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.real.BtScanner;
import com.adyen.library.real.LibraryReal;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;
import com.adyen.ui.R;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.Terminal;

/**
 * Test support: each Robolectric test gets a new application, but the app keeps process-wide
 * singletons (the library, the database helpers). fresh() forgets those of the previous test and
 * registers the library for this test's application, as MyApplication does at start.
 */
public final class TestApp {
    public static final String MERCHANT = "TestMerchant";
    public static final String USER = "pos";
    public static final String PASSWORD = "secret";

    private static Backend backend;
    private static Terminal terminal;

    private TestApp() {
    }

    public static AdyenLibraryInterface fresh() throws Exception {
        // the previous test's background tasks (log writes) finish before their database is forgotten
        java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(30, java.util.concurrent.TimeUnit.SECONDS);
        for (Class<?> c : new Class<?>[]{DbHelper.class, DbAdapter.class, LogDAO.class, InitiatedTransactionDAO.class,
                ReceiptDAO.class, StaffManagementDAO.class, RefundDAO.class, SyncActionDAO.class,
                KnownDevicesDAO.class, BtScanner.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && f.getType() != String.class && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // the connectivity receiver starts a sync only while its once-per-process flags are clear
        for (String flag : new String[]{"busy", "synced"}) {
            Field f = ConnectivityChange.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        Field lib = LibraryReal.class.getDeclaredField("lib");
        lib.setAccessible(true);
        lib.set(null, null);
        // registerLib chains to the handler it finds; give it back the one from before the library,
        // or an uncaught exception would go round the library's own handler until the stack overflows
        Field own = LibraryReal.class.getDeclaredField("sUncaughtExceptionHandler");
        Field before = LibraryReal.class.getDeclaredField("defaultUncaughtExceptionHandler");
        own.setAccessible(true);
        before.setAccessible(true);
        if (Thread.getDefaultUncaughtExceptionHandler() == own.get(null)) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) before.get(null));
        }
        LibraryReal.registerLib(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
        return LibraryReal.getLib();
    }

    /** The payment backend stand-in, on the port the run's https.proxyPort names; started once per JVM. */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(Integer.getInteger("https.proxyPort", 8999));
        }
        return backend;
    }

    /** The card terminal stand-in on 127.0.0.1:8443 (the app's fixed Wi-Fi port); started once per JVM. */
    public static synchronized Terminal terminal() {
        if (terminal == null) {
            terminal = Terminal.start(8443);
        }
        return terminal;
    }

    /** Runs the main looper until done holds, while background tasks go on; fails after 60 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the amount on PaymentInput and taps Charge; returns the PaymentProcessing that takes over. */
    public static PaymentProcessing charge(Payment payment, int... keys) {
        for (int key : keys) {
            payment.findViewById(key).performClick();
        }
        payment.findViewById(R.id.knop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PaymentProcessing) payment.getSupportFragmentManager().findFragmentById(R.id.paymentcontainer);
    }

    /** Registers the app with the backend stand-in through the library; returns the outcome. */
    public static RegistrationCompleteListener.CompletedStatus register(AdyenLibraryInterface lib, String password)
            throws Exception {
        backend();
        AtomicReference<RegistrationCompleteListener.CompletedStatus> result = new AtomicReference<>();
        lib.registerApp(MERCHANT, USER, password, new RegistrationCompleteListener() {
            @Override
            public void onRegistrationComplete(CompletedStatus status, com.adyen.library.AppInfo appInfo, String message) {
                result.set(status);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** Registers the app and adds the terminal stand-in over Wi-Fi (127.0.0.1) through addDevice; it becomes the default. */
    public static void addTerminal(AdyenLibraryInterface lib) throws Exception {
        register(lib, PASSWORD);
        terminal();
        DeviceInfo device = new DeviceInfo();
        device.setConnectionType((short) 1);
        device.setDeviceId("127.0.0.1");
        device.setFriendlyName("127.0.0.1");
        AtomicReference<AddDeviceListener.CompletedStatus> result = new AtomicReference<>();
        lib.addDevice(new AddDeviceListener() {
            @Override
            public void onProgress(ProcessStatus processStatus, String message) {
            }

            @Override
            public void onAddDeviceComplete(CompletedStatus status, String message, DeviceData data) {
                result.set(status);
            }
        }, device);
        await(() -> result.get() != null);
        assertEquals(AddDeviceListener.CompletedStatus.OK, result.get());
    }

    /**
     * Stores a card payment of EUR value on terminal T-1001, with a one-line merchant receipt, the way the
     * transaction code does (InitiatedTransactionDAO.storePayment, ReceiptDAO.storeReceipt).
     */
    public static void storePayment(String tenderReference, String pspReference, long value, TenderStates state,
                                    ProcessingState processing) {
        TransactionData data = new TransactionData();
        data.setTenderReference(tenderReference);
        data.setMerchantReference("order-" + tenderReference);
        data.setTransactionReferenceNumber(pspReference);
        data.setTransactionType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES);
        data.setAmount(new Amount(value, "EUR"));
        data.setFinalState(state);
        data.setProcessingState(processing);
        InitiatedTransaction payment = InitiatedTransaction.getInitiatedTransaction(data, RuntimeEnvironment.getApplication());
        payment.setTerminalId("T-1001");
        InitiatedTransactionDAO.getInstance().storePayment(payment);
        ReceiptLine line = new ReceiptLine();
        line.setName("Total");
        line.setValue("EUR " + value);
        line.setPosition(1);
        line.setFormat(ReceiptLine.Format.Normal);
        Receipt receipt = new Receipt();
        List<ReceiptLine> content = new ArrayList<>();
        content.add(line);
        receipt.setHeader(new ArrayList<>());
        receipt.setContent(content);
        receipt.setFooter(new ArrayList<>());
        ReceiptDAO.getInstance().storeReceipt(tenderReference, 1, ReceiptType.MerchantReceipt, receipt);
    }
}
