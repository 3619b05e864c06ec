package com.quasanex.novelapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side of MainActivity's channels, with Robolectric playing Android. */
final class DartSide {
    static final String NOT_IMPLEMENTED = "not implemented";
    static final String NULL = "null";

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /** The onUpdateStatus maps that the app sent, in order. */
    final List<Map<String, Object>> statuses = new ArrayList<>();
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    @SuppressWarnings("unchecked")
    DartSide() {
        dart.setDartReceiver(MainActivity.APP_UPDATE_CHANNEL, call -> {
            if (call.method.equals("onUpdateStatus")) statuses.add((Map<String, Object>) call.arguments);
        });
    }

    /** Calls a method with name and value pairs and waits for its answer: the value, NULL, NOT_IMPLEMENTED or the error code. */
    Object call(String channel, String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        AtomicReference<Object> answer = new AtomicReference<>();
        dart.callFromDart(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { answer.set(result == null ? NULL : result); }
            @Override public void error(String code, String message, Object details) { answer.set(code); }
            @Override public void notImplemented() { answer.set(NOT_IMPLEMENTED); }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Runs the main looper, where the app's background work reports, until done holds or 10 s pass. */
    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
