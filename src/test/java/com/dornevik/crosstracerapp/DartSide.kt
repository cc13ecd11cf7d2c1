/*
 * Opens the channel on the peer of the activity's messenger, so its calls reach MainActivity's
 * handler and the native side's calls reach the handler set here. Answers come back before
 * invokeMethod returns, so call can hand back the result at once.
 */
package com.dornevik.crosstracerapp

import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

// Plays the Dart side of MainActivity's method channel, for the tests and the README's example.
class DartSide(activity: MainActivity) {
    /**
     * The !! needs a created activity, since the engine is only made in onCreate.
     */
    private val channel = MethodChannel(activity.flutterEngine!!.dartExecutor.binaryMessenger.peer, "crosstracer/dataChannel")

    // the value given to success, or the name of the other answer
    fun call(method: String, arguments: Any? = null): Any? {
        // Returned unchanged if the handler never answers.
        var answer: Any? = "no answer"
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    // answers the native side's getRotatingKey
    fun answerRotatingKey(answer: (MethodChannel.Result) -> Unit) {
        // Any other native call gets notImplemented, and calling this again replaces the handler.
        channel.setMethodCallHandler { call, result -> if (call.method == "getRotatingKey") answer(result) else result.notImplemented() }
    }

    companion object {
        // the host's launch of the app
        fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}
