package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatMention
import ai.selrira.chief.contract.pre

/** A mention on offer, with the words that name it. */
data class ChatMentionChoice(
    val mention: ChatMention,

    /** What the choice shows. */
    val label: String,
) {
    /**
     * Checked at construction, so no choice can carry an empty label or the person's own Chief.
     */
    init {
        pre(label.length > 0) { "a mention names whom it is for" }
        pre(mention.kind != ChatMention.Kind.OWN_CHIEF) { "the person's own Chief is included, not mentioned by handle" }
    }
}
