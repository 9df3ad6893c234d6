// Stand-in for Flutter's Android embedding, which no registry here serves: it holds one handler per
// channel name and hands each call to it, with no byte codec and no Dart side.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** The Dart side's part: what a Dart invokeMethod on [channel] does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // No handler gives notImplemented here; in Flutter, Dart gets MissingPluginException.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
