/*
 * Takes one staff member through the screens in order, sharing the state of one fresh app, so each
 * step depends on the ones before it. `StaffMemberDetails` saves Ann with PIN 1234 and no refund
 * right. `Payment`, started with startImmediately false, must then open `RegisterStaffMember`.
 * After signing in there, `PaymentDetail`'s refund button is hidden. Saving Ann again with the
 * right, through an intent naming her PIN and name, makes the button visible.
 */
package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.fragments.PaymentDetail;
import com.adyen.adyenpos.generic.MyApplication;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A member added in staff management signs in at Payment; the refund right gates the refund button. */
@RunWith(RobolectricTestRunner.class)
public class StaffRightsTest {

    @Test
    public void refundRightHidesAndShowsTheRefundButton() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);

        // Staff management: add "Ann" with PIN 1234 and no rights.
        save(Robolectric.setupActivity(StaffMemberDetails.class), false);

        // With a member present, Payment asks for the staff login.
        paymentAsksForLogin();
        RegisterStaffMember login = Robolectric.setupActivity(RegisterStaffMember.class);
        ListView members = (ListView) login.findViewById(R.id.register_staff_member_list);
        // With a null view, the real `ListView` still delivers the click on row 0, the only
        // member.
        members.performItemClick(null, 0, 0);
        ((EditText) login.findViewById(R.id.register_staff_member_pin)).setText("1234");
        login.findViewById(R.id.register_staff_member_sign_in).performClick();
        // At this point Ann is signed in and has no refund right.
        assertEquals(View.GONE, refundButtonVisibility());

        // Edit Ann from the list and give her the refund right.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), StaffMemberDetails.class)
                .putExtra("staffMemberPin", 1234L).putExtra("staffMemberName", "Ann");
        // The same name and PIN are typed again, now with the refund box checked.
        save(Robolectric.buildActivity(StaffMemberDetails.class, edit).setup().get(), true);
        assertEquals(View.VISIBLE, refundButtonVisibility());
    }

    private static void save(StaffMemberDetails details, boolean refund) {
        ((EditText) details.findViewById(R.id.staff_management_name_value)).setText("Ann");
        ((EditText) details.findViewById(R.id.staff_management_pin_value)).setText("1234");
        ((CheckBox) details.findViewById(R.id.staff_management_refund_value)).setChecked(refund);
        details.findViewById(R.id.staff_management_member_save).performClick();
        // A finished screen shows that the save was accepted rather than rejected.
        assertTrue(details.isFinishing());
    }

    private static void paymentAsksForLogin() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), com.adyen.adyenpos.activities.Payment.class)
                .putExtra("startImmediately", false);
        com.adyen.adyenpos.activities.Payment payment =
                Robolectric.buildActivity(com.adyen.adyenpos.activities.Payment.class, start).setup().get();
        Intent next;
        // Started intents are drained until `RegisterStaffMember` or until none are left. If none
        // match, `next` is null and the assertion below fails by comparing with null instead of
        // throwing `NullPointerException`.
        do {
            next = shadowOf(payment).getNextStartedActivity();
        } while (next != null && !RegisterStaffMember.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(RegisterStaffMember.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** Opens the detail of a payment, as the payment list does. */
    private static int refundButtonVisibility() {
        Payment payment = new Payment();
        payment.setTenderReference("T1");
        ((MyApplication) RuntimeEnvironment.getApplication()).setPaymentItem(payment);
        PaymentDetail detail = Robolectric.setupActivity(PaymentDetail.class);
        // The visibility is read straight after setup, so it reflects the member signed in at that
        // moment.
        return detail.findViewById(R.id.refundbutton).getVisibility();
    }
}
