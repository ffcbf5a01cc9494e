/*
 * Ties a LiveEngines, built on the engine's texture registry and messenger, to the engine's life:
 * it is attached when the engine is configured, and every player is disposed when the engine is
 * cleaned up.
 */
package com.zenreno.plus

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var engines: LiveEngines? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        engines = LiveEngines(this, flutterEngine.renderer, flutterEngine.dartExecutor.binaryMessenger)
            .also { it.attach() }
    }

    override fun cleanupFlutterEngine(flutterEngine: FlutterEngine) {
        engines?.disposeAll()
        super.cleanupFlutterEngine(flutterEngine)
    }
}
