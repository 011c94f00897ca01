/*
 * Runs one end-to-end scenario with a Robolectric Bluetooth device. Discovery broadcasts report
 * the device, RegisterTerminal boards it, and Payment takes a card payment on it. The terminal
 * then sends its own SOAP post through the app to the backend. Terminal holds the payment side and
 * TerminalBt joins it to the shadow RFCOMM socket streams, so both start before any screen
 * connects and both are stopped in finally. Each step waits with TestApp.await for its visible
 * result before the next step reads state.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.activities.RegisterTerminal;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import stubs.Terminal;
import stubs.TerminalBt;

/** Over Bluetooth: a terminal found by the scan is added, takes a card payment, and relays its own post. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTerminalTest {

    /**
     * The same UUID is advertised in the ACTION_UUID broadcast and used to create the socket, so
     * the app's connection reaches the socket whose streams TerminalBt holds.
     */
    private static final UUID LINK = UUID.fromString("00000000-AD1E-C007-AD1E-C007AD1EC007");

    @Test
    public void addedTerminalTakesAPaymentAndRelaysItsPost() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        // The adapter is enabled before the device is looked up and the screens start scanning.
        BluetoothAdapter.getDefaultAdapter().enable();
        // The device name set below is later used as the uniqueTerminalId in the terminal's
        // diagnose post.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:A0:1E:C0:07:01");
        shadowOf(device).setName("adyen-stub-1");
        Terminal terminal = Terminal.start(0);
        // Robolectric gives every RFCOMM socket of a device one shadow socket; the stand-in takes its other ends
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(LINK));
        // TerminalBt takes the socket's output sink to read what the app writes and its input
        // feeder to send replies back.
        TerminalBt bt = TerminalBt.start(terminal, socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        try {
            // The type extra bt selects the Bluetooth flow of RegisterTerminal.
            RegisterTerminal screen = Robolectric.buildActivity(RegisterTerminal.class,
                    new Intent(app, RegisterTerminal.class).putExtra("type", "bt")).setup().get();
            // what the system reports for the scan TerminalInputBt started: the device, then its services
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // Android delivers ACTION_UUID services as a Parcelable array of ParcelUuid, so the
            // extra is built in that form.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[]{new ParcelUuid(LINK)}));
            // Idling runs the receivers' main-thread work, so the list is filled before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ListView found = (ListView) screen.findViewById(android.R.id.list);
            assertEquals(1, found.getAdapter().getCount());
            shadowOf(found).performItemClick(0);
            // The OK button may not exist until boarding ends, so it is checked for null before
            // its visibility is read.
            TestApp.await(() -> screen.findViewById(R.id.okbutton) != null
                    && screen.findViewById(R.id.okbutton).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.boarding_complete_ok),
                    ((TextView) screen.findViewById(R.id.rowtext)).getText().toString());
            // The boarded device becomes the library's default, identified by its Bluetooth
            // address.
            assertEquals(device.getAddress(), lib.getDefaultDeviceInfo().getDeviceId());

            Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
            // the adapter's state change reaches PaymentInput's status line through the BluetoothState receiver
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            TextView status = (TextView) payment.findViewById(R.id.terminal_connection_status);
            // Payment is not started until the status line shows the Bluetooth connection.
            TestApp.await(() -> app.getString(R.string.terminal_connection_status_on_bluetooth).equals(status.getText().toString()));

            // Keys 1, 2, 5 and 0 enter 1250 in minor units, which the terminal reports as the
            // tender value below.
            for (int key : new int[]{R.id.key_1, R.id.key_2, R.id.key_5, R.id.key_0}) {
                payment.findViewById(key).performClick();
            }
            payment.findViewById(R.id.knop).performClick();
            // The tender list may still be empty when the wait begins, so emptiness is checked
            // before the first element is read.
            TestApp.await(() -> !terminal.tenders().isEmpty() && "APPROVED".equals(terminal.tenders().get(0).state()));
            Terminal.TenderView tender = terminal.tenders().get(0);
            assertEquals(1250, tender.value());
            // The library's stored payment is matched to the terminal's tender by pspReference.
            TestApp.await(() -> lib.getPayments().stream().anyMatch(p -> "APPROVED".equals(p.getStatus())
                    && tender.pspReference().equals(p.getPspReference())));

            // the terminal's own post: the app relays it to the backend, which answers through the link
            String diagnose = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><diagnoseSync>"
                    + "<uniqueTerminalId>adyen-stub-1</uniqueTerminalId><eventType>TERMINAL_LOG</eventType><component>printer</component>"
                    + "<data>" + Base64.getEncoder().encodeToString("paper low".getBytes(StandardCharsets.UTF_8)) + "</data>"
                    + "</diagnoseSync></soap:Body></soap:Envelope>";
            // The post goes from the terminal side of the link to the PSP sync URL, and TerminalBt
            // returns the HTTP status and body the app relays back.
            TerminalBt.Relayed answer = bt.post(Constants.getPspSyncUrl(), diagnose.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, answer.status());
            assertTrue(answer.body(), answer.body().contains("ACCEPTED"));
            // The backend records the decoded log text with the component as its extra.
            assertTrue(TestApp.backend().logs().stream().anyMatch(l -> "paper low".equals(l.text()) && "printer".equals(l.extra())));
        } finally {
            // The link is stopped before the terminal behind it.
            bt.stop();
            terminal.stop();
        }
    }
}
