package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.places.stoppedLine
import java.time.Duration
import java.time.Instant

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
                at = (cards.mapNotNull { it.at } + receipts.mapNotNull { it.card.at }).maxOrNull(),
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
