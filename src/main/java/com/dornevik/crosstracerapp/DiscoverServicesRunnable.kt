package com.dornevik.crosstracerapp

internal class DiscoverServicesRunnable(device: TrackedDevice) : Runnable {
    private val device: TrackedDevice

    init {
        this.device = device
    }

    override fun run() {
        device.gatt?.discoverServices()
    }
}
