/*
 * Robolectric builds the application class named in the manifest before the test runs, so the test
 * only reads the state that startup left in the library.
 */
package com.adyen.adyenpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.adyen.adyenpos.generic.MyApplication;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application starts and registers the library under the app's label. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationRegistersTheLibraryUnderItsLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The expected name comes from the app's string resources rather than a literal, so the
        // check follows whatever label the resources give.
        assertEquals(app.getString(R.string.app_name), LibraryReal.getLib().getAppName());
    }
}
