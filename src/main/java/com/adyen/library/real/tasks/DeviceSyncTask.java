/*
 * Performs a one-off sync of the library's default terminal on a background thread after a
 * 5-second wait. The device comes from LibraryReal's default device info. When there is no default
 * device, or it is not yet registered, the sync is skipped and only a log entry is written.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

/**
 * Helper task to perform a device sync in the background.
 */
public class DeviceSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + DeviceSyncTask.class.getSimpleName();

	private Context context;

    public DeviceSyncTask(Context context) {
        super();
        this.context = context;
    }


    @Override
	protected Void doInBackground(Void... params) {
		LogDiagnose.d(tag, "Device sync task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

		// delay sync
		try {
			// An interrupt only cuts the wait short and is logged; the sync still runs afterwards.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			LogDiagnose.e(tag, "", e, true);
		}

		try {
			DeviceInfo deviceInfo = LibraryReal.getLib().getDefaultDeviceInfo();
			// The sync response is not inspected, so a failed sync leaves no trace in this task.
			RunSyncDevice.run(deviceInfo, context);
		} catch (NoDefaultDeviceException e) {
			Log.i(tag, "No Default Device Found");
		} catch (NotYetRegisteredException e) {
			LogDiagnose.e(tag, "", e, true);
		}

		return null;
	}

    protected void onPostExecute(Void result) {
		LogDiagnose.d(tag, "Device sync task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
        super.onPostExecute(result);
    }
}
