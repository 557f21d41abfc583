/*
 * Carries out one sign-in step for the chosen way: asking for a mailed code, signing in with a
 * typed code, or signing in with email and password. Results of the mail-code request go into the
 * caller's state holders, and `working` is cleared however the step ends.
 */
package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.MailCode

import androidx.compose.runtime.MutableState

suspend fun signInGo(
    way: Way,
    model: ChiefAppModel,
    address: String,
    typedCode: String,
    sentEmail: String,
    typedPassword: String,
    mailedTo: MutableState<String?>,
    code: MutableState<String>,
    resendAt: MutableState<Long>,
    limitedUntil: MutableState<Long>,
    usingPassword: MutableState<Boolean>,
    working: MutableState<Way?>,
) {
    try {
        when (way) {
            Way.MAIL_CODE -> when (val ask = model.mailSignInCode(address)) {
                MailCodeAsk.Sent -> {
                    mailedTo.value = address
                    code.value = ""
                    // The next resend is allowed 30 seconds from now, in epoch milliseconds.
                    resendAt.value = System.currentTimeMillis() + 30000L
                }

                is MailCodeAsk.Refused -> {
                    // Only a rate-limit refusal sets `limitedUntil`; any other refusal leaves it
                    // as it was.
                    if (ask.error.code == ChiefError.Code.RATE_LIMITED) {
                        limitedUntil.value = MailCode.waitEnd(
                            ask.error.retryAfterMillis,
                            System.currentTimeMillis(),
                        )
                    }

                    /** Fall back to email and password when mail codes aren't supported. */
                    if (MailCode.unsupported(ask.error)) {
                        usingPassword.value = true
                    }
                }
                // Nothing was requested, so no state changes.
                MailCodeAsk.NotAsked -> {}
            }

            Way.CODE -> model.signInWithCode(address, typedCode)
            Way.PASSWORD -> model.signIn(sentEmail, typedPassword)
        }
    }

    finally {
        // This runs even when a call throws, so `working` never stays set. The exception still
        // reaches the caller.
        working.value = null
    }
}
