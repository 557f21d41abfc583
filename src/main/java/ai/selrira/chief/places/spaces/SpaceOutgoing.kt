/*
 * Holds one outgoing send: its key, discussion, words, chosen mentions, and a state that is either
 * sent or refused with a reason.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import java.time.Instant

/** One send, with its own key. */
public data class SpaceOutgoing(
    val key: String,
    val ref: SpaceDiscussionRef,
    val text: String,
    val mentions: List<SpaceMentionChoice>,
    val state: State,
    val sentAt: Instant?,
    val reply: SpaceReplySelection?,
    val uncertain: Boolean,
) {
    init {
        // The key must be 1 to 200 characters long.
        pre(key.isNotEmpty() && key.length <= 200) { "a send has its own key" }
        pre(text.isNotEmpty()) { "a send has words" }
    }

    public sealed class State {
        public object Sent : State()
        /**
         * Refused carries why the send was turned down.
         */
        public data class Refused(
            val why: String,
        ) : State()
    }
}
