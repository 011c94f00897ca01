/*
 * Dismisses a status-bar notification when the service receives an intent carrying its id. The
 * notification id arrives as an int extra under NOTIFICATION_ID, and any exception is passed to
 * LogDiagnose instead of escaping the service.
 */
package com.adyen.adyenpos.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adyen.library.util.LogDiagnose;

public class CleanNotificationService extends IntentService {
    private final static String tag = "adyen-lib-" + CleanNotificationService.class.getSimpleName();

    public static final String NOTIFICATION_ID = "notificationId";

    public CleanNotificationService() {
        super("CleanNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // -1 is the default for a missing extra, so an intent without an id is logged and then
            // ignored, and no notification is cancelled.
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
            Log.d(tag, String.format("Cleaning notification: %s", notificationId));
            if (notificationId != -1) {
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (null != mNotificationManager) {
                    mNotificationManager.cancel(notificationId);
                }
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }
    }
}
