/*
 * Turns sensor readings into a shared near-ear flag held in Compose state, so other code can
 * observe it.
 */
package com.quarovan.app.ui.call

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState

class NearEarSensorListener(
    private val sensor: Sensor?,
    private val nearEar: MutableState<Boolean>,
) : SensorEventListener {

    override fun onSensorChanged(e: SensorEvent) {
        // An event with no values is ignored and leaves the flag unchanged.
        val v = e.values.firstOrNull() ?: return
        val max = sensor?.maximumRange ?: 5f
        // The flag is near only when the reading is below both the sensor's maximum range and 5,
        // so 0 gives true and 5 gives false.
        nearEar.value = v < max && v < 5f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
