/*
 * Builds the Flutter activity and, after the superclass has configured the engine, constructs a
 * NotificationBridge over the engine's messenger and this activity, so Dart calls reach native
 * code.
 */
package cn.com.sellator.ctrlhealthapp

import cn.com.sellator.ctrlhealthapp.notification.NotificationBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The bridge registers itself on "flutter.io/UTILS" when it is constructed.
        NotificationBridge(flutterEngine.dartExecutor.binaryMessenger, this)
    }
}
