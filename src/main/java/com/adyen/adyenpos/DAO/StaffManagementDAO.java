/*
 * Stores staff members in a SQLite table reached through DbAdapter and reads them back as
 * StaffMember objects, through one shared instance from getInstance. A row is addressed by the
 * pair of pin and name, which delete, update and single lookup all match on together. Every read
 * passes its cursor to fillStaffMember, which maps each row onto a new StaffMember, and the caller
 * then closes that cursor through DbAdapter. Every write closes the write-mode handle in a finally
 * block, so the handle is released whether the statement succeeds or not.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.util.LogDiagnose;

import java.util.ArrayList;
import java.util.List;

public class StaffManagementDAO {

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static StaffManagementDAO instance = null;

    private static final String tag = "adyen-lib-" + StaffManagementDAO.class.getSimpleName();

    /**
     * Projection used by the query-based reads; retrieveStaffMember uses SELECT * instead.
     * fillStaffMember looks columns up by name, so the order here does not matter.
     */
    private static final String[] COLUMNS = { ColumnNames.KEY_PID.getColumnName(),
            ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName(), ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName(),
            ColumnNames.KEY_STAFF_MANAGEMENT_PICTURE.getColumnName(),
            ColumnNames.KEY_STAFF_MANAGEMENT_MKE.getColumnName(),
            ColumnNames.KEY_STAFF_MANAGEMENT_REFUND.getColumnName(),
            ColumnNames.KEY_STAFF_MANAGEMENT_ADMIN.getColumnName(), };

    /**
     * Protected rather than public, so code outside the package and its subclasses obtains the
     * object through getInstance.
     */
    protected StaffManagementDAO() {
    }


    /**
     * Synchronized so that two threads calling at once cannot both see null and create separate
     * instances.
     */
    public static synchronized StaffManagementDAO getInstance() {
        if (instance == null) {
            instance = new StaffManagementDAO();
        }
        return instance;
    }

    /**
     * saves a staff member in the staff management table
     * 
     * @param staffMember
     */
    public void storeStaffMember(StaffMember staffMember) throws SQLiteConstraintException {
        // All six data columns are filled from the member's getters; KEY_PID is not put, so its
        // value is left to the table definition.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName(), staffMember.getPin());
        values.put(ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName(), staffMember.getName());
        values.put(ColumnNames.KEY_STAFF_MANAGEMENT_PICTURE.getColumnName(), staffMember.getPicture());
        values.put(ColumnNames.KEY_STAFF_MANAGEMENT_MKE.getColumnName(), staffMember.getMke());
        values.put(ColumnNames.KEY_STAFF_MANAGEMENT_REFUND.getColumnName(), staffMember.getRefund());
        values.put(ColumnNames.KEY_STAFF_MANAGEMENT_ADMIN.getColumnName(), staffMember.getAdmin());
        try {
            // insertOrThrow raises an exception on failure, for example a constraint violation,
            // instead of returning -1; the catch logs it and rethrows it so the caller sees the
            // failure.
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).insertOrThrow(
                    TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(), null, values);
            Log.i(tag, "Staff member inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.e(tag, "Storing staff member failed", e, false);
            throw e;
        } finally {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
        }

    }

    /**
     * Deletes specific staff member The staff member is specified by the combination of pin and name
     * 
     * @param name
     * @param pin
     */
    public void removeStaffMember(long pin, String name) {
        // Both pin and name must match; the pin is bound as its decimal string, so pin 1234 with
        // name "Ann" binds {"1234", "Ann"}. Errors are logged and swallowed, so a failed delete or
        // one that matches nothing returns silently.
        try {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).delete(
                    TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(),
                    ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName() + "=? and "
                            + ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName() + "=?",
                    new String[] { String.valueOf(pin), name });
        } catch (SQLException e) {
            LogDiagnose.e(tag, "Deleting staff member failed", e, false);
        } finally {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
        }
    }

    /**
     * Updates specific staff member The staff member is specified by the combination of pin and name The passed staff member's pin
     * and name will be also updated
     * 
     * @param staffMember
     * @param pin
     * @param name
     */
    public void updateMember(StaffMember staffMember, long pin, String name) {
        // All six columns, pin and name included, are overwritten from staffMember, while the pin
        // and name parameters only select the row. This lets a member be renamed or given a new
        // pin. Zero matching rows change nothing and raise no error.
        ContentValues args = new ContentValues();
        args.put(ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName(), staffMember.getName());
        args.put(ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName(), staffMember.getPin());
        args.put(ColumnNames.KEY_STAFF_MANAGEMENT_PICTURE.getColumnName(), staffMember.getPicture());
        args.put(ColumnNames.KEY_STAFF_MANAGEMENT_MKE.getColumnName(), staffMember.getMke());
        args.put(ColumnNames.KEY_STAFF_MANAGEMENT_REFUND.getColumnName(), staffMember.getRefund());
        args.put(ColumnNames.KEY_STAFF_MANAGEMENT_ADMIN.getColumnName(), staffMember.getAdmin());

        try {
            // A failure here is logged only; the caller gets no signal that the update did not
            // happen.
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).update(
                    TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(),
                    args,
                    ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName() + "=? and "
                            + ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName() + "=?",
                    new String[] { String.valueOf(pin), name });
        } catch (SQLException e) {
            LogDiagnose.e(tag, "Updating staff member failed", e, false);
        } finally {
            DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
        }

    }

    /**
     * Retrieve list of staff members, ordered by name
     * 
     * @return
     */
    public List<StaffMember> retrieveMembers() {
        // The cursor is ordered by name. fillStaffMember builds the list and then the cursor is
        // closed, so the returned list is detached from the database; an empty table gives an
        // empty list.
        Cursor c = retrieveMembers(999);
        List<StaffMember> staffMembers = fillStaffMember(c);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(c);
        return staffMembers;
    }

    private Cursor retrieveMembers(int numberOfMembers) {
        // No selection or grouping is given, so every row is returned, ordered by the name column
        // in SQLite's default ascending order.
        return DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false,
                        TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(), COLUMNS, null, null, null, null,
                        ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName(), null);
    }

    /**
     * Retrieve specific staff member The staff member is specified by the combination of pin and name
     * 
     * @param pin
     * @param name
     * @return
     */
    public StaffMember retrieveStaffMember(long pin, String name) throws StaffMemberNotFoundException {

        // Table and column names are formatted into the text, while pin and name stay as ?
        // placeholders bound below, giving "SELECT * FROM <table> WHERE <pin> = ? and <name> = ?".
        String sql =
                String.format("SELECT * FROM %s", TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName())
                        + String.format(" WHERE %s", ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName())
                        + " = ? and "
                        + String.format("%s", ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName()) + " = ?";

        Cursor cursor =
                DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).rawQuery(sql,
                        new String[] { String.valueOf(pin), name });

        List<StaffMember> staffMember = fillStaffMember(cursor);

        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);

        // If several rows share the pin and name, the first one read is returned; no match raises
        // StaffMemberNotFoundException.
        if (staffMember.size() > 0) {
            return staffMember.get(0);
        } else {
            throw new StaffMemberNotFoundException();
        }
    }

    /**
     * Retrieves the Admin
     * 
     * @return admin
     */
    public StaffMember retrieveAdmin() {
        StaffMember staffMember = null;
        // Selects rows whose admin column equals 1, bound as the string "1". Unlike
        // retrieveStaffMember, this method returns null rather than throwing when there is no
        // admin, and it returns the first admin found if there are several.
        Cursor cursor =
                DbAdapter.database(DatabaseOperationsEnum.READ.getOperationName()).query(false,
                        TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(), COLUMNS,
                        ColumnNames.KEY_STAFF_MANAGEMENT_ADMIN.getColumnName() + "=?",
                        new String[] { String.valueOf(1) }, null, null, null, null);
        List<StaffMember> staffMembers = fillStaffMember(cursor);
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close(cursor);
        if ((staffMembers != null) && (staffMembers.size() > 0)) {
            staffMember = staffMembers.get(0);
        }

        return staffMember;
    }

    /**
     * moveToFirst on an empty cursor leaves isAfterLast true, so the loop is skipped and an empty
     * list is returned. Each column is read by name, and the picture is read as a blob.
     */
    private List<StaffMember> fillStaffMember(Cursor c) {
        List<StaffMember> staffMembers = new ArrayList<StaffMember>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            StaffMember staffMember = new StaffMember();
            staffMember.setMke(c.getInt(c.getColumnIndexOrThrow(ColumnNames.KEY_STAFF_MANAGEMENT_MKE.getColumnName())));
            staffMember.setName(c
                    .getString(c.getColumnIndexOrThrow(ColumnNames.KEY_STAFF_MANAGEMENT_NAME.getColumnName())));
            staffMember.setPicture(c.getBlob(c
                    .getColumnIndexOrThrow(ColumnNames.KEY_STAFF_MANAGEMENT_PICTURE.getColumnName())));
            staffMember.setPin(c.getLong(c.getColumnIndexOrThrow(ColumnNames.KEY_STAFF_MANAGEMENT_PIN.getColumnName())));
            staffMember
            .setRefund(c.getInt(c
                    .getColumnIndexOrThrow(ColumnNames.KEY_STAFF_MANAGEMENT_REFUND.getColumnName())));
            staffMember.setAdmin(c.getInt(c.getColumnIndex(ColumnNames.KEY_STAFF_MANAGEMENT_ADMIN.getColumnName())));
            staffMembers.add(staffMember);
            c.moveToNext();
        }
        // Closes the write-mode handle once every row has been read; the cursor itself is closed
        // afterwards by the caller.
        DbAdapter.database(DatabaseOperationsEnum.WRITE.getOperationName()).close();
        return staffMembers;
    }

}
