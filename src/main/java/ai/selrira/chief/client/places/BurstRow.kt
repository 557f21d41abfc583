/*
 * Turns JSON rows describing stretches of conversation activity into BurstRow values. The
 * constructor enforces each rule with pre, while the of parser checks the same rules first, so a
 * malformed row gives null instead of failing a precondition. The list function applies of to a
 * JSON array, and filed builds the optional BurstFiled part in the same way. A row whose filed or
 * waiting value is present but unreadable is dropped whole.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** One run of activity in one conversation. */
class BurstRow(
    val key: String,
    val conversationId: String,
    val firstAt: Instant,
    val lastAt: Instant,
    val messages: Int,
    val filed: BurstFiled?,
    val waiting: BurstWaiting?,
) {
    init {
        pre(FilingIds.isConversation(conversationId)) { "a stretch is of a conversation" }
        val prefix = "burst:$conversationId:"
        // For conversation id X, the prefix is burst:X:, so the key needs at least one character
        // after that prefix and at most 440 characters in total.
        pre(key.startsWith(prefix) && key.length > prefix.length && key.length <= 440) {
            "a stretch's key names its conversation and first message"
        }
        pre(!lastAt.isBefore(firstAt)) { "a stretch ends no earlier than it starts" }
        pre(messages >= 1) { "a stretch holds a message at least" }
    }

    /** The filing scope of the stretch's conversation. */
    val conversationScope: String get() = "conversation:$conversationId"

    companion object {
        fun of(value: JsonElement): BurstRow? {
            val conversationId = value["conversationId"].string ?: return null
            if (!FilingIds.isConversation(conversationId)) return null
            val key = value["key"].string ?: return null
            val prefix = "burst:$conversationId:"
            // Repeats the constructor's key rules so that a bad key returns null here instead of
            // failing pre in init.
            if (key.length > 440 || !key.startsWith(prefix) || key.length <= prefix.length) return null
            val at1 = ChatJson.date(value["firstAt"]) ?: return null
            val at2 = ChatJson.date(value["lastAt"]) ?: return null
            if (at2.isBefore(at1)) return null
            val messages = value["messages"].int ?: return null
            if (messages < 1) return null
            return BurstRow(
                key = key,
                conversationId = conversationId,
                firstAt = at1,
                lastAt = at2,
                messages = messages,
                filed = value["filed"]?.takeIf { !it.isNull }?.let(::filed) ?: run {
                    // This runs when there is no filing or when filed() rejected it. If the field
                    // is present and not JSON null, reaching here means it was unreadable, so the
                    // whole row is dropped. Otherwise the row simply has no filing.
                    if (value["filed"]?.takeIf { !it.isNull } != null) return null else null
                },
                waiting = value["waiting"]?.takeIf { !it.isNull }?.let { w ->
                    BurstWaiting.of(w.string) ?: return null
                },
            )
        }

        fun list(element: JsonElement?): List<BurstRow> {
            // Only the first 200 elements are read, and invalid ones are dropped after that cut,
            // so valid elements past 200 are never seen. A missing or non-array element gives an
            // empty list, and distinctBy keeps the first row for each key.
            val rows = (element.array ?: emptyList()).take(200).mapNotNull(::of)
                .distinctBy { it.key }   // each stretch once
            check(ContractKind.POSTCONDITION, rows.size <= 200 && rows.map { it.key }.toSet().size == rows.size) {
                "each stretch once, within the bound"
            }
            return rows
        }

        fun filed(element: JsonElement?): BurstFiled? = run {
            val none = element["none"].bool ?: return null
            // At most 10 projects are read. A bad id or basis in any one of them makes the whole
            // filing null, because return null inside the inline map and run exits filed.
            val projects = (element["projects"].array ?: return null).take(10).map { p ->
                BurstProject(
                    id = FilingIds.project(p["id"].string ?: return null) ?: return null,
                    basis = FilingBasis.of(p["basis"].string) ?: return null,
                )
            }
            // Mirrors BurstFiled's preconditions so that bad data yields null instead of a failed
            // pre. The none flag must be true exactly when there are no projects, and no id may
            // repeat.
            if (none != projects.isEmpty()) return null
            if (projects.map { it.id }.toSet().size != projects.size) return null
            // A missing byPerson value is read as false.
            BurstFiled(projects, none, element["byPerson"].bool ?: false)
        }
    }
}
