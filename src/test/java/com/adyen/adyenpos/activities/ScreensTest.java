/*
 * Opens every screen of the app under Robolectric and checks input rules on two of them.
 * `everyScreenOpens` starts from a fresh install, follows `Router` to `RegisterApp`, registers,
 * and puts a payment item on the application. It then builds each activity the package manager
 * lists, so any screen that throws during setup fails the test. The other tests check that
 * `RegisterApp` with no merchant account sets a field error and makes no registerApp backend call,
 * and that `RegisterStaffMember` stores a member only after the right PIN.
 */
package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.generic.MyApplication;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.StaffMember;
import com.adyen.ui.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Every screen of the manifest opens; registration and staff sign-in check their input. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenOpens() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // a fresh install: the launcher's Router opens RegisterApp
        Robolectric.buildActivity(Router.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterApp.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(RegisterApp.class, next).setup();

        assertEquals(com.adyen.library.RegistrationCompleteListener.CompletedStatus.OK,
                TestApp.register(lib, TestApp.PASSWORD));
        Payment payment = new Payment();
        payment.setTenderReference("");
        app.setPaymentItem(payment); // PaymentListActivity sets it before it opens PaymentDetail
        // The activity list comes from the package manager, so a screen added to the manifest is
        // covered without changing the test.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            Intent intent = new Intent().setClassName(app, info.name);
            // Only `RegisterTerminal` gets an extra. Every other screen is built from a bare
            // intent.
            if (info.name.equals(RegisterTerminal.class.getName())) {
                intent.putExtra("type", "wifi"); // as Terminals' add button sends it
            }
            // `asSubclass` throws `ClassCastException` for a listed name that is not an
            // `Activity`.
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            TestApp.await(() -> true);
        }
    }

    @Test
    public void registerAppWithoutMerchantSendsNothing() throws Exception {
        TestApp.fresh();
        // Counting first lets the check look only at backend calls made after `fresh()`.
        int before = TestApp.backend().calls().size();
        RegisterApp screen = Robolectric.buildActivity(RegisterApp.class).setup().get();
        ((EditText) screen.findViewById(R.id.register_app_user_name)).setText(TestApp.USER);
        ((EditText) screen.findViewById(R.id.register_app_password)).setText(TestApp.PASSWORD);
        screen.clickRegister(null);
        TestApp.await(() -> true);
        EditText merchant = (EditText) screen.findViewById(R.id.register_app_merchant_account);
        assertEquals(screen.getString(R.string.register_field_required), merchant.getError().toString());
        assertNull(ShadowDialog.getLatestDialog()); // the progress shown before registerApp
        List<String> calls = TestApp.backend().calls();
        // Only calls made after the count taken above are searched.
        assertFalse(calls.subList(before, calls.size()).contains("registerApp"));
    }

    @Test
    public void staffSignInStoresMemberOnlyWithRightPin() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        StaffMember member = new StaffMember();
        member.setName("Anna");
        member.setPin(1234);
        lib.addStaffMember(member);
        RegisterStaffMember screen = Robolectric.buildActivity(RegisterStaffMember.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.register_staff_member_list);
        // The one member added above is row 0.
        shadowOf(list).performItemClick(0);
        EditText pin = (EditText) screen.findViewById(R.id.register_staff_member_pin);

        // "999" does not match the PIN 1234.
        pin.setText("999");
        screen.clickSignIn(null);
        // A wrong PIN must store no member and keep the screen open.
        assertNull(StaffManagementUtil.getStaffMemberFromPreferences(screen)); // as Payment reads it
        assertFalse(screen.isFinishing());

        pin.setText("1234");
        screen.clickSignIn(null);
        assertEquals("Anna", StaffManagementUtil.getStaffMemberFromPreferences(screen).getName());
    }
}
