// Stand-in for Flutter's Android embedding, which no registry here serves: the host of this app.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context and starts no Dart runtime, unlike Flutter's engine.
     */
    public FlutterEngine(Context context) {}

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
