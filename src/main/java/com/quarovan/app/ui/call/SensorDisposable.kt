/*
 * When the effect is disposed, this unregisters the near-ear listener and releases the wake lock
 * if it is still held.
 */
package com.quarovan.app.ui.call

import android.hardware.SensorManager
import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SensorDisposable(
    private val scope: DisposableEffectScope,
    private val sensorManager: SensorManager?,
    private val listener: NearEarSensorListener,
    private val wakeLock: PowerManager.WakeLock?,
) : DisposableEffectResult {
    override fun dispose() {
        // Each cleanup step is wrapped in its own runCatching, so a failure while unregistering
        // still lets the wake lock release run.
        runCatching { sensorManager?.unregisterListener(listener) }
        runCatching {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
    }
}
