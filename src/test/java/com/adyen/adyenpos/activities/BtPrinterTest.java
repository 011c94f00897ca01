package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adyen.adyenpos.TestApp;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Bluetooth printer found by the printer screen's scan gets the test receipt over its RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtPrinterTest.RfcommSockets.class)
public class BtPrinterTest {

    /** Robolectric has no shadow for the hidden createRfcommSocket(int) the printer connects with; this one keeps what it hands out. */
    @Implements(BluetoothDevice.class)
    public static class RfcommSockets extends ShadowBluetoothDevice {
        static final List<BluetoothSocket> made = new CopyOnWriteArrayList<>();

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            made.add(socket);
            return socket;
        }
    }

    @Test
    public void testPrintReachesTheBluetoothPrinter() throws Exception {
        TestApp.fresh();
        RfcommSockets.made.clear();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:12:F3:00:00:09");
        shadowOf(device).setName("Receipt printer");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1664))); // imaging, printer

        PrinterSummaryInfo screen = Robolectric.setupActivity(PrinterSummaryInfo.class);
        ((View) labelled(screen, R.string.dialog_connection_type_bluetooth).getParent()).performClick();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup found = (ViewGroup) screen.findViewById(R.id.bt_connection_panel);
        found.getChildAt(found.getChildCount() - 1).performClick();
        // the printer is connected and stored in the background
        TestApp.await(() -> app.getSharedPreferences("printer", 0).getString("printerdevice", null) != null);
        // the screen shows a stored printer, and its test print, when it is opened again
        labelled(Robolectric.setupActivity(PrinterSummaryInfo.class), R.string.label_test_print).performClick();

        // the first socket only checked the printer could be reached; the test print opens another
        TestApp.await(() -> RfcommSockets.made.size() == 2);
        String printed = new String(shadowOf(RfcommSockets.made.get(1)).getOutputStreamSink().readAllBytes(),
                StandardCharsets.ISO_8859_1);
        assertTrue(printed, printed.contains("\u001b@\u001bt\u0010"));
        assertTrue(printed, printed.contains(String.format("Device name%31s", "Receipt printer")));
    }

    /** The button with this label, or else the first view showing it. */
    private static View labelled(PrinterSummaryInfo screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.stream().filter(View::isClickable).findFirst().orElse(found.get(0));
    }
}
