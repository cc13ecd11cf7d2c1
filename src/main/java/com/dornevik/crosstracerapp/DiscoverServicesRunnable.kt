/*
 * Starts service discovery on the device's connection and does nothing while its gatt is null.
 */
package com.dornevik.crosstracerapp

internal class DiscoverServicesRunnable(private val device: TrackedDevice) : Runnable {
    override fun run() {
        device.gatt?.discoverServices()
    }
}
