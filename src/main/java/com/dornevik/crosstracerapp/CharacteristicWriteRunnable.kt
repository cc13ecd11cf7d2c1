/*
 * Writes this device's key to a peer's characteristic: it asks the activity for the current key,
 * stores it as myKey, sets it as the value and sends the write, which completes in
 * GattCallback.onCharacteristicWrite.
 */
package com.dornevik.crosstracerapp

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

internal class CharacteristicWriteRunnable(private val characteristic: BluetoothGattCharacteristic, private val gattCallback: GattCallback, private val gatt: BluetoothGatt) : Runnable {
    override fun run() {
        gattCallback.manager.mainActivity.fetchRotatingKey { result ->
            if (result.count() > 0) {
                gattCallback.manager.log("got key from flutter, key is $result")
                gattCallback.manager.myKey = result
                characteristic.setValue(gattCallback.manager.myKey) // we write a string to the characteristic we've found
                gattCallback.manager.log("writing characteristic")
                gatt.writeCharacteristic(characteristic)
            }
        }
    }
}
