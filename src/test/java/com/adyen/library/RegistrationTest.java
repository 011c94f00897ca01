package com.adyen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adyen.adyenpos.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: registering the app with the payment backend (stand-in), and unregistering it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registerStoresTokenAndCurrencies() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        assertEquals(RegistrationCompleteListener.CompletedStatus.OK, TestApp.register(lib, TestApp.PASSWORD));
        assertTrue(lib.isAppRegistered());
        assertTrue(lib.getCurrencies().contains("EUR"));
    }
}
