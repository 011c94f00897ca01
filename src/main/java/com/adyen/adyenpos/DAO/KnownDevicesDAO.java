/*
 * Keeps a table of known devices in the local database and exposes one shared DAO obtained through
 * getInstance. storeDevice flattens a DeviceInfo into a row with a text connection type and a
 * fixed registered status. removeDevice deletes by device id, and retrieveDevices rebuilds
 * DeviceInfo objects from every row, sorted by name. Each operation takes its database handle from
 * DbAdapter per call and calls close on it (or on the cursor) before returning.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;

import java.util.ArrayList;
import java.util.List;

public class KnownDevicesDAO {
	/**
	 * Created lazily on the first getInstance call and shared by every caller after that.
	 */
	private static KnownDevicesDAO instance = null;
	/**
	 * Projection for reads; retrieveDevices looks up each field by column name, so any column it
	 * reads must be listed here or getColumnIndexOrThrow throws.
	 */
	private static final String[] COLUMNS = new String[] {
		ColumnNames.KEY_PID.getColumnName(),
		ColumnNames.KEY_DEVICEID.getColumnName(),
		ColumnNames.KEY_DEVICENAME.getColumnName(),
		ColumnNames.KEY_DEVICETYPE.getColumnName(),
		ColumnNames.KEY_DEVICEAPIVERSION.getColumnName(),
		ColumnNames.KEY_DEVICETYPEEXTRA.getColumnName(),
		ColumnNames.KEY_DEVICESTATUS.getColumnName(),
		ColumnNames.KEY_DEVICEOSVERSION.getColumnName()
	};
	
	public static String TYPE_BLUETOOTH = "bluetooth";
	public static String TYPE_WIFI = "wifi";
	
	public static String STATUS_REGISTERED = "registered";
	
	private static final String tag = "adyen-lib-" + KnownDevicesDAO.class.getSimpleName();

	protected KnownDevicesDAO() {

	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and create separate
	 * instances.
	 */
	public static synchronized KnownDevicesDAO getInstance() {
		if (instance == null) {
			instance = new KnownDevicesDAO();
		}
		return instance;
	}
	
	/**
	 * The type argument goes into the extra-type column unchanged, while the status is always set
	 * to registered, so a device read back after storing reports registered as true.
	 */
	public void storeDevice(DeviceInfo deviceInfo, String type) {
		ContentValues values = new ContentValues();
		values.put(ColumnNames.KEY_DEVICEID.getColumnName(), deviceInfo.getDeviceId());
		values.put(ColumnNames.KEY_DEVICENAME.getColumnName(), deviceInfo.getFriendlyName());
		// connection type 2 is bluetooth, anything else is stored as wifi
		values.put(ColumnNames.KEY_DEVICETYPE.getColumnName(), deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT ? TYPE_BLUETOOTH : TYPE_WIFI);
		values.put(ColumnNames.KEY_DEVICEAPIVERSION.getColumnName(), deviceInfo.getApiVersion());
		values.put(ColumnNames.KEY_DEVICEOSVERSION.getColumnName(), deviceInfo.getOsVersion());
		values.put(ColumnNames.KEY_DEVICETYPEEXTRA.getColumnName(), type);
		values.put(ColumnNames.KEY_DEVICESTATUS.getColumnName(), STATUS_REGISTERED);
		try {
			// replaceOrThrow replaces an existing row instead of failing when the new row collides
			// with a unique constraint, so storing a colliding device again overwrites it; other
			// SQL errors are only logged, since the method returns nothing.
			DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).replaceOrThrow(TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName(), null, values);	
			DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
			Log.i(tag, "known device inserted into the database");
		} catch (SQLException e) {
			LogDiagnose.e(tag, "store known device failed: ", e, false);
		}
	}
	
	public void removeDevice(String id) {
		try {
			// Deletes every row whose device id equals id; an id with no match deletes nothing and
			// raises no error.
			DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName(), ColumnNames.KEY_DEVICEID.getColumnName() + "=?", new String[] { id });
			DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
		} catch (SQLException e) {
			LogDiagnose.e(tag, "remove known device failed: ", e, false);
		}
	}
	
	private Cursor retrieveDevices(int limit){
		return DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(
				false,
				TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName(), COLUMNS, null,
				null, null, null, ColumnNames.KEY_DEVICENAME.getColumnName(),
				null);
	}
	
	public List<DeviceInfo> retrieveDevices() {
		List<DeviceInfo> result = new ArrayList<DeviceInfo>();
		Cursor c = retrieveDevices(999);

		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			DeviceInfo di = new DeviceInfo();
			di.setDeviceId(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICEID.getColumnName())));
			di.setFriendlyName(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICENAME.getColumnName())));
			// The stored text type maps back to a short: "bluetooth" becomes 2 and anything else
			// becomes 1. A device stored with any non-bluetooth connection type therefore reads
			// back as 1.
			di.setConnectionType(TYPE_BLUETOOTH.equals(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICETYPE.getColumnName()))) ? (short) 2 : (short) 1);
			di.setApiVersion(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICEAPIVERSION.getColumnName())));
			di.setType(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICETYPEEXTRA.getColumnName())));
			di.setRegistered(STATUS_REGISTERED.equals(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICESTATUS.getColumnName()))));
			di.setOsVersion(c.getString(c.getColumnIndexOrThrow(ColumnNames.KEY_DEVICEOSVERSION.getColumnName())));
			result.add(di);
			c.moveToNext();
		}

		// The cursor is handed to DbAdapter to close only after all rows have been copied into
		// DeviceInfo objects.
		DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);
		return result;
	}
}
