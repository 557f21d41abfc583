package ai.selrira.chief.app

import ai.selrira.chief.contract.pre

/**
 * A first run: an account on a server, and the first name to greet her by, if any.
 */
class FirstRun(
    val accountId: String,
    val origin: String,
    private val firstName: String?,
) {
    init {
        // Both must be non-empty; firstName may be null or blank, which only changes the greeting.
        pre(accountId.isNotEmpty() && origin.isNotEmpty()) { "a first run is an account's, on a server" }
    }

    /** The greeting — with her first name when there is a non-blank one, or plain. */
    val greeting: String
        get() = firstName?.ifBlank { null}?.let { "You're in, $it." } ?: "You're in."
}
