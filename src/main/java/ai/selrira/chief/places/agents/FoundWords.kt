/*
 * Builds a one-line status for a found harness: the sign-in state, then optional local-models and
 * not-usable notes joined by middle dots.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.MachineAssistant
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** The found harness's words, named for this screen. */
internal object FoundWords {
    fun found(h: MachineAssistant.Harness): String {
        val accounts = h.accounts
        val signedIn =
            when {
                accounts.any { it.signedIn == true } -> "signed in"
                // With no account signed in, any null beside a false keeps the state unknown, so
                // "not signed in" needs every account false, and an empty list stays unknown.
                accounts.any { it.signedIn == false } && accounts.any { it.signedIn == null } -> "sign-in unknown"
                accounts.any { it.signedIn == false } -> "not signed in"
                else -> "sign-in unknown"
            }
        val result =
            signedIn +
                (if (h.localModels) " \u00b7 local models" else "") +
                (if (!h.runnable) " \u00b7 Chief can't use this yet" else "")
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "words" }
        return result
    }
}
