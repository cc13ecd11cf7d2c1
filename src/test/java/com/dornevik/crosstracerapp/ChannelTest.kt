/*
 * Drives MainActivity's method channel through DartSide under Robolectric. A string passed to
 * setMainID becomes BleTraceManager's key and, once the main looper runs, starts one advertisement
 * and one scan, and the key is logged with a minute-precision timestamp ending in Z. The Bluetooth
 * query follows the adapter on every call, and an unhandled method answers notImplemented.
 * fetchRotatingKey hands its callback an empty string whenever the Dart end has no handler,
 * answers null or answers with an error.
 */
package com.dornevik.crosstracerapp

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val adapter = NearbyPeer.adapter()
    private val manager = BleTraceManager.getInstance()

    @Test
    fun setMainIDWithAStringStartsTracingAndTheQueriesAnswer() {
        shadowOf(adapter).setEnabled(true)
        val dart = DartSide(DartSide.launch())
        val keyBefore = manager.myKey
        // A non-string ID is answered with success(null), yet it leaves the key unchanged and
        // starts no advertising.
        assertNull(dart.call("setMainID", 42))
        assertEquals(keyBefore, manager.myKey)
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        assertNull(dart.call("setMainID", "my-key"))
        // The checks below run only after the main looper is drained, so work that setMainID left
        // queued there has happened.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("my-key", manager.myKey)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        val logs = dart.call("getLogs") as List<*>
        assertTrue(logs.any { Regex("My key is my-key Timestamp: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ").matches(it as String) })

        assertEquals(true, dart.call("isBluetoothOn"))
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, dart.call("isBluetoothOn"))
        // getKeys has no handler on the native side, so the channel answers notImplemented.
        assertEquals("notImplemented", dart.call("getKeys"))
    }

    @Test
    fun fetchRotatingKeyAlwaysAnswersAString() {
        val activity = DartSide.launch()
        val dart = DartSide(activity)
        // The key is read right after fetchRotatingKey returns, which works because this messenger
        // answers inside invokeMethod.
        fun fetched(): String? {
            var key: String? = null
            activity.fetchRotatingKey { key = it }
            return key
        }
        // No Dart handler is set yet, so the call gets notImplemented and the fallback gives the
        // empty string.
        assertEquals("", fetched())
        dart.answerRotatingKey { it.success("dart-key") }
        assertEquals("dart-key", fetched())
        dart.answerRotatingKey { it.success(null) }
        assertEquals("", fetched())
        dart.answerRotatingKey { it.error("failed", null, null) }
        assertEquals("", fetched())
    }
}
