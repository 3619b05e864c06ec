// Stand-in for Flutter's DartExecutor (no Flutter artifact is served): no Dart code runs. A caller
// that plays the Dart side sends calls to the app's channels with callFromDart and receives what the
// app sends with invokeMethod through setDartReceiver.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartReceivers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        appHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        Consumer<MethodCall> receiver = dartReceivers.get(channel);
        if (receiver != null) {
            receiver.accept(call);
        }
    }

    /** The Dart side calls the app: a channel without a handler answers not implemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The Dart side listens to what the app sends on the channel. */
    public void setDartReceiver(String channel, Consumer<MethodCall> receiver) {
        dartReceivers.put(channel, receiver);
    }
}
