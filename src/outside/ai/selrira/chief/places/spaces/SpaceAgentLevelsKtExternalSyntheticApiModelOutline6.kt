/*
 * Holds one static helper that casts any value to a biometric authentication callback.
 */
package ai.selrira.chief.places.spaces

import android.hardware.biometrics.BiometricPrompt

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline6 {
    companion object {
        @JvmStatic
        fun m(r: Any?): BiometricPrompt.AuthenticationCallback? {
            // A null stays null, and a non-null value of another type throws ClassCastException.
            return r as BiometricPrompt.AuthenticationCallback?
        }
    }
}
