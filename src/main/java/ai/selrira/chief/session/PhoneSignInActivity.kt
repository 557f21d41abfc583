package ai.selrira.chief.session

/**
 * Where a phone sign-in stands.
 */
sealed class PhoneSignInActivity {
    /** No sign-in is under way. */
    object Idle : PhoneSignInActivity()

    /** Waiting for the server to hand back a sign-in. */
    class Redeeming(val host: String) : PhoneSignInActivity()

    /** The last attempt did not become a sign-in. */
    class Failed(val failure: PhoneSignInFailure, val retry: PhoneSignInRequest?) : PhoneSignInActivity()
}
