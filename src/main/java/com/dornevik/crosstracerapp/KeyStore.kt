/*
 * Keeps the scan's tracked peers in a plain public list, and adding appends without checking for
 * duplicates.
 */
package com.dornevik.crosstracerapp

// the peers being tracked by the scan, until their key exchange is done or the scan restarts
class KeyStore {
    val devices: ArrayList<TrackedDevice> = ArrayList()

    fun addDevice(device: TrackedDevice) {
        devices.add(device)
    }

    // nothing observes the store yet
    fun notifyDataSetChanged() {}
}
