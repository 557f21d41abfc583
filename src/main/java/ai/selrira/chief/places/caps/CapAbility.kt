package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CallableCap
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefIcon

/**
 * What one thing the cap can do looks like on this screen — an operation, said in words.
 *
 * The operation's own sentence when it has one (with a leading "Title: " dropped), else the
 * operation id without a "cap." prefix, with underscores and dots read as spaces, capitalised.
 */
data class CapAbility(
    val text: String,
    val changes: Boolean,
) {
    init {
        pre(text.isNotEmpty()) { "an ability is said in words" }
    }

    /** The icon beside the line, chosen from the words; the first match wins. */
    val icon: ChiefIcon
        get() {
            val t = text.lowercase()
            // Order decides overlaps: "List events" gets CALENDAR, because "event" is tested
            // before "list".
            return when {
                "email" in t || "mail" in t -> ChiefIcon.MAIL
                "memory" in t || "recall" in t || "original" in t -> ChiefIcon.MEMORY
                "conversation" in t || "message" in t || "post" in t -> ChiefIcon.MESSAGE
                "calendar" in t || "event" in t || "free" in t || "meet" in t -> ChiefIcon.CALENDAR
                "doc" in t || "file" in t || "note" in t || "list" in t -> ChiefIcon.DOC
                else -> ChiefIcon.CHECK
            }
        }

    companion object {
        /** An operation in the "write" category changes something. */
        fun of(
            operation: CallableCap.Operation,
            title: String,
        ): CapAbility {
            // A null sentence becomes empty and falls through to the op-id wording below.
            var sentence = (operation.does ?: "").trim()

            /** "Email: draft a reply" under the title "Email" reads as "draft a reply". */
            val prefix = "$title: "
            // The drop length, title.length + 2, matches the prefix's ": ". Trimming first means
            // leading spaces cannot hide the prefix.
            if (sentence.startsWith(prefix)) sentence = sentence.drop(title.length + 2)

            if (sentence.isEmpty()) {
                // Only one leading "cap." is stripped: "cap.send_email" reads "Send email", and
                // "mail.send" reads "Mail send".
                val last = if (operation.op.startsWith("cap.")) operation.op.drop(4) else operation.op
                sentence =
                    last
                        .replace("_", " ")
                        .replace(".", " ")
            }

            /** Capitalised for start of line. */
            if (sentence.firstOrNull()?.isLowerCase() == true) {
                sentence = sentence.first().toString().uppercase() + sentence.drop(1)
            }

            // Reached when the op is empty or just "cap.", so the ability's text is never empty.
            val said = sentence.ifEmpty { "Run one of its operations" }
            val ability = CapAbility(said, operation.category == "write")
            check(ContractKind.POSTCONDITION, ability.text.isNotEmpty()) { "some words" }
            return ability
        }
    }
}
