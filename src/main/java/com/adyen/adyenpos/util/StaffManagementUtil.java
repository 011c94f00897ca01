/*
 * Rebuilds the logged-in staff member by reading the PIN and name stored in shared preferences and
 * looking them up in the library. It returns null when no PIN is stored, when the library is not
 * registered, or when no member matches.
 */
package com.adyen.adyenpos.util;

import android.content.Context;
import android.util.Log;

import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.real.LibraryReal;

public class StaffManagementUtil {

    private static final String tag = "adyen-ui-" + StaffManagementUtil.class.getSimpleName();

    public static StaffMember getStaffMemberFromPreferences(Context context) {
        StaffMember staffMember = null;
        try {
            AdyenLibraryInterface lib = LibraryReal.getLib();
            String pin = SharedPrefsUtil.getFromSharedPrefs(
                    context, SharedPrefsUtil.PREFS_ACTIVE_USER_KEY,
                    null);
            String name = SharedPrefsUtil.getFromSharedPrefs(
                    context, SharedPrefsUtil.PREFS_ACTIVE_USER_NAME_KEY,
                    null);
            // A null or blank PIN skips the lookup, so the result stays null; otherwise the PIN is
            // parsed as a decimal long and passed along with the name, which may be null.
            if (StringUtils.isNotBlank(pin)) {
                staffMember = lib.retrieveStaffMember(Long.valueOf(pin), name);
            }
        } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
        } catch (StaffMemberNotFoundException e) {
            Log.e(tag, "There is no logged in member");
        }
        return staffMember;
    }
}
