// Stand-in for Flutter's MethodChannel (no Flutter artifact is served): a named channel between the
// app and the Dart side, carried by a BinaryMessenger without an engine or a codec.
package io.flutter.plugin.common;

public class MethodChannel {

    /** How a handler answers one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** What answers the calls that the Dart side sends to a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call to the Dart side of this channel, expecting no answer. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }
}
