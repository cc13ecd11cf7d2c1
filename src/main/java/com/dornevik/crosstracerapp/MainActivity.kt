/*
 * Hosts the Flutter UI and links it to native Bluetooth tracing. When the engine is configured, it
 * checks location permission, Bluetooth and GPS, prompting the user where needed, and then opens a
 * method channel. Dart calls on that channel are answered from the shared BleTraceManager
 * instance, and "setMainID" with a String starts tracing. In the other direction, fetchRotatingKey
 * asks Dart for a key and hands back a String. The channel exists only after
 * configureFlutterEngine has run.
 */
package com.dornevik.crosstracerapp

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {
    /**
     * Messages reach the handler only when the Dart side uses this same channel name.
     */
    private val channelName = "crosstracer/dataChannel"
    /**
     * Stays null until configureFlutterEngine runs, and the safe calls skip any use before then.
     */
    private var methodChannel: MethodChannel? = null

    private fun requestLocationPermission() {
        // Request code 1 identifies this request in the permission result callback.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
    }

    private fun showBluetoothDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(" CrossTracer would like to use Bluetooth")
            .setMessage("This app uses Bluetooth to communicate with other devices securely.")
            .setPositiveButton("OK") { _, _ ->
                requestLocationPermission()
            }
        builder.create().show()
    }

    private fun checkLocationPermission() {
        // If the permission is already granted, nothing is shown or requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has denied the permission once without
            // blocking further requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show a custom dialog that describes why the permission is needed
                showBluetoothDialog()
            } else {
                // Request the permission
                requestLocationPermission()
            }
        }
    }

    // Tracing needs Bluetooth on: when the adapter is off, ask the user to turn it on.
    private fun checkBluetoothEnabled() {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (!adapter.isEnabled) {
            // The system dialog asks the user to enable Bluetooth, and its answer arrives later
            // under request code 2.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2)
        }
    }

    /**
     * The handler runs asynchronously once Dart replies. A null result, an error and an
     * unimplemented method all yield "", so callers cannot tell a failure from an empty key.
     */
    fun fetchRotatingKey(completionHandler: (String) -> Unit) {
        methodChannel?.invokeMethod("getRotatingKey", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                if (result != null) {
                    // Non-String results are turned into text with toString.
                    completionHandler(result.toString())
                } else {
                    completionHandler("")
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                completionHandler("")
            }

            override fun notImplemented() {
                completionHandler("")
            }
        })
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // These prompts do not block, so the channel below is registered without waiting for the
        // user to answer them.
        checkLocationPermission()
        checkBluetoothEnabled()

        // Try to get Location Services, if not, display alert for the user to turn it on in settings.
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        try {
            // If this call throws, gpsEnabled stays false and the settings prompt is shown.
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) { }

        if (!gpsEnabled) {
            // notify user
            val builder = AlertDialog.Builder(this)
            // OK opens the location settings screen with request code 0.
            builder.setTitle("Location Services Disabled")
                .setMessage("This app needs location services in order to continue.")
                .setPositiveButton("OK") { _, _ ->
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                }
            builder.create().show()
        }


        val dartExecutor = flutterEngine.dartExecutor

        // Initialize MethodChannel with the BinaryMessenger instance from DartExecutor.
        methodChannel = MethodChannel(dartExecutor.binaryMessenger, channelName)

        methodChannel?.setMethodCallHandler { methodCall, result ->
            if (methodCall.method == "getIDs") {
                // Values returned to Dart must be types that Flutter's standard message codec can
                // encode.
                result.success(BleTraceManager.getInstance().rotatingKeys)
            } else if (methodCall.method == "isBluetoothOn") {
                result.success(BleTraceManager.getInstance().isBluetoothEnabled())
            } else if (methodCall.method == "getLogs") {
                result.success(BleTraceManager.getInstance().logMessages)
            } else if (methodCall.method == "setMainID") {
                // Only a String argument sets the key and starts tracing; any other type is
                // ignored. Either way the call is answered.
                val singleUseID = methodCall.arguments
                if (singleUseID is String) {
                    BleTraceManager.getInstance().myKey = singleUseID
                    BleTraceManager.getInstance().start(applicationContext, this)
                }
                result.success(null)
            }
            else {
                // Any other method name tells Dart that the method is not implemented.
                result.notImplemented()
            }
        }
    }
}
