/*
 * Groups reactions that share one emoji; construction fails its precondition if the list is empty
 * or holds a different emoji.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.contract.pre

class ChatReactionGroup(
    val emoji: String,
    val reactions: List<ThreadReaction>,
) {
    init {
        pre(reactions.isNotEmpty() && reactions.all { it.emoji == emoji }) {
            "one emoji's reactions"
        }
    }
}
