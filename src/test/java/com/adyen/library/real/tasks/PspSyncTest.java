/*
 * Covers the backend sync from both of its starting points, the connectivity broadcast and
 * initiatePspSync. Each test seeds SyncActionDAO and the backend, then checks which side holds
 * what. One test covers batches, transactions, a queued terminal update and an offered config.
 * Another covers a batch the backend asks to have sent again. A third checks the query for the
 * oldest terminal version per model. The sync helper wraps initiatePspSync in a listener that
 * records the completion status and waits for it.
 */
package com.adyen.library.real.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.TestApp;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.PspSyncListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import stubs.Backend;

/** The backend sync, started by the connectivity receiver and by the library call. */
@RunWith(RobolectricTestRunner.class)
public class PspSyncTest {

    @Test
    public void connectivityStartsSyncOfBatchesUpdatesAndConfig() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        SyncActionDAO dao = SyncActionDAO.getInstance();
        // storeBatch takes terminal, batch id and data; storeTransaction takes terminal,
        // transaction id, batch id and data, as the backend check below confirms.
        dao.storeBatch("T-9001", "21", "batch 21 data");
        dao.storeTransaction("T-9001", "7", "22", "transaction 7 of batch 22");
        Backend backend = TestApp.backend();
        backend.queueTerminalUpdate("T-9001", "terminal update data");
        backend.offerConfig("e285p", "adyen-v1_20p3", "generic config data");

        // EXTRA_NO_CONNECTIVITY set to false reports that a connection is available.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The wait covers the upload (nothing stored locally) and the download (exactly one config
        // for that model and version).
        TestApp.await(() -> dao.retrieveAllBatches().isEmpty() && dao.retrieveAllTransactions().isEmpty()
                && dao.retrieveCountGenericConfigs("e285p", "adyen-v1_20p3") == 1);
        assertTrue(backend.batches().contains(new Backend.SyncData("T-9001", "21", null, "batch 21 data")));
        assertTrue(backend.transactions().stream().anyMatch(t -> t.terminalId().equals("T-9001")
                && t.batchId().equals("22") && t.transactionId().equals("7") && t.data().equals("transaction 7 of batch 22")));
        // The stored terminal update bytes are turned back into text with the platform default
        // charset.
        assertEquals("terminal update data", new String(dao.retrieveTerminalUpdateItem("T-9001").getSyncToTerminalData()));
    }

    @Test
    public void heldBatchIsDeletedAndRequestedBatchIsSentAgain() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        SyncActionDAO dao = SyncActionDAO.getInstance();
        dao.storeBatch("T-9002", "31", "batch 31");
        dao.storeBatch("T-9002", "32", "batch 32");
        // The first sync sends both batches and leaves none stored.
        assertEquals(PspSyncListener.CompletedStatus.COMPLETED, sync(lib));
        assertTrue(dao.retrieveAllBatches().isEmpty());

        dao.storeBatch("T-9002", "31", "batch 31 again");
        dao.storeBatch("T-9002", "32", "batch 32 again");
        // Batches 31 and 32 are stored again with new data, and only batch 32 is requested by the
        // backend.
        TestApp.backend().requestSubmit("T-9002", "32");
        assertEquals(PspSyncListener.CompletedStatus.COMPLETED, sync(lib));
        assertTrue(dao.retrieveAllBatches().isEmpty());
        // The backend still holds the first data for batch 31 and now also the new data for batch
        // 32.
        assertTrue(TestApp.backend().batches().contains(new Backend.SyncData("T-9002", "31", null, "batch 31")));
        assertTrue(TestApp.backend().batches().contains(new Backend.SyncData("T-9002", "32", null, "batch 32 again")));
    }

    /** The sync reports the oldest version of each brand model, PSP and integrator among the stored terminals. */
    @Test
    public void oldestTerminalVersionOfEachBrandModel() throws Exception {
        TestApp.fresh();
        SyncActionDAO dao = SyncActionDAO.getInstance();
        // T-1 and T-2 share the e285p model, and adyen-v1_30p1 is older than adyen-v1_31p0, so T-1
        // is kept. T-3 is alone for vx680, which gives [T-1, T-3].
        String[][] terminals = {{"T-1", "e285p", "adyen-v1_30p1"}, {"T-2", "e285p", "adyen-v1_31p0"}, {"T-3", "vx680", "adyen-v1_32p0"}};
        for (String[] terminal : terminals) {
            ApplicationVersionPaymentDevice version = new ApplicationVersionPaymentDevice(terminal[2]);
            version.setTerminalId(terminal[0]);
            version.setBrandModel(terminal[1]);
            dao.storeTerminalVersion(version);
        }
        assertEquals(List.of("T-1", "T-3"), dao.retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator().stream()
                .map(ApplicationVersionPaymentDevice::getTerminalId).collect(Collectors.toList()));
    }

    private static PspSyncListener.CompletedStatus sync(AdyenLibraryInterface lib) throws Exception {
        // An AtomicReference carries the status from the listener callback to the waiting test
        // thread.
        AtomicReference<PspSyncListener.CompletedStatus> done = new AtomicReference<>();
        lib.initiatePspSync(new PspSyncListener() {
            @Override
            public void onProgress(ProcessStatus process, String message) {
            }

            @Override
            public void onPspSyncComplete(CompletedStatus status, String message) {
                done.set(status);
            }

            @Override
            public void onCancelled() {
            }
        });
        // Only completion sets the value, so a cancelled sync is never reported here.
        TestApp.await(() -> done.get() != null);
        return done.get();
    }
}
