/*
 * When a Compose effect ends, this hands screen brightness back to the system by clearing the
 * activity window's brightness override.
 */
package com.quarovan.app.ui.call

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class BrightnessRestoreDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        val w = activity?.window
        val lp = w?.attributes
        if (w != null && lp != null) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Assigning the attributes back is what applies the change to the window.
            w.attributes = lp
        }
    }
}
