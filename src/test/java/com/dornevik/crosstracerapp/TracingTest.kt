/*
 * Checks the tracing exchange under Robolectric, with BleTraceManager's shared instance and
 * NearbyPeer. Only peers that advertise the app's service are connected. Once connected, a peer is
 * written the key that the Dart side answers, and then its gatt is closed and dropped from the
 * store. Keys written by peers are kept once, with a UTC minute timestamp, saved to the default
 * preferences and loaded again. A five-minute loop restarts the scan and swaps in new entries for
 * tracked peers.
 */
package com.dornevik.crosstracerapp

import android.os.Looper
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TracingTest {
    private val manager = BleTraceManager.getInstance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Bluetooth is turned on before launch so startup does not stop to ask for it, and idling lets
     * setMainID's work reach the scan.
     */
    private fun startTracing(key: String): DartSide {
        shadowOf(NearbyPeer.adapter()).setEnabled(true)
        val dart = DartSide(DartSide.launch())
        dart.call("setMainID", key)
        idle()
        return dart
    }

    @Test
    fun aScannedPeerIsConnectedAndGivenTheKeyThatTheDartSideAnswers() {
        val peer = NearbyPeer("00:11:22:33:44:01")
        // Advertises a random service, so its gatt staying null shows the scan passed over it.
        val stranger = NearbyPeer("00:11:22:33:44:02", UUID.randomUUID())
        startTracing("my-key").answerRotatingKey { it.success("dart-key") }
        assertNull(stranger.gatt)

        fun scans() = manager.logMessages.count { it.startsWith("starting scanning") }
        val scansBefore = scans()
        // Taken before acceptConnection, because after the key is written the app closes this gatt
        // and the store forgets it.
        val gatt = peer.gatt
        peer.acceptConnection()
        idle()
        assertEquals("dart-key", String(peer.received()!!))
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(manager.store.devices.none { it.gatt == gatt })
        // One more scan start after the exchange shows the scan was restarted.
        assertEquals(scansBefore + 1, scans())

        // once the key is written, no more discovery on that connection, and the 5-minute loop stays one
        fun discoveries() = manager.logMessages.count { it.startsWith("discovered services") }
        val discoveriesBefore = discoveries()
        // Advances the looper clock by five minutes, which runs the periodic restart once, so
        // scans goes from before+1 to before+2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(discoveriesBefore, discoveries())
        assertEquals(scansBefore + 2, scans())
    }

    @Test
    fun nothingIsWrittenForAnEmptyKey() {
        val peer = NearbyPeer("00:11:22:33:44:03")
        startTracing("my-key").answerRotatingKey { it.success(null) }
        peer.acceptConnection()
        idle()
        assertNull(peer.received())
    }

    @Test
    fun everyFiveMinutesTheScanRestartsAndTrackedPeersAreForgotten() {
        val peer = NearbyPeer("00:11:22:33:44:06")
        startTracing("my-key")
        // single fails unless exactly one tracked entry points at this peer.
        val tracked = manager.store.devices.single { it.device == peer.device }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // The old entry object is gone, while the restarted scan adds a new one for the same
        // device.
        assertFalse(manager.store.devices.contains(tracked))
        assertTrue(manager.store.devices.any { it.device == peer.device })
    }

    @Test
    fun aPeersKeyIsKeptOnceWithItsUtcTimestampAndItsConnectionIsDropped() {
        // Kathmandu is UTC+5:45, so a timestamp taken in local time could not match the UTC minute
        // expected below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"))
        val peer = NearbyPeer("00:11:22:33:44:04")
        val dart = startTracing("my-key")
        val gatt = peer.gatt
        peer.acceptConnection()

        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The minute is read before and after the write, so a write that straddles a minute
        // boundary still matches one of them.
        val before = utc.format(Date())
        assertTrue(peer.writeKey("peer-key"))
        val after = utc.format(Date())
        // A second write of the same key must add a log line but no second entry.
        peer.writeKey("peer-key")
        val ids = dart.call("getIDs") as List<*>
        assertEquals(1, ids.size)
        val id = ids[0] as Map<*, *>
        assertEquals("peer-key", id["rotatingKey"])
        assertTrue(id["timeStamp"] == before || id["timeStamp"] == after)
        assertTrue((dart.call("getLogs") as List<*>).any { (it as String).startsWith("attempted to save peer-key, but it already exists") })
        assertTrue(shadowOf(gatt).isClosed)
        assertFalse(manager.store.devices.any { it.gatt == gatt })
    }

    @Test
    fun keysReceivedAreLoadedAgainInTheNextRun() {
        val dart = startTracing("my-key")
        NearbyPeer("00:11:22:33:44:05").writeKey("saved-key")
        // Copied so that clearing rotatingKeys below cannot change the list that is compared.
        val firstRun = ArrayList(dart.call("getIDs") as List<*>)
        assertEquals(1, firstRun.size)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The kept keys are saved as one string under "key" in the default preferences.
        assertTrue(prefs.getString("key", "")!!.contains("saved-key"))
        manager.rotatingKeys.clear() // the process ends
        // A new launch and setMainID load the saved keys back, so getIDs equals the first run's
        // list.
        assertEquals(firstRun, startTracing("my-key").call("getIDs"))
    }
}
