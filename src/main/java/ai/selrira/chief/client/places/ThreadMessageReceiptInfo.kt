/*
 * Turns one shared thread message into per-person delivery and read rows, and parses the published
 * receipt observation that those rows draw on. forMessage merges three sources: the message's
 * intended human recipients, its per-user human receipts, and an optional parsed observation
 * (receiptInfo). It puts one human row first for each intended person, then rows for other
 * observed recipients. of validates the JSON receipt strictly and returns null instead of a
 * partial result whenever any field breaks its bounds.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/**
 * Renderable delivery/read state for one shared message.
 */
data class ThreadMessageReceiptInfo(
    val observedAt: Instant,
    val recipients: List<Recipient>,
    val coverageNote: String?,
    /** Whether the receipt was derived from a published observation. */
    val hasDiagnosticObservation: Boolean = true,
) {
    /** One concrete addressed person and the visible human/agent statuses for that recipient. */
    data class Recipient(val id: String, val name: String, val lines: List<String>)

    companion object {
        /**
         * Fold the observation with the addressed roster into one row per person.
         * Human delivery/read status leads each row; agent lines follow as secondary status.
         */
        fun forMessage(message: ThreadMessage, senderId: String?): ThreadMessageReceiptInfo? {
            // Only the sender sees receipts, and only for shared messages. The sender id is
            // lowercased before the comparison, so authorId must already be lowercase to match.
            if (senderId == null || message.role != ThreadMessage.Role.SHARED ||
                message.authorId != senderId.lowercase(Locale.ROOT)) return null
            val intendedHumans = message.intendedHumanRecipients.orEmpty()
            val observation = message.receiptInfo
            val observationById = observation?.recipients.orEmpty().associateBy { it.id }
            val humanReceipts = message.humanReceipts.associateBy { it.userId }
            // The first two observed lines are replaced by the human status headline.
            val humanRows = intendedHumans.map { id ->
                val recipient = humanReceipts[id]
                // Read wins over delivered: a receipt with both readAt and deliveredAt set gets
                // the "Read…" headline.
                val headline = when {
                    recipient?.readAt != null -> "Read on a visible human client"
                    recipient?.deliveredAt != null -> "Delivered to a human client; reading unconfirmed"
                    else -> "Human client delivery unconfirmed"
                }
                // Stripping and then re-adding the prefix leaves exactly one: "queued" becomes
                // "Chief/agent: queued", and "Chief/agent: queued" stays as it is.
                val diagnostics = observationById[id]?.lines.orEmpty().drop(2)
                    .map { "Chief/agent: " + it.removePrefix("Chief/agent: ") }
                // The display name comes from the message's intended names first, then the
                // observed name, then the raw id.
                Recipient(id, message.intendedHumanNames[id] ?: observationById[id]?.name ?: id, listOf(headline) + diagnostics)
            }
            // Observed recipients who are not intended humans get a row only if they have more
            // than two lines; a recipient with exactly two lines is dropped.
            val delegateRows = observationById.values.filter { it.id !in intendedHumans }.mapNotNull { recipient ->
                val diagnostics = recipient.lines.drop(2)
                    .map { "Chief/agent: " + it.removePrefix("Chief/agent: ") }
                if (diagnostics.isEmpty()) null else Recipient(recipient.id, recipient.name, diagnostics)
            }
            // No intended humans and no delegate diagnostics means there is nothing to render, so
            // the caller gets null.
            if (humanRows.isEmpty() && delegateRows.isEmpty()) return null
            // The timestamp falls back from the observation to the message time and then to now.
            // The last argument records whether any observation was present.
            return ThreadMessageReceiptInfo(observation?.observedAt ?: message.at ?: Instant.now(), humanRows + delegateRows, observation?.coverageNote, observation != null).also {
                // The rows must start with exactly the intended humans and hold no repeated id;
                // associateBy has already collapsed duplicate observed ids.
                check(
                    ContractKind.POSTCONDITION,
                    it.recipients.take(intendedHumans.size).map(Recipient::id).toSet() == intendedHumans &&
                        it.recipients.map(Recipient::id).toSet().size == it.recipients.size,
                ) { "every intended person has exactly one explicit human status" }
            }
        }

        /**
         * Returns null for an unknown schema or any malformed field, so one bad value rejects the
         * whole receipt.
         */
        fun of(value: JsonElement): ThreadMessageReceiptInfo? {
            if (value.get("schema").string !in setOf(
                    "chief/shared-message-receipt/v1", "chief/shared-message-receipt/v2")
            ) {
                return null
            }
            val observedAt = ChatJson.date(value.get("observedAt")) ?: return null
            val recipients = value.get("recipients").array ?: return null
            // Between 1 and 1,000 recipients are accepted.
            if (recipients.isEmpty() || recipients.size > 1_000) return null
            // map is inline, so each return null inside this lambda exits of itself, not just the
            // current element.
            val parsed = recipients.map { recipient ->
                // Accept both wire spellings of the core user id, falling back to `userId`.
                val id = (ChatJson.text(recipient.get("coreUserId"))
                    ?: ChatJson.text(recipient.get("core_user_id"))
                    ?: ChatJson.text(recipient.get("userId")))?.lowercase(Locale.ROOT) ?: return null
                // The id is lowercased before the UUID check, so it also matches lowercase ids
                // elsewhere.
                if (!ChatApi.isUuid(id)) return null
                val name = recipient.get("name").string ?: return null
                if (name.isBlank() || name.length > 500) return null
                val lines = recipient.get("lines").array ?: return null
                // Each recipient carries between 1 and 4 lines.
                if (lines.isEmpty() || lines.size > 4) return null
                val renderedLines = lines.mapNotNull { it.string }
                // mapNotNull drops non-string entries, so a size mismatch means some line was not
                // a string.
                if (renderedLines.size != lines.size ||
                    renderedLines.any { it.isEmpty() || it.length > 500 }) return null
                Recipient(id, name, renderedLines)
            }
            // Duplicate recipient ids reject the receipt.
            if (parsed.map { it.id }.toSet().size != parsed.size) return null
            val coverageNote = value.get("coverageNote").string
            // coverageNote is optional, but a note longer than 1,000 characters rejects the
            // receipt.
            if ((coverageNote?.length ?: 0) > 1_000) return null
            return ThreadMessageReceiptInfo(observedAt, parsed, coverageNote)
        }
    }
}
