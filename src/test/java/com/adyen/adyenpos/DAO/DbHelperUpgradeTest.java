/*
 * Each test writes an older database by hand through reopenAt and then reads it back through the
 * library API. reopenAt lets the app create its database, closes and deletes it, writes the old
 * tables and rows straight into a new file, and stamps the old version number. It then starts the
 * app again, so DbHelper finds a lower version and runs its upgrade steps. The waits for
 * background tasks must come before the file is replaced and again before any assertion.
 */
package com.adyen.adyenpos.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.util.CreateTableQueries;
import com.adyen.adyenpos.TestApp;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ReceiptType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * DbHelper.onUpgrade: a database left by an older version of the app, with the schema its upgrade
 * steps imply, keeps its rows when the app opens it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperUpgradeTest {

    /** Version 1: before receipts, refunds, logs, staff and the columns that versions 4, 5 and 8 add. */
    @Test
    public void upgradeFromVersion1KeepsPayments() throws Exception {
        // The version 1 tables are literal SQL so the layout stays fixed. knowndevices has no
        // devicestatus column here, and the check on that column below relies on the upgrade
        // adding it.
        AdyenLibraryInterface lib = reopenAt(1,
                "CREATE TABLE batch (pid INTEGER PRIMARY KEY AUTOINCREMENT, terminal_id TEXT, batch_id TEXT, "
                        + "sync_to_processor_data TEXT, created TEXT)",
                "CREATE TABLE batch_transaction (pid INTEGER PRIMARY KEY AUTOINCREMENT, terminal_id TEXT, "
                        + "batch_id TEXT, transaction_id TEXT, transaction_data TEXT, created TEXT)",
                "CREATE TABLE knowndevices (pid INTEGER PRIMARY KEY AUTOINCREMENT, deviceid TEXT UNIQUE, "
                        + "devicename TEXT, devicetype TEXT, created TEXT)",
                "CREATE TABLE payment (pid INTEGER PRIMARY KEY AUTOINCREMENT, terminal_id TEXT, "
                        + "transaction_type TEXT, merchant_reference TEXT, shopper_reference TEXT, "
                        + "tender_reference TEXT, request_reference TEXT, psp_reference TEXT, currency TEXT, "
                        + "amount INTEGER, authorised_currency TEXT, authorised_amount INTEGER, "
                        + "gratuity_currency TEXT, gratuity_amount INTEGER, adjusted_currency TEXT, "
                        + "adjusted_amount INTEGER, card_number TEXT, card_holder_name TEXT, "
                        + "card_expiry_month TEXT, card_expiry_year TEXT, card_scheme TEXT, psp_status TEXT, "
                        + "psp_auth_code TEXT, longitude INTEGER, latitude INTEGER, swipe_ksn BLOB, "
                        + "swipe_track_1 BLOB, swipe_track_2 BLOB, state TEXT, tax_percentage INTEGER, "
                        + "errors TEXT, signature BLOB, date_started TEXT, date_submitted TEXT, created TEXT)",
                "INSERT INTO knowndevices (deviceid, devicename) VALUES ('10.0.0.5', 'Counter')",
                "INSERT INTO payment (transaction_type, merchant_reference, tender_reference, currency, amount, "
                        + "state, date_started) VALUES ('GOODS_SERVICES', 'Old coffee', 'T-OLD', 'EUR', 250, "
                        + "'APPROVED', '2014-03-01 10:00:00')");

        // The single inserted row must come back through the library, so the upgraded payment
        // table must still map onto Payment.
        List<Payment> payments = lib.getPayments();
        assertEquals(1, payments.size());
        // 'Old coffee' was inserted only into merchant_reference, so this checks that the
        // description is read from that column.
        assertEquals("Old coffee", payments.get(0).getDescription());
        assertEquals(250, payments.get(0).getAmount().getValue());
        // No refund rows exist at version 1, so after the upgrade the list must be empty.
        assertTrue(payments.get(0).getRefunds().isEmpty());
        // version 6 marks devices known before the status column as registered
        assertEquals("registered", scalar("SELECT devicestatus FROM knowndevices"));

        // The tender reference index of version 5 makes a later store of the payment replace it.
        Payment again = payments.get(0);
        again.setProcessingState("Processed");
        InitiatedTransactionDAO.getInstance().storePayment(InitiatedTransaction.getInitiatedTransaction(again));
        // A second row would make the size 2; a size of 1 shows that the store replaced the row
        // for T-OLD.
        assertEquals(1, lib.getPayments().size());
        assertEquals("Processed", lib.getPayments().get(0).getProcessingState());
    }

    /** Version 8: refunds without their status (version 9) and receipts without the line key (version 11). */
    @Test
    public void upgradeFromVersion8KeepsReceiptsAndRefunds() throws Exception {
        // The payment and log tables use the app's own create statements. Only receipt and refund
        // are written out in their version 8 layout.
        AdyenLibraryInterface lib = reopenAt(8,
                CreateTableQueries.DATABASE_CREATE_TABLE_PAYMENT.getQueryString(),
                CreateTableQueries.DATABASE_CREATE_TABLE_LOG.getQueryString(),
                "CREATE TABLE receipt (pid INTEGER PRIMARY KEY AUTOINCREMENT, tender_reference TEXT, "
                        + "receipt_number INTEGER, receipt_type TEXT, receipt_line_group TEXT, "
                        + "receipt_line_name TEXT, receipt_line_value TEXT, receipt_line_must_print INTEGER, "
                        + "receipt_line_abbrev TEXT, receipt_line_format TEXT, receipt_line_position INTEGER, "
                        + "created TEXT)",
                "CREATE TABLE refund (pid INTEGER PRIMARY KEY AUTOINCREMENT, tender_reference TEXT, "
                        + "psp_reference TEXT, refund_reference TEXT, modification_currency TEXT, "
                        + "modification_amount INTEGER, refund_date TEXT)",
                "INSERT INTO payment (transaction_type, tender_reference, currency, amount, state, processing_state, "
                        + "date_started) VALUES ('GOODS_SERVICES', 'T-8', 'EUR', 1000, 'APPROVED', 'Processed', "
                        + "'2015-05-30T09:00:00Z')",
                "INSERT INTO receipt (tender_reference, receipt_number, receipt_type, receipt_line_group, "
                        + "receipt_line_value, receipt_line_must_print, receipt_line_format, receipt_line_position) "
                        + "VALUES ('T-8', 1, 'MerchantReceipt', 'header', 'MERCHANT COPY', 1, 'Normal', 0)",
                "INSERT INTO refund (tender_reference, modification_currency, modification_amount, refund_date) "
                        + "VALUES ('T-8', 'EUR', 300, '2015-06-01 12:00:00')");

        // The only receipt row is in group 'header' at position 0, so it must be the first header
        // line of the merchant receipt for T-8.
        assertEquals("MERCHANT COPY",
                lib.getReceipts("T-8", ReceiptType.MerchantReceipt).get(0).getHeader().get(0).getValue());
        Payment payment = lib.getPayments().get(0);
        assertEquals(1, payment.getRefunds().size());
        // The payment amount is 1000 and the one refund is 300, so the balance must be 1000 - 300
        // = 700.
        assertEquals(700, payment.getAmountBalance());
    }

    /**
     * Replaces the database the app has just made with one at the given version and starts the app
     * again, as after an update; the library's first log store opens it and runs the upgrade.
     */
    private static AdyenLibraryInterface reopenAt(int version, String... sql) throws Exception {
        // The first start makes the app create its database and queue its log stores, which the
        // next line waits for so that none of them writes into the file while it is being
        // replaced.
        TestApp.fresh();
        Context context = RuntimeEnvironment.getApplication();
        idleBackground();
        // The helper's connection is closed before the file is deleted, so the next getInstance
        // opens the replacement rather than the old handle.
        DbHelper.getInstance(context).close();
        context.deleteDatabase(DbAdapter.KEY_DATABASE_NAME);
        // The file is opened directly, not through DbHelper, so neither onCreate nor onUpgrade
        // runs while the old schema is written.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DbAdapter.KEY_DATABASE_NAME), null);
        for (String statement : sql) {
            old.execSQL(statement);
        }
        // A version lower than DbHelper's makes its next open run onUpgrade from this number.
        old.setVersion(version);
        old.close();
        AdyenLibraryInterface lib = TestApp.fresh();
        // The restart's first log store opens the database and runs the upgrade, so the assertions
        // must wait for it.
        idleBackground();
        return lib;
    }

    private static String scalar(String sql) {
        // Reads the first column of the first row as text, for values the library API does not
        // expose; on Android the call throws if the query returns no row.
        return DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .compileStatement(sql).simpleQueryForString();
    }

    /** Waits until the AsyncTasks started so far with execute() (the library's log stores) are done. */
    private static void idleBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so countDown runs only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        TestApp.await(() -> done.getCount() == 0);
    }
}
