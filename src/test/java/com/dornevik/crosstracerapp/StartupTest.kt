/*
 * Checks what each new MainActivity asks for at startup under Robolectric. The tests set the
 * location permission, the Bluetooth adapter and the GPS provider through their shadows before
 * DartSide.launch. They then expect one of four things: a permission request, an explanation
 * dialog, a request to enable Bluetooth, or a dialog whose OK opens the location settings. clickOk
 * presses the newest dialog's positive button and drains the main looper, so the request or
 * activity start that follows can be checked.
 */
package com.dornevik.crosstracerapp

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun clickOk() {
        // getLatestAlertDialog gives null when no dialog was shown, so this fails unless a launch
        // showed one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setBluetoothOn(on: Boolean) {
        shadowOf(NearbyPeer.adapter()).setEnabled(on)
    }

    private fun setGpsOn(on: Boolean) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    }

    @Test
    fun locationPermissionIsAskedWhenNotGrantedAndExplainedFirstWhenDeclinedBefore() {
        setGpsOn(true)
        var activity = DartSide.launch()
        // The permission is not granted and no rationale is due, so the launch requests it
        // directly.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // With a rationale due, the next launch shows the explaining dialog first, and the request
        // waits for its OK.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        activity = DartSide.launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
        clickOk()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once the permission is granted, a launch requests nothing.
        assertNull(shadowOf(DartSide.launch()).lastRequestedPermission)
    }

    @Test
    fun bluetoothIsAskedToBeTurnedOnOnlyWhenOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setGpsOn(true)
        // Bluetooth was not turned on in this test, so the launch asks for it with
        // ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(DartSide.launch()).nextStartedActivityForResult.intent.action)
        setBluetoothOn(true)
        assertNull(shadowOf(DartSide.launch()).nextStartedActivityForResult)
    }

    @Test
    fun locationServicesOffShowsTheDialogWhoseOkOpensTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setBluetoothOn(true)
        setGpsOn(false)
        val activity = DartSide.launch()
        // With location services off, the settings are not opened at launch, only after the
        // dialog's OK.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        clickOk()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
