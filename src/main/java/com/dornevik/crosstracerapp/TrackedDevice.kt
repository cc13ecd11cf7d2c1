/*
 * A mutable record of a scanned peer: every field starts null and is filled in after construction.
 */
package com.dornevik.crosstracerapp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

// a peer found in a scan, with the gatt connection made to it once it connects
class TrackedDevice {
    var device: BluetoothDevice? = null
    var name: String? = null
    var gatt: BluetoothGatt? = null
}
