// Stand-in for Flutter's BinaryMessenger (no Flutter artifact is served): it carries method calls
// themselves between the app's channels and the Dart side, with no bytes and no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets what answers the Dart side's calls to the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the app to the Dart side of the channel. */
    void send(String channel, MethodCall call);
}
