// Stand-in for the com.sup.dev support library: runtime permission requests through the current activity.
package com.sup.dev.android.tools

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sup.dev.android.app.SupAndroid

object ToolsPermission {

    private class Request(val onGranted: () -> Unit, val onDenied: () -> Unit)

    private val requests = HashMap<Int, Request>()
    private var nextCode = 0

    fun hasPermission(permission: String) =
            ContextCompat.checkSelfPermission(SupAndroid.appContext!!, permission) == PackageManager.PERMISSION_GRANTED

    /** App-specific storage needs no permission from Android 10 on. */
    fun requestWritePermission(onGranted: () -> Unit, onDenied: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) onGranted()
        else request(Manifest.permission.WRITE_EXTERNAL_STORAGE, onGranted, onDenied)
    }

    fun requestCameraPermission(onGranted: () -> Unit, onDenied: () -> Unit) = request(Manifest.permission.CAMERA, onGranted, onDenied)

    fun requestReadContactsPermission(onGranted: () -> Unit, onDenied: () -> Unit) = request(Manifest.permission.READ_CONTACTS, onGranted, onDenied)

    private fun request(permission: String, onGranted: () -> Unit, onDenied: () -> Unit) {
        val activity = SupAndroid.activity
        if (hasPermission(permission)) return onGranted()
        if (activity == null) return onDenied()
        val code = 0x5100 + (nextCode++ and 0xFF)
        requests[code] = Request(onGranted, onDenied)
        ActivityCompat.requestPermissions(activity, arrayOf(permission), code)
    }

    /** Called by SActivity.onRequestPermissionsResult. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = requests.remove(requestCode) ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) request.onGranted()
        else request.onDenied()
    }
}
