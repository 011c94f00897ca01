/*
 * Registers a fresh app and sets a stored terminal as the library default. It then swaps the
 * static `lib` field of `LibraryReal` for a `java.lang.reflect.Proxy`. The proxy captures the
 * request passed to `initiateTransaction` and forwards every other call to the real library. The
 * test taps the gratuity preference in `PaymentSettings`, then starts `Payment` with an amount and
 * description and waits for the proxy to catch a request. The field must be swapped before
 * `Payment` is built, or the request would reach the real library and never be captured.
 */
package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.TestApp;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceInfo;
import com.adyen.library.TransactionRequest;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.TenderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

/** An option set in PaymentSettings reaches the transaction request of the next payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSettingsTest {

    @Test
    public void gratuityOptionReachesTheNextTransactionRequest() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        DeviceInfo terminal = new DeviceInfo();
        terminal.setDeviceId("127.0.0.1");
        terminal.setFriendlyName("127.0.0.1");
        terminal.setConnectionType((short) 1);
        KnownDevicesDAO.getInstance().storeDevice(terminal, "stand-in");
        lib.setDefaultDeviceInfo(terminal);

        // The request is taken where the payment screen hands it to the library, before it is sent.
        AtomicReference<TransactionRequest> sent = new AtomicReference<>();
        Object observed = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AdyenLibraryInterface.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("initiateTransaction")) {
                        sent.set((TransactionRequest) args[0]);
                        // Returning null means no transaction is started, so no terminal has to
                        // answer. The captured request is the only thing checked.
                        return null;
                    }
                    // Forwarding keeps the registration and default device set above visible
                    // through the proxy.
                    return method.invoke(lib, args);
                });
        Field field = LibraryReal.class.getDeclaredField("lib");
        field.setAccessible(true);
        // The null receiver is needed because the field is static. From here on, whatever reads
        // the field gets the proxy.
        field.set(null, observed);

        PaymentSettings settings = Robolectric.setupActivity(PaymentSettings.class);
        click(settings, settings.findPreference("gratuity"));
        // Nothing runs between the click and the payment, so the click alone must have stored the
        // gratuity option.
        settings.finish();

        Intent pay = new Intent(RuntimeEnvironment.getApplication(), Payment.class)
                .putExtra("amount", "12.50").putExtra("description", "coffee");
        Robolectric.buildActivity(Payment.class, pay).setup();
        // The assertion below would throw `NullPointerException` if no request had arrived, so the
        // wait comes first.
        TestApp.await(() -> sent.get() != null);
        assertTrue(sent.get().getTenderOptions().contains(TenderOptions.AskGratuity));
    }

    /** A tap on the preference's row in the settings list. */
    private static void click(PaymentSettings settings, Preference preference) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching is by identity with this exact `Preference` object. The row's view,
            // position and id are passed on, as a tap on the row would pass them. If no row holds
            // the preference, the test fails with its key.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }
}
