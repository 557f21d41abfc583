package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.places.filing.FilingLabel

/** One row in the thread sheet's ordered list. */
sealed class ChatItem(val key: String) {
    /** A day label between days. */
    class Day(val day: String, id: String) : ChatItem(id)
    /** A message. */
    class Message(val message: ThreadMessage, val grouped: Boolean = false, val latestMine: Boolean = false) : ChatItem("m-" + message.id)
    /** A filing label, keyed by its burst. */
    class Filing(val label: FilingLabel) : ChatItem("f-" + label.burst.key)
    /** A pending send, not yet in the conversation. */
    class Outgoing(val item: ChatOutgoing) : ChatItem("o-" + item.key)
    /** A piece of conversation work. */
    class Work(val work: ConversationWork) : ChatItem("w-" + work.id)
    /** The continuation of a piece of conversation work. */
    class WorkContinued(val work: ConversationWork) : ChatItem("wc-" + work.id)
    /** A turn in progress. */
    class Working(val turn: ThreadTurn, val waitingOnYou: Boolean = false) : ChatItem("t-" + turn.id)
    /** The work log a turn left. */
    class WorkLog(val turn: ThreadTurn) : ChatItem("l-" + turn.id)
    /** Chief's own line, one at a time under a fixed key. */
    class ChiefLine(val line: ChatChiefLine) : ChatItem("s-working")
    /** A run of messages, keyed by its first. */
    class Fold(val run: List<ThreadMessage>) : ChatItem("fold-" + run.first().id)
    /** The tap that folds an unfolded run back away; `first` is its opening id. */
    class FoldHide(val first: String, val count: Int) : ChatItem("fold-hide-" + first)
    /** A card. */
    class CardRow(val card: Card) : ChatItem("c-" + card.id)
    /** The tail row of a mirror group. */
    class MirrorTail(val group: ChatMirrorGroup, val head: Boolean) : ChatItem(ChatMirror.tailRow(group.home))
    /** A card within a mirror group. */
    class MirrorCard(val card: Card, val group: ChatMirrorGroup, val head: Boolean) : ChatItem(ChatMirror.cardRow(card.id))
    /** Quiet words without a speaker, with an optional link. */
    class Status(val words: String, id: String, val link: String? = null) : ChatItem(id)
    /** A recovery row for a turn. */
    class Recovery(val turn: ThreadTurn) : ChatItem("r-" + turn.id)
    /** Between what was read and what arrived after. */
    object NewLine : ChatItem("new-line")
}
