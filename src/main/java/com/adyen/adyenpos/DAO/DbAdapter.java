/*
 * Wraps one shared SQLite helper behind a lazily created singleton. The static database factories
 * build the adapter and helper from the registered library's context on first use. They then run
 * cleanup queries on the payment, receipt and refund tables before handing the adapter out. The
 * query, insert, replace, update and delete methods each fetch a writable handle from the helper
 * and pass their arguments straight through. Failures to open the database are logged, and the
 * handle comes back as null.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.CleanTableQueries;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;

import java.util.Locale;

public class DbAdapter {
	public static final String KEY_DATABASE_NAME = "database";
	public static final int DATABASE_VERSION = 11;
	private static final String tag = "adyen-lib-" + DbAdapter.class.getSimpleName();
	/**
	 * One adapter is shared by all callers, and it is rebuilt whenever it or the helper is
	 * missing.
	 */
	private static DbAdapter instance;
	/**
	 * Stays null when the library was not registered at setup time, which makes the next factory
	 * call redo setup.
	 */
	private static DbHelper dbHelper;

	private DbAdapter() {}
	
	/**
	 * @Deprecated - Use method database(String operationType)
	 */
	@Deprecated
	public static DbAdapter database() {
		// Both are checked because a failed registration leaves the adapter set but the helper
		// null, so setup is retried on the next call.
		if (instance == null || dbHelper == null) {
			instance = new DbAdapter();
			try {
				Context context = LibraryReal.getLib().getContext();
				dbHelper = DbHelper.getInstance(context);
				// Maintenance runs only when the adapter is (re)built, not on every database call.
				instance.dbMaintanance(context);
			} catch (NotYetRegisteredException e) {
				LogDiagnose.e(tag, "Library should be registered", e, false);
			}
		}
		// The returned handle is discarded; the call only opens the database early so that open
		// failures are logged here.
		instance.getWritableDatabase();
		return instance;
	}
	
	public static DbAdapter database(String operationType) {
		if (instance == null || dbHelper == null) {
			instance = new DbAdapter();
			try {
				Context context = LibraryReal.getLib().getContext();
				dbHelper = DbHelper.getInstance(context);
				instance.dbMaintanance(context);
			} catch (NotYetRegisteredException e) {
				LogDiagnose.e(tag, "Library should be registered", e, false);
			}
		}

		// Any operationType other than the READ name, null included, takes the writable path. The
		// data methods below use the writable handle either way.
		if(DatabaseOperationsEnum.READ.getOperationName().equals(operationType)) {
			instance.getReadableDatabase();
		} else {
			instance.getWritableDatabase();
		}
		return instance;
	}
	
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return getWritableDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return getWritableDatabase().query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy);
	}
	
	public long replaceOrThrow(String table, String nullColumnHack,
			ContentValues initialValues) {
		return getWritableDatabase().replaceOrThrow(table, nullColumnHack, initialValues);
	}
	
	public Cursor rawQuery(String rawQuery, String[] selectionArgs) {
		return getWritableDatabase().rawQuery(rawQuery, selectionArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause,
				whereArgs);
	}

	/**
	 * Errors are logged and swallowed, so one failing maintenance statement does not stop the
	 * next.
	 */
	public void execSQL(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	public long insertOrThrow(String table, String nullColumnHack,
			ContentValues values) {
		return getWritableDatabase().insertOrThrow(table, nullColumnHack,
				values);
	}

	/**
	 * Synchronized on the adapter instance, so concurrent callers open the helper one at a time.
	 */
	private synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
			LogDiagnose.e(tag, "", ex, false);
		}
		return database;
	}
	private synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
		} catch (Exception ex) {
			LogDiagnose.e(tag, "", ex, false);
		}
		return database;
	}
	
	/**
	 * Does nothing, so the shared database stays open for later callers.
	 */
	public void close() {
	}

	/**
	 * Null or already closed cursors are ignored. Exceptions from close are logged rather than
	 * thrown.
	 */
	public void close(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception ex) {
			LogDiagnose.e(tag, "", ex, false);
		}
	}
	
	/**
	 * Trims the three tables in a fixed order: payment, receipt, refund. Only the payment query
	 * takes a parameter, the stored transaction limit.
	 */
	public void dbMaintanance(Context context) {
		Log.i(tag, "maintain table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " started");
		// The limit is formatted with Locale.US so the number keeps ASCII digits. When nothing is
		// stored under "maxtransactions", 500 is substituted.
		String maintainTablePayment = String.format(
				Locale.US,
				CleanTableQueries.DATABASE_MAINTAIN_TABLE_PAYMENT
				.getQueryString(),
				context.getSharedPreferences("maxtransactions", Context.MODE_PRIVATE)
				.getInt(
						"maxtransactions",
						500));

		execSQL(maintainTablePayment);
		Log.i(tag, "maintain table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " completed");
		Log.i(tag, "maintain table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
		execSQL(CleanTableQueries.DATABASE_MAINTAIN_TABLE_RECEIPT
				.getQueryString());
		Log.i(tag, "maintain table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
		Log.i(tag, "maintain table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
		execSQL(CleanTableQueries.DATABASE_MAINTAIN_TABLE_REFUND
				.getQueryString());
		Log.i(tag, "maintain table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");
		// A no-op, so the database opened for maintenance stays open.
		close();
	}
}
