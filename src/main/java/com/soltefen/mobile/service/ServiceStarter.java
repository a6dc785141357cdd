package com.soltefen.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * Starts a work service. When the app may not start background services (Android 8+ in the background), the
 * service is started in the foreground, and told by {@link #NOTIFICATION_ID_KEY} which notification id to show.
 */
public class ServiceStarter {

    public static final Logger LOG = LogFactory.getLogger(ServiceStarter.class);
    public static final String NOTIFICATION_ID_KEY = "notificationId";

    public static void start(Context context, Class<? extends Service> serviceClass, int notificationId, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw e;
            }
            LOG.log('d', "Starting %s in the foreground", serviceClass.getSimpleName());
            intent.putExtra(NOTIFICATION_ID_KEY, notificationId);
            context.startForegroundService(intent);
        }
    }
}
