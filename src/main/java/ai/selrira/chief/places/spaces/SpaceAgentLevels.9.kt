package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading

@Composable
fun StepHeading(text: String) =
    ChiefText(
        text,
        ChiefType.uiStrong.at(15f),
        Chief.colors.text,
        Modifier.padding(top = Tokens.Space.s2).semantics { heading() },
    )

// Why the computer can't run the harness in its sandbox, or null when it can.
fun sandboxNote(
    computer: SpaceLevelComputer,
    harness: String?,
): String? =
    if (!computer.sandbox) {
        // Only the first failing check is reported, so an offline computer without a sandbox shows
        // the sandbox reason. The harness name falls back to "claude" when harness is null.
        SpaceLevelWords.cantSandbox(computer.sandboxWhy)
    } else if (!computer.sandboxRuns(harness)) {
        "its sandbox doesn't run ${SpaceLevelWords.harnessName(harness ?: "claude")}"
    } else if (!computer.online) {
        "Offline"
    } else {
        null
    }

/**
 * Asks the device to confirm the user before [then] runs. From API 30 on a weak
 * biometric or the device credential is accepted; older devices allow the device
 * credential. If unlocking is cancelled, fails or is unavailable, [refusal] gets
 * the reason and the level stays as it was. The subtitle says what the unlock is for.
 */
fun biometricUnlock(
    context: Context,
    reason: String,
    then: () -> Unit,
    refusal: (String) -> Unit,
) {
    // The reason becomes the prompt subtitle, so it must not be empty.
    pre(reason.isNotEmpty()) { "the unlock says what it is for" }

    val builder =
        BiometricPrompt
            .Builder(context)
            .setTitle("Unlock to allow")
            .setSubtitle(reason.take(200))
    if (Build.VERSION.SDK_INT >= 30) {
        builder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
    } else {
        // setAllowedAuthenticators exists only from API 30, so older devices use the deprecated
        // credential flag.
        @Suppress("DEPRECATION")
        builder.setDeviceCredentialAllowed(true)
    }
    try {
        builder.build().authenticate(
            android.os.CancellationSignal(),
            context.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult?,
                ) {
                    try {
                        then()
                    } catch (e: Throwable) {
                        // Throwables that Boundary doesn't contain are rethrown. Contained ones
                        // end the work through Boundary instead of escaping the callback.
                        if (!Boundary.contains(e)) throw e
                        Boundary.workEnded()
                    }
                }

                // Every error, including a user cancel, gives the same message because errorCode
                // is not inspected.
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence?,
                ) {
                    try {
                        refusal("The level was not changed. Unlocking was cancelled or failed.")
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                        Boundary.workEnded()
                    }
                }
            },
        )
    } catch (_: SecurityException) {
        // If the prompt can't be built or shown, then never runs and refusal reports it.
        refusal("Device authentication is unavailable. The level was not changed.")
    } catch (_: IllegalArgumentException) {
        refusal("Device authentication is unavailable. The level was not changed.")
    }
}
