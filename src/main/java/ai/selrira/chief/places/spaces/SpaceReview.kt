package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.DraftChanges
import ai.selrira.chief.client.places.DraftMark
import ai.selrira.chief.client.places.SpaceDraftView
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The words on the space review card, and the changes a filled-in form makes
 * to a draft.
 */
object SpaceReview {
    /** What the review form currently holds. */
    data class Form(
        val name: String,
        val about: String,
        val preset: String?,
        val people: List<String>,
        val emails: List<String>,
        val agents: List<String>,
        val withChief: Boolean,
        val askFirst: Boolean,
        val org: String?,
    )

    /** The heading reads the draft's own name when it has one. */
    fun title(draft: SpaceDraftView): String =
        if (draft.name != null) "Check ${draft.name} before it is made"
        else if (draft.drafting) "Preparing your space"
        else "Check your space before it is made"

    /** The "where this came from" marker; null when the draft has no known mark. */
    fun markWords(mark: DraftMark?): String? = when (mark) {
        DraftMark.WORDS -> "✦ from your words"
        DraftMark.CHIEF -> "✦ drafted by Chief"
        else -> null
    }

    /** "N settings differ from the preset · Show"; the count must be positive. */
    fun differ(count: Int): String {
        // Callers must only show this line when something differs; a count of zero breaks the
        // precondition instead of giving "0 settings".
        pre(count > 0) { "something differs" }
        // For example, 1 gives "1 setting differs from the preset · Show" and 3 gives "3 settings
        // differ from the preset · Show".
        val n = if (count == 1) "1 setting differs" else "$count settings differ"
        return "$n from the preset · Show"
    }

    /** "Who can join" as one sentence, depending on whether new joiners are asked about first. */
    fun linkWords(askFirst: Boolean): String =
        if (askFirst) "Made when the space is created, with Ask before someone new joins on"
        else "Made when the space is created; anyone with it comes in"

    /**
     * The changes the form makes to the draft: each field is set only where
     * the form differs from what the draft already has.
     */
    fun changes(draft: SpaceDraftView, form: Form): DraftChanges {
        // Trimmed before comparing, so whitespace-only edits are no change, and a blank name
        // against a draft with no name is no change either.
        val name = form.name.trim()
        val about = form.about.trim()
        val preset = form.preset
        // A preset is sent again when the draft's kind is not "preset", even with the same id. A
        // null org never clears one, and an org is only sent when the draft already has one.
        val changes = DraftChanges(
            name = if (name != draft.name.orEmpty()) name else null,
            about = if (about != draft.about.orEmpty()) about else null,
            preset = if (preset != null && (preset != draft.how.presetId || draft.how.kind != "preset")) preset else null,
            people = form.people.takeIf { it != draft.people.map { p -> p.first } },
            emails = form.emails.takeIf { it != draft.emails },
            agents = form.agents.takeIf { it != draft.agents },
            withChief = form.withChief.takeIf { it != draft.withChief },
            askFirst = form.askFirst.takeIf { it != draft.askFirst },
            org = form.org.takeIf { it != null && draft.orgId != null && it != draft.orgId },
        )
        // A preset only ever appears in the changes as the form chose it.
        check(
            ContractKind.POSTCONDITION,
            changes.preset == null || changes.preset == form.preset,
        ) { "a preset only as chosen" }
        return changes
    }
}
