package ai.selrira.chief.session

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.contract.pre

/**
 * Why a code did not become a sign-in, phrased for the screen that shows it.
 *
 * [retryable] is whether trying again could still work.
 */
sealed class PhoneSignInFailure(val message: String, val retryable: Boolean) {
    /** The link itself was rejected. */
    class Link(rejection: HandoffLink.Rejection) : PhoneSignInFailure(rejection.message, false)

    /** The code expired before it was used. */
    object Expired : PhoneSignInFailure(
        "This code expired. Show a new code on your Mac.", false,
    )

    /**
     * A sign-in is not allowed on this device: it belongs to another account or was
     * removed from this one.
     */
    object OtherAccount : PhoneSignInFailure(
        "This phone is registered to a different Chief account, or it was removed from yours," +
            " so this code can't sign it in.",
        false,
    )

    /** The code was already redeemed. */
    object AlreadyUsed : PhoneSignInFailure(
        "This code was already used. Show a new code on your Mac.", false,
    )

    /** Too many attempts; nothing is wrong with the code itself. */
    object RateLimited : PhoneSignInFailure(
        "Too many sign-in attempts. Wait a minute, then try again.", true,
    )

    /** The server's core was unavailable or the server failed. */
    class Unavailable(host: String) : PhoneSignInFailure("$host didn't answer. Try again in a moment.", true)

    /** The server refused the sign-in for any other reason. */
    object Rejected : PhoneSignInFailure(
        "Chief couldn't finish signing in. Show a new code on your Mac.", false,
    )

    /** Nothing answered: the phone is offline. */
    class Network(host: String) : PhoneSignInFailure(
        "Chief couldn't reach $host. Check this phone's connection and try again.", true,
    )

    companion object {
        /** The failure a redeem error means, naming [host] where the message needs one. */
        fun of(failure: ChiefError, host: String): PhoneSignInFailure {
            pre(host.isNotEmpty()) { "the failure names the server's host" }
            // Order matters. The server's reason codes are checked before bare statuses, so a
            // known reason that arrives with any status keeps its own message.
            return when {
                failure.reason == "code_expired" -> Expired
                // The server reports a reused code as "invalid_code", so it reads as already used.
                failure.reason == "invalid_code" -> AlreadyUsed
                failure.reason == "device_forbidden" -> OtherAccount
                failure.reason == "rate_limited" -> RateLimited
                failure.reason == "core_unavailable" -> Unavailable(host)
                failure.status == 403 -> OtherAccount
                failure.status == 429 -> RateLimited
                // This comes before the 5xx check, so a failure with no answer from the server
                // reads as offline. A null status counts as 0, so an unanswered error that is not
                // OFFLINE ends as Rejected.
                failure.code == ChiefError.Code.OFFLINE -> Network(host)
                (failure.status ?: 0) >= 500 -> Unavailable(host)
                else -> Rejected
            }
        }
    }
}
