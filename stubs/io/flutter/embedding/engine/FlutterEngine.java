// Stand-in for Flutter's FlutterEngine (no Flutter artifact is served): it renders nothing and runs
// no Dart code; it only holds the DartExecutor that carries the method channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
