/*
 * Persists refund requests in one table and reads them back by tender reference, by original
 * payment reference or by status. storeRefund writes a RefundData with replace semantics, so
 * saving an object that already has an id overwrites its row. The three retrieval methods share
 * the COLUMNS projection and hand their cursor to fillRefundData, which turns each row into a
 * RefundData. It also parses the stored date in either of two text layouts. The class is used
 * through the getInstance singleton.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.common.Amount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RefundDAO {

    private static RefundDAO instance;
    /**
     * Projection shared by all three queries; fillRefundData looks columns up by name with
     * getColumnIndexOrThrow, so any column it reads must be listed here or the lookup throws.
     */
    private static final String COLUMNS[] = new String[] { ColumnNames.KEY_PID.getColumnName(), ColumnNames.KEY_PSP_REFERENCE.getColumnName(),
            ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), ColumnNames.KEY_REFUND_REFERENCE.getColumnName(), ColumnNames.KEY_MODIFICATION_AMOUNT.getColumnName(),
            ColumnNames.KEY_MODIFICATION_CURRENCY.getColumnName(), ColumnNames.KEY_REFUND_DATE.getColumnName(), ColumnNames.KEY_REFUND_STATUS.getColumnName()  };
    /**
     * Layout with a literal T between date and time and a literal trailing Z; because the Z is
     * quoted text, the time is read in the default time zone rather than as UTC.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    /**
     * Layout with a space between date and time; fillRefundData tries this one first.
     */
    private static final SimpleDateFormat dateFormatBC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final String tag = "adyen-lib-" + RefundDAO.class.getSimpleName();

    public static synchronized RefundDAO getInstance(){
        if (instance == null){
            instance = new RefundDAO();
        }
        return instance;
    }


    /**
     * Writes or overwrites one refund row and reports success as a boolean; SQL errors are logged
     * rather than thrown. No date value is put here, and the date column is only read back in
     * fillRefundData.
     */
    public boolean storeRefund(RefundData refundData) {

           boolean success = false;
           ContentValues dbRefundStore = new ContentValues();

           // An id of 0 counts as "not yet stored", so the key column is left out and the row is
           // added as new rather than replacing an existing one.
           if ( refundData.getId() != 0 )
            dbRefundStore.put(ColumnNames.KEY_PID.getColumnName(), refundData.getId());
           dbRefundStore.put(ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), refundData.getTenderReference());
           dbRefundStore.put(ColumnNames.KEY_PSP_REFERENCE.getColumnName(), refundData.getOriginalReference());
           dbRefundStore.put(ColumnNames.KEY_REFUND_REFERENCE.getColumnName(), refundData.getReference());
           dbRefundStore.put(ColumnNames.KEY_MODIFICATION_CURRENCY.getColumnName(), refundData.getModificationAmount().getCurrency());
           dbRefundStore.put(ColumnNames.KEY_MODIFICATION_AMOUNT.getColumnName(), refundData.getModificationAmount().getValue());
           // A null status leaves the column out, so the row then has no status value that
           // retrieveRefundsByStatus could match.
           if (refundData.getStatus() != null) {
               dbRefundStore.put(ColumnNames.KEY_REFUND_STATUS.getColumnName(), refundData.getStatus().name());
           }

           try {
                // replaceOrThrow deletes any row that clashes on a unique key and inserts this
                // one, so storing the same id twice updates rather than duplicates.
                DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).replaceOrThrow(TableNames.KEY_DATABASE_TABLE_REFUND
                        .getTableName(), null, dbRefundStore);
                DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
                Log.i(tag,"refund inserted into the database");
                success = true;
            } catch (SQLException se) {
                LogDiagnose.e(tag,"store refund failed: ",se,false);
            }
       return success;
    }

    /**
     * Returns every refund for the tender, or an empty list when none match.
     */
    public List<RefundData> retrieveRefundsByTenderReference(String tenderReference) {

        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_REFUND
                .getTableName(), COLUMNS, ColumnNames.KEY_TENDER_REFERENCE.getColumnName() + "=?",
                new String[] { tenderReference }, null, null, null, null);
        List<RefundData> refundDatas = fillRefundData(cursor);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        return refundDatas;
    }

    /**
     * Same as the tender lookup, but matches on the stored original payment reference.
     */
    public List<RefundData> retrieveRefundsByPspReference(String originalReference) {

        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_REFUND
                .getTableName(), COLUMNS, ColumnNames.KEY_PSP_REFERENCE.getColumnName() + "=?",
                new String[]{originalReference }, null, null, null, null);
        List<RefundData> refundDatas = fillRefundData(cursor);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        return refundDatas;
    }
    /**
     * Matches the stored enum name exactly, in the same form storeRefund writes it.
     */
    public List<RefundData> retrieveRefundsByStatus(RefundData.Status status) {

        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_REFUND
                .getTableName(), COLUMNS, ColumnNames.KEY_REFUND_STATUS.getColumnName() + "=?",
                new String[]{status.name() }, null, null, null, null);
        List<RefundData> refundDatas = fillRefundData(cursor);

        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);
        return refundDatas;
    }

    /**
     * Converts every cursor row into a RefundData without closing the cursor; the callers close it
     * after this returns.
     */
    private List<RefundData> fillRefundData(Cursor cursor) {

        List<RefundData> result = new ArrayList<>();

        if ( cursor.moveToFirst() ) {
            do {
                RefundData refundData = new RefundData();
                refundData.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_PID.getColumnName())));
                refundData.setOriginalReference(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_PSP_REFERENCE.getColumnName())));
                refundData.setTenderReference(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_TENDER_REFERENCE.getColumnName())));
                refundData.setModificationAmount(new Amount(cursor.getLong(cursor.getColumnIndexOrThrow(ColumnNames.KEY_MODIFICATION_AMOUNT.getColumnName())),
                        cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_MODIFICATION_CURRENCY.getColumnName()))));
                refundData.setReference(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_REFUND_REFERENCE.getColumnName())));
                String status = cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_REFUND_STATUS.getColumnName()));
                // The match ignores case and covers SUBMITTED and PENDING only; any other stored
                // value leaves the status as RefundData's default.
                if (RefundData.Status.SUBMITTED.name().equalsIgnoreCase(status)){
                    refundData.setStatus(RefundData.Status.SUBMITTED);
                } else if (RefundData.Status.PENDING.name().equalsIgnoreCase(status)){
                    refundData.setStatus(RefundData.Status.PENDING);
                }

                try {
                    // The space-separated layout is tried first; if it fails, the T/Z layout is
                    // tried, and if both fail, the date is left unset and the row is still added.
                    refundData.setDate(dateFormatBC.parse(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_REFUND_DATE.getColumnName()))));
                } catch (ParseException e) {
                    Log.i(tag,"Using backward compatibility for " +
                            cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_REFUND_DATE.getColumnName())));
                    try {
                        refundData.setDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_REFUND_DATE.getColumnName()))));
                    } catch (ParseException e1) {
                        Log.w(tag,"Unable to parse date " +
                                cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_REFUND_DATE.getColumnName())) +
                                " for " + refundData.getReference(), e1);
                    }
                }

                result.add(refundData);

            } while (cursor.moveToNext());
        }

        return result;
    }


}
