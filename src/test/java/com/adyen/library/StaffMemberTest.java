/*
 * Exercises staff member storage through AdyenLibraryInterface. The tests add, list, find by PIN
 * and name, update under the old key and remove members, and check that a duplicate PIN and name
 * pair is rejected. member builds a member with a fixed two-byte picture and the given PIN, name
 * and admin flag. assertNotFound expects the lookup to throw StaffMemberNotFoundException.
 */
package com.adyen.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import com.adyen.adyenpos.TestApp;
import com.adyen.library.exceptions.StaffMemberNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Staff members kept through the library, as the staff management screens do it. */
@RunWith(RobolectricTestRunner.class)
public class StaffMemberTest {

    @Test
    public void membersAreAddedUpdatedFoundAndRemoved() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        lib.addStaffMember(member(1234, "Bob", 0));
        lib.addStaffMember(member(42, "Ann", 1));

        List<StaffMember> members = lib.retrieveStaffMembers();
        assertEquals(2, members.size());
        // Ann comes first although she was added second, so the list is not in insertion order.
        assertEquals("Ann", members.get(0).getName());
        // Ann is the only member created with admin 1.
        assertEquals("Ann", lib.retrieveAdmin().getName());
        assertArrayEquals(new byte[]{1, 2}, lib.retrieveStaffMember(1234, "Bob").getPicture());

        // StaffMemberDetails passes the edited member with the PIN and name it was found under.
        StaffMember bob = lib.retrieveStaffMember(1234, "Bob");
        bob.setPin(4321);
        bob.setRefund(1);
        // The old PIN and name are passed as the key because the PIN has changed. Afterwards only
        // 4321 finds Bob.
        lib.updateStaffMember(bob, 1234, "Bob");
        assertEquals(1, lib.retrieveStaffMember(4321, "Bob").getRefund());
        assertNotFound(lib, 1234, "Bob");

        lib.removeStaffMember(4321, "Bob");
        assertNotFound(lib, 4321, "Bob");
        // Only Ann remains.
        assertEquals(1, lib.retrieveStaffMembers().size());
    }

    @Test
    public void aSecondMemberWithTheSamePinAndNameIsRefused() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        lib.addStaffMember(member(1234, "Bob", 0));
        try {
            // Only the admin flag differs from the first Bob, and the add is still refused, so the
            // PIN and name pair decides what counts as a duplicate.
            lib.addStaffMember(member(1234, "Bob", 1));
            fail("duplicate stored");
        } catch (SQLiteConstraintException expected) {
            // StaffMemberDetails shows its duplicate warning on this
        }
        // The same PIN with another name is accepted, making two members.
        lib.addStaffMember(member(1234, "Rob", 0));
        assertEquals(2, lib.retrieveStaffMembers().size());
    }

    private static void assertNotFound(AdyenLibraryInterface lib, long pin, String name) {
        try {
            lib.retrieveStaffMember(pin, name);
            fail(name + " still found under " + pin);
        } catch (StaffMemberNotFoundException expected) {
            // gone
        }
    }

    private static StaffMember member(long pin, String name, int admin) {
        StaffMember member = new StaffMember();
        member.setPin(pin);
        member.setName(name);
        member.setPicture(new byte[]{1, 2});
        member.setMke(1);
        member.setAdmin(admin);
        return member;
    }
}
