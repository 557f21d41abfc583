package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderJson
import ai.selrira.chief.client.places.ProgramCall
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.PillTone

// Pure helpers that decide the words shown on this screen.
object CapBuilderWords {
    /** The status pill's word and tone for a draft that may not be loaded yet. */
    fun status(loadedStatus: String?, verified: Boolean): Pair<String, PillTone> {
        // A null or empty status reads Draft; any other unknown status is capitalised, so
        // "pending" shows Pending.
        val word = when {
            // An unverified draft shows Errors whatever its loaded status, so this branch must
            // stay first.
            !verified -> "Errors" to PillTone.BAD
            loadedStatus == "approved" -> "Approved" to PillTone.OK
            loadedStatus == "superseded" -> "Superseded" to PillTone.PLAIN
            else -> (loadedStatus?.replaceFirstChar { it.uppercase() }?.takeIf { it.isNotEmpty() } ?: "Draft") to PillTone.WAITING
        }
        check(ContractKind.POSTCONDITION, word.first.isNotEmpty()) { "some words" }
        return word
    }

    /** One recorded call, operation first, the rest of it beside it. */
    fun call(call: ProgramCall): String {
        // An error is shown instead of any result; with neither, nothing follows the arguments.
        val rest = call.error?.let { "  → $it" }
            ?: call.result?.let { "  → ${BuilderJson.line(it)}" } ?: ""
        val describes = "${call.op}(${BuilderJson.line(call.args)})$rest"
        check(ContractKind.POSTCONDITION, describes.startsWith(call.op)) { "the call, by its operation" }
        return describes
    }
}
