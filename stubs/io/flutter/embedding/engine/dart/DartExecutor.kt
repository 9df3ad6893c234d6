// Stand-in for Flutter's Android embedding: the engine's messenger, with no Dart code to run.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    /**
     * Returns the executor itself; Flutter's returns a separate wrapping messenger.
     */
    val binaryMessenger: BinaryMessenger
        get() = this
}
