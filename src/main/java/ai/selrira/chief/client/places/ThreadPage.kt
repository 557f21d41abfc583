package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One page of a conversation thread, decoded from one server answer.
 *
 * @property cursor The answer's `cursor`, or its `eventCursor` when it has none.
 * @property before Where the page above this one starts, from `before` or
 * `nextBeforeMessageSeq`; null when the answer says it has nothing more.
 */
data class ThreadPage(
    val conversationId: String,
    /** Whether the answer reports a shared conversation; decides how its messages are read. */
    val shared: Boolean,
    val messages: List<ThreadMessage>,
    /** The turns the answer reports, each id once. */
    val turns: List<ThreadTurn> = emptyList(),
    val cursor: String? = null,
    val before: String? = null,
    /** `working.phase` of the answer, when it reports one. */
    val working: String? = null,
    val typing: Boolean = false,
    val active: List<ConversationChange> = emptyList(),
    /** The work the answer reports, each id once. */
    val work: List<ConversationWork> = emptyList(),
    /** The read receipts the answer reports. */
    val receipts: List<ThreadReceipt> = emptyList(),
    /** The answer's `working` object, decoded. */
    val workingDetail: ThreadWorking? = null,
    val cardsRevision: String? = null,
    /** The agents the answer reports as working. */
    val agentsWorking: List<ThreadAgentWorking> = emptyList(),
    val supportsResponseAssociation: Boolean = false,
) {
    init {
        pre(conversationId.isNotEmpty()) { "a page is of a conversation" }
        // of() drops repeated ids before building, so only a directly built page can fail this.
        pre(messages.map { it.id }.toSet().size == messages.size) { "every message once" }
    }

    /** The turn whose assistant message this is, among turns that respond to no other turn. */
    fun turnAnswering(message: ThreadMessage): ThreadTurn? =
        turns.firstOrNull { it.assistantMessageId == message.id && it.respondingTurnId == null }

    /** A sent message's current turn: the highest positive numeric turn id wins, else the
     * last matching turn. */
    fun latestTurn(message: ThreadMessage): ThreadTurn? =
        turns.filter { it.userMessageId == message.id || (it.clientKey != null && it.clientKey == message.clientKey) }
            .mapNotNull { t -> t.id.toLongOrNull()?.takeIf { it > 0 }?.let { it to t } }.maxByOrNull { it.first }?.second
            ?: turns.filter { it.userMessageId == message.id || (it.clientKey != null && it.clientKey == message.clientKey) }.lastOrNull()

    /**
     * How far one of my messages has travelled to its intended human recipients.
     *
     * Always [ReceiptStage.SENT] outside a shared page, for a message not authored by [me], or
     * for a message without intended human recipients. A read receipt also counts as delivery.
     */
    fun receiptStage(message: ThreadMessage, me: String?): ReceiptStage {
        // Only me is lowercased; authorId is compared as it stands, so a page built from
        // mixed-case author ids reports SENT.
        if (!shared || me == null || message.authorId != me.lowercase()) return ReceiptStage.SENT
        val intended = message.intendedHumanRecipients ?: return ReceiptStage.SENT
        if (intended.isEmpty()) return ReceiptStage.SENT
        val byUser = message.humanReceipts.associateBy { it.userId }
        val read = intended.all { byUser[it]?.readAt != null }
        // A read receipt counts as delivery here. With intended [a, b], a read and b delivered,
        // read is false and delivered is true, so the stage is DELIVERED.
        val delivered = intended.all { byUser[it]?.let { r -> r.deliveredAt != null || r.readAt != null } == true }
        val stage = when {
            read -> ReceiptStage.READ
            delivered -> ReceiptStage.DELIVERED
            else -> ReceiptStage.SENT
        }
        // Holds because delivered accepts readAt, so every recipient counted as read also counts
        // as delivered.
        post(stage != ReceiptStage.READ || (delivered)) { "human reading implies delivery for every intended recipient" }
        return stage
    }

    companion object {
        /**
         * Decode one server answer into a page.
         *
         * Throws when the answer carries no messages array. Messages are kept once per id;
         * those with a seq come first, by seq and then answer order, and the rest follow in
         * answer order.
         */
        @Throws(ChiefError::class)
        fun of(answer: JsonElement, conversationId: String): ThreadPage {
            // Only messages is required; every other array falls back to empty.
            val raw = get(answer, "messages").array ?: throw ChiefError.unreadable("chief_conversation_show")
            // A missing or non-boolean shared decodes messages as own.
            val shared = get(answer, "shared").bool == true
            // filter keeps the first message of each id in answer order, before sorting, so a
            // later duplicate is dropped even when its seq is lower.
            val ids = mutableSetOf<String>()
            val messages = raw
                .mapNotNull { if (shared) ThreadMessage.shared(it) else ThreadMessage.own(it) }
                .filter { ids.add(it.id) }
                .withIndex()
                .sortedWith { a, b ->
                    val seqA = a.value.seq
                    val seqB = b.value.seq
                    // Messages with a seq are ordered by it and come before those without one;
                    // equal seqs, and messages without one, fall back to answer index.
                    if (seqA != null && seqB != null && seqA != seqB) seqA.compareTo(seqB)
                    else if ((seqA == null) != (seqB == null)) (if (seqA == null) 1 else -1)
                    else a.index.compareTo(b.index)
                }
                .map { it.value }
            // Only an explicit false ends paging; a missing or unreadable hasMore still reads
            // before.
            val terminal = get(answer, "hasMore").bool == false
            val activeEvents = get(answer, "activeEvents").array ?: emptyList()
            // The answer may carry one work object or an array of them.
            val work = (
                get(answer, "work").array
                    ?: listOfNotNull(get(answer, "work")?.takeIf { it.obj != null })
                ).mapNotNull(ConversationWork::of).distinctBy { it.id }
            // distinctBy keeps the first turn of each id, as work does above.
            val turns = (get(answer, "turns").array ?: emptyList())
                .mapNotNull(ThreadTurn::of).distinctBy { it.id }
            // Keys read in camelCase first, then snake_case.
            return ThreadPage(
                conversationId = conversationId,
                shared = shared,
                messages = messages,
                turns = turns,
                cursor = ChatJson.text(get(answer, "cursor")) ?: ChatJson.text(get(answer, "eventCursor")),
                before = if (!terminal) {
                    ChatJson.text(get(answer, "before")) ?: ChatJson.text(get(answer, "nextBeforeMessageSeq"))
                } else {
                    // A page that says it has nothing more has nothing above it.
                    null
                },
                working = ChatJson.text(get(get(answer, "working"), "phase")),
                typing = ((get(answer, "typing").array ?: emptyList())).isNotEmpty(),
                active = activeEvents.mapNotNull(ConversationChange::of),
                receipts = (get(answer, "read").array ?: emptyList()).mapNotNull(ThreadReceipt::of),
                work = work,
                workingDetail = ThreadWorking.of(get(answer, "working")),
                cardsRevision = CardsRevision.of(get(answer, "cardsRevision") ?: get(answer, "cards_revision")),
                agentsWorking = ThreadAgentWorking.all(get(answer, "agentsWorking") ?: get(answer, "agents_working")),
                supportsResponseAssociation =
                    (get(answer, "responseAssociationContract") ?: get(answer, "response_association_contract")).string ==
                    "chief-response-association/v1",
            )
        }
    }
}
