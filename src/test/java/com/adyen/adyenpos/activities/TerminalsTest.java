package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.adyen.adyenpos.TestApp;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Adding a terminal over Wi-Fi from Terminals; selecting, disconnecting and removing it there. */
@RunWith(RobolectricTestRunner.class)
public class TerminalsTest {

    @Test
    public void addSelectAndRemoveTerminalOverWifi() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        // Calls made before the screens open are skipped by slicing from this count.
        int before = TestApp.terminal().calls().size();
        Terminals terminals = Robolectric.buildActivity(Terminals.class).setup().get();
        // an empty list asks Bluetooth or Wi-Fi
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent wifi = shadowOf(terminals).getNextStartedActivity();
        assertEquals("wifi", wifi.getStringExtra("type"));

        // no terminal at that address: identify fails with the connection error
        TextView failed = connect(wifi, "127.0.0.2");
        TestApp.await(() -> "Connection refused".equals(failed.getText().toString()));

        TextView row = connect(wifi, "127.0.0.1");
        TestApp.await(() -> row.getText().toString().equals(terminals.getString(R.string.boarding_complete_ok)));
        List<String> calls = TestApp.terminal().calls();
        // HEAD requests are dropped so that only the protocol calls are compared, in order.
        assertEquals(List.of("identifyPaymentDevice", "synchronise", "identifyPaymentDevice"),
                calls.subList(before, calls.size()).stream().filter(c -> !"HEAD".equals(c)).toList());
        assertTrue(TestApp.backend().calls().containsAll(List.of("registerDevice", "syncAction")));
        DeviceInfo stored = lib.getDefaultDeviceInfo();
        assertEquals("127.0.0.1", stored.getDeviceId());
        assertTrue(stored.isRegistered());

        // a tap on the listed terminal identifies it and closes the list
        Terminals list = Robolectric.buildActivity(Terminals.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.terminallist);
        // One row means the failed address was never stored.
        assertEquals(1, view.getAdapter().getCount());
        // The count marks where the tap's calls begin.
        int identified = TestApp.terminal().calls().size();
        view.performItemClick(null, 0, 0);
        TestApp.await(list::isFinishing);
        assertTrue(TestApp.terminal().calls().subList(identified, TestApp.terminal().calls().size()).contains("identifyPaymentDevice"));

        // PaymentInput's status bar follows the connection
        Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
        TextView status = (TextView) payment.findViewById(R.id.terminal_connection_status);
        String connected = payment.getString(R.string.terminal_connection_status_connected, stored.getFriendlyName());
        TestApp.await(() -> connected.equals(status.getText().toString()));

        // long press: the connected terminal is disconnected, then removed
        Terminals again = Robolectric.buildActivity(Terminals.class).setup().get();
        ListView rows = (ListView) again.findViewById(R.id.terminallist);
        // The long-click listener is called directly with row 0.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(again.getString(R.string.disconnect_terminal), answer(DialogInterface.BUTTON_POSITIVE));
        // After the disconnect answer there is no default device, so the getter throws.
        assertThrows(NoDefaultDeviceException.class, lib::getDefaultDeviceInfo);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // The second long press on the now-disconnected row offers delete instead of disconnect.
        assertEquals(again.getString(R.string.delete_terminal), answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(lib.getDeviceList().isEmpty());
    }

    /** Taps a button of the dialog showing; returns its title. */
    private static String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the title is read or the
        // next assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Types the address on RegisterTerminal's Wi-Fi screen and taps Connect; returns TerminalConnect's status row. */
    private static TextView connect(Intent wifi, String address) {
        RegisterTerminal screen = Robolectric.buildActivity(RegisterTerminal.class, wifi).setup().get();
        ((EditText) screen.findViewById(R.id.deviceid)).setText(address);
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.label_connect),
                View.FIND_VIEWS_WITH_TEXT);
        // `performClick` returns true only when a click listener ran, so this fails if Connect is
        // not wired.
        assertTrue(found.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) screen.findViewById(R.id.rowtext);
    }
}
