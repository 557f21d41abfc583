package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription

/// The chat's **mirror** blocks: items from another conversation, indented and
/// ruled with a dashed `lineStrong` line. Two block kinds:
///   * a **summary** - an optional "+{n} more · Open {conv}" click-out affordance
///     followed by plain `text-secondary` receipt lines;
///   * a **card** drawn here as the card itself.
/// The first block of a run carries a "From {conv}" heading; tapping it opens the
/// source conversation.

@Composable
internal fun ChatMirrorTailRow(chat: ChatModel, item: ChatItem.MirrorTail) {
    val colors = Chief.colors
    val group = item.group
    Column(
        Modifier
            .fillMaxWidth()
            .then(mirrorRule(!item.head))
            .padding(start = ChatMirrorLayout.indent),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        // Only the first block of a run names its source.
        if (item.head) MirrorSource(chat, group)
        // The click-out appears only when some items are hidden. A zero count shows receipts
        // alone.
        if (group.more > 0) {
            val label = "+${group.more} more · Open ${group.title}"
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { openChat(chat, group, null) }
                    .semantics {
                        // The spoken name spells the row out instead of reading the "+" and "·" of
                        // the visible label.
                        contentDescription =
                            "${group.more} more from ${group.title}. Opens that chat."
                    },
                contentAlignment = Alignment.CenterStart,
            ) { ChiefText(label, ChiefType.small, colors.textSecondary, maxLines = 1) }
        }
        group.receipts.forEach {
            ChiefText(it.words, ChiefType.small, colors.textSecondary, maxLines = 1)
        }
    }
}

// "From {conv}": the heading naming the source conversation. The whole row is the
// tap target and carries the one accessible name.
@Composable
private fun MirrorSource(model: ChatModel, group: ChatMirrorGroup) {
    val colors = Chief.colors
    val title = "From ${group.title}"
    // The heading anchors on the group's newest card, while "+n more" opens the chat with no
    // anchor.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button) { openChat(model, group, group.newestCard) }
            .semantics {
                contentDescription = "$title. Opens that chat."
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        ChiefText(title, ChiefType.small, colors.textSecondary, maxLines = 1)
    }
}

// A mirrored card rendered as the card itself, not a copy, under the source heading
// when it opens a run.
@Composable
internal fun ChatMirrorCardRow(chat: ChatModel, item: ChatItem.MirrorCard, me: FacePerson) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(mirrorRule(!item.head))
            .padding(start = ChatMirrorLayout.indent),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        if (item.head) MirrorSource(chat, item.group)
        ChatCardView(item.card, chat, me)
    }
}

// Opens the mirror's conversation, anchored on `topic` when it names a card.
private fun openChat(model: ChatModel, group: ChatMirrorGroup, topic: String?) {
    // A topic is passed on as cardId only when ConversationLink.card accepts it. Otherwise the
    // chat opens with no card anchor.
    model.openLink(
        target = group.opens,
        cardId = topic?.takeIf { ConversationLink.card(it) != null },
    )
}

// The dashed rule down the leading edge of both mirror forms. `tail` extends it up
// across the row gap to join the rule of the row above.
@Composable
private fun mirrorRule(tail: Boolean): Modifier {
    // The colour is read here, during composition, because the draw lambda cannot read
    // Chief.colors.
    val line = Chief.colors.lineStrong
    return Modifier.drawBehind {
        // Drawing at x = stroke / 2 keeps the whole stroke inside the leading edge, because a line
        // is centred on its x coordinate.
        val stroke = Tokens.Border.strong.toPx()
        // Dashes and gaps are both as long as the focus border is wide.
        val dash = Tokens.Border.focus.toPx()
        // Rows other than the head start the line rowGap above their own top, so the dashes run
        // unbroken across the spacing between mirror rows.
        val top = if (tail) -ChatMirrorLayout.rowGap.toPx() else 0f
        drawLine(
            color = line,
            start = Offset(stroke / 2, top),
            end = Offset(stroke / 2, size.height),
            strokeWidth = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
        )
    }
}
