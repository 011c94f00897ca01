/*
 * Turns on the cash option in Settings, then books two cash payments from Payment. Each payment is
 * entered by typing keys and pressing the first child of the cash/card layout, and the result is
 * read from the alert dialog and the stored payment. The first amount is approved. The second is
 * refused by the backend as above the cash limit, and it is stored as declined. pay resets
 * ShadowAlertDialog before pressing, so each wait sees the dialog for that payment and not the
 * previous one.
 */
package com.adyen.library.real.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.activities.Settings;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.Backend;

/** Settings' cash option, an amount typed on PaymentInput, and the cash button booking it at the backend. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {

    @Test
    public void cashPaymentIsApprovedOrDeclinedByTheBackend() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBoxPreference cash = (CheckBoxPreference) settings.findPreference("cash");
        // Clicking the checkbox preference toggles it through its normal click handling.
        cash.performClick(settings.getPreferenceScreen());
        Payment payment = Robolectric.buildActivity(Payment.class).setup().get();

        pay(payment, R.id.key_1, R.id.key_2, R.id.key_5, R.id.key_0);
        List<Backend.Payment> booked = TestApp.backend().cashPayments();
        // The last booking is the one just made.
        Backend.Payment last = booked.get(booked.size() - 1);
        assertEquals(1250, last.value());
        assertEquals("Transaction was approved", resultMessage());
        // stored before the listener is told
        TestApp.await(() -> lib.getPayments().stream().anyMatch(p -> "APPROVED".equals(p.getStatus())
                && last.pspReference().equals(p.getPspReference()) && p.getAmount().getValue() == 1250));

        // above the account's cash limit of 1000.00: the backend refuses it
        pay(payment, R.id.key_del, R.id.key_del, R.id.key_del, R.id.key_del, R.id.key_2, R.id.key_00, R.id.key_00,
                R.id.key_00);
        // The four deletions clear 1250 digit by digit. Then 2 and three presses of 00 enter
        // 2000000 minor units, which is above the 100000 limit named in the message.
        assertEquals("104 Amount above the cash limit of 100000", resultMessage());
        // The declined payment is stored with the full amount that was typed.
        TestApp.await(() -> lib.getPayments().stream().anyMatch(p -> "DECLINED".equals(p.getStatus())
                && p.getAmount().getValue() == 2000000));
    }

    private static void pay(Payment payment, int... keys) throws Exception {
        for (int key : keys) {
            payment.findViewById(key).performClick();
        }
        // Resetting first makes the wait below respond only to the dialog opened by this press.
        ShadowAlertDialog.reset();
        ((ViewGroup) payment.findViewById(R.id.cash_card_layout)).getChildAt(0).performClick();
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private static String resultMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf is used because getMessage returns a CharSequence, and a missing message
        // becomes "null".
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
