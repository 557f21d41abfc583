package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.ConversationTicks
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.ThreadDirectedReceipt
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadPage
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.places.filing.FilingLabel
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * Conversation items and burst joining, as pure functions. Rows join only when the same author said
 * them on the same day from the same machine, with the same header, with no run controls or group
 * replies among them, and at most five minutes apart.
 */
internal object ChatItems {

    /** Status words for each working stage, keyed by the page's working state. */
    val WORKING_WORDS = mapOf(
        "queued" to "Your Chief is picking this up…",
        "waiting_for_device" to "Your Chief will read this when your machine is back.",
        "reading" to "Your Chief is reading…",
        "thinking" to "Your Chief is thinking…",
        "working" to "Your Chief is working on it…",
    )

    /** A dated set of rows placed among the messages by time; undated ones go to the tail. */
    class Placed(val at: Instant?, val rows: List<ChatItem>)

    fun build(
        page: ThreadPage?,
        outgoing: List<ChatOutgoing>,
        cards: List<Card>,
        typing: String?,
        mirror: List<ChatMirrorGroup> = emptyList(),
        me: String? = null,
        filing: List<FilingLabel> = emptyList(),
        anchor: String? = null,
        lined: Set<String> = emptySet(),
    ): List<ChatItem> {
        // The cards a work unit authorized, or the unit itself when it authorized none.
        fun workItems(
            cards: List<Card>,
            orphans: Set<String>,
            unit: ConversationWork,
        ): List<ChatItem> {
            val authorized = cards.filter { card ->
                card.id in orphans && card.authorizationWorkId == unit.id &&
                    card.authorizationSourceMessageId == unit.sourceMessageId
            }
            return if (authorized.isEmpty()) listOf(ChatItem.Work(unit)) else authorized.map(ChatItem::CardRow)
        }

        // One working row, then one row per card waiting under that turn.
        fun addWorking(out: MutableList<ChatItem>, waiting: Map<String, List<Card>>, turn: ThreadTurn) {
            val before = out.size
            val held = waiting[turn.id].orEmpty()
            out.add(ChatItem.Working(turn, held.isNotEmpty()))
            out.addAll(held.map(ChatItem::CardRow))
            post(out.size == before + 1 + held.size) { "one working row and one row per waiting card" }
        }

        val m = page?.messages.orEmpty()
        val work = if (page?.shared == true) page.work else emptyList()
        val anchoredWorkIds = work
            .filter { it.ownerId == me }
            .flatMap { listOfNotNull(it.sourceMessageId, it.anchorMessageId) }
            .toSet()
        val loadedIds = m.map { it.id }.toSet()
        val summarized = m.flatMap { listOfNotNull(it.operationalAlert?.subject) + it.runSummary?.cardIds.orEmpty() }.toSet()
        val recoveryCards = cards.filter { it.recovery != null && it.messageId in m.map(ThreadMessage::id).toSet() }
        val summarizedCards = summarized + recoveryCards.map(Card::id)
        val authorizedOrphans = cards.filter { c ->
            c.source == "chief" && c.id !in summarizedCards &&
                work.any { unit ->
                    unit.sourceMessageId != null &&
                        c.authorizationSourceMessageId == unit.sourceMessageId &&
                        c.authorizationWorkId == unit.id
                }
        }
        val orphanIds = authorizedOrphans.map(Card::id).toSet()
        val transcriptCardIds = summarizedCards + orphanIds
        val live = cards.filterNot { it.id in transcriptCardIds }
        val mirrorCardIds = cards.map(Card::id).toSet()
        val mirrors = mirror.filterNot { g -> (g.shown + g.hidden).any { it.id in mirrorCardIds } }
        val turns = page?.turns.orEmpty()

        // Cards waiting on a running turn go under that turn, the rest get their own dated row.
        val waiting = turnWaits(turns, live)
        val parked = waiting.values.flatten().map(Card::id).toSet()
        val unrun = live.filterNot { it.id in parked }

        // Dated rows are interleaved with the messages by time; undated rows go to the tail.
        val tidy = unrun.map { Placed(it.at, listOf(ChatItem.CardRow(it))) } +
            mirrors.map { Placed(it.at, ChatMirror.rows(it)) }
        val arriving = tidy
            .filter { it.at != null }
            .sortedBy { it.at }

        val note = page?.workingDetail?.takeIf { it.progress == null && it.messageId !in anchoredWorkIds }
            ?.let { ChatChiefLine.of(it) }

        val places = filingPlaces(m, filing)

        val out = mutableListOf<ChatItem>()
        var lastDay: String? = null
        val sameDayOrdinals = mutableMapOf<java.time.LocalDate, Int>()
        val cardsDrawn = mutableSetOf<String>()
        var h = 0
        for (e in m) {
            e.at?.let { at ->
                while (h < arriving.size && arriving[h].at!! < at) { out.addAll(arriving[h].rows); h++ }
                val label = ChatTimes.day(at)
                val dayKey = at.atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                if (label != lastDay) {
                    // Two separate runs of the same day get distinct keys.
                    val nth = sameDayOrdinals.getOrDefault(dayKey, 0)
                    sameDayOrdinals[dayKey] = nth + 1
                    out.add(ChatItem.Day(label, if (nth == 0) "d-$dayKey" else "d-$dayKey-$nth"))
                }
                lastDay = label
            }
            if (e.id == anchor) out.add(ChatItem.NewLine)
            places[e.id]?.let { out.addAll(it.map(ChatItem::Filing)) }
            out.add(ChatItem.Message(e))
            if (e.role == ThreadMessage.Role.PERSON) page?.latestTurn(e)?.takeIf { it.userMessageId == e.id }?.let { t ->
                t.record.standingInstructionNotices.forEachIndexed { index, notice ->
                    out.add(ChatItem.Status(notice, "instruction-${t.id}-$index"))
                }
                if (t.record.privateResult != null || t.state == "result_withheld")
                    out.add(ChatItem.Working(t))
            }
            page?.turnAnswering(e)?.takeIf(::hasWorkLog)?.let { out.add(ChatItem.WorkLog(it)) }
            if (e.role == ThreadMessage.Role.PERSON && e.directedId == null && !e.directedGroup)
                page?.latestTurn(e)?.takeIf { ChatTurnStatus.needed(it) }?.let { out.add(ChatItem.Recovery(it)) }
            note?.takeIf { page?.workingDetail?.messageId == e.id }?.let { out.add(ChatItem.ChiefLine(it)) }
            work.forEach { unit ->
                if (unit.anchorMessageId != unit.sourceMessageId && unit.sourceMessageId == e.id)
                    out.add(ChatItem.WorkContinued(unit))
                if (unit.anchorMessageId != e.id && (
                        unit.anchorMessageId in loadedIds ||
                            // Work whose anchor is not loaded is drawn under its thread root.
                            unit.threadRootId != e.id
                        )
                ) return@forEach
                if (!cardsDrawn.add(unit.id)) return@forEach
                out.addAll(workItems(cards, orphanIds, unit))
            }
        }
        // Work not drawn under a message shows only when it needs attention or authorized cards.
        work.forEach { unit ->
            if (unit.id in cardsDrawn) return@forEach
            val hasCards = cards.any { c ->
                c.id in orphanIds && c.authorizationWorkId == unit.id &&
                    c.authorizationSourceMessageId == unit.sourceMessageId
            }
            if ((unit.needsAttention || hasCards) && cardsDrawn.add(unit.id))
                out.addAll(workItems(cards, orphanIds, unit))
        }
        val optimisticKeys = m.mapNotNull { it.clientKey }.toSet()
        val resumable = turns
            .filterNot { !it.running && (
                it.state !in setOf("waiting_for_work", "considering_input") ||
                    it.userMessageId == null || it.assistantMessageId != null
            ) }
        // Turns whose message is already shown come before the outgoing rows, the rest after them.
        val (resumed, active) = resumable.partition { t ->
            t.userMessageId in loadedIds || t.clientKey in optimisticKeys
        }
        resumed.forEach { addWorking(out, waiting, it) }
        out.addAll(outgoing.map(ChatItem::Outgoing))
        active.forEach { addWorking(out, waiting, it) }
        val tail = tidy.filter { it.at == null } + arriving.drop(h)
        out.addAll(tail.flatMap { it.rows })
        val noteInModel = note != null && page?.workingDetail?.messageId in loadedIds
        if (!noteInModel && page?.workingDetail?.messageId !in anchoredWorkIds &&
            page?.workingDetail?.progress == null) page?.working?.let { stage ->
            WORKING_WORDS[stage]?.let { words ->
                val words = page?.workingDetail?.wait?.words ?: page?.workingDetail?.answerAs?.let { speaker ->
                    // A named answerer replaces the neutral wording.
                    words.replace("Your Chief", speaker)
                } ?: words
                out.add(ChatItem.Status(words, "s-working"))
            }
        }
        if (page?.typing == true && typing != null) out.add(ChatItem.Status("${typing}'s Chief is answering…", "s-typing"))
        page?.agentsWorking.orEmpty().forEach {
            out.add(ChatItem.Status(it.words, "s-agent-${it.agentId}", it.approvalUrl))
        }

        val messageRows = out.count { it is ChatItem.Message }
        val cardRows = out.count { it is ChatItem.CardRow }
        post(out.filterIsInstance<ChatItem.MirrorCard>().map { it.card.id }
            .let { ids -> ids.size == mirrors.sumOf { it.shown.size } && ids.none { it in mirrorCardIds } }) { "each mirrored card once, none of the thread's own" }
        post(out.filterIsInstance<ChatItem.Filing>().let { stamps -> stamps.size == places.values.sumOf { it.size } && stamps.map(ChatItem.Filing::key).toSet().size == stamps.size }) { "each stretch's label at most once" }
        post(labelsBeforeTheirMessages(out)) { "a label just before a message of its stretch" }
        post(out.filterIsInstance<ChatItem.Work>().all { it.work.needsAttention || it.work.anchorMessageId in loadedIds || it.work.threadRootId in loadedIds }) { "settled work is drawn only under its own message" }
        val rows = grouped(
            out,
            me,
            recoveryCards.map(Card::id).mapNotNull { id -> cards.firstOrNull { it.id == id }?.messageId }.toSet(),
            lined,
        )
        check(
            ContractKind.POSTCONDITION,
            messageRows == m.size && cardRows == live.size + orphanIds.size && rows.size == out.size,
        ) { "each message once; a retained alert owns its card" }
        return rows
    }

    /** Each stretch's label goes to the first message inside that stretch, each stretch at most once. */
    fun filingPlaces(
        messages: List<ThreadMessage>,
        filing: List<FilingLabel>,
    ): Map<String, List<FilingLabel>> {
        val drawn = mutableSetOf<String>()
        return filing.sortedBy { it.burst.firstAt }.filter { drawn.add(it.burst.key) }
            .mapNotNull { label ->
                val row = messages.firstOrNull { message ->
                    message.at?.let { withinStretch(it, label.burst) } == true
                }?.id ?: return@mapNotNull null
                row to label
            }.groupBy({ it.first }, { it.second }).also {
                val stamps = it.values.flatten().map { label -> label.burst.key }
                check(ContractKind.POSTCONDITION, stamps.size == stamps.toSet().size) { "each stretch at most once" }
            }
    }

    /** The workspace, the cloud and whose memory answered, joined with dots, or null when none apply. */
    fun headerDetail(message: ThreadMessage): String? {
        val evidence = message.evidence
        val location = evidence.workspace?.takeIf(String::isNotBlank)?.let { "Workspace $it" }
        val cloud = "via Chief in the cloud".takeIf { evidence.fromCloud }
        val memory = evidence.memoryOf?.takeIf(String::isNotBlank)?.let { "From ${it}'s memory" }
        return listOfNotNull(location, cloud, memory)
            .takeIf(List<String>::isNotEmpty)?.joinToString(" · ")
            .also { check(ContractKind.POSTCONDITION, it == null || it.isNotBlank()) { "words, or none" } }
    }

    /** The first lasting row from [start] on, keeping [offset] only when that row is [start] itself. */
    fun readingAnchor(items: List<ChatItem>, start: Int, offset: Int): ChatReading.Anchor? {
        if (start < 0) return null
        val stable = (start until items.size).firstOrNull { !passing(items[it]) } ?: return null
        val out = ChatReading.Anchor(items[stable].key, if (stable == start) offset else 0)
        check(ContractKind.POSTCONDITION, !passing(items[stable])) { "a lasting row" }
        return out
    }

    /** The summary's cards not owned by an alert, a recovery or an earlier summary. */
    fun summaryCards(
        message: ThreadMessage,
        page: ThreadPage?,
        cards: List<Card>,
    ): List<Card> {
        val summary = message.runSummary ?: return emptyList()
        val loaded = page?.messages.orEmpty().map(ThreadMessage::id).toSet()
        val owned = page?.messages.orEmpty().mapNotNull { it.operationalAlert?.subject }.toSet()
        val recovery = cards.filter { it.recovery != null && it.messageId in loaded }.map(Card::id).toSet()
        val inScope = owned + recovery +
            page?.messages.orEmpty().takeWhile { it.id != message.id }
                .flatMap { it.runSummary?.cardIds.orEmpty() }
        val result = summary.cardIds.filterNot(inScope::contains)
            .mapNotNull { id -> cards.firstOrNull { it.id == id } }
        check(ContractKind.POSTCONDITION, result.map(Card::id).toSet().size == result.size && result.none { it.id in inScope }) {
            "each card once"
        }
        return result
    }

    /** How many messages from others follow the row keyed [key]; zero when it is not there. */
    fun arrivedAfter(items: List<ChatItem>, key: String?, me: String?): Int {
        if (key == null) return 0
        val at = items.indexOfFirst { it.key == key }
        if (at < 0) return 0
        val count = items.subList(at + 1, items.size)
            .count { it is ChatItem.Message && !ChatSpeaker.isMine(it.message, me) }
        check(ContractKind.POSTCONDITION, count >= 0) { "a count" }
        return count
    }

    /** The first message past the reader's receipt that the reader did not write, or null. */
    fun firstUnread(page: ThreadPage?, reader: String?): String? {
        val me = reader?.lowercase() ?: return null
        val seq = page?.receipts?.firstOrNull { it.userId.equals(me, ignoreCase = true) }?.readSeq
            ?: return null
        // A message without a number never marks the line.
        return page.messages.firstOrNull {
            (it.seq ?: Int.MIN_VALUE) > seq && !ChatSpeaker.isMine(it, me)
        }?.id
    }

    /** Each waiting card grouped under the running turn with its operation id. */
    fun turnWaits(turns: List<ThreadTurn>, cards: List<Card>): Map<String, MutableList<Card>> =
        mutableMapOf<String, MutableList<Card>>().also { groups ->
            cards.forEach { card ->
                val t = card.operationId?.lowercase() ?: return@forEach
                if (card.state != "waiting") return@forEach
                val host = turns.firstOrNull { it.running && it.operationId?.lowercase() == t } ?: return@forEach
                groups.getOrPut(host.id) { mutableListOf() }.add(card)
            }
            val flempty = groups.values.flatten().map(Card::id)
            post(flempty.toSet().size == flempty.size && groups.keys.all { k -> turns.any { it.id == k && it.running } }) { "each card under at most one running turn" }
        }

    /** Rows that come and go, which a reading position must not rest on. */
    fun passing(item: ChatItem): Boolean =
        item is ChatItem.NewLine || item is ChatItem.ChiefLine ||
            item is ChatItem.Status && item.key.startsWith("s-")

    /** Marks which messages join the one before and which is the latest of the reader's own. */
    fun grouped(
        items: List<ChatItem>,
        me: String?,
        carded: Set<String>,
        lined: Set<String>,
    ): List<ChatItem> {
        val last = items.lastOrNull { (it is ChatItem.Message && ChatSpeaker.isMine(it.message, me)) || it is ChatItem.Outgoing }
        val lastMine = (last as? ChatItem.Message)?.key
        var prev: ThreadMessage? = null
        val out = items.map { item ->
            if (item is ChatItem.Message) {
                val e = item.message
                val joined = prev?.let { joins(it, e, carded, lined) } == true
                prev = e
                ChatItem.Message(e, joined, item.key == lastMine)
            } else { prev = null; item }
        }
        post(out.size == items.size && out.zip(items).all { (joined, raw) -> joined.key == raw.key }) { "the same rows in the same order" }
        post(out.count { it is ChatItem.Message && it.latestMine } <= 1) { "one latest message at most" }
        return out
    }

    private fun joins(first: ThreadMessage, next: ThreadMessage, carded: Set<String>, lined: Set<String>): Boolean {
        if (author(first) != author(next) || !plain(first, carded) || !plain(next, carded)) return false
        if ((first.threadReplyCount ?: 0) > 0) return false
        if (first.id.lowercase() in lined) return false
        if (!first.machine.equals(next.machine, ignoreCase = true)) return false
        if (headerDetail(first) != headerDetail(next)) return false
        val at = first.at ?: return false
        val nextAt = next.at ?: return false
        val zone = ZoneId.systemDefault()
        if (at.atZone(zone).toLocalDate() != nextAt.atZone(zone).toLocalDate()) return false
        return abs(Duration.between(at, nextAt).seconds) <= 300L
    }

    private fun author(message: ThreadMessage): String = when (message.role) {
        ThreadMessage.Role.PERSON -> "person|${message.saidBy ?: ""}"
        ThreadMessage.Role.ASSISTANT -> "assistant|${message.agent ?: ""}|${message.authorName ?: ""}"
        ThreadMessage.Role.SHARED -> "shared|${message.authorId ?: message.authorName ?: ""}|${message.agent ?: ""}"
    }

    // A message with run controls, an alert, a group reply or its own cards never joins.
    private fun plain(message: ThreadMessage, carded: Set<String>): Boolean =
        message.runEntry == null && message.runSummary == null && message.operationalAlert == null &&
            message.groupReply == null && message.id !in carded

    /** Every filing label is directly followed by a message inside its stretch. */
    fun labelsBeforeTheirMessages(items: List<ChatItem>): Boolean {
        val seenLabels = mutableListOf<ChatItem.Filing>()
        items.forEach { item ->
            when (item) {
                is ChatItem.Filing -> seenLabels.add(item)
                else -> {
                    if (seenLabels.isEmpty()) return@forEach
                    val instant = (item as? ChatItem.Message)?.message?.at ?: return false
                    if (seenLabels.any { !withinStretch(instant, it.label.burst) }) return false
                    seenLabels.clear()
                }
            }
        }
        return seenLabels.isEmpty()
    }

    fun withinStretch(instant: java.time.Instant, burst: ai.selrira.chief.client.places.BurstRow): Boolean =
        // One second of slack on each side of the stretch.
        !instant.isBefore(burst.firstAt.minusSeconds(1)) && !instant.isAfter(burst.lastAt.plusSeconds(1))

    /** Whether the turn has anything to show in a work log. */
    fun hasWorkLog(turn: ThreadTurn): Boolean {
        val record = turn.record
        return (record.entries.isNotEmpty() || record.activityBefore != null) ||
            (
                turn.state == "completed" &&
                    (turn.error ?: record.diagnostic) != null
            ) ||
            (record.nativeFinishedAt != null && turn.answeredAt != null)
    }

    /** Delivery ticks for a message; group messages count every directed recipient. */
    fun ticks(message: ThreadMessage, page: ThreadPage?, reader: String?, directed: Map<String, ThreadDirectedReceipt>): ConversationTicks {
        if (message.directedGroup) {
            val ids = message.directedIds
            if (ids.isEmpty()) return ConversationTicks(ai.selrira.chief.client.places.ReceiptStage.SENT, "Group receipts unavailable")
            val records = ids.map(directed::get)
            val arrived = records.count { it?.state == "delivered" }
            val read = records.count { r ->
                r?.state == "delivered" && r.readAt != null && r.readAcknowledged
            }
            val failed = records.count { it?.state == "not_delivered" || it?.state == "failed" }
            val stage = when {
                read == ids.size -> ai.selrira.chief.client.places.ReceiptStage.READ
                arrived == ids.size -> ai.selrira.chief.client.places.ReceiptStage.DELIVERED
                else -> ai.selrira.chief.client.places.ReceiptStage.SENT
            }
            return ConversationTicks(
                stage,
                "$arrived/${ids.size} included · $read/${ids.size} read" +
                    if (failed > 0) " · $failed not delivered" else "",
            )
        }
        message.directedId?.let { id ->
            val r = directed[id]
            return ConversationTicks.directed(r?.state, r?.readAt, r?.readAcknowledged == true)
        }
        if (message.role == ThreadMessage.Role.SHARED) return ConversationTicks.shared(page?.receiptStage(message, reader) ?: ai.selrira.chief.client.places.ReceiptStage.SENT)
        if (message.staffDeliveryState != null || message.staffDelivery != null)
            return ConversationTicks.staffDelivery(
                message.staffDeliveryState,
                message.staffDeliveryDisposition,
                message.staffDeliveryHandling,
                message.staffDelivery,
            )
        val latest = page?.latestTurn(message)
        return ConversationTicks.turn(latest?.state, latest?.record?.computerLost == true)
    }
}
