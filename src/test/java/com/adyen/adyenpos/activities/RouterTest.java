package com.adyen.adyenpos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.adyen.adyenpos.TestApp;
import com.adyen.library.AdyenLibraryInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Terminal;

/** A payment link opens Payment with its amount and currency; the result goes to the link's callback URL with the tender's reference. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Test
    public void linkWithAmountAndCurrencyPaysAndCallsBack() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.addTerminal(lib);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("adyen://payment?amount=7.50&currency=eur&description=tea&callback=https://shop.example/done"));
        Router router = Robolectric.buildActivity(Router.class, link).setup().get();
        Intent pay = shadowOf(router).getNextStartedActivity();
        assertEquals(Payment.class.getName(), pay.getComponent().getClassName());
        // The link's "eur" arrives upper-cased.
        assertEquals("EUR", pay.getStringExtra("currency"));

        Payment payment = Robolectric.buildActivity(Payment.class, pay).setup().get();
        // "7.50" becomes 750, the amount in cents.
        assertEquals(750, payment.getAmount());
        TestApp.await(payment::isFinishing);
        List<Terminal.TenderView> tenders = TestApp.terminal().tenders();
        // The last tender is the one this payment created.
        Terminal.TenderView tender = tenders.get(tenders.size() - 1);
        assertEquals("EUR", tender.currency());
        assertEquals(750, tender.value());
        Intent next = shadowOf(payment).getNextStartedActivity();
        // `Payment` may start other screens first, so intents are skipped until the view intent
        // that carries the callback.
        while (!Intent.ACTION_VIEW.equals(next.getAction())) {
            next = shadowOf(payment).getNextStartedActivity();
        }
        String callback = next.getDataString();
        assertTrue(callback, callback.startsWith("https://shop.example/done?result=APPROVED"));
        assertTrue(callback, callback.contains("amountValue=750") && callback.contains("amountCurrency=EUR"));
        // The "&" on both sides make the reference a whole parameter in the middle of the query,
        // not a prefix of another value.
        assertTrue(callback, callback.contains("&tenderReference=" + tender.tenderReference() + "&"));
    }

    /** The link's description reaches Payment as the link's query decodes it, percent sign included. */
    @Test
    public void linkDescriptionIsDecodedOnce() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("adyen://payment?amount=5.00&currency=eur&description=50%25%20off"));
        Router router = Robolectric.buildActivity(Router.class, link).setup().get();
        // "%25" decodes to "%" and "%20" to a space, giving "50% off" after a single decode.
        assertEquals("50% off", shadowOf(router).getNextStartedActivity().getStringExtra("description"));
    }
}
