/*
 * Client-side callbacks for connections opened from scan results. A connection attaches its gatt
 * to the tracked device with the same address and starts the discovery loop. Discovery finds the
 * shared service and characteristic and posts the key write, and a finished write closes the
 * connection, drops the device from the store and restarts scanning. Every connection state other
 * than disconnected is handled as a connect.
 */
package com.dornevik.crosstracerapp

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

internal class GattCallback(internal val manager: BleTraceManager) : BluetoothGattCallback() {
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        manager.log("write successful, disconnecting")

        gatt?.close()
        gatt?.disconnect()

        // check to see if this device is in tracked devices
        // if so, remove it, this device is known once the scan resumes
        var foundDevice: TrackedDevice? = null
        // Matched on each entry's connection address, since this callback only knows the gatt.
        for(dev in manager.store.devices) {
            if(dev.gatt?.device?.address == gatt?.device?.address) {
                foundDevice = dev
                break
            }
        }
        if(foundDevice != null) {
            // Removal also ends the device's discover loop at its next 5-second check.
            manager.store.devices.remove(foundDevice)
        }
        // begin another scan for advertising devices; startScan's 5-minute loop is already running
        Handler(Looper.getMainLooper()).post(manager.ScanRunnable())
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        manager.log("connection state changed to state: $newState Status: $status")
        if(newState != BluetoothProfile.STATE_DISCONNECTED) {
            // when we connect, a gatt instance is passed to us.
            // we find the device in the list of devices we are tracking by its address and
            // attach this gatt instance to it, so we can discover the services of that device.
            var trackedDevice: TrackedDevice? = null
            for(dev in manager.store.devices) {
                if(dev.device?.address == gatt?.device?.address) {
                    trackedDevice = dev
                    break
                }
            }
            // Attaching the gatt is what lets DiscoverServicesRunnable and the address checks in
            // both write callbacks reach this device.
            if(trackedDevice != null) {
                trackedDevice.gatt = gatt

                gatt?.requestMtu(67)
                manager.discover(trackedDevice)
                return
            }

            // no tracked device matches this address, so discover the services of this connection on its own
            var newDevice = TrackedDevice()
            newDevice.gatt = gatt
            gatt?.requestMtu(67)
            manager.discover(newDevice)
            return
        } else {
            // A disconnect only releases the gatt; the tracked entry stays in the store.
            gatt?.close()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        gatt?.services?.let { services ->
            for (serv in services) {
                manager.log("discovered services, looking for ${manager.serviceUuid}")
                // UUID.toString gives lowercase text, which matches the lowercase constants.
                if (serv.uuid.toString() == manager.serviceUuid) {
                    manager.log("found correct service, searching for characteristics")
                    val characteristics = serv.characteristics
                    for (chara in characteristics) {
                        manager.log("discovered characteristics")
                        if (chara.uuid.toString() == manager.characteristicUuid) {
                            manager.log("found characteristic, requesting key from flutter")
                            // Every matching characteristic gets its own posted write.
                            Handler(Looper.getMainLooper()).post(CharacteristicWriteRunnable(chara, this, gatt))
                        }
                    }
                }
            }
        }
    }
}
