/*
 * Validates one JSON history projection when it is built, folds its events onto a base snapshot to
 * get one snapshot-mode projection, and turns that snapshot into a ThreadPage. The constructor
 * must succeed before canonical or page can run. The output of canonical is the input that page
 * expects. page reads the messages from that input but takes the cursor from this batch. Events
 * are replayed in strictly rising seq up to the cursor. Upserts keep the higher revision, receipts
 * merge per user, deletes remove rows, and only the last 200 rows by sequence are kept.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/// One viewer-scoped history projection: a cursor, its ordered events and,
/// in snapshot mode, a bounded snapshot. The shape is checked on construction.
class ConversationHistoryBatch(val value: JsonElement) {
    /**
     * Must be non-negative, and it is the upper bound for every event seq in canonical.
     */
    val cursor: Long
    val snapshot: Boolean
    private val current: Boolean
    val more: Boolean

    init {
        // The string accessor is tried first. The fallback parses the element's JSON text, which
        // covers a bare number such as 42.
        val cursorText = value["cursor"]?.string
        cursor = cursorText?.toLongOrNull()
            ?: value["cursor"]?.toString()?.toLongOrNull()
            ?: throw ChiefError.unreadable("history cursor")
        // Any mode other than "snapshot" gives false. The check below then allows only snapshot or
        // changes.
        snapshot = value["mode"]?.string == "snapshot"
        // False only when an explicit false appears at the top level or in snapshot.current.
        // Missing flags count as true.
        current = value["current"]?.bool != false && value["snapshot"]?.get("current")?.bool != false
        // has_more is required. If it is absent or cannot be read as a boolean, construction
        // throws.
        more = value["has_more"]?.bool ?: throw ChiefError.unreadable("history coverage")
        // schema_version is compared by its JSON text, so a bare 1 passes but a quoted "1" does
        // not, because its text includes the quotes. Events and snapshot messages are each capped
        // at 200.
        if (value["schema_version"]?.toString() != "1"
            || value["projection"]?.string != "history-v1"
            || cursor < 0
            || value["events"]?.array == null
            || value["events"]!!.array!!.size > 200
            || value["mode"]?.string !in listOf("snapshot", "changes")
            || (snapshot && (value["snapshot"]?.get("messages")?.array == null || value["snapshot"]!!["messages"]!!.array!!.size > 200))
        ) {
            throw ChiefError.unreadable("history projection")
        }
    }

    /// Canonicalize through the exact cursor to one authoritative snapshot.
    /// Events strictly after the baseline cursor are replayed in order; every
    /// other event is already represented by the baseline snapshot.
    fun canonical(baseline: JsonElement?, trustedDelivery: Boolean = false): JsonElement {
        // A changes batch that has lost access is refused as NOT_FOUND. A snapshot batch is still
        // folded.
        if (!current && !snapshot) throw ChiefError(ChiefError.Code.NOT_FOUND, "Access to this conversation ended.")
        if (!snapshot && baseline == null) throw ChiefError.unreadable("history without baseline")

        // In snapshot mode the base is this batch's own snapshot. Otherwise it is the baseline's
        // snapshot object.
        val base = (if (snapshot) value["snapshot"] else baseline?.get("snapshot")) as? JsonObject
            ?: throw ChiefError.unreadable("history snapshot")
        val rowElements = base["messages"]?.array ?: throw ChiefError.unreadable("history rows")
        val baseIds = rowElements.map { it["id"]?.string }
        // Every base row needs a unique UUID id, so associateBy below cannot drop a row.
        if (baseIds.any { it == null || !ChatApi.isUuid(it) } || baseIds.distinct().size != baseIds.size) {
            throw ChiefError.unreadable("history snapshot identities")
        }
        val rows = rowElements.associateBy { it["id"]?.string ?: throw ChiefError.unreadable("history identity") }
            .toMutableMap()
        // The baseline cursor is read only as a string. In snapshot mode it is -1, so every event
        // is replayed. Example: baseline "40" with events 38 to 45 applies only 41 to 45.
        val baseline_cursor = if (snapshot) -1L else (baseline?.get("cursor")?.string?.toLongOrNull() ?: -1L)
        // These sequences are gathered only in trusted delivery. They bound which unknown ids an
        // upsert may insert.
        val baseSequences = if (trustedDelivery) {
            rowElements.mapNotNull { ChatJson.int(it["seq"] ?: it["message_seq"]) }
        } else {
            emptyList()
        }
        val baseMinSeq = baseSequences.minOrNull(); val baseMaxSeq = baseSequences.maxOrNull()
        var highest = -1L
        for (event in value["events"]?.array ?: emptyList()) {
            val sequence = event["seq"]?.string?.toLongOrNull() ?: event["seq"]?.toString()?.toLongOrNull()
                ?: throw ChiefError.unreadable("history event sequence")
            // Sequences must strictly rise and never pass the cursor. For example, seq 5 followed
            // by another 5 throws, and so does seq 50 under cursor 49.
            if (sequence <= highest || sequence > cursor) throw ChiefError.unreadable("history event order")
            highest = sequence
            // Skipped events have still gone through the order check above.
            if (sequence <= baseline_cursor) continue
            val data = event["data"] ?: throw ChiefError.unreadable("history event")
            when (event["kind"]?.string ?: throw ChiefError.unreadable("unsupported durable history event")) {
                "message.upsert" -> {
                    val id = data["id"]?.string
                    if (id == null || !ChatApi.isUuid(id)) throw ChiefError.unreadable("history identity")
                    val eventSequence = ChatJson.int(data["seq"] ?: data["message_seq"])
                        ?: throw ChiefError.unreadable("history sequence")
                    // In trusted delivery, an upsert for an unknown id is dropped when its seq
                    // falls outside the base's min..max, or when the base has no sequenced rows.
                    // Example: with base seqs 10..30, a new id at 25 is inserted and one at 31 is
                    // skipped. Known ids always go on to the revision check.
                    if (trustedDelivery
                        && !rows.containsKey(id)
                        && (baseMinSeq == null
                            || baseMaxSeq == null
                            || eventSequence < baseMinSeq
                            || eventSequence > baseMaxSeq)
                    ) continue
                    val previous = rows[id]
                    // A lower revision never overwrites an existing newer row.
                    // Unknown ids are inserted.
                    val dataRevision = data["revision"]?.int ?: 0
                    val previousRevision = previous?.get("revision")?.int ?: 0
                    if (previous == null || dataRevision >= previousRevision) rows[id] = data
                }
                "history.window_invalidated" ->
                    throw ChiefError.unreadable("history window invalidated")
                "receipts.changed" -> {
                    val messageID = data["message_id"]?.string
                    // Receipts for rows that are absent, or that are not objects, are ignored.
                    val row = messageID?.let { rows[it] } as? JsonObject
                    val userID = data["user_id"]?.string
                    if (messageID != null && row != null && userID != null) {
                        // Exactly one receipt per viewer; an already disclosed
                        // date is kept.
                        val existing = row["human_receipts"]?.array ?: emptyList()
                        // Keyed by user_id, so the new entry replaces that viewer's earlier one.
                        val byUser = existing.associateBy { it["user_id"]?.string }.toMutableMap()
                        val previous = byUser[userID]
                        // A non-null delivered_at already stored wins. Otherwise the event's
                        // delivered_at is used, and if that key is missing its read_at stands in.
                        val delivered = previous?.get("delivered_at")?.takeIf { it != JsonNull }
                            ?: data["delivered_at"] ?: data["read_at"]
                        val viewerRead = previous?.get("read_at")?.takeIf { it != JsonNull }
                            ?: data["read_at"]
                        byUser[userID] = ChiefJson.objectOf(
                            "user_id" to data["user_id"],
                            "delivered_at" to delivered,
                            "read_at" to viewerRead
                        )
                        // Only human_receipts is replaced. Every other field of the row is kept.
                        rows[messageID] = JsonObject(row + (
                            "human_receipts" to JsonArray(byUser.values.toList())
                        ))
                    }
                }
                "message.deleted",
                "message.scope_removed" -> {
                    // The id comes from message_id, falling back to id. Removing an id that is not
                    // present changes nothing.
                    rows.remove(data["message_id"]?.string ?: data["id"]?.string)
                }
                "routing.corrected",
                "access.changed",
                "routing.changed",
                "read.changed",
                "read_state.changed",
                "receipt_policy.changed" -> {
                    // Nothing to replay for these kinds.
                }
                else -> throw ChiefError.unreadable("unsupported durable history event")
            }
        }

        // Any surviving row without a sequence throws. takeLast keeps the 200 highest sequences.
        val ordered = rows.values.sortedBy { ChatJson.int(it["seq"] ?: it["message_seq"]) ?: throw ChiefError.unreadable("history sequence") }
            .takeLast(200)
        // Taken from the last receipt_policy.changed event in the whole batch, including events at
        // or before the baseline cursor that were skipped for replay.
        val receiptPolicy = (value["events"]?.array ?: emptyList())
            .lastOrNull { it["kind"]?.string == "receipt_policy.changed" }
            ?.get("data")?.get("read_receipts_enabled")
        // Overlays onto the base object, so fields such as has_older, before and read carry over.
        // The right-hand entries win.
        val snapshotValue = JsonObject(base +
            ("messages" to JsonArray(ordered)) +
            (receiptPolicy?.let { mapOf("read_receipts_enabled" to it) }.orEmpty()))
        // Has no events and has_more is false, so wrapping this result in a new batch passes
        // validation and replays nothing.
        return ChiefJson.objectOf(
            "schema_version" to 1,
            "projection" to "history-v1",
            "mode" to "snapshot",
            "cursor" to cursor.toString(),
            "current" to current,
            "has_more" to false,
            "events" to emptyList<JsonElement>(),
            "snapshot" to snapshotValue
        )
    }

    /// One bounded window of presented messages built from a canonical
    /// snapshot.
    fun page(canonical: JsonElement, id: String, isGroup: Boolean): ThreadPage {
        // Precondition: id must be a UUID.
        pre(ChatApi.isUuid(id)) { "a canonical viewer conversation" }
        val rows = canonical["snapshot"]?.get("messages")?.array
            ?: throw ChiefError.unreadable("history snapshot")
        // Each row is camelCased and presented as shared or own according to isGroup. A row the
        // factory rejects throws rather than being dropped.
        val messages = rows.map { row ->
            val keyed = keys(row)
            (if (isGroup) ThreadMessage.shared(keyed) else ThreadMessage.own(keyed))
                ?: throw ChiefError.unreadable("history presentation")
        }
        val identifiers = messages.map { it.id }
        // More than 200 messages, or a repeated id, throws.
        if (messages.size > 200 || identifiers.toSet().size != messages.size) {
            throw ChiefError.unreadable("history window")
        }
        val snapshot = canonical["snapshot"]!!
        // before is set only when has_older is true. It is read as a string or, failing that, as
        // an integer rendered as text.
        val page = ThreadPage(
            conversationId = id,
            shared = isGroup,
            messages = messages,
            cursor = cursor.toString(),
            before = if (snapshot["has_older"]?.bool == true)
                snapshot["before"]?.string ?: ChatJson.int(snapshot["before"])?.toString()
            else null,
            receipts = (snapshot["read"]?.array ?: emptyList()).mapNotNull {
                // Receipts the factory rejects are dropped silently, unlike messages.
                ThreadReceipt.of(keys(it))
            },
            supportsResponseAssociation = !isGroup &&
                snapshot["response_association_contract"]?.string ==
                "chief-response-association/v1"
        )
        // Postcondition restating the 200-message bound checked above.
        post(page.messages.size <= 200) { "one bounded canonical window" }
        return page
    }

    /**
     * Example: "read_receipts_enabled" becomes "readReceiptsEnabled", and "_id" becomes "Id"
     * because the empty first part is kept as is. Only object keys change; all values are recursed
     * into.
     */
    companion object {
        /// Converts snake_case keys to camelCase, recursively through objects
        /// and arrays.
        fun keys(value: JsonElement): JsonElement = when (value) {
            is JsonObject -> JsonObject(value.mapKeys { (key, _) ->
                key.split('_').first() +
                    key.split('_').drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
            }.mapValues { keys(it.value) })
            is JsonArray -> JsonArray(value.map(::keys))
            else -> value
        }
    }
}
