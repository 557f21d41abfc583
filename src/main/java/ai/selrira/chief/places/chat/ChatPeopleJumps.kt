package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.FacePerson
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.lowShadow
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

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

/*
 * Draws chat controls for moving between people and for folding runs of messages: a floating pill
 * that shows one nearby person's message, plus the folded and unfolded forms of a collapsed run.
 * The pill reads PeopleJumpTargets and shows one of them. Its menu entries call land for a
 * neighbouring target, or fall back to the earlier and later callbacks. The fold line sums up a
 * ChatItem.Fold from its speakers and times and calls open when tapped. ChatFoldHide calls hide to
 * collapse the run again, and all three describe themselves to accessibility services through
 * semantics.
 */
/**
 * Size of each agent face in the fold line's overlapping stack.
 */
internal val FOLD_FACE = 20.dp
/**
 * Lower bound only; the pill grows taller when its text or padding needs more room.
 */
internal val PILL_HEIGHT = 44.dp
/**
 * Size of the speaker avatar inside the pill.
 */
internal val PILL_FACE = 30.dp

/**
 * Draws nothing when both targets are null. A tap opens the Previous and Next menu, while a long
 * press lands straight on the shown target.
 */
@Composable
internal fun ChatPeopleJumpPill(
    targets: PeopleJumpTargets, self: FacePerson, selfName: String?,
    map: PeopleMap?, earlier: (() -> Unit)?, later: (() -> Unit)?, modifier: Modifier,
    land: (PeopleJumpTarget) -> Unit,
) {
    // The below target wins when both exist, so the above one shows only when nothing is below.
    val target = targets.below ?: targets.above ?: return
    // True only when targets.below is null, meaning the pill shows the above target; it picks the
    // label wording and how far the chevron turns.
    val below = targets.below == null
    val accent = Chief.colors
    // Whether the dropdown is open; remembered across recomposition and cleared by dismissing the
    // menu or picking an entry.
    var menu by remember { mutableStateOf(false) }
    val label = PeopleJumpWords.label(below, target.name, target.time)
    // Works out who wrote the target message, so the avatar can use the user's own picture or a
    // known person's picture.
    val speaker = ChatSpeaker.of(target.message, selfName, self, map)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .heightIn(min = PILL_HEIGHT)
                .lowShadow(CircleShape, accent.dark)
                .background(accent.surface, CircleShape)
                .border(Tokens.Border.hairline, accent.lineStrong, CircleShape)
                .combinedClickable(
                    onClickLabel = "More ways to jump", role = Role.Button, onLongClickLabel = label,
                    onClick = { menu = true }, onLongClick = { land(target) },
                )
                // One label on the whole pill; the inner texts merge into it.
                .semantics(mergeDescendants = true) { contentDescription = label }
                .padding(horizontal = 10.dp, vertical = Tokens.Space.s1),
            Arrangement.spacedBy(6.dp),
            Alignment.CenterVertically,
        ) {
            // Weight without fill lets the tag shrink and cut off on one line, so the avatar and
            // chevron keep their space.
            ChiefText(
                PeopleJumpWords.tag(target.name, target.time),
                ChiefType.small.at(12f), accent.textSecondary,
                Modifier.weight(1f, fill = false), maxLines = 1,
            )
            // Any speaker that is neither Me nor Other falls to the last branch and gets an avatar
            // built only from the target's name, with no picture.
            when (speaker) {
                is ChatSpeaker.Me ->
                    PersonAvatar(self.name, self.picture, isYou = true, size = PILL_FACE, address = self.address)
                is ChatSpeaker.Other ->
                    PersonAvatar(speaker.person.name, speaker.person.picture, size = PILL_FACE)
                else -> PersonAvatar(target.name, null, size = PILL_FACE)
            }
            // The chevron points up or down, toward the target.
            ChiefIconView(
                ChiefIcon.CHEVRON, accent.text, 14.dp,
                modifier = Modifier.rotate(if (below) -90f else 90f),
            )
        }
        DropdownMenu(menu, onDismissRequest = { menu = false }) {
            // Each entry lands on the person on its side when there is one,
            // else falls back to the earlier/later action; no action, no entry.
            val previous = targets.above?.let { above -> { land(above) } } ?: earlier
            val next = targets.below?.let { below -> { land(below) } } ?: later
            if (previous != null) {
                DropdownMenuItem(
                    { ChiefText("Previous person", ChiefType.ui, accent.text) },
                    {
                        // Closes the menu before the action runs, so it is closed whatever the
                        // action then does.
                        menu = false
                        previous()
                    },
                )
            }
            if (next != null) {
                DropdownMenuItem(
                    { ChiefText("Next person", ChiefType.ui, accent.text) },
                    {
                        menu = false
                        next()
                    },
                )
            }
        }
    }
}

/**
 * Shown under an unfolded run. Tapping it calls hide to collapse the run, and its Shown state
 * pairs with the Folded state that ChatFoldLine reports.
 */
@Composable
internal fun ChatFoldHide(item: ChatItem.FoldHide, hide: () -> Unit) {
    val accent = Chief.colors
    // The label's wording comes from the number of messages in the run.
    val label = PeopleJumpWords.hide(item.count)
    Box(
        Modifier
            .padding(start = CHAT_WORDS_INSET)
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button, onClick = { hide() })
            .semantics {
                contentDescription = label
                stateDescription = "Shown"
            },
        contentAlignment = Alignment.CenterStart,
    ) { ChiefText(label, ChiefType.uiStrong.at(13f), accent.accentText, maxLines = 1) }
}

/**
 * item.run must not be empty, since first() and last() throw on an empty list.
 */
@Composable
internal fun ChatFoldLine(
    item: ChatItem.Fold, selfName: String?, self: FacePerson, map: PeopleMap?, open: () -> Unit,
) {
    val accent = Chief.colors
    // Gives one speaker per message, so a person who spoke several times appears several times
    // until the next steps reduce the list.
    val speakers = item.run.map { ChatSpeaker.of(it, selfName, self, map) }
    // distinct keeps the order of first appearance, so names follow the order in which people
    // first spoke.
    val names = speakers.map(::speakerName).distinct()
    // Agents are reduced to one per label, then capped at three, in the order they first spoke.
    val agents = speakers.filterIsInstance<ChatSpeaker.Agent>().distinctBy { it.label }.take(3)
    // Start and end times come from the first and last messages. Either can be null, and then no
    // clock text is passed for it.
    val started = item.run.first().at
    val ended = item.run.last().at
    val words = PeopleJumpWords.fold(
        names, item.run.size, started?.let(ChatTimes::clock), ended?.let(ChatTimes::clock),
    )
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .padding(start = CHAT_WORDS_INSET)
            .heightIn(min = TOUCH)
            .clickable(onClickLabel = "Show", role = Role.Button, onClick = { open() })
            // Name the whole line, then the one verb that does something to it.
            // The children merge into this description.
            .semantics(mergeDescendants = true) {
                // Read aloud as the summary followed by the action word, for example the run's
                // words and then Show.
                contentDescription = "$words. Show"
                stateDescription = "Folded"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .border(Tokens.Border.hairline, accent.line, shape)
                .background(accent.surface, shape)
                .padding(horizontal = Tokens.Space.s3, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Up to three distinct agents who spoke in the run, faces overlapping.
            if (agents.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Each face moves 4dp further left than the one before it. Faces 20dp wide
                    // laid out at 0, 20 and 40 are drawn at 0, 16 and 32, so neighbours overlap by
                    // 4dp.
                    agents.forEachIndexed { index, agent ->
                        AgentFace(agent.mark, agent.owner, FOLD_FACE, accent.surface, Modifier.offset(x = (-4 * index).dp))
                    }
                }
            }
            // The summary may wrap to two lines and shrink, which keeps room for the Show word
            // beside it.
            ChiefText(
                words,
                ChiefType.small.at(13f), accent.textSecondary,
                modifier = Modifier.weight(1f, fill = false), maxLines = 2,
            )
            ChiefText("Show", ChiefType.uiStrong.at(13f), accent.accentText, maxLines = 1)
        }
    }
}
