package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * Waiting: the words the list carries that the client composes itself.
 *
 * Header, snackbar and the fold's labels are this place's own copy.
 */
object ChatWaitingWords {

    /**
     * Each field appears only when it is present: the section's words, the
     * total (optionally as a lower bound), a note, the waiting count when
     * above zero, and the control's action word.
     */
    fun heading(
        words: String,
        total: Int? = null,
        lower: Boolean = false,
        note: String? = null,
        count: Int = 0,
        expandable: Boolean?,
    ): String {
        pre(words.isNotEmpty() && (total == null || total >= 0) && count >= 0) {
            "a named section, with counts"
        }
        // A total of zero is still shown. Only the waiting count is dropped at zero. With lower
        // set, 12 reads "12 or more".
        val totalText = total?.let { if (lower) "$it or more" else "$it" }
        val countText = "$count waiting"
        // Example: ("Approvals", 12, lower = true, count = 3, expandable = false) gives
        // "Approvals, 12 or more, 3 waiting, Expand".
        return listOfNotNull(
            words,
            totalText,
            note,
            "$countText".takeIf { count > 0 },
            when (expandable) {
                // A control, not a state: the word says what the tap will do.
                true -> "Collapse"
                false -> "Expand"
                null -> null
            },
        ).joinToString(", ")
            .also {
                check(ContractKind.POSTCONDITION, it.startsWith(words)) { "the name first" }
            }
    }

    /**
     * What happened and what it happened to, on one line.
     */
    fun snackbar(lead: String, subject: String): String {
        pre(lead.isNotEmpty() && subject.isNotEmpty()) { "what happened, to what" }
        val whole = "$lead · $subject"
        // Capped at 80 characters, ellipsized when longer
        val line = if (whole.length <= 80) whole else whole.take(79) + "…"
        // A longer line keeps 79 characters plus the one-character ellipsis, so 100 characters
        // come back as exactly 80. Length counts UTF-16 units.
        check(ContractKind.POSTCONDITION, line.length <= 80) { "at most 80 characters" }
        return line
    }

    /**
     * The short pointer at the whole list, with "+" when the total is a lower bound.
     */
    fun all(total: Int, lower: Boolean): String {
        pre(total > 0) { "something waits" }
        return "All $total${if (lower) "+" else ""} ›"
    }

    /**
     * The spoken form of [all].
     */
    fun allSpoken(total: Int, lower: Boolean): String {
        pre(total > 0) { "something waits" }
        return "All $total${if (lower) " or more" else ""} waiting on you"
    }

    /**
     * The fold's collapsed word.
     */
    fun more(hidden: Int): String {
        pre(hidden >= 2) { "a fold folds two rows or more" }
        return "$hidden more"
    }

    /**
     * The spoken form of the fold's control: [hidden] says how many and
     * [section] says of what.
     */
    fun moreSpoken(hidden: Int, expanded: Boolean, section: String): String {
        pre(hidden >= 2 && section.isNotEmpty()) { "a fold of two or more, in a named list" }
        // Once expanded, the count is left out because the tap would hide rows rather than show
        // them.
        return if (expanded) "Show fewer $section" else "Show $hidden more $section"
    }

    /**
     * The words for a pill once it has been acted: the operator's answer,
     * the denial, the dismissal or the defer.
     */
    fun acted(
        act: WaitingAct,
        label: String,
        restoresAt: String?,
        subject: String,
    ): String {
        // Only these four acts get words here. Past this check, the else branch below is reached
        // by ANSWER alone.
        pre(setOf(WaitingAct.DENY, WaitingAct.ANSWER, WaitingAct.LATER, WaitingAct.DISMISS).contains(act)) {
            "a client-held act"
        }
        // This check is what lets the Later branch below assert that restoresAt is non-null.
        pre(act != WaitingAct.LATER || restoresAt != null) { "Later says when it is back" }
        return snackbar(
            lead = when (act) {
                WaitingAct.DENY -> "Denied"
                WaitingAct.DISMISS -> "Dismissed"
                // Later carries its own words: when the item is back
                WaitingAct.LATER -> restoresAt!!
                else -> "Answered “$label”"
            },
            subject = subject,
        )
    }
}
