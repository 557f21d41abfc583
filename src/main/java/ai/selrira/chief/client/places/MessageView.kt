package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * One row of a person's messages with Chief, as decoded from the wire.
 *
 * A row that does not hold its own contract is DROPPED, never coerced:
 * [of] returns null, and the caller renders nothing for that row.
 */
data class MessageView(
    val line: String,
    val delivery: String,
    val delivered: MessageDelivered,
    val read: Boolean,
    val said: String,
    /** The words, verbatim; null when the wire carries null. */
    val words: String?,
    val reply: MessageReply?,
    val moreReplies: Int,
    val handling: MessageHandling?,
    /** A path of Chief's own, as checked by `SessionMessage.isPath`. */
    val receipt: String?,
) {
    /**
     * The same rules `of` tests before it builds, so any row that `of` returns already passes
     * these checks.
     */
    init {
        pre(line.isNotBlank() && delivery.isNotBlank() && said.isNotBlank()) {
            "a row has its line, its delivery and who spoke"
        }
        pre(moreReplies >= 0) { "a count of replies" }
        pre(moreReplies == 0 || reply != null) { "more replies follow a first one" }
        pre(receipt == null || SessionMessage.isPath(receipt)) {
            "a receipt is a path of Chief's own"
        }
    }

    companion object {
        val KINDS = setOf("tell", "ask", "reminder")
        val WHOSE = setOf("you", "yours", "theirs", "chief")
        val HANDLING = setOf("accepted", "needs_input", "declined", "completed", "stopped", "answered")

        /** Tolerant — drop, don't coerce. */
        fun of(el: JsonElement?): MessageView? {
            val j = el as? JsonObject ?: return null
            // Only rows marked derived are shown; a missing, false or non-boolean flag drops the
            // row.
            if (j["derived"].bool != true) return null
            // A group we've never heard of is a drop, not a coercion.
            if (MessageGroup.entries.none { it.wire == j["group"].string }) return null
            if (j["kind"].string !in KINDS) return null
            if (party(j["from"]) == null || party(j["to"]) == null) return null
            val delivered = MessageDelivered.of(j["delivered"]) ?: return null
            val line = short(j["line"]) ?: return null
            val delivery = short(j["delivery"]) ?: return null
            val said = short(j["said"]) ?: return null
            // Anything that is not a boolean is a drop.
            val read = j["read"].bool ?: return null
            val words = words(el) ?: return null
            // A missing or null reply means none, but a reply that is present and malformed drops
            // the whole row.
            val reply = if (absent(j["reply"])) null else reply(j["reply"]) ?: return null
            // A missing or null count reads as 0; a negative or non-integer count drops the row.
            val moreReplies = if (absent(j["moreReplies"])) {
                0
            } else {
                j["moreReplies"].int?.takeIf { it >= 0 } ?: return null
            }
            // Repeats the constructor's rule, so a count with no first reply drops the row instead
            // of reaching `pre`.
            if (moreReplies > 0 && reply == null) return null
            val handling = if (absent(j["handling"])) null else handling(j["handling"]) ?: return null
            val receipt = if (absent(j["receipt"])) {
                null
            } else {
                j["receipt"].string?.takeIf { SessionMessage.isPath(it) } ?: return null
            }
            val out = MessageView(line, delivery, delivered, read, said, words.text, reply, moreReplies, handling, receipt)
            check(ContractKind.POSTCONDITION, out.words == words.text && out.line == line) { "the words verbatim" }
            return out
        }

        /** Non-blank text of at most 2000 characters, or null. */
        fun short(el: JsonElement?): String? {
            val s = el.string ?: return null
            // Length is in UTF-16 chars, so 2000 passes and 2001 gives null.
            return s.takeIf { it.isNotBlank() && it.length <= 2_000 }
        }

        /** The party's name, when its `whose` is a known one. */
        fun party(el: JsonElement?): String? {
            val j = el as? JsonObject ?: return null
            if (j["whose"].string !in WHOSE) return null
            return short(j["name"])
        }

        /**
         * A missing key and an explicit JSON null are treated alike.
         */
        fun absent(el: JsonElement?) = el == null || el is JsonNull

        // Present-but-wrong-type is "not a word", which the contract treats as a failed check —
        // so it must DROP the row rather than be silently swallowed by `.string`.
        fun words(row: JsonElement?): Words? {
            // A missing "words" key drops, while an explicit null keeps the row with null words.
            val el = row["words"] ?: return null
            return if (el is JsonNull) Words(null) else el.string?.let { Words(it) }
        }

        fun reply(el: JsonElement?): MessageReply? {
            val j = el as? JsonObject ?: return null
            val said = short(j["said"]) ?: return null
            val from = party(j["from"]) ?: return null
            // The reply's words come from the reply object itself, under the same rules as the
            // row's.
            val words = words(el) ?: return null
            val at = if (absent(j["at"])) null else ChatJson.date(j["at"]) ?: return null
            return MessageReply(said, from, words.text, at)
        }

        fun handling(el: JsonElement?): MessageHandling? {
            val j = el as? JsonObject ?: return null
            if (j["status"].string !in HANDLING) return null
            val words = short(j["words"]) ?: return null
            // A note has no length bound, unlike `short`; a present non-string note drops the
            // handling.
            val note = if (absent(j["note"])) null else j["note"].string ?: return null
            return MessageHandling(words, note)
        }

        /**
         * The wrapper tells "the wire said null" (Words(null)) apart from "drop" (a null result).
         */
        class Words(val text: String?)
    }
}
