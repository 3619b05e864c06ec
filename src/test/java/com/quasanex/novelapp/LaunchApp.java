/*
 * Walks through a launch by hand and prints what it sees. It prints the launcher activity from the
 * package manager, the splash title and slogan, and each change of status with the progress bar.
 * Last comes the activity the splash starts, which is then set up.
 */
package com.quasanex.novelapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as README says: Robolectric launches the launcher activity as Android
 * does, runs its clock through the splash and opens what it opens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launcher intent, as a home screen would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launching " + launcher.getComponent().getClassName());
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Title: " + splash.titleView.getText() + " / slogan: " + splash.sloganView.getText());

        String last = "";
        Intent next = null;
        // Advances the clock in 50 ms steps and prints each new status, until the splash starts an
        // activity or 5 s of uptime pass.
        while (next == null && SystemClock.uptimeMillis() - start < 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String status = splash.statusView.getText().toString();
            if (!status.equals(last)) {
                System.out.println((SystemClock.uptimeMillis() - start) + " ms: " + status + " (progress " + splash.progressBar.getProgress() + ")");
                last = status;
            }
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println((SystemClock.uptimeMillis() - start) + " ms: progress bar at " + splash.progressBar.getProgress() + ", splash finishing: " + splash.isFinishing());
        // Builds the started activity from the very intent the splash sent, flags included.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        System.out.println("Opened " + next.getComponent().getClassName() + ", which is up");
    }
}
