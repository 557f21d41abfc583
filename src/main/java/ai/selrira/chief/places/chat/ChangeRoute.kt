package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChangeEntry
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * A frame's change entries, grouped by what each asks to re-read: the sidebar, the
 * cards, a conversation's facts or history, a turn, a conversation's drafts, a space.
 */
internal class ChangeRoute private constructor(
    val sidebar: Boolean,
    val cards: Boolean,
    val facts: Set<String>,
    val history: Set<String>,
    val turns: Set<String>,
    val drafts: Map<String, Set<String>>,
    val spaces: Set<String>,
) {
    companion object {
        /**
         * Group one frame's entries. A `directory` entry for which [ownEcho] holds does
         * not mark the sidebar.
         */
        fun of(
            entries: List<ChangeEntry>,
            ownEcho: (ChangeEntry) -> Boolean = { false },
        ): ChangeRoute {
            pre(entries.size <= 200) { "one frame's entries" }
            val facts = mutableSetOf<String>()
            val history = mutableSetOf<String>()
            val turns = mutableSetOf<String>()
            val drafts = mutableMapOf<String, MutableSet<String>>()
            val spaces = mutableSetOf<String>()
            var sidebar = false
            var cards = false
            for (entry in entries) {
                val kind = entry.kind
                val conversation = entry.conversation
                val space = entry.space
                val workSpace = entry.workSpace
                val turn = entry.turn
                // The first matching branch wins, so each entry lands in one bucket at most. An
                // entry naming both a space and a conversation re-reads only the space.
                when {
                    entry.stream == "cards" -> {
                        sidebar = true
                        cards = true
                    }
                    // this device's own echo needs no sidebar re-read
                    entry.stream == "directory" -> {
                        if (!ownEcho(entry)) sidebar = true
                    }
                    space != null -> {
                        spaces += space
                        sidebar = true
                    }
                    // Unlike a space, a workSpace re-reads the space without marking the sidebar.
                    workSpace != null -> spaces += workSpace
                    turn != null -> turns += turn
                    conversation != null && kind.startsWith("draft.") -> {
                        // A draft entry with no refId still records its conversation, with an
                        // empty set.
                        val refs = drafts.getOrPut(conversation) { mutableSetOf() }
                        entry.refId?.let { refs += it }
                    }
                    // streamed and routing facts update in place, without a history read
                    conversation != null && (kind == "chief.event" || kind == "routing.changed" || kind == "routing.corrected") ->
                        facts += conversation
                    conversation != null && (kind.startsWith("message.") || kind in HISTORY) -> {
                        history += conversation
                        sidebar = true
                    }
                }
                // This check sits outside the when, so a conversation.* kind marks the sidebar
                // whichever branch took the entry, even when no branch matched.
                if (SIDEBAR_PREFIXES.any { kind.startsWith(it) }) sidebar = true
            }
            val route = ChangeRoute(sidebar, cards, facts, history, turns, drafts, spaces)
            // This holds because each entry adds one key at most. Drafts counts conversations, not
            // refs, and two entries on one conversation count once.
            post(
                route.facts.size + route.history.size + route.turns.size +
                    route.drafts.size + route.spaces.size <= entries.size,
            ) { "nothing routed that no entry named" }
            return route
        }

        // kinds besides message.* that re-read a conversation's history
        private val HISTORY = setOf(
            "read.changed", "receipts.changed", "history.window_invalidated", "access.changed",
        )

        private val SIDEBAR_PREFIXES = listOf(
            "notification_preference.", "shared_settings.",
            "conversation.",
        )
    }
}
