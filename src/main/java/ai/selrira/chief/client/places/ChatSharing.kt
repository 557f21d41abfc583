/*
 * Extension functions on ChatApi share memory, ask for access, list shared conversations and look
 * up caps, each through one tools.call to a named tool. Most check their inputs with pre, read the
 * reply through ChatJson, throw ChiefError.unreadable when a needed field is missing, and check
 * the result afterwards. conversationCaps builds a lowercase-keyed map that capIn reads, so both
 * must lowercase keys the same way.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

suspend fun ChatApi.shareMemory(
    sources: List<String>,
    target: MemoryShareTarget,
    label: String,
    span: ShareSpan,
): MemoryShared {
    val cleanLabel = label.trim()

    pre(sources.isNotEmpty() && sources.size <= 50 && sources.all { it.isNotEmpty() && it.length <= 200 }) {
        "1 to 50 sources, by name"
    }
    // Duplicates fail: ["a","a"] makes a set of size 1 against a list of 2.
    pre(sources.toSet().size == sources.size) { "each source once" }
    pre(cleanLabel.isNotEmpty() && cleanLabel.length <= 200) { "a label of 1 to 200 characters" }

    val pair = when (target) {
        is MemoryShareTarget.Person -> "email" to target.email.trim().lowercase()
        is MemoryShareTarget.Conversation -> "conversationId" to target.capId
        is MemoryShareTarget.Space -> "spaceId" to target.spaceId
    }

    // STANDING sets forever to true and WEEK sets ttlSeconds; any other span leaves both null.
    val args = ChiefJson.objectOf(
        "key" to "memory",
        "scope" to JsonObject(mapOf("sources" to JsonArray(sources.map { JsonPrimitive(it) }))),
        "to" to JsonObject(mapOf(pair.first to JsonPrimitive(pair.second))),
        "label" to cleanLabel,
        "forever" to (if (span == ShareSpan.STANDING) true else null),
        // A week, in seconds
        "ttlSeconds" to (if (span == ShareSpan.WEEK) 604800 else null),
    )
    val conn = tools.call("chief_cap_grant", args)
    val shared = MemoryShared(
        capId = ChatJson.text(conn["cap"]["id"]),
        url = ChatJson.text(conn["url"]),
        status = ChatJson.text(conn["cap"]["status"]),
    )
    // Throws only when both the id and the link are missing; status may still be null.
    shared.capId ?: shared.url ?: throw ChiefError.unreadable("chief_cap_grant")

    // Always holds here, since the line above already threw otherwise.
    post(shared.capId != null || shared.url != null) { "a cap made, by its id or its link" }
    return shared
}

suspend fun ChatApi.requestAccess(conversationId: String, what: String): String {
    val asked = what.trim()

    pre(conversationId.isNotEmpty() && conversationId.length <= 200) { "a conversation, by its cap" }
    pre(asked.isNotEmpty() && asked.length <= 4000) { "what is asked for, in 1 to 4,000 characters" }

    val conn = tools.call("chief_cap_request", ChiefJson.objectOf("conversationId" to conversationId, "what" to asked))
    // A missing id throws here; an empty id gets past this line but fails the check below.
    val requestId = ChatJson.text(conn["requestId"]) ?: throw ChiefError.unreadable("chief_cap_request")

    check(ContractKind.POSTCONDITION, requestId.isNotEmpty()) { "a request, by its id" }
    return requestId
}

suspend fun ChatApi.sharedConversations(limit: Int = 50): List<ConversationRow> {
    pre(limit in 1..100) { "a page of 1 to 100" }

    val conn = tools.call("chief_conversation_list", ChiefJson.objectOf("kind" to "shared", "limit" to limit))
    val items = conn["conversations"].array ?: throw ChiefError.unreadable("chief_conversation_list")
    val seen = mutableSetOf<String>()

    // Rows that ConversationRow.of cannot read are dropped; seen.add is false for a repeated id,
    // so only the first row with each id stays, in order.
    val mine = items.mapNotNull { ConversationRow.of(it) }
        .filter { it.kind == ConversationKind.SHARED && seen.add(it.id) }

    val ids = mine.map { it.id }
    post(ids.toSet().size == mine.size) { "each conversation once" }
    return mine
}

suspend fun ChatApi.conversationCaps(): Map<String, String> {
    val apiCap = contacts().contacts

    // Each cap is found both by its conversation id and by itself, case-insensitively
    val byId = buildMap {
        for (row in apiCap) {
            // Rows without a cap are skipped; a conversation id is optional.
            val capid = row.capId ?: continue
            val convId = row.conversationId
            if (convId != null) put(convId.lowercase(), capid)
            // A later row with the same lowercase key overwrites an earlier one; values keep their
            // original case.
            put(capid.lowercase(), capid)
        }
    }

    check(ContractKind.POSTCONDITION, byId.values.all { it.isNotEmpty() }) { "each id maps to a cap" }
    return byId
}

/**
 * Only shared rows get a cap: the shared id is tried first, then the row's own id, both lowercased
 * to match conversationCaps.
 */
fun ConversationRow.capIn(caps: Map<String, String>): String? {
    pre(id.isNotEmpty()) { "a row with an id" }

    if (kind != ConversationKind.SHARED) return null

    sharedId?.let { peerId ->
        caps[peerId.lowercase()]?.let { return it }
    }
    return caps[id.lowercase()]
}

/**
 * Drops empty names, "unknown" and names over 200 characters, then duplicates, keeping first
 * order: ["a","unknown","a",""] gives ["a"].
 */
fun sourceNames(sources: List<CoverageSource>): List<String> =
    sources.map { it.sourceName }
        .filter { it.isNotEmpty() && it != "unknown" && it.length <= 200 }
        .distinct()
        .also { names -> check(ContractKind.POSTCONDITION, names.all { it.isNotEmpty() }) { "names that are not empty" } }
