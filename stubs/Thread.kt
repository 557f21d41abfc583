// Part of the stand-in Chief server (see StandInServer.kt): what it answers for a conversation: messages, composer, cards and work (jobs CH11-CH33).
package stubs

import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val threads = WeakHashMap<StandInServer, MutableMap<String, MutableList<JsonObject>>>()

/** The messages of conversation [conversationId], oldest first, one list for all its members. Each is the
 *  history's own shape: `{id, seq, role, author_id, author_name, text, created_at, ...}`. */
fun messagesOf(server: StandInServer, conversationId: String): MutableList<JsonObject> = synchronized(threads) {
    threads.getOrPut(server) { HashMap() }.getOrPut(conversationId.lowercase()) { CopyOnWriteArrayList() }
}

/** The record of conversation [id] (or of the space [id]) in [account]'s list (kept by Chat.kt and Spaces.kt). */
fun conversationOf(account: Account, id: String): JsonObject? =
    account.list("conversations").firstOrNull { it.text("id").equals(id, ignoreCase = true) || it.text("spaceId").equals(id, ignoreCase = true) }

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun now() = Instant.now().toString()

/** Adds a message to [conversationId] and gives it back. */
internal fun post(server: StandInServer, conversationId: String, fields: Map<String, JsonElement>): JsonObject {
    val list = messagesOf(server, conversationId)
    val message = synchronized(list) {
        JsonObject(mapOf(
            "id" to JsonPrimitive(UUID.randomUUID().toString()),
            "seq" to JsonPrimitive((list.maxOfOrNull { it["seq"]!!.jsonPrimitive.content.toInt() } ?: 0) + 1),
            "conversation_id" to JsonPrimitive(conversationId.lowercase()),
            "created_at" to JsonPrimitive(now()),
        ) + fields).also { list += it }
    }
    holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}") }
    return message
}

/** Posts [text] as [account] into [conversationId] (under the thread [root] when given) and gives the message's id. */
fun postMessage(server: StandInServer, account: Account, conversationId: String, text: String, root: String? = null): String =
    post(server, conversationId, buildJsonObject {
        put("role", "user"); put("author_id", account.id); put("author_name", account.name); put("text", text); put("revision", 1)
        root?.let { put("thread_root", it) }
    }).text("id")!!

internal fun registerThread(server: StandInServer) {
    // A window of the conversation's history, newest last (job CH11).
    server.routes["GET /api/v1/conversations/"] = { request ->
        val account = request.account!!
        val parts = request.path.removePrefix("/api/v1/conversations/").split('/')
        if (parts.size != 2 || parts[1] != "history") throw Refusal(404, "not_found", "Nothing is at ${request.path}.")
        val target = parts[0]
        val record = conversationOf(account, target) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val id = record.text("id")!!
        val shared = record.text("kind") == "shared"
        val all = messagesOf(server, id).sortedBy { it["seq"]!!.jsonPrimitive.content.toInt() }
        val limit = request.query["limit"]?.toIntOrNull() ?: 100
        val before = request.query["before"]?.toIntOrNull()
        val around = request.query["around"]
        val older = all.filter { before == null || it["seq"]!!.jsonPrimitive.content.toInt() < before }
        val at = around?.let { a -> all.indexOfFirst { it.text("id").equals(a, ignoreCase = true) } }?.takeIf { it >= 0 }
        val window = if (at != null) all.subList(maxOf(0, at - limit / 2), minOf(all.size, maxOf(0, at - limit / 2) + limit))
        else older.takeLast(limit)
        val hasOlder = window.isNotEmpty() && all.first() !== window.first()
        val hasNewer = window.isNotEmpty() && all.last() !== window.last()
        val cursor = all.size
        val scope = buildJsonObject {
            put("conversation_id", id)
            if (shared) put("shared_id", id)
        }
        server.ok(JsonObject(scope + buildJsonObject {
            put("schema_version", 1); put("projection", "history-v1"); put("rows", "thread")
            put("account_id", account.id); put("viewer_id", account.id); put("requested_target", target)
            put("incarnation", "stand-in:$id"); put("current", true); put("access", "live")
            put("history_cursor", cursor); put("cursor", cursor); put("authorized_at", now())
            put("mode", "snapshot"); put("events", JsonArray(emptyList())); put("has_more", false)
            put("snapshot", JsonObject(scope + buildJsonObject {
                put("schema_version", 1); put("cursor", cursor); put("current", true)
                put("window", buildJsonObject {
                    put("messages", JsonArray(window))
                    put("has_older", hasOlder); put("has_newer", hasNewer)
                    if (hasOlder) put("before", window.first()["seq"]!!)
                    if (hasNewer) put("after", window.last()["seq"]!!)
                })
            }))
        }))
    }

    // A message from the app (job CH12). In a conversation with Chief, Chief answers at once with a plain reply:
    // the real server would have Chief think and answer later, through the feed.
    server.tools["chief_message_send"] = { call -> send(call) }

    // Directed receipts: what each message sent to a named session did there (job CH11, CH17).
    server.tools["chief_message_receipts"] = { call ->
        val id = call.need("conversationId")
        buildJsonObject {
            put("conversationId", id)
            put("messages", JsonArray(messagesOf(call.server, id).mapNotNull { it["directed"] }))
        }
    }

    // Chief's questions (job CH22): listed per conversation, dismissed by the person.
    server.tools["chief_questions"] = { call ->
        val questions = call.account.list("questions")
        when (call.string("action")) {
            "dismiss" -> {
                val gone = questions.removeIf { it.text("id") == call.need("id") }
                buildJsonObject { put("dismissed", gone) }
            }
            else -> items(questions.filter { q -> call.string("conversationId")?.let { q.text("conversation_id") == it } != false }, "questions")
        }
    }
}

private fun send(call: ToolCall): JsonElement {
    val account = call.account
    val record = conversationOf(account, call.need("conversationId")) ?: throw Refusal(404, "not_found", "There is no such conversation.")
    val conversation = record.text("id")!!
    val key = call.need("clientMessageKey")
    val list = messagesOf(call.server, conversation)
    list.firstOrNull { it.text("client_message_key") == key }?.let {
        return buildJsonObject { put("duplicate", true) }
    }
    val text = call.string("text").orEmpty()
    post(call.server, conversation, buildJsonObject {
        put("role", "user"); put("author_id", account.id); put("author_name", account.name)
        put("client_message_key", key); put("text", text); put("revision", 1)
        call.string("replyTo")?.let { put("reply_to", it) }
    })
    if (record.text("kind") != "shared") {
        post(call.server, conversation, buildJsonObject { put("role", "assistant"); put("agent", "Chief"); put("text", "Noted: $text") })
    }
    return buildJsonObject { put("duplicate", false) }
}
