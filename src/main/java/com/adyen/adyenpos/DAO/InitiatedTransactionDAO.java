/*
 * Stores initiated payment transactions in the local payment table through DbAdapter and reads
 * them back as Payment objects. storePayment flattens an InitiatedTransaction into ContentValues
 * and writes it with replace semantics. Each retrieve method builds a cursor query on processing
 * state, state, tender reference or PSP reference, turns every row into a Payment through
 * fillPayment, then closes the cursor. fillPayment also loads refunds through RefundDAO for
 * goods-and-services rows. The two static date formatters are shared by all callers and are only
 * used while holding the lock on dateFormat.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.Payment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.services.common.Amount;
import com.adyen.util.Text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instances come from getInstance; all state the class uses is held in static fields.
 */
public class InitiatedTransactionDAO {

    private static InitiatedTransactionDAO instance = null;

    /**
     * Projection passed to every query here; fillPayment finds columns by name with
     * getColumnIndex, so any column it reads must stay listed in this array.
     */
    private static final String[] columns = {ColumnNames.KEY_PID.getColumnName(), ColumnNames.KEY_TERMINAL_ID.getColumnName(), ColumnNames.KEY_MERCHANT_REFERENCE.getColumnName(), ColumnNames.KEY_SHOPPER_REFERENCE.getColumnName(), ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), ColumnNames.KEY_REQUEST_REFERENCE.getColumnName(), ColumnNames.KEY_PSP_REFERENCE.getColumnName(), ColumnNames.KEY_CURRENCY.getColumnName(), ColumnNames.KEY_GRATUITY_CURRENCY.getColumnName(), ColumnNames.KEY_ADJUSTED_CURRENCY.getColumnName(), ColumnNames.KEY_AUTHORISED_CURRENCY.getColumnName(), ColumnNames.KEY_AMOUNT.getColumnName(), ColumnNames.KEY_GRATUITY_AMOUNT.getColumnName(), ColumnNames.KEY_ADJUSTED_AMOUNT.getColumnName(), ColumnNames.KEY_AUTHORISED_AMOUNT.getColumnName(), ColumnNames.KEY_CARD_NUMBER.getColumnName(), ColumnNames.KEY_CARD_HOLDER_NAME.getColumnName(), ColumnNames.KEY_CARD_EXPIRY_MONTH.getColumnName(), ColumnNames.KEY_CARD_EXPIRY_YEAR.getColumnName(), ColumnNames.KEY_CARD_SCHEME.getColumnName(), ColumnNames.KEY_PSP_STATUS.getColumnName(), ColumnNames.KEY_PSP_AUTH_CODE.getColumnName(), ColumnNames.KEY_DATE_SUBMITTED.getColumnName(), ColumnNames.KEY_DATE_STARTED.getColumnName(), ColumnNames.KEY_LONGITUDE.getColumnName(), ColumnNames.KEY_LATITUDE.getColumnName(), ColumnNames.KEY_SWIPE_KSN.getColumnName(), ColumnNames.KEY_SWIPE_TRACK_1.getColumnName(), ColumnNames.KEY_SWIPE_TRACK_2.getColumnName(), ColumnNames.KEY_STATE.getColumnName(), ColumnNames.KEY_TAX_PERCENTAGE.getColumnName(), ColumnNames.KEY_ERRORS.getColumnName(), ColumnNames.KEY_SIGNATURE.getColumnName(), ColumnNames.KEY_CREATED.getColumnName(), ColumnNames.KEY_TID.getColumnName(), ColumnNames.KEY_TRANSACTION_TYPE.getColumnName(), ColumnNames.KEY_CARD_TYPE.getColumnName(), ColumnNames.KEY_PROCESSING_STATE.getColumnName()};

    private static final String tag = "adyen-lib-" + InitiatedTransactionDAO.class
            .getSimpleName();
    /**
     * Shared by storePayment and fillPayment; each locks it and sets the zone to UTC before use.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    /**
     * Fallback parser for start dates stored with a space separator and no trailing Z; fillPayment
     * uses it only inside the lock on dateFormat and sets its zone to UTC there.
     */
    private static final SimpleDateFormat dateFormatBC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    protected InitiatedTransactionDAO() {

    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized InitiatedTransactionDAO getInstance() {
        if (instance == null) {
            instance = new InitiatedTransactionDAO();
        }
        return instance;
    }

    /**
     * Store the paymentData in the database
     */
    public void storePayment(InitiatedTransaction it) {
        // KEY_PID is never put, so the row key is left to the table; getter values are put as they
        // are, so null fields are written as SQL NULL.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_TERMINAL_ID.getColumnName(), it.getTerminalId());
        values.put(ColumnNames.KEY_TID.getColumnName(), it.getTid());
        values.put(ColumnNames.KEY_TRANSACTION_TYPE.getColumnName(), it.getTransactionType());
        values.put(ColumnNames.KEY_MERCHANT_REFERENCE.getColumnName(), it.getMerchantReference());
        values.put(ColumnNames.KEY_SHOPPER_REFERENCE.getColumnName(), it.getShopperReference());
        values.put(ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), it.getTenderReference());
        values.put(ColumnNames.KEY_REQUEST_REFERENCE.getColumnName(), it.getRequestReference());
        values.put(ColumnNames.KEY_PSP_REFERENCE.getColumnName(), it.getPspReference());
        // Each currency and amount pair is written only when its Amount exists, otherwise both
        // columns stay NULL, which fillPayment later reads through getLong as 0.
        if (it.getAmount()!=null) {
            values.put(ColumnNames.KEY_CURRENCY.getColumnName(), it.getAmount().getCurrency());
            values.put(ColumnNames.KEY_AMOUNT.getColumnName(), it.getAmount().getValue());
        }
        if (it.getAuthorisedAmount()!=null) {
            values.put(ColumnNames.KEY_AUTHORISED_CURRENCY.getColumnName(), it.getAuthorisedAmount().getCurrency());
            values.put(ColumnNames.KEY_AUTHORISED_AMOUNT.getColumnName(), it.getAuthorisedAmount().getValue());
        }
        if (it.getGratuityAmount()!=null) {
            values.put(ColumnNames.KEY_GRATUITY_CURRENCY.getColumnName(), it.getGratuityAmount().getCurrency());
            values.put(ColumnNames.KEY_GRATUITY_AMOUNT.getColumnName(), it.getGratuityAmount().getValue());
        }
        if (it.getAdjustedAmount()!=null) {
            values.put(ColumnNames.KEY_ADJUSTED_CURRENCY.getColumnName(), it.getAdjustedAmount().getCurrency());
            values.put(ColumnNames.KEY_ADJUSTED_AMOUNT.getColumnName(), it.getAdjustedAmount().getValue());
        }
        values.put(ColumnNames.KEY_CARD_NUMBER.getColumnName(), it.getCardNumber());
        values.put(ColumnNames.KEY_CARD_HOLDER_NAME.getColumnName(), it.getCardholderName());
        values.put(ColumnNames.KEY_CARD_EXPIRY_MONTH.getColumnName(), it.getCardExpiryMonth());
        values.put(ColumnNames.KEY_CARD_EXPIRY_YEAR.getColumnName(), it.getCardExpiryYear());
        // The scheme is stored as its enum constant name, and fillPayment reads it back as a plain
        // payment method string.
        if (it.getCardScheme() != null) {
            values.put(ColumnNames.KEY_CARD_SCHEME.getColumnName(), it.getCardScheme().name());
        }
        values.put(ColumnNames.KEY_CARD_TYPE.getColumnName(), it.getCardType());
        values.put(ColumnNames.KEY_PSP_STATUS.getColumnName(), it.getPspStatus());
        values.put(ColumnNames.KEY_PSP_AUTH_CODE.getColumnName(), it.getPspAuthCode());
        values.put(ColumnNames.KEY_LONGITUDE.getColumnName(), it.getLongitude());
        values.put(ColumnNames.KEY_LATITUDE.getColumnName(), it.getLatitude());
        values.put(ColumnNames.KEY_SWIPE_KSN.getColumnName(), it.getSwipeKSN());
        values.put(ColumnNames.KEY_SWIPE_TRACK_1.getColumnName(), it.getSwipeTrack1Encrypted());
        values.put(ColumnNames.KEY_SWIPE_TRACK_2.getColumnName(), it.getSwipeTrack2Encrypted());
        values.put(ColumnNames.KEY_STATE.getColumnName(), it.getStatus());
        values.put(ColumnNames.KEY_PROCESSING_STATE.getColumnName(), it.getProcessingState());
        values.put(ColumnNames.KEY_TAX_PERCENTAGE.getColumnName(), it.getTaxPercentage());
        values.put(ColumnNames.KEY_ERRORS.getColumnName(), it.getErrors());
        values.put(ColumnNames.KEY_SIGNATURE.getColumnName(), it.getSignatureData());

        // SimpleDateFormat keeps mutable state, and fillPayment uses the same instance, so both
        // lock it; the zone is set again on every call because the formatter is shared.
        synchronized (dateFormat) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (it.getDateStarted()!=null) {
                values.put(ColumnNames.KEY_DATE_STARTED.getColumnName(), dateFormat.format(it.getDateStarted()));
            } else {
                // A missing start date is replaced with the current time, so every row written
                // here has a start date in the format fillPayment parses first.
                values.put(ColumnNames.KEY_DATE_STARTED.getColumnName(), dateFormat.format(new Date()));
            }
        } catch (Exception e) {
            Log.w(tag, "", e);
        }
        try {
            // Unlike the start date, a missing submitted date is not defaulted and the column is
            // left unset.
            if (it.getDateSubmitted() != null) {
                values.put(ColumnNames.KEY_DATE_SUBMITTED.getColumnName(), dateFormat.format(it.getDateSubmitted()));
            }
        } catch (Exception e) {
            Log.w(tag, "", e);
        }
        }

        try {
            // replaceOrThrow inserts the row, or replaces an existing row that clashes on a unique
            // constraint; an SQLException is caught below and only logged, so the caller gets no
            // signal that the write failed.
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).replaceOrThrow(TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(), null, values);
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();

            Log.i(tag , "initiated transaction inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store initiated transaction failed: ", e, false);
        }
    }

    /**
     * Retrieve all local initiated transactions
     *
     * @return List of initiated transactions
     */
    public List<Payment> retrieveAllPayments() {
        // allowNull is true here, so rows whose processing state is NULL are returned along with
        // every known state.
        return retrievePaymentsByProcessingStates(Util.getAllProcessingStates(), true);
    }

    /**
     * Returns Payments newest PID first; an empty processingStates array makes makePlaceholders
     * throw a RuntimeException before any query runs.
     */
    public List<Payment> retrievePaymentsByProcessingStates(String[] processingStates, boolean allowNull) {

        List<Payment> result = new ArrayList<Payment>();

        Cursor c = retrievePaymentsByProcessingStatesCursor(999, processingStates, allowNull);

        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Payment po = fillPayment(c);
            result.add(po);
            c.moveToNext();
        }
        // The cursor is closed through DbAdapter once every row has been copied into a Payment.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);

        return result;
    }

    public List<Payment> retrievePaymentsByStates(String[] states) {
        // Without the flag, rows with a NULL state are excluded.
        return retrievePaymentsByStates(states, false);
    }

    public List<Payment> retrievePaymentsByStates(String[] states, boolean allowNull) {

        List<Payment> result = new ArrayList<Payment>();

        // Same pattern as the processing-state variant, filtering on the state column instead.
        Cursor c = retrievePaymentsByStatesCursor(999, states, allowNull);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            Payment po = fillPayment(c);
            result.add(po);
            c.moveToNext();
        }
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);

        return result;
    }

    /**
     * Every matching row is filled, including its refund lookup, and the last one wins; with PID
     * DESC ordering and rows of PID 5 and 3, the Payment from PID 3 is returned, and null when
     * nothing matches.
     */
    public Payment retrievePaymentByTenderReference(String tenderReference) {
        Payment po = null;

        Cursor c = retrievePaymentCursorByTenderReference(tenderReference);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            po = fillPayment(c);
            c.moveToNext();
        }
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);

        return po;
    }

    /**
     * Same as the tender reference lookup: the last row in PID DESC order is kept, or null if
     * there is no match.
     */
    public Payment retrievePaymentByPspReference(String pspReference) {
        Payment po = null;

        Cursor c = retrievePaymentCursorByPspReference(pspReference);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            po = fillPayment(c);
            c.moveToNext();
        }
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);

        return po;
    }

    /**
     * Copies one cursor row into a new Payment; the cursor must already be positioned on a row,
     * and the merchant reference ends up as the description.
     */
    private Payment fillPayment(Cursor c) {
        Payment po = new Payment();
        po.setTerminalId(c.getString(c.getColumnIndex(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
        po.setTid(c.getString(c.getColumnIndex(ColumnNames.KEY_TID.getColumnName())));
        po.setTransactionType(c.getString(c.getColumnIndex(ColumnNames.KEY_TRANSACTION_TYPE
                .getColumnName())));
        po.setDescription(c.getString(c.getColumnIndex(ColumnNames.KEY_MERCHANT_REFERENCE.getColumnName())));
        po.setTenderReference(c.getString(c.getColumnIndex(ColumnNames.KEY_TENDER_REFERENCE.getColumnName())));
        po.setPspReference(c.getString(c.getColumnIndex(ColumnNames.KEY_PSP_REFERENCE.getColumnName())));

        // pick the right amount value to display
        String currency = c.getString(c.getColumnIndex(ColumnNames.KEY_CURRENCY.getColumnName()));
        // NULL amount columns come back as 0 here, so missing gratuity or adjustment adds nothing
        // to the total.
        long value = c
                .getLong(c.getColumnIndex(ColumnNames.KEY_AMOUNT.getColumnName()));
        long gratuityValue = c.getLong(c.getColumnIndex(ColumnNames.KEY_GRATUITY_AMOUNT
                .getColumnName()));
        long adjustedValue = c.getLong(c.getColumnIndex(ColumnNames.KEY_ADJUSTED_AMOUNT
                .getColumnName()));
        // The stored amount is the sum of base, gratuity and adjusted values in the base currency,
        // for example 1000 + 150 + 0 gives an Amount of 1150; the other currency columns and the
        // authorised amount are not read.
        po.setAmount(new Amount(value + gratuityValue + adjustedValue, currency));

        po.setStatus(c.getString(c.getColumnIndex(ColumnNames.KEY_STATE.getColumnName())));
        po.setProcessingState(c.getString(c.getColumnIndex(ColumnNames.KEY_PROCESSING_STATE.getColumnName())));

        // if goods & services, retrieve associate refunds
        if (!Text.isEmptyOrNull(po.getTransactionType())
                && CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name()
                .equalsIgnoreCase(po.getTransactionType())) {
            // Refunds are looked up by tender reference when one exists, by PSP reference only
            // otherwise, and are left unset when both are empty.
            if (!Text.isEmptyOrNull(po.getTenderReference())) {
                po.setRefunds(RefundDAO.getInstance().retrieveRefundsByTenderReference(
                        po.getTenderReference()));
            } else if (!Text.isEmptyOrNull(po.getPspReference())) {
                po.setRefunds(RefundDAO.getInstance().retrieveRefundsByPspReference(
                        po.getPspReference()));
            }
        }
        // The same lock as storePayment, held around both formatters so neither is used by two
        // threads at once.
        synchronized (dateFormat) {
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stored start date is first parsed in the T/Z format written by storePayment; on
            // a ParseException the space-separated format is tried, and if that also fails the
            // datetime stays unset and a warning is logged.
            po.setDatetime(dateFormat.parse(c.getString(c.getColumnIndex(ColumnNames.KEY_DATE_STARTED.getColumnName()))));
        } catch (ParseException e) {
            Log.i(tag, "Using backward compatibility for " + c.getString(c.getColumnIndex(ColumnNames.KEY_DATE_STARTED.getColumnName())));
            try {
                po.setDatetime(dateFormatBC.parse(c.getString(c.getColumnIndex(ColumnNames.KEY_DATE_STARTED.getColumnName()))));
            } catch (ParseException ex) {
                Log.w(tag, "Unable to parse date " + c.getString(c.getColumnIndex(ColumnNames.KEY_DATE_STARTED.getColumnName())) + " for " + po.getDescription(), ex);
            }
        }
        }

        // The card scheme column holds the enum name written by storePayment and is exposed as the
        // payment method.
        po.setPaymentMethod(c.getString(c.getColumnIndex(ColumnNames.KEY_CARD_SCHEME.getColumnName())));
        po.setCardType(c.getString(c.getColumnIndex(ColumnNames.KEY_CARD_TYPE.getColumnName())));

        return po;
    }

    private Cursor retrievePaymentsByProcessingStatesCursor(int limit, String[] processingStates, boolean allowNull) {
        // With allowNull and two states the selection reads "<processing state> is null or
        // <processing state> in (?,?)", and processingStates are bound to the placeholders in
        // order; results are sorted by PID descending and no row limit is applied to the query.
        return DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(), columns, (allowNull ? ColumnNames.KEY_PROCESSING_STATE.getColumnName() + " is null or " : "") + ColumnNames.KEY_PROCESSING_STATE.getColumnName() + " in ("+makePlaceholders(processingStates.length)+")",
                processingStates, null, null, ColumnNames.KEY_PID.getColumnName() + " DESC", null);
    }

    private Cursor retrievePaymentsByStatesCursor(int limit, String[] states, boolean allowNull) {
        // Builds the same selection shape as the processing-state query, but on the state column.
        return DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(), columns, (allowNull ? ColumnNames.KEY_STATE.getColumnName() + " is null or " : "") + ColumnNames.KEY_STATE.getColumnName() + " in ("+makePlaceholders(states.length)+")",
                states, null, null, ColumnNames.KEY_PID.getColumnName() + " DESC", null);
    }

    private Cursor retrievePaymentCursorByTenderReference(String tenderReference) {

        // Exact match on the tender reference bound as a single argument, newest PID first.
        return DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(), columns, ColumnNames.KEY_TENDER_REFERENCE.getColumnName() + " = ?", new String[]{tenderReference},
                null, null, ColumnNames.KEY_PID.getColumnName() + " DESC");
    }

    private Cursor retrievePaymentCursorByPspReference(String pspReference) {

        // Exact match on the PSP reference bound as a single argument, newest PID first.
        return DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(), columns, ColumnNames.KEY_PSP_REFERENCE.getColumnName() + " = ?", new String[]{pspReference},
                null, null, ColumnNames.KEY_PID.getColumnName() + " DESC");
    }
    /**
     * Builds the comma-separated bind markers for an IN clause, for example len 3 gives "?,?,?" in
     * a builder sized 3 * 2 - 1 = 5; a length below 1 throws instead of producing an empty list.
     */
    private static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
