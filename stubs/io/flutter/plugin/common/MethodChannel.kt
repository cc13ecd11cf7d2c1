// Stand-in for Flutter's MethodChannel: a handler set on one end of the messenger answers the calls
// invoked on the same channel name from the other end; with none there, the answer is notImplemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /**
     * Answers on the caller's thread before returning, whereas Flutter delivers the reply later
     * through the engine.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        val handler = messenger.peer.handlers[name] ?: return callback.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), callback)
    }
}
