package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/// A change to a computer's access: back to restricted, or full with the warning the person read.
sealed class ComputerAccessChange {
    /// Full access for one harness on one computer, how long it lasts, and the warning the person
    /// read.
    data class Full(
        val computer: String,
        val harness: String,
        val lasts: String,
        val words: String,
    ) : ComputerAccessChange() {
        init {
            // Only these two harnesses and these two durations are allowed. Any other value fails
            // here.
            pre(computer.isNotEmpty() && harness in listOf("claude", "codex") && lasts in listOf("until_off", "week")) {
                "a computer, a harness and how long"
            }
            // The warning is capped at 4,000 characters.
            pre(words.isNotEmpty() && words.length <= 4000) { "the warning the person read" }
        }
    }

    /// Access back to restricted; it carries nothing.
    data object Restricted : ComputerAccessChange()

    fun json(): JsonObject =
        when (this) {
            /**
             * Restricted sends only the access field. Full also sends the computer, harness, lasts
             * and words.
             */
            Restricted -> ChiefJson.objectOf("access" to "restricted")
            is Full ->
                ChiefJson.objectOf(
                    "access" to "full",
                    "computer" to computer,
                    "harness" to harness,
                    "lasts" to lasts,
                    "words" to words,
                )
        }
}
