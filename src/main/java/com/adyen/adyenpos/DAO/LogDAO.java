/*
 * Stores and queries diagnostic log events in the local log table, using one shared instance from
 * getInstance. storeTransactionLog writes a LogEvent as a row, with its enums saved by name. Every
 * read method builds a query on the log table and hands the cursor to the private
 * retrieveLogEvents(Cursor), which rebuilds LogEvent objects and closes the cursor. Delete methods
 * remove rows by tender reference, exact timestamp, age, or tender outcome looked up in the
 * payment table, and return the number of rows removed. Every query and delete filters on a log
 * type string, which must match the enum name written at store time.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.LogEvent;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

public class LogDAO {
	private static LogDAO instance = null;

	/**
	 * Projection shared by all reads; retrieveLogEvents(Cursor) looks up each of these columns by
	 * name and throws if one is missing.
	 */
	private static final String[] columns = new String[] { ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName(),
			ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), 
			ColumnNames.KEY_LOG_TYPE.getColumnName(), 
			ColumnNames.KEY_LOG_TAG.getColumnName(), 
			ColumnNames.KEY_LOG_EVENT_TYPE.getColumnName(), 
			ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(),
			ColumnNames.KEY_LOG_COMPONENT.getColumnName(), 
			ColumnNames.KEY_LOG_COMPONENT_DETAIL.getColumnName(),
			ColumnNames.KEY_LOG_KEY1.getColumnName(), 
			ColumnNames.KEY_LOG_KEY2.getColumnName(),
			ColumnNames.KEY_LOG_KEY3.getColumnName(), 
			ColumnNames.KEY_LOG_DATA.getColumnName() };

	private static final String tag = "adyen-lib-" + LogDAO.class.getSimpleName();

	protected LogDAO() {

	}

	public static synchronized LogDAO getInstance() {
		if (instance == null) {
			instance = new LogDAO();
		}
		return instance;
	}

	public boolean storeTransactionLog(LogEvent logEvent) {
		boolean result = false;
		ContentValues values = new ContentValues();
		// The terminal id is left out when empty or null, so that column holds NULL rather than an
		// empty string. The two enums are likewise omitted when null and are otherwise stored by
		// name() so that valueOf can restore them on read.
		if (!Text.isEmptyOrNull(logEvent.getUniqueTerminalId())) {
			values.put(ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName(), logEvent.getUniqueTerminalId());
		}
		values.put(ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), logEvent.getTenderReference());
		values.put(ColumnNames.KEY_LOG_TAG.getColumnName(), logEvent.getTag());
		if (logEvent.getLogType() != null) {
			values.put(ColumnNames.KEY_LOG_TYPE.getColumnName(), logEvent.getLogType().name());
		}
		if (logEvent.getEventType() != null) {
			values.put(ColumnNames.KEY_LOG_EVENT_TYPE.getColumnName(), logEvent.getEventType().name());
		}
		values.put(ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), logEvent.getTimeStamp());
		values.put(ColumnNames.KEY_LOG_COMPONENT.getColumnName(), logEvent.getComponent());
		values.put(ColumnNames.KEY_LOG_COMPONENT_DETAIL.getColumnName(), logEvent.getComponentDetail());
		values.put(ColumnNames.KEY_LOG_KEY1.getColumnName(), logEvent.getKey1());
		values.put(ColumnNames.KEY_LOG_KEY2.getColumnName(), logEvent.getKey2());
		values.put(ColumnNames.KEY_LOG_KEY3.getColumnName(), logEvent.getKey3());
		values.put(ColumnNames.KEY_LOG_DATA.getColumnName(), logEvent.getData());
		try {
			// insertOrThrow fails instead of replacing on a constraint clash. That failure and any
			// other SQL error are logged and make the method return false, so true means the row
			// was written.
			DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).insertOrThrow(TableNames.KEY_DATABASE_TABLE_LOG.getTableName(), null, values);
			DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
			Log.i(tag, "log inserted into the database");
			result = true;
		} catch (SQLException e) {			
			Log.e(tag, "store refund failed: ", e);
		}
		return result;
	}


	public List<LogEvent> retrieveLogEventsByTenderReference(String tenderReference, String logType) {			
		return retrieveLogEventsByTenderReference(tenderReference, logType, null);
	}


	public List<LogEvent> retrieveLogEvents(String logType) {
		return retrieveLogEvents(logType, null);
	}	

	/**
	 * A null limit passes null to the query, so no LIMIT applies; otherwise a limit of 50 becomes
	 * the string "50". Rows are sorted by timestamp, oldest first, since no direction is given.
	 */
	public List<LogEvent> retrieveLogEvents(String logType, Integer limit) {
		Cursor c = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_LOG.getTableName(),
				columns, String.format("%s =?", ColumnNames.KEY_LOG_TYPE.getColumnName()), new String[] { logType }, 
				null, null, ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), limit != null ? limit.toString() : null);
		return retrieveLogEvents(c);		
	}

	/**
	 * Both the tender reference and the log type must match.
	 */
	public List<LogEvent> retrieveLogEventsByTenderReference(String tenderReference, String logType, Integer limit) {
		Cursor c = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_LOG.getTableName(),
				columns, String.format("%s =? and %s =?", ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), ColumnNames.KEY_LOG_TYPE.getColumnName()), new String[] { tenderReference, logType }, 
				null, null, ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), limit != null ? limit.toString() : null);
		return retrieveLogEvents(c);		
	}

	/**
	 * Rows stored with an empty terminal id hold NULL in that column, and the = comparison never
	 * matches NULL, so such rows are never returned here.
	 */
	public List<LogEvent> retrieveLogEventsByUniqueTerminalId(String uniqueTerminalId, String logType, Integer limit) {
		Cursor c = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_LOG.getTableName(),
				columns, String.format("%s =? and %s =?", ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName(), ColumnNames.KEY_LOG_TYPE.getColumnName()), new String[] { uniqueTerminalId, logType }, 
				null, null, ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), limit != null ? limit.toString() : null);
		return retrieveLogEvents(c);		
	}

	/**
	 * Runs exactly the same query as retrieveLogEvents(String, Integer).
	 */
	public List<LogEvent> retrieveLogEventsByLogType(String logType, Integer limit) {
		Cursor c = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false, TableNames.KEY_DATABASE_TABLE_LOG.getTableName(),
				columns, String.format("%s =?", ColumnNames.KEY_LOG_TYPE.getColumnName()), new String[] { logType }, 
				null, null, ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), limit != null ? limit.toString() : null);
		return retrieveLogEvents(c);		
	}

	private List<LogEvent> retrieveLogEvents(Cursor c) {
		List<LogEvent> result = new ArrayList<LogEvent>();
		// moveToFirst returns false on an empty result, so the do-while body is skipped and an
		// empty list comes back.
		if (c.moveToFirst()) {
			do {			
				LogEvent logEvent = new LogEvent()
				.setTag(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_TAG.getColumnName())))
				.setUniqueTerminalId(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_UNIQUE_TERMINAL_ID.getColumnName())))
				.setTenderReference(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_TENDER_REFERENCE.getColumnName())))
				.setTimeStamp(c.getLong(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_TIMESTAMP.getColumnName())))
				.setComponent(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_COMPONENT.getColumnName())))
				.setComponentDetail(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_COMPONENT_DETAIL.getColumnName())))
				.setKey1(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_KEY1.getColumnName())))
				.setKey2(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_KEY2.getColumnName())))
				.setKey3(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_KEY3.getColumnName())))
				.setData(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_DATA.getColumnName())));
				// Empty or null log type and event type values are skipped, leaving those fields
				// unset. A non-empty value that matches no enum constant makes valueOf throw
				// IllegalArgumentException, which propagates out of every read method.
				String logType = c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_TYPE.getColumnName()));
				if (!Text.isEmptyOrNull(logType)) {
					logEvent.setLogType(LogEvent.LogType.valueOf(logType));
				}
				String logEventType = c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_LOG_EVENT_TYPE.getColumnName()));
				if (!Text.isEmptyOrNull(logEventType)) {
					logEvent.setEventType(DiagnoseSyncRequest.EventType.valueOf(logEventType));
				}
				result.add(logEvent);
			} while (c.moveToNext());
		}
		// The cursor is closed through DbAdapter only after all rows have been copied into
		// LogEvent objects.
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);
		return result;
	}

	/**
	 * Delete the transaction log events of tenders that are unknown in the payment table
	 * or that ended as approved, declined or cancelled.
	 */
	public int deleteLogEventsNonErrorTransactions() {
		// Placeholders bind in order: the first to the log type, and the three in the IN list to
		// tender states. A TRANSACTION row whose tender reference is absent from the payment table
		// is deleted, as is one whose payment row is APPROVED, DECLINED or CANCELLED. A row whose
		// payment has any other state is kept, and so is a row with a NULL tender reference,
		// because neither branch evaluates to true for NULL.
		String whereClause = String.format("%s = ? and (%s not in (select %s from %s) OR %s in (select %s from %s where %s in (?,?,?)))", 
				ColumnNames.KEY_LOG_TYPE.getColumnName(),
				ColumnNames.KEY_TENDER_REFERENCE.getColumnName(),
				ColumnNames.KEY_TENDER_REFERENCE.getColumnName(),
				TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(),
				ColumnNames.KEY_TENDER_REFERENCE.getColumnName(),
				ColumnNames.KEY_TENDER_REFERENCE.getColumnName(),
				TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName(),				
				ColumnNames.KEY_STATE.getColumnName());
		String[] whereArgs = new String[] { 
				LogEvent.LogType.TRANSACTION.name(),
				TenderStates.APPROVED.name(),
				TenderStates.DECLINED.name(),
				TenderStates.CANCELLED.name()
		};
		// Returns the number of deleted rows, which is 0 when nothing matched.
		return DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(TableNames.KEY_DATABASE_TABLE_LOG.getTableName(), whereClause, whereArgs);
	}

	public int deleteLogEventsByTenderReference(String tenderReference, String logType) {
		return DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(TableNames.KEY_DATABASE_TABLE_LOG.getTableName(), 
				String.format("%s =? and %s =?", ColumnNames.KEY_TENDER_REFERENCE.getColumnName(), ColumnNames.KEY_LOG_TYPE.getColumnName()), 
				new String[] { tenderReference, logType });
	}
	
	/**
	 * Removes only rows whose timestamp equals the given value exactly; Long.toString unboxes
	 * timestamp, so a null timestamp throws NullPointerException.
	 */
	public int deleteLogEventsByTimestamp(Long timestamp, String logType) {
		return DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(TableNames.KEY_DATABASE_TABLE_LOG.getTableName(), 
				String.format("%s =? and %s =?", ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), ColumnNames.KEY_LOG_TYPE.getColumnName()), 
				new String[] { Long.toString(timestamp), logType });
	}

	/**
	 * The comparison is strictly less than, so with upTo 1000 a row stamped 999 is deleted and one
	 * stamped 1000 is kept.
	 */
	public int deleteOldLogEvents(Long upTo, String logType) {
		return DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(TableNames.KEY_DATABASE_TABLE_LOG.getTableName(), 
				String.format("%s < ? and %s =?", ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(), ColumnNames.KEY_LOG_TYPE.getColumnName()), 
				new String[] { Long.toString(upTo), logType });
	}

	/**
	 * Finds events of the same log type stamped strictly after timestamp that either share all
	 * three keys with logEvent or share both key2 and data with it. For example, an event with
	 * keys A, B, C and data D matches later rows A, B, C, X and Z, B, Y, D, but not Z, B, C, X.
	 * The event's log type must be set, since its name() is read. No order is requested, so rows
	 * come back in whatever order SQLite returns them.
	 */
	public List<LogEvent> retrieveLogEventsByTimeAgo(LogEvent logEvent,
			long timestamp) {
		Cursor c = DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName())
				.query(false, TableNames.KEY_DATABASE_TABLE_LOG.getTableName(), columns,
						String.format("%s =? and %s > ? and ((%s =? and %s =? and %s =?) OR (%s =? and %s =?))", ColumnNames.KEY_LOG_TYPE.getColumnName(), ColumnNames.KEY_LOG_TIMESTAMP.getColumnName(),
								ColumnNames.KEY_LOG_KEY1.getColumnName(), ColumnNames.KEY_LOG_KEY2.getColumnName(), ColumnNames.KEY_LOG_KEY3.getColumnName(),
								ColumnNames.KEY_LOG_KEY2.getColumnName(), ColumnNames.KEY_LOG_DATA.getColumnName()),
								new String[] { logEvent.getLogType().name(), Long.toString(timestamp), logEvent.getKey1(), logEvent.getKey2(), logEvent.getKey3(),	logEvent.getKey2(), logEvent.getData() }, 
								null, null, null, null);
		return retrieveLogEvents(c);	
	}
}
