/*
 * Answers Flutter method-channel calls that start, stop or query a foreground service. The
 * constructor registers a low-importance notification channel on Android O and later.
 * startBackgroundService then builds the ongoing notification, stores it in a static field of
 * BackgroundService and starts that service. The running flag is the only state kept: it is set
 * after a successful start, cleared after a successful stop, and returned as is by
 * isServiceRunning. It therefore reflects calls made through this instance rather than asking the
 * system about the service.
 */
package com.quasanex.novelapp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BackgroundServiceManager {

    public static final String LOG_TAG = "BackgroundServiceManager";
    public static final String CHANNEL_ID = "com.quasanex.novelapp.background";
    public static final int NOTIFICATION_ID = 1;

    public final Activity activity;
    /**
     * Both start and stop return early on this flag, so a repeated start or stop is a no-op that
     * still reports true.
     */
    public boolean running = false;

    public BackgroundServiceManager(Activity activity) {
        this.activity = activity;
        ensureNotificationChannel();
    }

    /**
     * Notification channels exist only from API 26. A notification posted on CHANNEL_ID there
     * needs this channel, while older versions need nothing.
     */
    public final void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "岱宗写作后台服务",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("保持岱宗写作在后台运行");
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Dispatches by method name, and every branch replies on result once. Unknown names get
     * notImplemented, which the Dart side sees as a MissingPluginException.
     */
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startBackgroundService":
                // Either argument may be absent and come back null; startBackgroundService then
                // falls back to default text.
                startBackgroundService(call.argument("title"), call.argument("content"), result);
                break;
            case "stopBackgroundService":
                stopBackgroundService(result);
                break;
            case "isServiceRunning":
                result.success(running);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void startBackgroundService(String title, String content, MethodChannel.Result result) {
        if (running) {
            result.success(true);
            return;
        }

        try {
            // Notification builder: small icon, title, text, low priority, ongoing
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(AppResources.DrawableRes.launch_logo)
                .setContentTitle(title != null ? title : "岱宗写作正在运行")
                .setContentText(content != null ? content : "点击返回应用")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

            // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
            // PendingIntents when targeting API 31 and later.
            Intent notifyIntent = new Intent(activity, MainActivity.class);
            builder.setContentIntent(PendingIntent.getActivity(activity, 0, notifyIntent,
                PendingIntent.FLAG_IMMUTABLE));
            // Assigned before the start request below is issued, so the notification is in place
            // by the time the service is asked to start.
            BackgroundService.notification = builder.build();

            // From API 26 a background start must go through startForegroundService, after which
            // the service has to call startForeground promptly. Older versions use plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(new Intent(activity, BackgroundService.class));
            } else {
                activity.startService(new Intent(activity, BackgroundService.class));
            }

            running = true;
            result.success(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error starting background service", e);
            result.error("SERVICE_ERROR", "Failed to start background service", e.getMessage());
        }
    }

    public final void stopBackgroundService(MethodChannel.Result result) {
        if (!running) {
            result.success(true);
            return;
        }

        try {
            // running is cleared only if stopService returns without throwing; on an exception it
            // stays true.
            activity.stopService(new Intent(activity, BackgroundService.class));
            running = false;
            result.success(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error stopping background service", e);
            result.error("SERVICE_ERROR", "Failed to stop background service", e.getMessage());
        }
    }
}
