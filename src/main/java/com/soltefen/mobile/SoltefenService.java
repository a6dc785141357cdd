package com.soltefen.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.ServiceStarter;
import com.soltefen.mobile.session.WorkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service that sends the SDK's work requests (events to upload) to the server. Each start intent is one
 * request, handled in order on a worker thread by a {@link WorkHandler}. Declared in the app's manifest.
 */
public class SoltefenService extends Service {

    public static final Logger LOG = LogFactory.getLogger(SoltefenService.class);
    public static final String CHANNEL_ID = "soltefen_service";

    public ExecutorService executor;
    public WorkHandler workHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        workHandler = new WorkHandler(this);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                workHandler.initialize();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(ServiceStarter.NOTIFICATION_ID_KEY)) {
            startInForeground(intent.getIntExtra(ServiceStarter.NOTIFICATION_ID_KEY, 0));
        }
        final Map<String, Object> request = toMap(intent.getExtras());
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    workHandler.handleWork(request);
                } catch (Exception e) {
                    LOG.log('e', "Failed handling work request", e);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    public static Map<String, Object> toMap(Bundle extras) {
        Map<String, Object> map = new HashMap<>();
        if (extras != null) {
            extras.setClassLoader(SoltefenService.class.getClassLoader());
            for (String key : extras.keySet()) {
                map.put(key, extras.get(key));
            }
        }
        return map;
    }

    public final void startInForeground(int notificationId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Session upload", NotificationManager.IMPORTANCE_MIN));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .build();
        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
