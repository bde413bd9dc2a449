// Stand-in for the com.sup.dev support library: proximity sensor with the screen-off wake lock used during calls.
package com.sup.dev.android.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import com.sup.dev.android.app.SupAndroid

/** Reports near (true) / far (false) on each change; while it lives the system turns the screen off when near. */
class UtilsProximity(private val onChanged: (Boolean) -> Unit) : SensorEventListener {

    companion object {
        private var current: UtilsProximity? = null

        /** Whether the screen is off because something (an ear) is near the sensor. */
        fun isScreenOffBySensor() = current?.near == true
    }

    private val context: Context = SupAndroid.appContext!!
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val wakeLock = if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
        power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sup:proximity") else null
    private var near = false

    init {
        current?.release()
        current = this
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        wakeLock?.acquire()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val isNear = event.values[0] < minOf(event.sensor.maximumRange, 5f)
        if (isNear == near) return
        near = isNear
        onChanged(isNear)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun release() {
        sensorManager.unregisterListener(this)
        if (wakeLock?.isHeld == true) wakeLock.release()
        near = false
        if (current == this) current = null
    }
}
