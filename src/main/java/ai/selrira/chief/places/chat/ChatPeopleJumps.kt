package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.FacePerson

import androidx.compose.foundation.lazy.LazyListLayoutInfo

/**
 * Jump-to-previous/next-person targets for the chat timeline.
 */
internal object ChatPeopleJumps {
    /** A message that a PERSON said: shared, not from an agent, with an author and a persisted
     *  (UUID) id. */
    fun isPerson(message: ThreadMessage) =
        message.role == ThreadMessage.Role.SHARED && message.agent == null && message.authorId != null &&
            ChatApi.isUuid(message.id)

    /**
     * The person turns before and after the anchor row. Only rows at least partly below the
     * viewport's start count as visible; chrome row 0 and rows past the items are skipped. Both null
     * when [lastReadVisible] is set, nothing is visible, or no visible row can anchor.
     */
    fun targets(
        layout: LazyListLayoutInfo, items: List<ChatItem>, anchorKey: String?, lastReadVisible: Boolean,
        me: String?, self: FacePerson, people: PeopleMap?
    ): PeopleJumpTargets {
        val visible = layout.visibleItemsInfo
        if (lastReadVisible || visible.isEmpty() || items.isEmpty()) return PeopleJumpTargets(null, null)
        // List index 0 is chrome, so list index i is items[i - 1]. A row counts only if its bottom
        // edge lies more than 4px past the viewport start. A row at offset -100 with size 103 ends
        // at 3 and is skipped.
        val reachedAbove = visible
            .filter { it.index in 1..items.size && it.offset + it.size > layout.viewportStartOffset + 4 }
            .map { it.index - 1 }
        // The anchor: the visible row with the anchor key if it is still there, else the first
        // visible message row. No message row at all: no targets.
        val anchor = reachedAbove.firstOrNull { items[it].key == anchorKey }
            ?: reachedAbove.firstOrNull { items[it] is ChatItem.Message }
            ?: return PeopleJumpTargets(null, null)

        /** A jump target's preview: the speaker's name and the message's clock time. */
        fun target(me: String?, person: FacePerson, map: PeopleMap?, item: ChatItem): PeopleJumpTarget? {
            val message = (item as? ChatItem.Message)?.message ?: return null
            // A message with no time gets a null clock.
            return PeopleJumpTarget(message, speakerName(ChatSpeaker.of(message, me, person, map)), message.at?.let { instant -> ChatTimes.clock(instant) })
        }

        // The anchor itself is never a target. Each scan stops at the nearest person message on
        // its side.
        val prev = (anchor - 1 downTo 0).firstNotNullOfOrNull { it.takeIf { i -> items[i] is ChatItem.Message && isPerson((items[i] as ChatItem.Message).message) } }
        val next = (anchor + 1 until items.size).firstNotNullOfOrNull { it.takeIf { i -> items[i] is ChatItem.Message && isPerson((items[i] as ChatItem.Message).message) } }
        // A found index always holds a message, so target gives a value for it.
        return PeopleJumpTargets(prev?.let { target(me, self, people, items[it]) }, next?.let { target(me, self, people, items[it]) })
    }
}
