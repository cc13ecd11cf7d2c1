/*
 * Fakes a BLE peer for Robolectric. Construction queues a scan result that advertises one 128-bit
 * service UUID, and it arranges that the device's gatt connections offer the app's service. Tests
 * then take the app's first gatt to this device, play the link coming up and read what the app
 * wrote there. A write from the peer is played by reaching into BleTraceManager's private gatt
 * server. gatt, acceptConnection and received rely on the app having connected already.
 */
package com.dornevik.crosstracerapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// Plays a phone in range on Robolectric's Bluetooth shadows, for the tests and the README's example:
// it advertises a service (the app's unless told otherwise), and its gatt server has the app's
// writable characteristic. Made before tracing starts, so that the app's scan finds it.
class NearbyPeer(address: String, advertised: UUID = serviceUuid) {
    val device = adapter().getRemoteDevice(address)!!

    init {
        // Run when the app connects to the device, so the service discovery that follows on that
        // gatt finds the writable characteristic.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadowOf(gatt).addDiscoverableService(service)
        }
        // flags, then the complete list of 128-bit service UUIDs, little endian
        val uuid = ByteArray(16) { i -> ((if (i < 8) advertised.leastSignificantBits else advertised.mostSignificantBits) shr (8 * (i % 8))).toByte() }
        // Each structure opens with a length that counts its type and data: 2 covers type 0x01 and
        // its one flags byte, and 17 covers type 0x07 and the 16 UUID bytes.
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
        shadowOf(adapter().bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L))
    }

    // the app's first connection to this peer, once its scan has found it
    val gatt: BluetoothGatt? get() = shadowOf(device).bluetoothGatts.firstOrNull()

    /**
     * Plays the link coming up on the app's first gatt to this device.
     */
    fun acceptConnection() = shadowOf(gatt).notifyConnection(device.address)

    /**
     * The bytes the app last wrote on that gatt, or null if it wrote none.
     */
    fun received(): ByteArray? = shadowOf(gatt).latestWrittenBytes

    // writes the key to the app's characteristic, as the peer's own central role does; true once
    // the app has answered the write
    fun writeKey(key: String): Boolean {
        // The server is a private field read by reflection, so renaming mGattServer breaks this at
        // run time. The field must also already hold a server, because the cast fails on null.
        val server = BleTraceManager::class.java.getDeclaredField("mGattServer").apply { isAccessible = true }
            .get(BleTraceManager.getInstance()) as BluetoothGattServer
        val characteristic = server.getService(serviceUuid).getCharacteristic(characteristicUuid)
        val answered = shadowOf(server).responses.size
        // Request id 1, not a prepared write, response needed, offset 0, with the key as its UTF-8
        // bytes.
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, characteristic, false, true, 0, key.toByteArray())
        // A response added by this write shows that the app answered it.
        return shadowOf(server).responses.size > answered
    }

    companion object {
        /**
         * Parsed from the manager's UUID strings when the companion is first used.
         */
        val serviceUuid: UUID = UUID.fromString(BleTraceManager.getInstance().serviceUuid)
        val characteristicUuid: UUID = UUID.fromString(BleTraceManager.getInstance().characteristicUuid)

        /**
         * The application's adapter, whose enabled state the tests set through its shadow.
         */
        fun adapter(): BluetoothAdapter =
            (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
}
