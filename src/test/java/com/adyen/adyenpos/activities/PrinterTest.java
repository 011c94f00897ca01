/*
 * Drives the printer screens against a `stubs.Printer` listening on port 9100 and reads back the
 * raw bytes it received. The first test picks the Wi-Fi connection type, enters the loopback
 * address and connects. Once the connected panel shows, it prints the test page twice, first with
 * the ESC/POS driver and then with the CPCL driver. The two outputs are told apart by line ending
 * and job header. The second test adds `PrinterDiagnoseFragment` for an address where connecting
 * fails and waits for the error it stores in the "printer" shared preferences.
 */
package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.fragments.PrinterDiagnoseFragment;
import com.adyen.library.DeviceInfo;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import stubs.Printer;

/** A Wi-Fi printer chosen in the printer screen gets the test receipt through either driver; one that is off is diagnosed. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void testPrintReachesThePrinterThroughBothDrivers() throws Exception {
        TestApp.fresh();
        Printer printer = Printer.start(9100);
        // The `finally` below stops the listener even when an assertion or wait fails, so it does
        // not outlive the test.
        try {
            PrinterSummaryInfo screen = Robolectric.setupActivity(PrinterSummaryInfo.class);
            ((View) labelled(screen, R.string.dialog_connection_type_wifi).getParent()).performClick();
            EditText address = (EditText) screen.findViewById(R.id.activity_printer_summary_info_ip_input);
            address.setText("127.0.0.1");
            labelled(screen, R.string.label_connect).performClick();
            TestApp.await(() -> screen.findViewById(R.id.connected_printer_panel).getVisibility() == View.VISIBLE);

            screen.findViewById(R.id.radio_escpos_printer_driver).performClick();
            labelled(screen, R.string.label_test_print).performClick();
            // The line is padded to the 42 characters of the default width; ESC @, ESC t 16 start the job.
            String line = String.format("Device id%33s", "127.0.0.1");
            // The received text only grows, so later checks see both jobs. The CPCL check below
            // looks for "\r\n", which the ESC/POS job, ending lines with "\n" alone, cannot
            // satisfy.
            TestApp.await(() -> text(printer).contains(line + "\n"));
            assertTrue(text(printer).contains("\u001b@\u001bt\u0010"));

            screen.findViewById(R.id.radio_cpcl_printer_driver).performClick();
            labelled(screen, R.string.label_test_print).performClick();
            TestApp.await(() -> text(printer).contains(line + "\r\n"));
            // The CPCL header must be present too. This shows the second job went through the
            // other driver, not just a different line ending.
            assertTrue(text(printer).contains("! U1 SETLP 7 0 24\r\n"));
        } finally {
            printer.stop();
        }
    }

    /** The diagnose screen on a Wi-Fi printer that is off: the failed connect stores its error for the screen. */
    @Test
    public void unreachablePrinterLeavesItsErrorForTheDiagnoseScreen() throws Exception {
        TestApp.fresh();
        DeviceInfo device = new DeviceInfo();
        device.setDeviceId("127.0.0.1:9");
        device.setConnectionType(DeviceInfo.TYPE_WIFI);
        Bundle args = new Bundle();
        args.putParcelable("deviceInfo", device);
        PrinterDiagnoseFragment diagnose = new PrinterDiagnoseFragment();
        diagnose.setArguments(args);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, diagnose).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The "" default makes a missing key fail `startsWith` instead of throwing. The wait lasts
        // until the failed connect has stored its message.
        TestApp.await(() -> host.getSharedPreferences("printer", 0).getString("errorMessage", "")
                .startsWith("Failed to connect to printer"));
    }

    private static String text(Printer printer) {
        return new String(printer.received(), StandardCharsets.ISO_8859_1);
    }

    /** The button with this label, or else the first view showing it. */
    private static View labelled(PrinterSummaryInfo screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // A clickable match is preferred. Otherwise the first view showing the label is used, and
        // `get(0)` throws `IndexOutOfBoundsException` if no view shows it.
        return found.stream().filter(View::isClickable).findFirst().orElse(found.get(0));
    }
}
