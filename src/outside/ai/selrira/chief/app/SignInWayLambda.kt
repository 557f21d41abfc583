/*
 * Bundles a `Way` callback with a coroutine scope, the model and the sign-in state holders into a
 * `Function1` object. Calling the object with a chosen `Way` forwards all of them to the
 * `onWayChosen` extension on that callback.
 */
package ai.selrira.chief.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The fields hold the same `MutableState` references the creator passed in. Any writes made during
 * the forwarded call therefore land on those same objects.
 */
class SignInWayLambda(
    private val callback: (Way) -> Unit,
    private val scope: CoroutineScope,
    private val mailedTo: MutableState<String?>,
    private val code: MutableState<String>,
    private val resendAt: MutableState<Long>,
    private val limitedUntil: MutableState<Long>,
    private val model: ChiefAppModel,
    private val usingPassword: MutableState<Boolean>,
    private val working: MutableState<Way?>,
    private val typedCode: MutableState<String>,
    private val typedPassword: MutableState<String>,
) : Function1<Way, Unit> {
    /**
     * The chosen `Way` is passed as the named `way` argument. Every other argument is the stored
     * field of the same name, and the callback itself is the receiver.
     */
    override operator fun invoke(itInvokeArg: Way) {
        callback.onWayChosen(
            scope = scope,
            mailedTo = mailedTo,
            code = code,
            resendAt = resendAt,
            limitedUntil = limitedUntil,
            model = model,
            usingPassword = usingPassword,
            working = working,
            typedCode = typedCode,
            typedPassword = typedPassword,
            way = itInvokeArg,
        )
    }
}
