package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMentionTarget
import ai.selrira.chief.contract.pre

/**
 * One line in the @-mention picker: a label to show and the target it
 * picks.
 */
data class SpaceMentionChoice(val target: SpaceMentionTarget, val label: String) {
    init {
        pre(label.isNotEmpty()) { "a mention names whom it is for" }
    }

    /**
     * The prefix keeps person and agent ids apart. Agent ids are lowercased, so "Bot" gives
     * "agent:bot".
     */
    val id: String
        get() = when (target) {
            is SpaceMentionTarget.Person -> "person:${target.id}"
            is SpaceMentionTarget.Agent -> "agent:${target.id.lowercase()}"
        }
}
