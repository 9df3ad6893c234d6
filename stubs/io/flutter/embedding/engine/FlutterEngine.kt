// Stand-in for Flutter's Android embedding: an engine that only carries its DartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
