package com.adyen.library;

/**
 * Callback for adding a terminal and for reading its identity. onProgress reports each step as it
 * starts; onAddDeviceComplete is called once at the end with the outcome and, when the terminal
 * was identified, its details.
 */
public interface AddDeviceListener {

    /**
     * The step that has just started.
     */
    enum ProcessStatus {
        PREPARING, IDENTIFY, REGISTER, SYNCACTION, SYNCDEVICE, VERIFY
    }

    /**
     * OK, or the step that failed. ERROR covers failures that belong to no single step, such as a
     * SOAP fault.
     */
    enum CompletedStatus {
        OK, ERROR, ERROR_NONETWORK, ERROR_NOROUTE, ERROR_IDENTIFY, ERROR_CONFLICTING_SERVER_MODE,
        ERROR_REGISTER, ERROR_SYNCACTION, ERROR_SYNCDEVICE, ERROR_VERIFY
    }

    void onProgress(ProcessStatus processStatus, String message);

    /**
     * deviceData may be null when the terminal was never identified.
     */
    void onAddDeviceComplete(CompletedStatus completedStatus, String message, DeviceData deviceData);
}
