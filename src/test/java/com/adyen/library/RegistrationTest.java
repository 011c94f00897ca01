/*
 * Drives the registration screens the way a user would, then checks the library's state. One test
 * follows the launch intent through Router to RegisterApp and on to Payment and Terminals. One
 * test types a wrong password, and one unregisters from Settings. open asserts that an intent
 * targets the expected activity before building it. register fills the three fields and clicks the
 * button. Results that arrive later are awaited with TestApp.await on a visible condition before
 * they are read.
 */
package com.adyen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.activities.RegisterApp;
import com.adyen.adyenpos.activities.Router;
import com.adyen.adyenpos.activities.Settings;
import com.adyen.adyenpos.activities.Terminals;
import com.adyen.adyenpos.fragments.PaymentInput;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Registering the app with the payment backend (stand-in) from its screens, and unregistering it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * This application supplies the package manager, string resources and Preferences that the
     * tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launcher -> Router -> RegisterApp; the user registers; Payment opens and, the first time, Terminals. */
    @Test
    public void registerFromTheLauncherOpensPayment() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        // The launch intent of the app's own package is the one the system would use for the
        // launcher icon; setup() runs the activity up to resumed.
        Router router = Robolectric.buildActivity(Router.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // open fails here if Router started anything other than RegisterApp.
        RegisterApp screen = open(shadowOf(router).getNextStartedActivity(), RegisterApp.class);
        register(screen, TestApp.PASSWORD);
        // Success is detected by RegisterApp finishing itself.
        TestApp.await(screen::isFinishing);

        assertTrue(lib.isAppRegistered());
        assertFalse(new Preferences(app).getToken().isEmpty());
        assertTrue(lib.getCurrencies().containsAll(List.of("EUR", "USD")));
        // getNextStartedActivity hands out started intents in order, so Payment is taken from the
        // finished RegisterApp and Terminals from Payment.
        Payment payment = open(shadowOf(screen).getNextStartedActivity(), Payment.class);
        assertTrue(payment.getSupportFragmentManager().findFragmentById(R.id.paymentcontainer) instanceof PaymentInput);
        open(shadowOf(payment).getNextStartedActivity(), Terminals.class);
    }

    @Test
    public void wrongPasswordShowsBadCredentialsAndStoresNothing() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        RegisterApp screen = Robolectric.buildActivity(RegisterApp.class).setup().get();
        TextView status = (TextView) screen.findViewById(R.id.register_app_status);
        register(screen, "wrong");
        // The wait accepts any status text; the exact message is compared only after it appears.
        TestApp.await(() -> status.getText().length() > 0);

        assertEquals(app.getString(com.adyen.library.R.string.error_bad_credentials), status.getText().toString());
        assertFalse(lib.isAppRegistered());
        assertTrue(lib.getCurrencies().isEmpty());
        // The screen stays open, so the user can correct the credentials and try again.
        assertFalse(screen.isFinishing());
    }

    /** Settings' "unregister" entry, confirmed in its dialog, clears the registration and opens RegisterApp. */
    @Test
    public void unregisterFromSettings() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        // Finds the adapter position of the unregister preference by identity and clicks it. The
        // loop does not stop after the first match.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == settings.findPreference("unregister")) {
                list.performItemClick(null, i, items.getItemId(i));
            }
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's positive button before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(lib.isAppRegistered());
        assertTrue(lib.getCurrencies().isEmpty());
        assertEquals(RegisterApp.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checking the component first gives a clear message when a different screen was started.
     */
    private static <T extends android.app.Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the credentials into RegisterApp and clicks its button, as a user would. */
    private static void register(RegisterApp screen, String password) {
        // TestApp.backend() is called for its effect before the fields are filled; its return
        // value is not kept.
        TestApp.backend();
        ((EditText) screen.findViewById(R.id.register_app_merchant_account)).setText(TestApp.MERCHANT);
        ((EditText) screen.findViewById(R.id.register_app_user_name)).setText(TestApp.USER);
        ((EditText) screen.findViewById(R.id.register_app_password)).setText(password);
        // performClick returns true only when a click listener is attached, so this also fails if
        // the button has none.
        assertTrue(screen.findViewById(R.id.register_app_button).performClick());
    }
}
