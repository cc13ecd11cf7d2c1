/*
 * Runs the device as both a BLE peripheral and a central that swap keys with peers sharing the
 * same service UUID. start opens a GATT server with one writable characteristic, advertises that
 * service and begins scanning for it. Each scan hit is matched by address against the store's
 * tracked devices and connected through GattCallback, whose service discovery leads to writing
 * this device's key to the peer. Keys that peers write to our own server get a UTC timestamp and
 * are appended to rotatingKeys, which is saved as JSON in the default shared preferences. start
 * must run before anything that reads the lateinit fields; the main-looper handler drives the
 * 5-second discovery loops and the 5-minute scan restart.
 */
package com.dornevik.crosstracerapp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.preference.PreferenceManager
import androidx.core.os.HandlerCompat
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * A single instance lives in the companion and is returned by getInstance, so the callbacks and
 * runnables that reach the manager all share one store, one key list and one log.
 */
class BleTraceManager {
    companion object {
        private val instance = BleTraceManager()
        fun getInstance(): BleTraceManager {
            return instance
        }
    }

    /**
     * Set only by start, like the other lateinit fields here; reading one before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * CharacteristicWriteRunnable asks this activity for the key to write, so start must have run
     * before any peer's services are discovered.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var bluetoothManager: BluetoothManager
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var advertiser: BluetoothLeAdvertiser
    private lateinit var mSharedPreference: SharedPreferences
    /**
     * Used by the write callback to answer requests that ask for a response.
     */
    private lateinit var mGattServer: BluetoothGattServer

    /**
     * Holds only the most recent connectGatt result; each tracked device gets its own gatt in
     * GattCallback.onConnectionStateChange.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Main-looper handler for the discovery loops; each loop posts with its TrackedDevice as the
     * token so it can be cancelled per device.
     */
    private val handler = Handler(Looper.getMainLooper())

    // these uuid's must be the same on every device, if not, devices won't discover or understand each other
    val serviceUuid = "00000021-8e38-4dc6-9b07-31abc16bcd41"
    val characteristicUuid = "00000001-e942-41fb-910b-9038f1663436"

    // copy of the user's keys in memory, updated/synced back to sharedPreferences when new keys are saved
    // this is a list of maps because we are also storing timestamps
    var rotatingKeys : ArrayList<Map<String, String>> = ArrayList()
        /**
         * Replaced as a whole by start from shared preferences and otherwise only appended to, by
         * the server write callback.
         */
        private set

    // in memory log
    val logMessages: ArrayList<String> = ArrayList()

    // random until a key is fetched from flutter
    var myKey: String = UUID.randomUUID().toString()
    /**
     * Holds the TrackedDevice list that the scan callback, the server callback and GattCallback
     * all search by address.
     */
    val store = KeyStore()

    /**
     * Returns false, rather than throwing, when start has not yet set the adapter.
     */
    fun isBluetoothEnabled() : Boolean {
        if(this::bluetoothAdapter.isInitialized) {
            return bluetoothAdapter.isEnabled
        }
        return false
    }

    /**
     * Keys are loaded before the GATT server opens, because once it is open a peer's write can
     * arrive and append to rotatingKeys.
     */
    fun start(context: Context, activity: MainActivity) {
        log("Starting BLE")
        log("My key is $myKey")

        this.context = context
        this.mainActivity = activity

        this.mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this.context)
        this.rotatingKeys = this.loadKeys()

        this.bluetoothManager = this.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.bluetoothAdapter = this.bluetoothManager.adapter
        this.advertiser = this.bluetoothAdapter.bluetoothLeAdvertiser
        // Opening the server wires in gattServerCallback, which is where peers' keys arrive.
        this.mGattServer = this.bluetoothManager.openGattServer(this.context, this.gattServerCallback)

        val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Write-only characteristic: peers can write a key to it, and it offers nothing to read.
        val gattCharacteristic = BluetoothGattCharacteristic(
                UUID.fromString(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        service.addCharacteristic(gattCharacteristic)
        mGattServer.addService(service)

        // Only the service UUID goes into the advertisement, and that is the field ScanRunnable
        // filters on.
        val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(UUID.fromString(serviceUuid)))
                .build()

        // A timeout of 0 keeps advertising running with no time limit, and it must be connectable
        // so peers can open GATT and write.
        val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
                .build()
        // advertiseCallback only logs a successful start.
        advertiser.startAdvertising(settings, data, advertiseCallback)
        log("setup peripheral")

        startScan()
    }



    // discovers now and again every 5 s while the device is tracked, one such loop per device
    fun discover(device: TrackedDevice) {
        // Removing by token first drops any pending repeat for this device, so calling discover
        // again restarts its cycle instead of running a second one beside it.
        handler.removeCallbacksAndMessages(device)
        handler.post(DiscoverServicesRunnable(device))
        // The repeat checks store membership when it fires, so taking the device out of the store
        // ends the loop; a device removed 3 s after this call is not rediscovered at 5 s.
        HandlerCompat.postDelayed(handler, { if (store.devices.contains(device)) discover(device) }, device, 5000)
    }

    /**
     * Every hit passes the service UUID filter; a known address is reconnected or rediscovered,
     * and an unknown one is connected and added to the store.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            val device = result?.device
            // Filled in only when the address is not tracked yet.
            var currentDevice = TrackedDevice()

            if (device != null) {
                // check to see if this device address is being tracked, if so, check the connection state
                // and attempt to reconnect, reallocating the existing tracked device we found
                var foundDevice: TrackedDevice? = null
                // Matched by address, not by object identity.
                for(dev in store.devices) {
                    if(device.address == dev.device?.address) {
                        foundDevice = dev
                        break
                    }
                }
                if(foundDevice != null) {
                    if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
                        log("found device, attempting to connect")
                        // Scanning stops before the reconnect; GattCallback posts a new
                        // ScanRunnable once the key write completes.
                        bluetoothAdapter.bluetoothLeScanner.stopScan(this)
                        gatt = device.connectGatt(context, false, gattCallback)
                    } else {
                        log("device already connected, discovering services")
                        // A tracked device that is already connected only gets its discovery loop
                        // restarted.
                        discover(foundDevice)
                    }
                } else { // add the new device to the store
                    currentDevice.device = device
                    currentDevice.name = device.name
                    // Scanning keeps running on this path.
                    if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
                        log("found device, attempting to connect")
                        gatt = device.connectGatt(context, false, gattCallback)
                    }
                    // The device is added even when it is already connected, so later hits for
                    // this address take the tracked branch.
                    store.addDevice(currentDevice)
                    store.notifyDataSetChanged()
                }
            }
        }
    }

    private val gattCallback = GattCallback(this)

    /**
     * Handles a peer writing its key: the key is stored if new, the write is answered, and any
     * tracked client connection to that peer is closed.
     */
    private val gattServerCallback: BluetoothGattServerCallback = object : BluetoothGattServerCallback() {
        // this server only wants peers to send us their key, so we only override this one function
        @SuppressLint("SimpleDateFormat")
        override fun onCharacteristicWriteRequest(device: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)


            // we have received a message, which SHOULD be the key of a peer device who came in range
            var currentDeviceKeys : ArrayList<String> = ArrayList()
            // map our array of maps of keys and utc+0 timestamps to a map with just an array of keys, so we can
            // quickly and efficiently check to see if we've already seen a key...
            for(key in rotatingKeys) {
                key["rotatingKey"]?.let { currentDeviceKeys.add(it) }
            }

            // first, does it contain a key we can save? if so, add it, if not, don't do anything
            var msg: String? = null
            // The written bytes are decoded as UTF-8 and treated as one whole key.
            if(value != null) {
                msg = String(value, StandardCharsets.UTF_8)
            }

            if(msg != null) {
                log("received message $msg")
                // if currentDeviceKeys contains the new key we've found, we don't add it, and we log that it already exists
                // if the key we've got is new, we add it
                if(currentDeviceKeys.contains(msg)) {
                    log("attempted to save $msg, but it already exists")
                } else {
                    val tz = TimeZone.getTimeZone("UTC")
                    // Minute precision in UTC with a literal Z, so keys received within the same
                    // minute share one timestamp string.
                    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
                    df.timeZone = tz
                    val timeStamp = df.format(Date())
                    log("timeStamp $timeStamp")
                    val datapair : Map<String, String> = mapOf("rotatingKey" to msg, "timeStamp" to timeStamp)
                    // add this rotating key to the full list of rotatingKey/timestamp maps (not just the keys)
                    rotatingKeys.add(datapair)
                    // save the new list of key/ts maps to devices shared prefs so we have this data after relaunches
                    saveKeys(rotatingKeys)
                }
            }
            // The value is echoed back with GATT_SUCCESS whether the key was new or a duplicate.
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }

            // lets iterate through our store of device objects, and see if we have a device with the same
            // address... if we do, close its connection and remove it from the store
            var foundDevice: TrackedDevice? = null
            for(dev in store.devices) {
                // Compares the address of each entry's connection; when device is null, an entry
                // with no gatt also compares equal because both sides are null.
                if(dev.gatt?.device?.address == device?.address) {
                    foundDevice = dev
                    break
                }
            }
            if(foundDevice != null) {
                foundDevice.gatt?.close()
                foundDevice.gatt?.disconnect()
                // After removal, the next scan hit for this address is handled as a new device.
                store.devices.remove(foundDevice)
            }
        }
    }

    private val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            log("started advertising")
            super.onStartSuccess(settingsInEffect)
        }
    }


    /**
     * Prints to standard output and keeps every entry in logMessages with a UTC minute timestamp
     * appended; nothing in this class removes entries.
     */
    @SuppressLint("SimpleDateFormat")
    fun log(message: String) {
        print(message)
        var tz = TimeZone.getTimeZone("UTC")
        var df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'") // Quoted "Z" to indicate UTC, no timezone offset
        df.timeZone = tz
        var nowAsISO = df.format(Date())
        logMessages.add("$message Timestamp: $nowAsISO")
    }
    /**
     * A missing or empty "key" preference gives an empty list; otherwise the JSON is parsed with
     * KeyListTypeToken and copied into a mutable ArrayList.
     */
    fun loadKeys() : ArrayList<Map<String, String>> {
        val keysString = mSharedPreference.getString("key", "")
        var keysList : ArrayList<Map<String, String>> = ArrayList()
        if (keysString != null) {
            if (keysString.isNotEmpty()) {
                keysList = ArrayList(Gson().fromJson<List<Map<String, String>>>(
                    keysString,
                    KeyListTypeToken().type
                ))
            }
        }
        return keysList
    }

    fun saveKeys(keys : ArrayList<Map<String, String>>) {
        // encode the array into a string we can put in shared preferences
        val rotatingKeysString = Gson().toJson(keys)
        val edit = mSharedPreference.edit()
        edit.putString("key", rotatingKeysString)
        edit.apply()
    }

    /**
     * Each call posts a scan now and schedules itself again after 5 * 60 * 1000 = 300000 ms, so
     * one call keeps the cycle going and every extra call starts another cycle.
     */
    fun startScan() {
        // the scan is started from the main looper
        Handler(Looper.getMainLooper()).post(ScanRunnable())

        // after 5 minutes, stop the scan, forget the tracked devices and scan again
        Handler(Looper.getMainLooper()).postDelayed({
                                                        bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
                                                        // Clearing the store also stops every pending
                                                        // discover repeat at its next check, since each
                                                        // repeat tests membership.
                                                        store.devices.clear()
                                                        startScan() }, 5 * 60 * 1000)
    }

    /**
     * An inner class, so GattCallback can create it through the manager to restart scanning.
     */
    internal inner class ScanRunnable : Runnable {
        override fun run() {
            var filters = ArrayList<ScanFilter>()
            val serviceFilter = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid)).build()
            filters.add(serviceFilter)

            // Default scan settings; only the service filter narrows the results.
            val settings = ScanSettings.Builder().build()
            log("starting scanning for devices")
            // a scan still running with this callback would make the new one fail
            bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
            bluetoothAdapter.bluetoothLeScanner.startScan(filters, settings, scanCallback)
        }
    }

}
