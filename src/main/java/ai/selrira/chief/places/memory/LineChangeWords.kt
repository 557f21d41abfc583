package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSeen
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** Words for what changed in a project's lines since you last looked. */
internal object LineChangeWords {

    /** The tag for a new or reworded line, or null for any other kind. */
    fun tag(kind: String?): String? = when (kind) {
        "new" -> "New"
        "reworded" -> "Reworded"
        else -> null
    }

    fun seen(seen: ProjectSeen): String {
        val on = AboutYouWords.day(seen.seenAt)?.let { " on $it" }.orEmpty()
        // Zero counts are dropped, so a line reads "2 new" rather than "2 new, 0 reworded".
        val changed = listOfNotNull(
            "${seen.new} new".takeIf { seen.new > 0 },
            "${seen.reworded} reworded".takeIf { seen.reworded > 0 },
        )
        val said = when {
            // A first look says "New to you" even when there are counts.
            seen.firstLook -> "New to you"
            changed.isEmpty() -> "Nothing new since you looked$on"
            else -> {
                // With bounded set, the counts read as a floor, e.g. "3 new, 1 reworded or more
                // since you last looked".
                val plus = if (seen.bounded) " or more" else ""
                "${changed.joinToString(", ")}$plus since you last looked$on"
            }
        }
        check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "words for what changed" }
        return said
    }
}
