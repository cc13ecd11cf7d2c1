/*
 * Runs one exchange end to end and prints the results. The peer exists before tracing starts, and
 * the Dart side answers getRotatingKey with myKey. The peer writes its key to the app's server and
 * then accepts the app's connection. Once the main looper drains, the test prints the IDs, the
 * logs and the bytes the peer received. It asserts nothing, so it fails only on an exception.
 */
package com.dornevik.crosstracerapp

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start: the host launches the app with Bluetooth on, this plays its Dart side and one
// nearby phone, and prints what the app answers. Keys from -DmyKey and -DpeerKey.
@RunWith(RobolectricTestRunner::class)
class TracingExample {
    @Test
    fun run() {
        val myKey = System.getProperty("myKey") ?: "my-key"
        val peerKey = System.getProperty("peerKey") ?: "peer-key"
        shadowOf(NearbyPeer.adapter()).setEnabled(true)
        val peer = NearbyPeer("00:11:22:33:44:55")
        val dart = DartSide(DartSide.launch())
        dart.answerRotatingKey { it.success(myKey) }
        dart.call("setMainID", myKey)
        shadowOf(Looper.getMainLooper()).idle()
        println("\nisBluetoothOn: " + dart.call("isBluetoothOn"))

        peer.writeKey(peerKey)
        peer.acceptConnection()
        shadowOf(Looper.getMainLooper()).idle()
        println("getIDs: " + dart.call("getIDs"))
        println("getLogs:")
        (dart.call("getLogs") as List<*>).forEach { println("  $it") }
        println("the peer received: " + peer.received()?.let { String(it) })
    }
}
