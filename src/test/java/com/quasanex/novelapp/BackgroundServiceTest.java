/*
 * Drives the background service channel through DartSide and checks the started service under
 * Robolectric. It checks the foreground notification's id, channel, texts and tap target, a second
 * start that starts nothing, the running state before and after stop, and stopForeground on
 * destroy. Defaults and unknown methods are covered too.
 */
package com.quasanex.novelapp;

import static com.quasanex.novelapp.MainActivity.BACKGROUND_SERVICE_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final DartSide dart = new DartSide();

    /**
     * Takes the service intent the activity started, checks its target and starts a service from
     * it, so onStartCommand runs startForeground with the notification the manager set beforehand.
     */
    private ServiceController<BackgroundService> startedService() {
        Intent intent = shadowOf(dart.activity).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startsInTheForegroundOnceAndStops() {
        assertEquals(true, dart.call(BACKGROUND_SERVICE_CHANNEL, "startBackgroundService", "title", "写第三章"));
        ServiceController<BackgroundService> service = startedService();
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(BackgroundServiceManager.NOTIFICATION_ID, shadow.getLastForegroundNotificationId());
        assertEquals(BackgroundServiceManager.CHANNEL_ID, notification.getChannelId());
        assertEquals("写第三章", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击返回应用", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second start while the service runs answers true yet starts no further service.
        assertEquals(true, dart.call(BACKGROUND_SERVICE_CHANNEL, "startBackgroundService", "title", "again"));
        assertNull(shadowOf(dart.activity).getNextStartedService());
        assertEquals(true, dart.call(BACKGROUND_SERVICE_CHANNEL, "isServiceRunning"));

        // Stopping answers true, stops the service and makes isServiceRunning answer false.
        assertEquals(true, dart.call(BACKGROUND_SERVICE_CHANNEL, "stopBackgroundService"));
        assertEquals(BackgroundService.class.getName(),
            shadowOf(dart.activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, dart.call(BACKGROUND_SERVICE_CHANNEL, "isServiceRunning"));
        // Destroying the service runs its onDestroy, which leaves the foreground.
        service.destroy();
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void showsTheDefaultsAndRefusesUnknownMethods() {
        // With no title argument the notification falls back to the default title; the text is the
        // same in both cases.
        assertEquals(true, dart.call(BACKGROUND_SERVICE_CHANNEL, "startBackgroundService"));
        Notification notification = shadowOf(startedService().get()).getLastForegroundNotification();
        assertEquals("岱宗写作正在运行", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击返回应用", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(BACKGROUND_SERVICE_CHANNEL, "restartBackgroundService"));
    }
}
