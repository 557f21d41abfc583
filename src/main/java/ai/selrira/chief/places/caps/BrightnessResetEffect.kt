/*
 * Resets the window's brightness override to the system default when a Compose disposable effect
 * ends; only throwables that Boundary.contains accepts are swallowed, and all others are rethrown.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.Boundary
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Hands the screen brightness back to the system when the effect is disposed.
private class BrightnessResetEffect(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            window?.let { w ->
                val lp = w.getAttributes()
                // BRIGHTNESS_OVERRIDE_NONE drops any app-set level, and the change only applies
                // once written back through setAttributes.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                w.setAttributes(lp)
            }
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
    }
}
