package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.places.stoppedLine
import java.time.Duration
import java.time.Instant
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

/**
 * Pure derivation: ChatModel -> the groups the Chief chat mirrors. Waiting and
 * recently settled cards of other conversations are grouped by their home
 * (the lowercased conversation_id); the Chief chat's own cards never form a group.
 */
object ChatMirror {

    /** A settled card with its home, its words and when it settled. */
    class Settled(val home: String, val card: Card, val words: String, val at: Instant?)

    /** A closure event word -> its plain-English in-the-past word. */
    val SETTLED: Map<String, String> = mapOf(
        "answered" to "Answered",
        "done" to "Done",
        "dismissed" to "Dismissed",
        "superseded" to "Superseded",
        "resolved" to "Resolved",
        "sent" to "Sent",
        "allowed" to "Allowed",
        "denied" to "Denied",
        "revoked" to "Revoked",
        "withdrawn" to "Withdrawn",
        "expired" to "Expired",
    )

    /** Row ids for a card's own mirror row and for a home's tail row. */
    fun cardRow(cardId: String) = "x-$cardId"
    fun tailRow(home: String) = "g-$home"

    /**
     * The groups for the Chief chat: eligible waiting cards and cards settled in the
     * last seven days before `now`, one group per home.
     */
    fun groups(chat: ChatModel, now: Instant = Instant.now()): List<ChatMirrorGroup> {
        // Without a default id the Chief chat's own cards cannot be told apart, so nothing is
        // mirrored.
        val defaultId = chat.defaultId ?: return listOf()
        // A card already answered locally is left out here and shows up as a receipt from the
        // answered entries instead.
        val waiting = chat.cards.filter { it.waiting && it.needsDecision && chat.answered[it.id]==null && homeOf(it, defaultId)!=null }
        val since = now.minus(Duration.ofDays(7L))
        val settledSet = lately(chat, defaultId, since)
        val homes = (waiting.mapNotNull { homeOf(it, defaultId) } +
            settledSet.map { it.home }).distinct()
        val built = homes.mapNotNull { home ->
            val cards = waiting.filter { homeOf(it, defaultId) == home }.sortedBy { it.at ?: Instant.EPOCH }
            // Cards are sorted oldest first, so this keeps the three newest. With 5 waiting, the
            // newest 3 are shown and the oldest 2 go to hidden.
            val shown = cards.takeLast(3)
            val receipts = settledSet.filter { it.home == home }.sortedBy { it.at ?: Instant.EPOCH }.takeLast(3)
            // A home with nothing to show and nothing settled gets no group.
            if (shown.isEmpty() && receipts.isEmpty()) return@mapNotNull null
            // The first non-null shared id wins, looking at waiting cards before receipts.
            val sharedIdFromCards = (cards.map { it.homeSharedId } + receipts.map { it.card.homeSharedId })
                .firstNotNullOfOrNull { it }
            val title = chat.homeTitle(home, sharedIdFromCards)
            ChatMirrorGroup(
                home = home, title = title, opens = chat.linkFor(home, sharedIdFromCards),
                shown = shown, hidden = cards.dropLast(shown.size),
                receipts = receipts
                    .map { s ->
                        val tail = s.at?.let { " · " + CardClosed.time(it, now) } ?: ""
                        ChatMirrorReceipt(s.card.id, s.words + " · " + title + tail, s.at)
                    },
                at = (cards.mapNotNull { it.at } + receipts.mapNotNull { it.at }).maxOrNull(),
            )
        }
        // Groups with no time sort last, and home breaks ties so the order stays fixed.
        val groups = built.sortedWith(compareBy<ChatMirrorGroup, Instant?>(nullsLast()) { it.at }.thenBy { it.home })
        // This holds because every waiting card's home is in homes, and each group takes exactly
        // the cards of its home.
        post(groups.sumOf { it.shown.size + it.hidden.size } == waiting.size) {
            "every mirrored waiting card in one group"
        }
        post(groups.all { g -> (g.shown + g.hidden).all { (it.conversationId ?: defaultId)
            .equals(defaultId, ignoreCase = true) . not() } }) {
            "no card of the Chief chat's own"
        }
        return groups
    }

    /** Only the Chief chat's own, unshared default thread gets groups. */
    fun groups(chat: ChatModel, thread: ChatThread): List<ChatMirrorGroup> =
        if (!thread.shared && thread.id == chat.defaultId) groups(chat) else emptyList()

    /** Cards settled since `since`, each resolved to a home (others skipped), each card once. */
    private fun lately(chat: ChatModel, defaultId: String?, since: Instant): List<Settled> {
        val out = mutableListOf<Settled>()
        val handled = mutableSetOf<String>()
        // Settled cards come before the answered entries, so their words win over a local answer
        // for the same card.
        for (card in chat.settled + chat.cards.filter { !it.waiting }) {
            if (!card.needsDecision || card.id in handled) continue
            val home = homeOf(card, defaultId) ?: continue
            val words = settledWords(card) ?: continue
            val at = card.settledAt ?: card.closure?.at
            // A card with no settled time is kept, not dropped as old.
            if (at != null && at < since) continue
            handled += card.id
            out.add(Settled(home, card, words, at))
        }
        for (ans in chat.answered.values) {
            val card = ans.card
            if (!card.needsDecision || card.id in handled || ans.at < since) continue
            val home = homeOf(card, defaultId) ?: continue
            // The chosen option's label is used when it can be found; otherwise the answer's
            // outcome is used.
            val words = ans.answer
                ?.let { a -> card.options.firstOrNull { it.id == a }?.label }
                ?: ans.outcome
            handled += card.id
            out.add(Settled(home, card, words, ans.at))
        }
        val result = out.toList()
        check(ContractKind.POSTCONDITION, result.map { it.card.id }.toSet().size == result.size) { "each card once" }
        return result
    }

    /** The words for a settled card, or null while it still waits or has none. */
    fun settledWords(card: Card): String? {
        // A card in the "pending" state counts as still waiting even if the waiting flag is off.
        if (card.waiting || card.state=="pending") return null
        // The card's state is preferred over its closure event, and each is used only if it is a
        // key of SETTLED.
        val name = card.state?.takeIf { it in SETTLED } ?: card.closure?.event?.takeIf { it in SETTLED }
        val answerKey = card.closure?.answer
        val mirror = stoppedLine(card.state, answerKey)
        // A line from stoppedLine takes priority over both the option label and the SETTLED word.
        if (mirror != null) return mirror
        // Withdrawn and expired cards never show the chosen option, only their SETTLED word.
        val chosen = answerKey
            ?.takeIf { name != "withdrawn" && name != "expired" }
            ?.let { key -> card.options.firstOrNull { it.id == key }?.label }
        val line = chosen ?: name?.let { SETTLED[it] }
        check(ContractKind.POSTCONDITION, line == null || line.isNotEmpty()) {
            "words, or none"
        }
        return line
    }

    /** The lowercased conversation a card belongs to, unless it is the Chief chat's own or not a conversation id. */
    private fun homeOf(card: Card, defaultId: String?): String? {
        // When defaultId is null, no card is excluded as the Chief chat's own.
        val raw = card.conversationId?.takeUnless { it.equals(defaultId, ignoreCase = true) }
            ?.takeIf { ChatModel.conversationId(it) }
            ?.lowercase()
        return raw
    }

    /** Every mirrored card as a waiting entry: shown cards point at their row, hidden ones at the home's link. */
    fun waiting(groups: List<ChatMirrorGroup>): List<ChatWaiting> {
        val out = groups.flatMap { g ->
            (g.hidden + g.shown).map { card ->
                if (g.shows(card)) ChatWaiting("c-${card.id}", card.title, card,
                    target = cardRow(card.id),
                    from = g.title)
                else ChatWaiting("c-${card.id}", card.title, card,
                    from = g.title,
                    opens = g.opens)
            }
        }
        check(ContractKind.POSTCONDITION, out.map { it.row }.toSet().size == out.size) { "each card once" }
        return out
    }

    /** A group's rows: its shown cards, then a tail row when more cards or receipts exist. */
    fun rows(group: ChatMirrorGroup): List<ChatItem> {
        val cards = group.shown.mapIndexed { i, card -> ChatItem.MirrorCard(card, group, head = i == 0) }
        val tail = if (group.more > 0 || group.receipts.isNotEmpty())
            listOf(ChatItem.MirrorTail(group, group.shown.isEmpty()))
        else emptyList()
        // The first shown card leads. The tail leads only when nothing is shown, which the
        // receipts check in groups makes possible.
        val heads = cards.count { it.head } + tail.count { it.head }
        post(heads == 1) { "one row leads the group" }
        val rows = cards + tail
        check(ContractKind.POSTCONDITION, rows.isNotEmpty()) { "a group has its rows" }
        return rows
    }
}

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
