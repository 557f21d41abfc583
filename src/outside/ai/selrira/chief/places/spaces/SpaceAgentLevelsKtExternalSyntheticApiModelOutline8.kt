/*
 * Holds one static helper that starts a platform BiometricPrompt builder for a given context.
 */
package ai.selrira.chief.places.spaces

import android.content.Context
import android.hardware.biometrics.BiometricPrompt

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline8 {
    companion object {
        @JvmStatic
        fun m(context: Context): BiometricPrompt.Builder {
            // Each call returns a fresh builder, and BiometricPrompt exists only from Android API
            // level 28.
            return BiometricPrompt.Builder(context)
        }
    }
}
