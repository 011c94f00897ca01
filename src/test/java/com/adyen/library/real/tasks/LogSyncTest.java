/*
 * Checks two paths for stored logs. syncLogs sends transaction and diagnose events to the backend
 * and then removes them from LogDAO. The Settings export action produces a zip attached to the
 * intent carried in the started activity's EXTRA_INTENT. Log writes are awaited through LogDAO
 * before anything reads them, and diagnosed is the shared check for a diagnose event with exactly
 * the given text.
 */
package com.adyen.library.real.tasks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.activities.Settings;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.LogEvent;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.LogTransaction;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import stubs.Backend;

/** Logs written through LogDiagnose and LogTransaction, synced to the backend, and exported from Settings. */
@RunWith(RobolectricTestRunner.class)
public class LogSyncTest {

    private static final String tag = "adyen-test-LogSyncTest";

    @Test
    public void storedLogsAreSentAndThenRemoved() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        // The stored payment gives the transaction log a tender reference, and the backend later
        // reports its pspReference as the log's extra.
        TestApp.storePayment("tender-l1", "8815000000000021", 300, TenderStates.ERROR, ProcessingState.Processed);
        LogTransaction.i(tag, "card read failed for tender-l1", "tender-l1");
        LogDiagnose.w(tag, "terminal went away", DiagnoseSyncRequest.EventType.APP_EVENT, false);
        LogDAO logs = LogDAO.getInstance();
        // Both log writes are awaited before syncing, so the later emptiness check cannot pass
        // only because nothing had been written yet.
        TestApp.await(() -> !logs.retrieveLogEventsByTenderReference("tender-l1", LogEvent.LogType.TRANSACTION.name()).isEmpty()
                && diagnosed(logs, "terminal went away"));

        lib.syncLogs();
        TestApp.await(() -> logs.retrieveLogEventsByTenderReference("tender-l1", LogEvent.LogType.TRANSACTION.name()).isEmpty()
                && !diagnosed(logs, "terminal went away"));
        Backend backend = TestApp.backend();
        // Transaction logs reach the backend keyed by tender reference, with the pspReference as
        // the extra.
        assertTrue(backend.logs().stream().anyMatch(l -> l.kind().equals("log") && l.key().equals("tender-l1")
                && l.extra().equals("8815000000000021") && l.text().contains("card read failed for tender-l1")));
        // Diagnose events are keyed by the name of their event type.
        assertTrue(backend.logs().stream().anyMatch(l -> l.kind().equals("diagnose") && l.key().equals("APP_EVENT")
                && l.text().equals("terminal went away")));
    }

    @Test
    public void settingsExportsTheDiagnoseLogAsZipForEmail() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        // Export needs no registration, only a stored diagnose event.
        LogDiagnose.w(tag, "printer paper out", DiagnoseSyncRequest.EventType.APP_EVENT, false);
        TestApp.await(() -> diagnosed(LogDAO.getInstance(), "printer paper out"));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // An AsyncTask runs once: the second export from the same screen must take a task of its own.
        for (int export = 0; export < 2; export++) {
            settings.findPreference("exportLog").performClick(settings.getPreferenceScreen());
            // peek leaves the intent in place for the wait, and get below consumes it, so the
            // second pass waits for a new export.
            TestApp.await(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
            // The started intent wraps the mail intent in EXTRA_INTENT.
            Intent mail = shadowOf(settings).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            // The Uri's path is opened as a local file, and only its first zip entry is read.
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
                in.getNextEntry();
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("printer paper out"));
            }
        }
    }

    private static boolean diagnosed(LogDAO logs, String text) {
        return logs.retrieveLogEvents(LogEvent.LogType.DIAGNOSE.name()).stream().anyMatch(e -> text.equals(e.getData()));
    }
}
