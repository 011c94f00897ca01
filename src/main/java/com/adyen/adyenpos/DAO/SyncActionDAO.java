/*
 * Persists payment-sync records in five local database tables (transactions, batches, terminal
 * update requests, generic configuration segments and terminal versions) and rebuilds message
 * objects from their rows. Each database method gets a handle from DbAdapter.database with a READ
 * or WRITE operation name and runs one statement or query; afterwards it calls close on the WRITE
 * handle, passing the cursor after reads. Batches and transactions form the sync queue. Storing a
 * batch first removes that batch's individual transactions, retrieveAllSyncItems lists whole
 * batches and then partial ones, and deleteSyncItem removes rows from whichever table an item came
 * from. Timestamps are stored as text and parsed through two shared static formatters, which most
 * methods switch to UTC before use. One instance is shared through getInstance; it has no instance
 * fields.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.GenericConfigData;
import com.adyen.services.posregistersync.SyncItem;
import com.adyen.services.posregistersync.TerminalUpdateItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Data Access Object for synchronisation requests from the POS and updates from
 * the payment terminal.
 */
public class SyncActionDAO {

    /**
     * Lazily created single instance handed out by getInstance. The class has no instance state,
     * so every caller works on the same object, and all data lives in the database or in the
     * static formatters below.
     */
    private static SyncActionDAO instance;

    /**
     * Log tag made of a fixed prefix and the simple class name. Every Log and LogDiagnose call in
     * this class uses it, so changing it changes how these messages can be filtered.
     */
    private static final String tag = "adyen-lib-" + SyncActionDAO.class.getSimpleName();

    /**
     * Primary timestamp layout: date, a literal T, time and a literal Z, with every field
     * fixed-width. It is static and shared by all methods. Most callers set its time zone to UTC
     * right before parsing or formatting, so text is read and written as UTC rather than device
     * time. Because the layout is fixed-width, text order matches time order, which is what lets
     * the SQL min() queries below pick the earliest moment.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    /**
     * Fallback layout with a space in place of the T and no trailing Z. It is used only when the
     * primary layout fails to parse a created value, so rows whose text uses this layout still
     * yield a date. It is also switched to UTC before each use.
     */
    private static final SimpleDateFormat dateFormatBC =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Protected rather than private, so subclasses can construct their own instance. Other code
     * obtains the shared instance through getInstance.
     */
    protected SyncActionDAO() {
        super();
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot both see null and create
     * two instances. After the first call, the same object is returned on every call.
     */
    public static synchronized SyncActionDAO getInstance() {
        if (instance == null) {
            instance = new SyncActionDAO();
        }
        return instance;
    }

    /**
     * Store transaction data of a batch. Replaces a previously saved record with
     * the same key.
     * 
     * @param terminalId unique ID of the payment terminal
     * @param transactionId ID of the transaction
     * @param batchId batch number of the transaction
     * @param transactionData data of the transaction
     */
    public void storeTransaction(String terminalId, String transactionId, String batchId,
            String transactionData) {
        // The four values are the terminal, batch and transaction IDs plus the payload text. No
        // created or last-attempt value is put here, although the readers below select a created
        // column from this table.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_TERMINAL_ID.getColumnName(), terminalId);
        values.put(ColumnNames.KEY_BATCH_ID.getColumnName(), batchId);
        values.put(ColumnNames.KEY_TRANSACTION_ID.getColumnName(), transactionId);
        values.put(ColumnNames.KEY_TRANSACTION_DATA.getColumnName(), transactionData);
        try {
            // replaceOrThrow is used instead of a plain insert, so storing the same transaction
            // again overwrites the earlier row instead of failing on the key. Only SQLException is
            // caught. It is logged and swallowed, so the caller gets no signal that the write did
            // not happen.
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).replaceOrThrow(
                    TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(), null, values);
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "transaction inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store transaction failed: ", e, false);
        }
    }

    /**
     * Delete all transactions of a batch for a terminal.
     * 
     * @param batchId ID of the batch
     * @param terminalId ID of the terminal
     */
    public void deleteTransaction(String batchId, String terminalId) {
        // Removes every transaction row of the given batch for that terminal, whatever its
        // transaction ID; zero matches is not an error. No exception is caught here, so a database
        // failure reaches the caller. storeBatch calls this before writing the batch record.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                ColumnNames.KEY_BATCH_ID.getColumnName()
                        + " = ? and "
                        + ColumnNames.KEY_TERMINAL_ID.getColumnName() + " = ?",
                new String[] {
                        batchId, terminalId
                });
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
    }

    /**
     * Overload that adds the transaction ID to the match, so only that one transaction of the
     * batch is removed. Arguments bind in the order batch, terminal, transaction, the same order
     * as the placeholders in the selection string. Reordering one without the other would delete
     * the wrong rows or none.
     */
    public void deleteTransaction(String batchId, String terminalId, String transactionId) {
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                ColumnNames.KEY_BATCH_ID.getColumnName()
                + " = ? and "
                + ColumnNames.KEY_TERMINAL_ID.getColumnName() + " = ? and "
                + ColumnNames.KEY_TRANSACTION_ID.getColumnName() + " = ?",
                new String[] {
                        batchId, terminalId, transactionId
                });
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
    }

    /**
     * Delete terminal update requests.
     * 
     * @param terminalId ID of the terminal for which the update was requested
     */
    public void deleteTerminalUpdateItems(String terminalId) {
        // Removes every update request stored for the terminal, not just one. SQLException is
        // caught and logged, so a failed delete still returns normally.
        try {
            DbAdapter
                    .database(DatabaseOperationsEnum.WRITE.getOperationName())
                    .delete(
                            TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName(),
                            ColumnNames.KEY_TERMINAL_ID.getColumnName() + "=?",
                            new String[] {
                                terminalId
                            });
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "delete terminal update completed");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "delete terminal update failed: ", e, false);
        }
    }

    /**
     * Runs the same delete as deleteTerminalUpdateItems. Every update-request row for the terminal
     * is removed, and failures are logged rather than thrown.
     */
    public void deleteTerminalUpdateItem(String terminalId) {
        try {
            DbAdapter
                    .database(DatabaseOperationsEnum.WRITE.getOperationName())
                    .delete(
                            TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName(),
                            ColumnNames.KEY_TERMINAL_ID.getColumnName() + "=?",
                            new String[] {
                                terminalId
                            });
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "delete terminal update completed");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "delete terminal update failed: ", e, false);
        }
    }

    /**
     * Delete terminal version information for a unique terminal ID.
     * 
     * @param uniqueTerminalId unique ID of a terminal
     */
    public void deleteTerminalVersionByTerminalId(String uniqueTerminalId) {
        // Matches on the unique terminal ID column, which storeTerminalVersion fills from the
        // device's getTerminalId. This column differs from the terminal ID column used by the
        // transaction, batch and update tables.
        try {
            DbAdapter
                    .database(DatabaseOperationsEnum.WRITE.getOperationName())
                    .delete(
                            TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName(),
                            ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName() + "=?",
                            new String[] {
                                uniqueTerminalId
                            });
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "delete terminal version completed");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "delete terminal version failed: ", e, false);
        }
    }

    /**
     * Retrieve all stored transactions.
     * 
     * @return TransactionItemList
     */
    public List<TransactionItem> retrieveAllTransactions() {
        // The list is returned empty, never null, when the table has no rows, so callers can
        // iterate it directly.
        List<TransactionItem> transactionItemList = new ArrayList<TransactionItem>();
        // The leading true asks for distinct rows over the five selected columns. Results are
        // ordered by terminal ID alone, so row order within one terminal is not fixed. The created
        // column is selected but not copied into the item.
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BATCH_ID.getColumnName(),
                        ColumnNames.KEY_TRANSACTION_ID.getColumnName(),
                        ColumnNames.KEY_TRANSACTION_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                }, null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                // Each row becomes a new TransactionItem. getColumnIndexOrThrow raises an
                // exception when a name is missing from the projection, so the selected columns
                // and the names read here must stay in step.
                TransactionItem transactionItem = new TransactionItem();
                transactionItem.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                transactionItem.setBatchId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getColumnName())));
                transactionItem.setTransactionId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TRANSACTION_ID.getColumnName())));
                // storeTransaction stores the payload as text, and it is turned back into bytes
                // here with the platform default charset.
                transactionItem.setTransactionData(cursor.getString(
                        cursor.getColumnIndexOrThrow(ColumnNames.KEY_TRANSACTION_DATA.getColumnName()))
                        .getBytes());
                transactionItemList
                        .add(transactionItem);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        return transactionItemList;
    }

    /**
     * Retrieve the transactions of a batch for a specific terminal.
     * 
     * @param terminalId TerminalId of the payment terminal
     * @param batchId BatchId of the batch
     * @return list of transactions
     */
    public List<TransactionItem> retrieveTransactions(String terminalId, String batchId) {
        // Same mapping as retrieveAllTransactions, but terminalId and batchId bind to the two
        // placeholders in that order, so only that batch of that terminal is returned. An unknown
        // pair gives an empty list.
        List<TransactionItem> transactionItemList = new ArrayList<TransactionItem>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BATCH_ID.getColumnName(),
                        ColumnNames.KEY_TRANSACTION_ID.getColumnName(),
                        ColumnNames.KEY_TRANSACTION_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                },
                ColumnNames.KEY_TERMINAL_ID.getColumnName()
                        + "= ?" + " and "
                        + ColumnNames.KEY_BATCH_ID.getColumnName() + "= ?", new String[] {
                        terminalId, batchId
                }, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                TransactionItem transactionItem = new TransactionItem();
                transactionItem.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                transactionItem.setBatchId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getColumnName())));
                transactionItem.setTransactionId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TRANSACTION_ID.getColumnName())));
                transactionItem.setTransactionData(cursor.getString(
                        cursor.getColumnIndexOrThrow(ColumnNames.KEY_TRANSACTION_DATA.getColumnName()))
                        .getBytes());
                transactionItemList
                        .add(transactionItem);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        return transactionItemList;
    }

    /**
     * Store a batch. Replaces the previous record saved for the same batch and
     * deletes the batch's individual transactions.
     * 
     * @param terminalId unique ID of the payment terminal
     * @param batchId batch number
     * @param syncToProcessorData batch data
     */
    public void storeBatch(String terminalId, String batchId, String syncToProcessorData) {
        // Key values of the batch row. Unlike storeTransaction there is no transaction ID, so one
        // row holds the payload for the whole batch.
        ContentValues values = new ContentValues();
        values
                .put(ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        terminalId);
        values.put(ColumnNames.KEY_BATCH_ID.getColumnName(),
                batchId);
        values.put(ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getColumnName(), syncToProcessorData);
        // delete the batch's individual transactions
        deleteTransaction(batchId, terminalId);
        // The individual transactions are deleted before the batch row is written, outside the
        // try. This way the queue built by retrieveAllSyncItems does not list the same batch both
        // as a complete item and as partial items. A failed replace is logged and swallowed, as in
        // storeTransaction.
        try {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).replaceOrThrow(
                    TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(), null, values);
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "batch inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store batch failed: ", e, false);
        }
    }

    /**
     * Delete a batch of a terminal.
     * 
     * @param batchId ID of the batch
     * @param terminalId ID of the terminal
     */
    public void deleteBatch(String batchId, String terminalId) {
        // Binds terminalId before batchId to match this selection's placeholder order, which is
        // the reverse of the parameter order. Exceptions from the delete are not caught.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(
                TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                ColumnNames.KEY_TERMINAL_ID.getColumnName()
                        + " = ? and "
                        + ColumnNames.KEY_BATCH_ID.getColumnName()
                        + " = ?", new String[] {
                terminalId, batchId
        });
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
    }

    /**
     * Retrieve all stored batches.
     * 
     * @return List of BatchSync batches
     */
    public List<BatchSync> retrieveAllBatches() {
        // Reads every batch row, distinct over the four selected columns and ordered by terminal
        // ID. An empty table gives an empty list.
        List<BatchSync> syncToProcessorDataList = new ArrayList<BatchSync>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BATCH_ID.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                }, null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                BatchSync batchSync = new BatchSync();
                batchSync.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                batchSync.setBatchId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getColumnName())));
                // storeBatch receives the batch payload as a String and stores it as text;
                // getBytes turns it back into bytes with the default charset.
                batchSync.setSyncToProcessorData(cursor.getString(
                        cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getColumnName()))
                        .getBytes());
                syncToProcessorDataList.add(batchSync);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        return syncToProcessorDataList;
    }

    /**
     * Retrieve a batch of a specific terminal.
     * 
     * @param terminalId TerminalId of the payment terminal
     * @param batchId BatchId of the batch
     * @return the batch, or null if none or more than one was found
     */
    public BatchSync retrieveBatch(String terminalId, String batchId) {
        // All matching rows are collected before deciding, so the result can separate no match,
        // one match and several matches.
        List<BatchSync> syncToProcessorDataList = new ArrayList<BatchSync>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BATCH_ID.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                },
                ColumnNames.KEY_TERMINAL_ID.getColumnName()
                        + "= ?"
                        + " and "
                        + ColumnNames.KEY_BATCH_ID.getColumnName()
                        + "= ?", new String[] {
                        terminalId, batchId
                }, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                BatchSync batchSync = new BatchSync();
                batchSync.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                batchSync.setBatchId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getColumnName())));
                batchSync.setSyncToProcessorData(cursor.getString(
                        cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getColumnName()))
                        .getBytes());
                syncToProcessorDataList.add(batchSync);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // More than one row is treated like no row: both give null, so a caller cannot tell them
        // apart. Rows that differ only in created count as separate rows here, because the query
        // is distinct over all four columns.
        if (syncToProcessorDataList.size() > 1) {
            return null;
        } else if (syncToProcessorDataList.size() == 0) {
            return null;
        }
        // Exactly one row remained, so the first element is that batch.
        return syncToProcessorDataList.get(0);
    }

    /**
     * Retrieve all pending sync items.
     * 
     * @return list of sync items
     */
    public List<SyncItem> retrieveSyncItems() {
        // Copies the terminal ID, batch ID and partial flag of each internal item into the
        // service-layer SyncItem type. The created date parsed by retrieveAllSyncItems is not
        // carried over. The order matches retrieveAllSyncItems.
        List<SyncItem> syncItemList = new ArrayList<SyncItem>();
        for (com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItemOriginal : retrieveAllSyncItems()) {
            SyncItem syncItem = new SyncItem();
            syncItem.setTerminalId(syncItemOriginal.getTerminalId());
            syncItem.setBatchId(syncItemOriginal.getBatchId());
            syncItem.setPartial(syncItemOriginal.getPartial());
            syncItemList.add(syncItem);
        }
        return syncItemList;
    }

    /**
     * Retrieve all pending sync items: complete batches and partial batches made
     * of individual transactions.
     * 
     * @return list of sync items
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> retrieveAllSyncItems() {
        // Builds the sync queue from two tables in turn, batch first and then transaction. The
        // single local variable below holds each new item before it is added.
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> syncItemList = new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem>();
        // Distinct over terminal, batch and created, so a batch row yields one item per distinct
        // combination of those three values.
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true, TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BATCH_ID.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                }, null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem;

        // add results
        if (cursor.moveToFirst()) {
            do {
                syncItem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem();
                syncItem.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                syncItem.setBatchId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getColumnName())));
                try {

                    // Both formatters are set to UTC on every row. The text is then read as UTC
                    // regardless of the zone the shared formatters held before.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // getColumnIndex is used here instead of getColumnIndexOrThrow. The created
                    // column is part of the projection above, so its index is found.
                    syncItem.setCreated(dateFormat.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                } catch (ParseException pe) {
                    // When the T/Z layout fails, the same text is retried with the space-separated
                    // layout, and the retry is logged at info level.
                    Log.i(tag, "Using backward compatibility for "
                            + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getColumnName())));
                    try {
                    syncItem.setCreated(dateFormatBC.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                    } catch (ParseException pebc) {
                        // If neither layout parses, only a warning is logged and setCreated is not
                        // called. The item still joins the list, with its created value unset.
                        Log.w(tag,
                                "Unable to parse date "
                                        + cursor.getString(cursor
                                                .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))
                                        + " for " + syncItem.getTerminalId(), pebc);
                    }
                }
                // Items from the batch table are marked as complete. deleteSyncItem and
                // updateLastAttemptOnSyncItem use this flag to go back to the batch table.
                syncItem.setPartial(false);
                // Rows with an empty or null terminal ID are read but dropped, so they are not
                // offered for sync.
                if (!Text.isEmptyOrNull(syncItem.getTerminalId())) {
                    syncItemList.add(syncItem);
                }
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // The first cursor was closed before this variable is reused. The second query reads the
        // transaction table with the same distinct projection. Example: three transactions of
        // batch B for terminal T, two sharing one created value and one with another, give two
        // partial items for T and B.
        cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BATCH_ID.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                }, null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                syncItem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem();
                syncItem.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                syncItem.setBatchId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getColumnName())));
                try {

                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    syncItem.setCreated(dateFormat.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                } catch (ParseException pe) {
                    Log.i(tag, "Using backward compatibility for "
                            + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getColumnName())));
                    try {
                    syncItem.setCreated(dateFormatBC.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                    } catch (ParseException pebc) {
                        Log.w(tag,
                                "Unable to parse date "
                                        + cursor.getString(cursor
                                                .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))
                                        + " for " + syncItem.getTerminalId(), pebc);
                    }
                }
                // Transaction rows become partial items, meaning the batch is represented by
                // individual transactions rather than by a batch record.
                syncItem.setPartial(true);
                if (!Text.isEmptyOrNull(syncItem.getTerminalId())) {
                    syncItemList.add(syncItem);
                }
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // Complete batch items come first, each group ordered by terminal ID, followed by the
        // partial items. The list is empty, not null, when both tables are empty or every terminal
        // ID is blank.
        return syncItemList;
    }

    /**
     * Store request to update a terminal. Replaces the previous request saved for a terminal.
     * 
     * @param terminalUpdateItem terminal update request
     */
    public void storeTerminalUpdateItem(TerminalUpdateItem terminalUpdateItem) {
        // retrieveTerminalUpdateItem throws when it finds more than one row for a terminal. It
        // relies on the replace below to keep each terminal to one stored request.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_TERMINAL_ID.getColumnName(), terminalUpdateItem.getTerminalId());
        // The byte payload is stored as text through the platform default charset. The readers
        // turn it back with getBytes in the same charset.
        values.put(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                new String(terminalUpdateItem.getSyncToTerminalData()));
        try {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).replaceOrThrow(
                    TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName(), null, values);
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "terminal updates inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store terminal updates failed: ", e, false);
        }
    }

    /**
     * Returns the PID column of the terminal's update request as a decimal string, read from the
     * first row only, or null when the terminal has none. If several rows exist, which one comes
     * first is not fixed, because ordering is by terminal ID alone.
     */
    public String retreiveTerminalUpdateItemId(String terminalId) {

        String result = null;

        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName(),
                new String[] {
                        ColumnNames.KEY_PID.getColumnName(),
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                },
                ColumnNames.KEY_TERMINAL_ID.getColumnName()
                        + "=?", new String[] {
                        terminalId
                }, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);
        // add results
        if (cursor.moveToFirst()) {
            // getInt reads the PID and Integer.toString formats it; a PID of 42 gives the string
            // 42.
            result = Integer
                    .toString(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_PID.getColumnName())));
        }
        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);
        return result;
    }

    /**
     * Retrieve the terminal update request for a particular terminal.
     * 
     * @param terminalId ID of the terminal for which updates are requested
     * @return the terminal update item, or null if there is none
     * @throws SQLException if more than one item is found
     */
    public com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem retrieveTerminalUpdateItem(
            String terminalId) {
        // Unlike retrieveBatch, this collects every matching row and turns more than one row into
        // an exception instead of null.
        ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> terminalUpdateItemList =
                new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName(),
                new String[] {
                        ColumnNames.KEY_PID.getColumnName(),
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                },
                ColumnNames.KEY_TERMINAL_ID.getColumnName()
                        + "=?", new String[] {
                        terminalId
                }, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem terminalUpdateItem =
                        new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem();
                // The PID is read as an int and kept as a string ID, the same form that
                // retreiveTerminalUpdateItemId returns, so the two can be compared directly.
                terminalUpdateItem.setId(Integer.toString(cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow(ColumnNames.KEY_PID.getColumnName()))));
                terminalUpdateItem.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                // Payload text goes back to bytes through the default charset, reversing the new
                // String call in storeTerminalUpdateItem.
                terminalUpdateItem.setSyncToTerminalData(cursor.getString(
                        cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName()))
                        .getBytes());
                // created is parsed with the same UTC, two-layout fallback used for sync items. If
                // both layouts fail, the item is still returned without a created value.
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    terminalUpdateItem.setCreated(dateFormat.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                } catch (ParseException pe) {
                    Log.i(tag, "Using backward compatibility for "
                            + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getColumnName())));
                    try {
                    terminalUpdateItem.setCreated(dateFormatBC.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                    } catch (ParseException pebc) {
                        Log.w(tag,
                                "Unable to parse date "
                                        + cursor.getString(cursor
                                                .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))
                                        + " for " + terminalUpdateItem.getTerminalId(), pebc);
                    }
                }
                terminalUpdateItemList.add(terminalUpdateItem);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // Zero rows give null plus an info log; one row is the expected case and is returned as
        // is.
        if (terminalUpdateItemList.size() < 1) {
            Log.i(tag, "no terminal update items for terminal " + terminalId);
            return null;
        } else if (terminalUpdateItemList.size() == 1) {
            return terminalUpdateItemList.get(0);
        } else {
            // android.database.SQLException is unchecked, so it propagates without a throws clause
            // to any caller that does not catch it.
            throw new SQLException("multiple terminal update items found");
        }
    }

    /**
     * Retrieve all terminal update requests.
     * 
     * @return List of all TerminalUpdateItems
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> retrieveAllTerminalUpdateItems() {
        // PID is not selected here, so items in this list have no ID set, unlike those from
        // retrieveTerminalUpdateItem. An empty table gives an empty list, not null.
        ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> terminalUpdateItemList =
                new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName(),
                new String[] {
                        ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                }, null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getColumnName(), null);

        // add results
        if (cursor.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem terminalUpdateItem =
                        new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem();
                terminalUpdateItem.setTerminalId(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getColumnName())));
                terminalUpdateItem.setSyncToTerminalData(cursor.getString(
                        cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName()))
                        .getBytes());
                try {

                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    terminalUpdateItem.setCreated(dateFormat.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                } catch (ParseException pe) {
                    Log.i(tag, "Using backward compatibility for "
                            + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getColumnName())));
                    try {
                    terminalUpdateItem.setCreated(dateFormatBC.parse(cursor.getString(cursor
                            .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
                    } catch (ParseException pebc) {
                        Log.w(tag,
                                "Unable to parse date "
                                        + cursor.getString(cursor
                                                .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))
                                        + " for " + terminalUpdateItem.getTerminalId(), pebc);
                    }
                }
                terminalUpdateItemList.add(terminalUpdateItem);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        return terminalUpdateItemList;

    }

    /**
     * Store generic configuration data. Replaces a previously saved record with the same key.
     * 
     * @param genericConfigData configuration data
     */
    public void storeGenericConfig(GenericConfigData genericConfigData) {
        // Each segment is stored as one row carrying brand model, version, install order and the
        // segment counters. replaceOrThrow overwrites a row that collides on the table's key.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_BRAND_MODEL.getColumnName(), genericConfigData.getBrandModel());
        values.put(ColumnNames.KEY_VERSION.getColumnName(), genericConfigData.getVersion());
        // The configuration bytes are stored as text with the default charset, and
        // fillGenericConfigData reverses this with getBytes.
        values.put(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                new String(genericConfigData.getSyncToTerminal()));
        values.put(ColumnNames.KEY_INSTALL_ORDER.getColumnName(), genericConfigData.getInstallOrder());
        values.put(ColumnNames.KEY_LENGTH.getColumnName(), genericConfigData.getLength());
        values.put(ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getColumnName(),
                genericConfigData.getTotalupdateSegments());
        values.put(ColumnNames.KEY_UPDATE_SEGMENT.getColumnName(), genericConfigData.getUpdateSegment());
        values.put(ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getColumnName(),
                genericConfigData.getUpdateTotalLength());
        try {
            // records holds the value replaceOrThrow returns, which is logged as the row id. A
            // failure throws instead and is logged and swallowed by the catch below.
            long records =
                    DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                            .replaceOrThrow(
                                    TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName(),
                                    null, values);
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, String.format(
                    "config updates inserted [brandModel:%s, version:%s, installOrder:%s] "
                            + "into the database, row id:%s ", genericConfigData.getBrandModel(),
                    genericConfigData.getVersion(), genericConfigData.getInstallOrder(), records));
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store config updates failed: ", e, false);
        }
    }

    /**
     * Get count of saved generic configs for a brand model and version.
     */
    public int retrieveCountGenericConfigs(String brandModel, String version) {
        // COUNT(1) counts matching rows. The two placeholders bind brandModel and then version, in
        // that order.
        String query = String.format("SELECT COUNT(1) FROM %s WHERE %s = ? and %s = ?",
                TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName(),
                ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                ColumnNames.KEY_VERSION.getColumnName());
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName())
                .rawQuery(query, new String[] {brandModel, version});
        // An aggregate without GROUP BY returns exactly one row even when nothing matches. Moving
        // to that row and reading column 0 therefore gives 0 for no matches rather than failing.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);
        return count;
    }

    /**
     * Retrieve configuration data for a particular brandModel and version, ordered by install order.
     * 
     * @param brandModel brandModel of the terminal
     * @param version version of the configuration
     * @return GenericConfigDataList, or null if none was found
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> retrieveGenericConfigs(
            String brandModel, String version) {
        // Ordered by install order ascending, so callers receive the segments in that sequence.
        // fillGenericConfigData does the per-row mapping.
        ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> genericConfigDataList =
                new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true, TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName(),
                new String[] {
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_VERSION.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                        ColumnNames.KEY_INSTALL_ORDER.getColumnName(),
                        ColumnNames.KEY_LENGTH.getColumnName(),
                        ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getColumnName(),
                        ColumnNames.KEY_UPDATE_SEGMENT.getColumnName(),
                        ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                },
                String.format("%s = ? and %s = ?",
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_VERSION.getColumnName()), new String[] {
                        brandModel, version
                }, null, null, ColumnNames.KEY_INSTALL_ORDER.getColumnName(), null);
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData genericConfigData;

        // add results
        if (cursor.moveToFirst()) {
            do {
                genericConfigData = fillGenericConfigData(cursor);
                genericConfigDataList.add(genericConfigData);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // Unlike the transaction and batch readers, no match gives null rather than an empty list,
        // so callers must check for null before iterating.
        if (genericConfigDataList.size() < 1) {
            Log.i(tag, "no config data records found for brand model " + brandModel);
            return null;
        } else {
            return genericConfigDataList;
        }
    }

    /**
     * Retrieve one single generic config
     * 
     * @param brandModel
     * @param version
     * @param installOrder
     * @return the first matching config, or null if none was found
     */
    public com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData retrieveGenericConfig(
            String brandModel, String version, String installOrder) {
        // Adds install order to the match. The query has no ordering, so when several rows match,
        // which one comes first is left to the database.
        ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> genericConfigDataList =
                new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true, TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName(),
                new String[] {
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_VERSION.getColumnName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName(),
                        ColumnNames.KEY_INSTALL_ORDER.getColumnName(),
                        ColumnNames.KEY_LENGTH.getColumnName(),
                        ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getColumnName(),
                        ColumnNames.KEY_UPDATE_SEGMENT.getColumnName(),
                        ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getColumnName(),
                        ColumnNames.KEY_CREATED.getColumnName()
                },
                String.format("%s = ? and %s = ? and %s = ?",
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_VERSION.getColumnName(),
                        ColumnNames.KEY_INSTALL_ORDER.getColumnName()), new String[] {
                        brandModel, version, installOrder
                }, null, null, null, null);
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData genericConfigData;

        // add results
        if (cursor.moveToFirst()) {
            do {
                genericConfigData = fillGenericConfigData(cursor);
                genericConfigDataList.add(genericConfigData);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        if (genericConfigDataList.size() < 1) {
            Log.i(tag, "no config data records found for brand model " + brandModel);
            return null;
        } else {
            // Only the first matching row is returned; any others are read and dropped.
            return genericConfigDataList.get(0);
        }
    }

    /**
     * Maps the cursor's current row. The caller must have positioned the cursor and selected all
     * nine columns used here, because getColumnIndexOrThrow throws for a missing one. Install
     * order, length and the segment counters are read with getInt, so they come back as ints.
     */
    private com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData fillGenericConfigData(
            Cursor cursor) {
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData genericConfigData;
        genericConfigData = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData();
        genericConfigData.setBrandModel(cursor.getString(cursor
                .getColumnIndexOrThrow(ColumnNames.KEY_BRAND_MODEL.getColumnName())));
        genericConfigData.setVersion(cursor.getString(cursor
                .getColumnIndexOrThrow(ColumnNames.KEY_VERSION.getColumnName())));
        genericConfigData.setSyncToTerminal(cursor.getString(
                cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getColumnName()))
                .getBytes());
        genericConfigData.setInstallOrder(cursor
                .getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_INSTALL_ORDER.getColumnName())));
        genericConfigData.setLength(cursor.getInt(cursor
                .getColumnIndexOrThrow(ColumnNames.KEY_LENGTH.getColumnName())));
        genericConfigData
                .setTotalupdateSegments(cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getColumnName())));
        genericConfigData.setUpdateSegment(cursor.getInt(cursor
                .getColumnIndexOrThrow(ColumnNames.KEY_UPDATE_SEGMENT.getColumnName())));
        genericConfigData
                .setUpdateTotalLength(cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getColumnName())));

        // created follows the same UTC, two-layout fallback as the other readers. If both layouts
        // fail, the warning names the version instead of a terminal, and created stays unset.
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
            genericConfigData.setCreated(dateFormat.parse(cursor.getString(cursor
                    .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
        } catch (ParseException pe) {
            Log.i(tag, "Using backward compatibility for "
                    + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getColumnName())));
            try {
            genericConfigData.setCreated(dateFormatBC.parse(cursor.getString(cursor
                    .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))));
            } catch (ParseException pebc) {
                Log.w(tag,
                        "Unable to parse date "
                                + cursor.getString(cursor
                                        .getColumnIndex(ColumnNames.KEY_CREATED.getColumnName()))
                                + " for " + genericConfigData.getVersion(), pebc);
            }
        }
        return genericConfigData;
    }

    /**
     * Retrieve brand model and version of all stored configuration data.
     * 
     * @return list of existing config items, or null if none was found
     */
    public List<ExistingGenericConfigItem> retrieveExistingGenericConfigItems() {
        // Distinct over brand model and version only, so a configuration stored as several
        // install-order segments appears once. For example, three segments of one model and
        // version give a single item.
        ArrayList<ExistingGenericConfigItem> existingGenericConfigItems =
                new ArrayList<ExistingGenericConfigItem>();
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName(),
                new String[] {
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_VERSION.getColumnName()
                }, null, null, null, null, null, null);
        ExistingGenericConfigItem existingGenericConfigItem;

        // add results
        if (cursor.moveToFirst()) {
            do {
                existingGenericConfigItem = new ExistingGenericConfigItem();
                existingGenericConfigItem.setBrandModel(cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(ColumnNames.KEY_BRAND_MODEL.getColumnName())));
                existingGenericConfigItem
                        .setVersion(cursor.getString(cursor
                                .getColumnIndexOrThrow(ColumnNames.KEY_VERSION.getColumnName())));
                existingGenericConfigItems.add(existingGenericConfigItem);
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // An empty table yields null, not an empty list.
        if (existingGenericConfigItems.size() < 1) {
            Log.i(tag, "no existing generic config data records found");
            return null;
        } else {
            return existingGenericConfigItems;
        }
    }

    /**
     * Store version information of a payment terminal. Replaces a previously saved record with
     * the same key.
     * 
     * @param applicationVersionPaymentDevice device version information
     */
    public void storeTerminalVersion(ApplicationVersionPaymentDevice applicationVersionPaymentDevice) {
        // The three version levels go into integer columns: level 1 to major, level 2 to minor and
        // level 3 to patch. retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator reads them
        // back with the same mapping and sorts on them.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName(),
                applicationVersionPaymentDevice.getTerminalId());
        values.put(ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                applicationVersionPaymentDevice.getBrandModel());
        values.put(ColumnNames.KEY_PSP.getColumnName(), applicationVersionPaymentDevice.getPsp());
        values.put(ColumnNames.KEY_INTEGRATOR.getColumnName(),
                applicationVersionPaymentDevice.getIntegrator());
        values.put(ColumnNames.KEY_MAJOR_VERSION.getColumnName(),
                applicationVersionPaymentDevice.getVersionLevel1());
        values.put(ColumnNames.KEY_MINOR_VERSION.getColumnName(),
                applicationVersionPaymentDevice.getVersionLevel2());
        values.put(ColumnNames.KEY_PATCH_LEVEL.getColumnName(),
                applicationVersionPaymentDevice.getVersionLevel3());
        try {
            // records holds the value replaceOrThrow returns and is logged as is. Failures are
            // logged and swallowed.
            long records =
                    DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName())
                            .replaceOrThrow(
                                    TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName(),
                                    null, values);
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
            Log.i(tag, "terminal versions inserted into the database, number of records "
                    + records);
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store config updates failed: ", e, false);
        }
    }

    /**
     * Delete a sync item from the transaction table if it is partial, else from the batch table.
     * 
     * @param syncItem
     */
    public void deleteSyncItem(com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem) {
        // The partial flag set by retrieveAllSyncItems chooses the table. A partial item deletes
        // all transactions of its terminal and batch, and a complete item deletes the batch row.
        // Both branches bind the terminal and then the batch.
        if (syncItem.getPartial()) {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(
                    TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                    ColumnNames.KEY_TERMINAL_ID.getColumnName()
                            + " = ?"
                            + " and "
                            + ColumnNames.KEY_BATCH_ID.getColumnName() + " = ?",
                    new String[] {
                            syncItem.getTerminalId(), syncItem.getBatchId()
                    });
        } else {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(
                    TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                    ColumnNames.KEY_TERMINAL_ID.getColumnName()
                            + " = ? and "
                            + ColumnNames.KEY_BATCH_ID.getColumnName() + " = ?", new String[] {
                            syncItem.getTerminalId(), syncItem.getBatchId()
                    });
        }

        // A single close follows whichever delete ran. Exceptions from either delete are not
        // caught.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
    }

    /**
     * Rewrites terminal ID and batch ID of the sync item's row in the transaction table if it is
     * partial, else in the batch table.
     * 
     * @param syncItem
     */
    public void updateLastAttemptOnSyncItem(com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem) {

        // values holds the item's terminal and batch IDs, and the same two values select the rows
        // to update.
        ContentValues values = new ContentValues();
        values
                .put(ColumnNames.KEY_TERMINAL_ID.getColumnName(),
                        syncItem.getTerminalId());
        values.put(ColumnNames.KEY_BATCH_ID.getColumnName(),
                syncItem.getBatchId());

        // As in deleteSyncItem, a partial item updates every transaction row of its terminal and
        // batch, and a complete item updates the batch row.
        if (syncItem.getPartial()) {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).update(
                    TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                    values,
                    ColumnNames.KEY_TERMINAL_ID.getColumnName()
                            + " = ? and "
                            + ColumnNames.KEY_BATCH_ID.getColumnName() + " = ?",
                    new String[] {
                            syncItem.getTerminalId(), syncItem.getBatchId()
                    });
        } else {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).update(
                    TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                    values,
                    ColumnNames.KEY_TERMINAL_ID.getColumnName()
                            + " = ?"
                            + " and "
                            + ColumnNames.KEY_BATCH_ID.getColumnName() + " = ?", new String[] {
                            syncItem.getTerminalId(), syncItem.getBatchId()
                    });
        }

        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
    }

    /**
     * Set the last attempt date of a batch to the current time in UTC.
     * @param batchSync
     */
    public void updateLastAttempOnBatchSync(BatchSync batchSync) {
        // The current moment is formatted in UTC with the T/Z layout, the same layout the readers
        // try first.
        ContentValues values = new ContentValues();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        values.put(ColumnNames.KEY_LAST_ATTEMPT.getColumnName(),
                dateFormat.format(new Date()));
        // Updates only the batch row matching terminal and batch, in that binding order; no
        // transaction rows are touched. A missing batch row means zero rows are updated, without
        // an error.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).update(
                TableNames.KEY_DATABASE_TABLE_BATCH.getTableName(),
                values,
                ColumnNames.KEY_TERMINAL_ID.getColumnName()
                        + " = ? and "
                        + ColumnNames.KEY_BATCH_ID.getColumnName()
                        + " = ?", new String[] {
                        batchSync.getTerminalId(), batchSync.getBatchId()
                });
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
    }

    /**
     * Get the oldest creation date of transactions that have a last attempt date.
     */
    public Date getOldestNewSyncItemCreation() {
        // Uses the non-distinct query form with an aggregate column, taking min of created over
        // transaction rows whose last attempt is set. The aggregate returns one row even with no
        // matches, and its value is then null.
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                new String[] {
                        "min(" + ColumnNames.KEY_CREATED.getColumnName() + ")"
                },
                ColumnNames.KEY_LAST_ATTEMPT.getColumnName() + " is not null", null, null, null,
                null);
        cursor.moveToFirst();
        // A null value here means no transaction row has a last-attempt value.
        String oldestNewSyncItemCreation = cursor.getString(0);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);
        Date date = null;
        try {
            // A null value returns null without parsing. A parse failure is logged with an empty
            // message, and null is returned.
            date = oldestNewSyncItemCreation == null ? null : dateFormat.parse(oldestNewSyncItemCreation);
        } catch (ParseException e) {
            LogDiagnose.e(tag, "", e, false);
        }
        return date;
    }

    /**
     * Get least timestamp of attempted synchronisation
     */
    public Date getOldestSyncItemSubmitAttempt() {
        // Same shape as the previous method, but takes min of the last-attempt column itself. For
        // text in the fixed-width UTC T/Z layout, the text minimum is the earliest attempt.
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName(),
                new String[] {
                        "min(" + ColumnNames.KEY_LAST_ATTEMPT.getColumnName() + ")"
                },
                ColumnNames.KEY_LAST_ATTEMPT.getColumnName() + " is not null", null, null, null,
                null);
        cursor.moveToFirst();
        String oldestNewSyncItemCreation = cursor.getString(0);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        Date date = null;
        try {
            // The zone is set to UTC before parsing, so the stored UTC text maps to the correct
            // moment.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = oldestNewSyncItemCreation == null ? null : dateFormat.parse(oldestNewSyncItemCreation);
        } catch (ParseException e) {
            LogDiagnose.e(tag, "", e, false);
        }

        return date;
    }

    /**
     * Returns true when the batch table or the transaction table holds at least one row, whatever
     * the rows contain.
     */
    public boolean hasPendingItems() {
        // One statement sums two scalar subqueries, so a single query answers for both tables. For
        // example, 0 batches and 3 transactions give 3, which is greater than 0.
        String query =
                "SELECT (SELECT COUNT(*) FROM "
                        + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + ")"
                        + " + (SELECT COUNT(*) FROM "
                        + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + ")";
        Cursor cursor =
                DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).rawQuery(query,
                        null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);
        return count > 0;
    }

    /**
     * Retrieve version information of registered terminals, ordered by brand model, PSP,
     * integrator and version.
     * 
     * @return ApplicationVersionPaymentDeviceList, or null if none was found
     */
    public List<ApplicationVersionPaymentDevice> retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator() {
        // Builds one entry per brand model, PSP and integrator group: the lowest stored version in
        // that group whose minor version passes the check below.
        ArrayList<ApplicationVersionPaymentDevice> applicationVersionPaymentDevices =
                new ArrayList<ApplicationVersionPaymentDevice>();
        // Distinct over all seven columns. The ORDER BY sorts by the group keys first and then by
        // major, minor and patch, which puts each group's lowest version first. asc is written
        // only on the last term, but ascending is also the default for the others.
        Cursor cursor = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
                true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName(),
                new String[] {
                        ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName(),
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_PSP.getColumnName(),
                        ColumnNames.KEY_INTEGRATOR.getColumnName(),
                        ColumnNames.KEY_MAJOR_VERSION.getColumnName(),
                        ColumnNames.KEY_MINOR_VERSION.getColumnName(),
                        ColumnNames.KEY_PATCH_LEVEL.getColumnName()
                }, null, null, null, null, String.format("%s, %s, %s, %s, %s, %s asc",
                        ColumnNames.KEY_BRAND_MODEL.getColumnName(),
                        ColumnNames.KEY_PSP.getColumnName(),
                        ColumnNames.KEY_INTEGRATOR.getColumnName(),
                        ColumnNames.KEY_MAJOR_VERSION.getColumnName(),
                        ColumnNames.KEY_MINOR_VERSION.getColumnName(),
                        ColumnNames.KEY_PATCH_LEVEL.getColumnName()),
                null);
        ApplicationVersionPaymentDevice applicationVersionPaymentDevice;
        // Reference row for detecting group changes. It is null until the first row passes the
        // minor-version check and then holds the most recently added device.
        ApplicationVersionPaymentDevice applicationVersionPaymentDevicePrevious =
                null;
        // add results
        if (cursor.moveToFirst()) {
            do {
                // Every row is mapped in full before the minor-version check, so rows that fail it
                // are built and then discarded.
                applicationVersionPaymentDevice = new ApplicationVersionPaymentDevice();
                applicationVersionPaymentDevice
                        .setTerminalId(cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName())));
                applicationVersionPaymentDevice.setBrandModel(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_BRAND_MODEL.getColumnName())));
                applicationVersionPaymentDevice.setPsp(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_PSP.getColumnName())));
                applicationVersionPaymentDevice.setIntegrator(cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnNames.KEY_INTEGRATOR.getColumnName())));
                applicationVersionPaymentDevice
                        .setVersionLevel1(cursor.getInt(cursor
                                .getColumnIndexOrThrow(ColumnNames.KEY_MAJOR_VERSION.getColumnName())));
                applicationVersionPaymentDevice
                        .setVersionLevel2(cursor.getInt(cursor
                                .getColumnIndexOrThrow(ColumnNames.KEY_MINOR_VERSION.getColumnName())));
                applicationVersionPaymentDevice
                        .setVersionLevel3(cursor.getInt(cursor
                                .getColumnIndexOrThrow(ColumnNames.KEY_PATCH_LEVEL.getColumnName())));
                // only minor version 30 or higher
                if (applicationVersionPaymentDevice.getVersionLevel2() >= 30) {
                    // The reference row is the last row added, so every later row is compared
                    // with the first kept row of the current brand model, PSP and integrator group.
                    if (applicationVersionPaymentDevicePrevious == null) {
                        // The first row that passes the check starts the result. Example with one
                        // group sorted as 1.29.0, 1.30.2, 2.5.0, 2.31.0: 1.29.0 and 2.5.0 fail the
                        // minor check, 1.30.2 is added and becomes the reference, and 2.31.0 is
                        // skipped because it belongs to the reference's group.
                        applicationVersionPaymentDevicePrevious = applicationVersionPaymentDevice;
                        applicationVersionPaymentDevices.add(applicationVersionPaymentDevice);
                    } else if (applicationVersionPaymentDevicePrevious.getBrandModel() != null
                            && applicationVersionPaymentDevicePrevious.getPsp() != null
                            && applicationVersionPaymentDevicePrevious.getIntegrator() != null
                            && (!applicationVersionPaymentDevicePrevious.getBrandModel()
                                    .equalsIgnoreCase(applicationVersionPaymentDevice
                                            .getBrandModel())
                            || !applicationVersionPaymentDevicePrevious.getPsp()
                                    .equalsIgnoreCase(applicationVersionPaymentDevice
                                            .getPsp())
                            || !applicationVersionPaymentDevicePrevious.getIntegrator()
                                    .equalsIgnoreCase(applicationVersionPaymentDevice
                                            .getIntegrator()))) {
                        // A later row is added only when the reference row has a non-null brand
                        // model, PSP and integrator and differs from it in at least one of the
                        // three, ignoring case. Example: with reference (A, P, I), a row (A, P, I)
                        // is skipped, while a row (A, P, J) is added.
                        applicationVersionPaymentDevicePrevious = applicationVersionPaymentDevice;
                        // Because rows arrive sorted by group, a group change here adds the new
                        // group's lowest version that passes the minor check.
                        applicationVersionPaymentDevices.add(applicationVersionPaymentDevice);
                    }
                }
            } while (cursor.moveToNext());
        }

        // Close cursor
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // An empty result, including the case where every row fails the minor-version check, gives
        // null rather than an empty list.
        if (applicationVersionPaymentDevices.size() == 0) {
            Log.i(tag, "no application version payment device found");
            return null;
        }
        return applicationVersionPaymentDevices;
    }

}
