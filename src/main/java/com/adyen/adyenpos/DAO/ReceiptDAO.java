/*
 * Stores and reloads payment receipts as one database row per receipt line, keyed by tender
 * reference, receipt number and receipt type, with each row tagged "header", "content" or
 * "footer". storeReceipt breaks a Receipt into those rows through createAndStoreLine.
 * retrieveReceipt queries the rows back, sorts them into the three groups and rebuilds the
 * Receipt. retrieveReceipts fetches receipt numbers 1 and 2 for one tender. removeReceipt deletes
 * every line of a type for one tender in a single call. All access goes through the shared
 * getInstance singleton and DbAdapter's read and write handles.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.ReceiptType;
import com.adyen.library.util.LogDiagnose;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiptDAO {

    /**
     * Lazily created shared instance; getInstance is synchronized so concurrent first calls cannot
     * each build one.
     */
    private static ReceiptDAO instance;
    private static final String tag = "adyen-lib-" + ReceiptDAO.class.getSimpleName();

    /**
     * Protected, so callers normally go through getInstance, but subclasses can still be created.
     */
    protected ReceiptDAO(){}

     public static synchronized ReceiptDAO getInstance(){
        if (instance == null){
            instance = new ReceiptDAO();
        }
        return instance;
    }

    /**
     * Writes one receipt line as one row, copying the three receipt keys onto every line so each
     * row can be found without a parent record. Returns true only if the insert and the following
     * close both finish without an SQLException.
     */
    private boolean createAndStoreLine(String tenderReference, int number, ReceiptType type, ReceiptLine line, String group){

        boolean success = false;

        ContentValues dbLineStore = new ContentValues();

            dbLineStore.put(ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), tenderReference);
        dbLineStore.put(ColumnNames.KEY_RECEIPT_NUMBER.getColumnName(), number);
            dbLineStore.put(ColumnNames.KEY_RECEIPT_TYPE.getColumnName(), type.name());
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_GROUP.getColumnName(), group);
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_NAME.getColumnName(), line.getName());
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_VALUE.getColumnName(), line.getValue());
            // The boolean is stored as 1 or 0 by ContentValues; retrieveReceipt reads it back as
            // an int and treats only 1 as true.
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_MUST_PRINT.getColumnName(), line.getMustPrint());
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_ABBREV.getColumnName(), line.getAbbreviation());
            // The format is stored as its enum constant name, because retrieveReceipt rebuilds it
            // with valueOf; a stored name with no matching constant is read back as Normal.
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_FORMAT.getColumnName(), line.getFormat().name());
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_POSITION.getColumnName(), line.getPosition());
            dbLineStore.put(ColumnNames.KEY_RECEIPT_LINE_KEY.getColumnName(), line.getKey());

        try {
            // insertOrThrow is used rather than insert so that a failed insert reaches the catch
            // block instead of silently returning -1.
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).insertOrThrow(TableNames.KEY_DATABASE_TABLE_RECEIPT
                    .getTableName(), null, dbLineStore);
                DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
                Log.i(tag,"receipt line inserted into the database");
                success = true;
        } catch (SQLException se) {
                // The exception is logged and swallowed; callers only see the false return value.
                LogDiagnose.e(tag,"store receipt line failed: ",se,false);
        }

        return success;
    }

    /**
     * Stores every line of the receipt with its group label; a null receipt or null section stores
     * nothing. There is no enclosing transaction, so if one line fails, the rest are still written
     * and the stored receipt is partial.
     */
    public void storeReceipt(String tenderReference, int number, ReceiptType type, Receipt receipt) {

        if (receipt != null) {
            if (receipt.getHeader() != null) {
                for (ReceiptLine line : receipt.getHeader()) {
                    // The group strings used here must match the ones retrieveReceipt compares
                    // against; otherwise the lines are stored but dropped on reading.
                    if (!createAndStoreLine(tenderReference, number, type, line, "header")) {
                        Log.w(tag,"Unable to store " + line);
                    }
                }
            }

            if (receipt.getContent() != null) {
                for (ReceiptLine line : receipt.getContent()) {
                    if (!createAndStoreLine(tenderReference, number, type, line, "content")) {
                        Log.w(tag,"Unable to store " + line);
                    }
                }
            }

            if (receipt.getFooter() != null) {
                for (ReceiptLine line : receipt.getFooter()) {
                    if (!createAndStoreLine(tenderReference, number, type, line, "footer")) {
                        Log.w(tag,"Unable to store " + line);
                    }
                }
            }
        }

    }

    /**
     * Deletes every line for this tender and type, whatever its receipt number, so both receipts 1
     * and 2 go together. SQL errors are logged and not rethrown.
     */
    public void removeReceipt(String tenderReference, ReceiptType type) {
        try {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName(),
                    ColumnNames.KEY_TENDER_REFERENCE.getColumnName() + "=? and " +
                            ColumnNames.KEY_RECEIPT_TYPE.getColumnName() + "=?", new String[] { tenderReference, type.name() });
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
        } catch (SQLException se) {
            LogDiagnose.e(tag,"remove receipt failed: ",se,false);
        }
    }
    /**
     * Returns receipt number 1 and then number 2 when each exists, so the list has zero, one or
     * two entries and never contains null.
     */
    public List<Receipt> retrieveReceipts(String tenderReference, ReceiptType type) {

        List<Receipt> receipts = new ArrayList<>();

        Receipt receiptCustomer = retrieveReceipt(tenderReference, 1, type);
        if (receiptCustomer != null) {
            receipts.add(receiptCustomer);
        }

        Receipt receiptMerchant = retrieveReceipt(tenderReference, 2, type);
        if (receiptMerchant != null) {
            receipts.add(receiptMerchant);
        }

        return receipts;
    }

    /**
     * Rebuilds one receipt from all rows matching the three keys. Returns null when no row
     * matches, so callers can tell a missing receipt from an empty one.
     */
    private Receipt retrieveReceipt(String tenderReference, int number, ReceiptType type){

        Cursor c = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_RECEIPT
                .getTableName(), new String[]{ColumnNames.KEY_TENDER_REFERENCE.getColumnName(),
                ColumnNames.KEY_RECEIPT_NUMBER.getColumnName(),
                ColumnNames.KEY_RECEIPT_TYPE.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_GROUP.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_NAME.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_VALUE.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_MUST_PRINT.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_ABBREV.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_FORMAT.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_POSITION.getColumnName(),
                ColumnNames.KEY_RECEIPT_LINE_KEY.getColumnName()

        },
                ColumnNames.KEY_TENDER_REFERENCE.getColumnName() + "=? and " + ColumnNames.KEY_RECEIPT_NUMBER.getColumnName() +
                        "=? and " + ColumnNames.KEY_RECEIPT_TYPE.getColumnName() + "=?",
                new String[]{tenderReference, Integer.toString(number), type.name() }, null, null, null, null);

        List<ReceiptLine> header = new ArrayList<>();
        List<ReceiptLine> content = new ArrayList<>();
        List<ReceiptLine> footer = new ArrayList<>();

        // moveToFirst returns false on an empty result, which skips the loop and leads to the null
        // return below.
        if (c.moveToFirst()) {
            do {
                ReceiptLine line = new ReceiptLine();
                line.setName(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_NAME.getColumnName())));
                line.setValue(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_VALUE.getColumnName())));
                int mustPrint = c.getInt(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_MUST_PRINT.getColumnName()));
                line.setMustPrint(mustPrint == 1);
                try {
                    // An unknown stored format name makes valueOf throw IllegalArgumentException;
                    // it is caught so one bad row still yields a line, set to Normal.
                    line.setFormat(ReceiptLine.Format.valueOf(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_FORMAT.getColumnName()))));
                } catch (IllegalArgumentException iae) {
                    Log.w(tag,"No such format ", iae);
                    line.setFormat(ReceiptLine.Format.Normal);
                }
                line.setAbbreviation(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_ABBREV.getColumnName())));
                line.setPosition(c.getInt(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_POSITION.getColumnName())));
                line.setKey(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_KEY.getColumnName())));

                // Rows are routed by their stored group label; a row with any other label is
                // logged and left out of the receipt.
                String group = c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_RECEIPT_LINE_GROUP.getColumnName()));
                if ("header".equals(group)) {
                    header.add(line);
                } else if ("content".equals(group)) {
                    content.add(line);
                } else if ("footer".equals(group)) {
                    footer.add(line);
                } else {
                    Log.w(tag,"unknown group " + group + " for line " + line);
                }

            } while (c.moveToNext());
        }
        // The cursor is closed only after every row has been read, since the ReceiptLine objects
        // copy their values out of it first.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);

        Receipt receipt;

        // For example, two header rows and nothing else give a total of 2, so a receipt with an
        // empty content and footer is returned; a total of 0 gives null.
        if ( (header.size() + content.size() + footer.size()) == 0 )
            receipt =  null;
        else {
            receipt = new Receipt();
            // Rows arrive in query order, which the query leaves unspecified, so each group is put
            // into ReceiptLine's natural ordering before it is attached.
            Collections.sort(header);
            Collections.sort(content);
            Collections.sort(footer);
            receipt.setHeader(header);
            receipt.setContent(content);
            receipt.setFooter(footer);
        }

        return receipt;
    }

}
