// Stand-in for Flutter's FlutterActivity (no Flutter artifact is served): a plain Activity that
// shows no Flutter view; it creates an engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine, through which a caller that plays the Dart side reaches the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
