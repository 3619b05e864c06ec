package com.quasanex.novelapp;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app running in the foreground while BackgroundServiceManager has it started, showing
 * the notification that the manager built.
 */
public class BackgroundService extends Service {

    /** Set by BackgroundServiceManager before it starts the service. */
    public static Notification notification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(BackgroundServiceManager.NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
