/*
 * Keeps the app's local SQLite database: it creates eleven tables on a fresh install and moves
 * older database files step by step to the current schema. Table names and SQL text come from
 * enums in the util package, and this class only orders the statements and logs each one. One
 * shared instance is handed out through getInstance. SQLiteOpenHelper compares the version stored
 * in the file with DATABASE_VERSION to choose between onCreate and onUpgrade. onUpgrade has no
 * breaks, so an old file runs every step from just above its own version through the last case.
 */
package com.adyen.adyenpos.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.AlterTableQueries;
import com.adyen.adyenpos.DAO.util.CreateTableQueries;
import com.adyen.adyenpos.DAO.util.DropTableQueries;
import com.adyen.adyenpos.DAO.util.TableNames;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper stores this number in the file; opening a file with a lower stored number
     * calls onUpgrade with that number as oldVersion, so raising it needs a new final case in the
     * switch.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * File name inside the app's databases directory; a different name would open a new empty
     * database and leave existing rows in the old file.
     */
    private static final String DATABASE_NAME = "database";

    private static final String tag = "adyen-lib-" + DbHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * helper and the database object it caches.
     */
    private static DbHelper sInstance;

    /**
     * Only the first call's context is used; later calls return the existing helper and ignore
     * their argument.
     */
    public static DbHelper getInstance(Context context){
        if (sInstance == null) {
            // The application context lives as long as the process, so the static field does not
            // keep a shorter-lived component such as an Activity alive.
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        // Passing null uses the default cursor factory; nothing is opened here, because
        // SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade, on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        Log.i(tag, "create database tables started");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " started");
        // Each execSQL runs a single statement, so every table gets its own call; SQLiteOpenHelper
        // runs this method inside a transaction, so a failing statement throws and no tables are
        // kept.
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_BATCH.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_TRANSACTION.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_UPDATE.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_CONFIG.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_VERSIONS.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_PAYMENT.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_KNOWNDEVICES.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_REFUND.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " started");
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_LOG.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " completed");

        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " started");
        // Staff management is created last here but only appears in the upgrade path at case 10;
        // both paths must end with the same set of tables.
        database.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_STAFF_MANAGEMENT.getQueryString());
        Log.i(tag, "create table " + TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " completed");

        Log.i(tag, "create database tables completed");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Starting at oldVersion + 1 selects the first missing step, and fall-through applies all
        // later ones; for example a file at version 4 enters case 5, then runs cases 6 to 11 in
        // order.
        switch (oldVersion + 1) {
            case 2:
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
                // A version 1 file creates the receipt table here and then drops and recreates it
                // in case 3 on the same upgrade.
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQueryString());
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
            case 3:
                Log.i(tag, "dropping table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
                // Dropping and recreating discards any existing receipt rows rather than
                // converting them.
                db.execSQL(DropTableQueries.DATABASE_DROP_TABLE_RECEIPT.getQueryString());
                Log.i(tag, "dropping table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQueryString());
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
            case 4:

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " started");
                // Batch and transaction tables keep their rows and are changed in place, unlike
                // device config below.
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_BATCH.getQueryString());
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " completed");

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_TRANSACTION.getQueryString());
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " completed");

                Log.i(tag, "dropping table " +
                        TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " started");
                // Device config is rebuilt from scratch, so any stored configuration rows are lost
                // on this step.
                db.execSQL(DropTableQueries.DATABASE_DROP_TABLE_DEVICE_CONFIG.getQueryString());
                Log.i(tag, "dropping table " +
                        TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " completed");

                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_CONFIG.getQueryString());
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " completed");

                Log.i(tag, "creating table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " started");
                // Device versions did not exist before version 4, so it is created rather than
                // altered.
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_VERSIONS.getQueryString());
                Log.i(tag, "creating table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " completed");


            case 5:

                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_REFUND.getQueryString());
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
                // SQLite's ALTER TABLE ADD COLUMN adds one column per statement, which is why
                // there are three separate calls for knowndevices.
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEAPIVERSION.getQueryString());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICETYPEEXTRA.getQueryString());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICESTATUS.getQueryString());
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " started");
                // Payment gets an index and three added columns in separate statements; a failure
                // in any of them aborts the whole upgrade.
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_CREATE_INDEX.getQueryString());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_ADD_KEY_TID.getQueryString());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_ADD_CARD_TYPE.getQueryString());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_ADD_PROCESSING_STATE.getQueryString());
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " completed");

            case 6:

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
                // This step falls after case 5, so for files below version 5 the knowndevices
                // columns added there already exist when this statement runs.
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_UPDATE_DEVICESTATUS.getQueryString());

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");
            case 7:
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " started");
                // The log table is new at version 7; files already at 7 or higher skip this step.
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_LOG.getQueryString());
                Log.i(tag, "creating table " +
                        TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " completed");

            case 8:
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
                // Another knowndevices column, added in its own step so that files already at
                // version 8 still receive it.
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEOSVERSION.getQueryString());

                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");

            // Needs the refund table from case 5. An install that starts at version 5 or later
            // already has it; below 5, case 5 has just created it with the status column.
            case 9:
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
                // With oldVersion 4 the condition is false and no ALTER runs; with oldVersion 5 or
                // more it runs once.
                if (oldVersion >= 5) db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_REFUND_ADD_REFUND_STATUS.getQueryString());
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");

            case 10:
                Log.i(tag, "create table " +
                    TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " started");
                // Only files below version 10 reach this create, so it never meets an existing
                // staff management table.
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_STAFF_MANAGEMENT.getQueryString());
                Log.i(tag, "create table " +
                    TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " completed");
            // Last step. Its number must match DATABASE_VERSION. Below version 3, case 3 has just
            // created the receipt table with the line key column.
            case 11:
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
                // With oldVersion 2 the ALTER is skipped because the receipt table was just
                // rebuilt; with oldVersion 10 it runs and adds the column to the existing table.
                if (oldVersion >= 3) db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_RECEIPT_ADD_RECEIPT_LINE_KEY.getQueryString());
                Log.i(tag, "altering table " +
                        TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
        }
    }

}
