package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.adyen.adyenpos.TestApp;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.ui.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.Terminal;

/** The web shop's JavaScript object "Adyen" answers from the terminal's transaction store. */
@RunWith(RobolectricTestRunner.class)
public class LastTransactionsJavascriptInterfaceTest {

    @Test
    public void webShopReadsTheTerminalsLastTransactions() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.addTerminal(lib);
        // The amount comes in as an intent extra, so the payment starts without any key presses.
        Payment payment = Robolectric.buildActivity(Payment.class, new Intent(RuntimeEnvironment.getApplication(), Payment.class)
                .putExtra("amount", "3.20")).setup().get();
        TestApp.await(() -> !TestApp.terminal().tenders().isEmpty()
                && "APPROVED".equals(TestApp.terminal().tenders().get(TestApp.terminal().tenders().size() - 1).state()));
        List<Terminal.TenderView> tenders = TestApp.terminal().tenders();
        Terminal.TenderView tender = tenders.get(tenders.size() - 1);

        WebShopActivity shop = Robolectric.buildActivity(WebShopActivity.class, new Intent(payment, WebShopActivity.class)
                .putExtra("webShopUrl", "https://shop.example/")).setup().get();
        // Robolectric's WebView shadow hands back the object added under "Adyen", so its methods
        // can be called without running any JavaScript.
        LastTransactionsJavascriptInterface adyen = (LastTransactionsJavascriptInterface)
                shadowOf((WebView) shop.findViewById(R.id.webShopWebView)).getJavascriptInterface("Adyen");
        // Element 0 of the returned JSON array must be the tender just approved.
        JSONObject newest = new JSONArray(adyen.getLastTransactions()).getJSONObject(0);
        assertEquals(tender.tenderReference(), newest.getString("tenderReference"));
        JSONObject details = new JSONObject(adyen.getTransactionDetails(tender.tenderReference()));
        // The details are nested under "transaction", and their pspReference must match what the
        // terminal reported.
        assertEquals(tender.pspReference(), details.getJSONObject("transaction").getString("pspReference"));
    }
}
