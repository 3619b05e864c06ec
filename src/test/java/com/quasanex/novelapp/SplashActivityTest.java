/*
 * Checks the splash under Robolectric's paused main looper. It checks the splash texts, the order
 * of its status messages and the full progress bar. It also checks that the splash opens
 * MainActivity exactly once with clear-top and single-top flags and then finishes, even when its
 * layout fails.
 */
package com.quasanex.novelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The layout id is a static field that the second test overwrites, so it is saved here and
     * restored after each test, and later tests see the real layout.
     */
    private final int layout = AppResources.LayoutRes.activity_splash;

    @After
    public void restoreLayout() {
        AppResources.LayoutRes.activity_splash = layout;
    }

    @Test
    public void showsTheSplashThenOpensMainActivityOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("岱宗写作", splash.titleView.getText().toString());
        assertEquals("落笔成章，灵感不断", splash.sloganView.getText().toString());

        List<String> shown = new ArrayList<>();
        // Runs 5 s of clock in 50 ms steps and keeps each status that is non-empty and differs
        // from the last one kept, so repeats collapse.
        for (int ms = 0; ms < 5000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String status = splash.statusView.getText().toString();
            if (!status.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(status))) {
                shown.add(status);
            }
        }
        assertEquals(List.of(splash.statusMessages), shown);
        assertEquals(100, splash.progressBar.getProgress());
        assertOpenedMainOnce(splash);
    }

    @Test
    public void aLayoutThatFailsStillOpensMainActivityOnce() {
        // Layout id 0 names no layout, so this layout fails; the splash must still go on to
        // MainActivity.
        AppResources.LayoutRes.activity_splash = 0;
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertOpenedMainOnce(controller.get());
    }

    private static void assertOpenedMainOnce(SplashActivity splash) {
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        // Nothing else was started after the first MainActivity intent.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
