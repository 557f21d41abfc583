package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.contract.pre

/** App-list item: an agent row or a fold. `key` identifies the item in the list. */
sealed class AppItem {
    abstract val key: String
    class Row(val row: AgentRowView, val notSeen: Boolean = false) : AppItem() {
        /**
         * The prefix keeps not-seen and plain rows of one ref apart.
         */
        override val key get() = (if (notSeen) "not-seen:" else "row:") + row.ref
    }
    class Fold(val count: Int) : AppItem() {
        init { pre(count > 0) { "a fold holds at least one" } }
        /**
         * Fixed key, so one Fold per list.
         */
        override val key: String get() = "fold"
    }
}
