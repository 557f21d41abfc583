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

private val agentsHere = WeakHashMap<StandInServer, MutableMap<String, MutableSet<String>>>()

/** The agents brought into conversation [conversationId] (by id). */
private fun agentsIn(server: StandInServer, conversationId: String): MutableSet<String> = synchronized(agentsHere) {
    agentsHere.getOrPut(server) { HashMap() }.getOrPut(conversationId.lowercase()) { java.util.concurrent.ConcurrentHashMap.newKeySet() }
}

private val turnsHere = WeakHashMap<StandInServer, MutableMap<String, MutableList<JsonObject>>>()

/** Chief's turns in conversation [conversationId]: the work it does there, each `{id, state, activity[], ...}`. */
internal fun turnsOf(server: StandInServer, conversationId: String): MutableList<JsonObject> = synchronized(turnsHere) {
    turnsHere.getOrPut(server) { HashMap() }.getOrPut(conversationId.lowercase()) { CopyOnWriteArrayList() }
}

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
        // A discussion's window is its root and the replies under it; the main chat folded to roots shows no replies.
        val discussion = request.query["discussion_id"]
        val all = messagesOf(server, id).sortedBy { it["seq"]!!.jsonPrimitive.content.toInt() }.filter { m ->
            when {
                discussion != null -> m.text("id").equals(discussion, ignoreCase = true) || m.text("thread_root").equals(discussion, ignoreCase = true)
                request.query["fold"] == "roots" -> m.text("thread_root") == null
                else -> true
            }
        }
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
            discussion?.let { put("discussion_id", it) }
        }
        server.ok(JsonObject(scope + buildJsonObject {
            put("schema_version", 1); put("projection", "history-v1"); put("rows", "thread")
            put("account_id", account.id); put("viewer_id", account.id); put("requested_target", target)
            put("incarnation", "stand-in:$id"); put("current", true); put("access", "live")
            put("history_cursor", cursor); put("cursor", cursor); put("authorized_at", now())
            put("mode", "snapshot"); put("events", JsonArray(emptyList())); put("has_more", false)
            put("questions", JsonArray(account.list("questions").filter { it.text("conversation_id") == id }))
            put("snapshot", JsonObject(scope + buildJsonObject {
                put("turns", JsonArray(turnsOf(server, id)))
                put("schema_version", 1); put("cursor", cursor); put("current", true)
                put("window", buildJsonObject {
                    put("messages", JsonArray(window))
                    put("has_older", hasOlder); put("has_newer", hasNewer)
                    if (hasOlder) put("before", window.first()["seq"]!!.jsonPrimitive.content)
                    if (hasNewer) put("after", window.last()["seq"]!!.jsonPrimitive.content)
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

    // My reaction on a message, set or cleared (job CH16).
    server.tools["chief_message_react"] = { call ->
        val account = call.account
        val conversation = call.need("conversationId")
        val id = call.need("messageId")
        val emoji = call.string("emoji")
        val message = change(call.server, conversation, id) { m ->
            val others = (m["reactions"] as? JsonArray).orEmpty().filter { (it as JsonObject).text("user_id") != account.id }
            val mine = emoji?.let { listOf(buildJsonObject { put("emoji", it); put("user_id", account.id); put("agent_id", JsonNull); put("name", account.name) }) }.orEmpty()
            JsonObject(m + ("reactions" to JsonArray(others + mine)))
        }
        buildJsonObject {
            put("conversationId", conversation); put("messageId", id); put("emoji", emoji)
            put("actor", buildJsonObject { put("userId", account.id); put("agentId", JsonNull) })
            put("reactions", message["reactions"]!!)
        }
    }

    // The conversation's own actions on its messages: read receipts, edits, withdrawals (jobs CH11, CH18).
    server.tools["chief_conversation_sync"] = { call ->
        val account = call.account
        val conversation = conversationOf(account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val payload = call.args["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (val action = call.need("action")) {
            "receipt" -> {
                val ids = (payload["message_ids"] as JsonArray).map { it.jsonPrimitive.content }
                if (payload.text("kind") == "read") messagesOf(call.server, conversation).filter { it.text("id") in ids }
                    .maxOfOrNull { it["seq"]!!.jsonPrimitive.content.toLong() }?.let { readUpTo(account, conversation, it) }
                buildJsonObject { put("conversation_id", conversation) }
            }
            "edit" -> {
                val id = call.need("messageId")
                val text = payload.text("text")!!
                val edited = change(call.server, conversation, id) { m ->
                    val revision = m["revision"]!!.jsonPrimitive.content.toInt()
                    if (m.text("author_id") != account.id) throw Refusal(403, "forbidden", "Only its author can edit a message.")
                    if (payload["expected_revision"]?.jsonPrimitive?.content?.toInt() != revision) throw Refusal(409, "conflict", "The message changed meanwhile.")
                    JsonObject(m + mapOf("text" to JsonPrimitive(text), "revision" to JsonPrimitive(revision + 1)))
                }
                buildJsonObject { put("message_id", id); put("revision", edited["revision"]!!); put("text", text); put("admitted_instructions_unchanged", true) }
            }
            "withdraw" -> {
                val id = call.need("messageId")
                val list = messagesOf(call.server, conversation)
                val gone = list.firstOrNull { it.text("id") == id && it.text("author_id") == account.id } ?: throw Refusal(404, "not_found", "There is no such message of yours.")
                list.remove(gone)
                holders(call.server, conversation).forEach { changed(call.server, it, "conversation:$conversation", "message.deleted") }
                buildJsonObject { put("message_id", id) }
            }
            // A message sent through the durable path (an answer to a question, a voice memo; jobs CH22, CH14).
            "send", "send_answer" -> {
                val key = payload.text("client_message_key")!!
                val message = messagesOf(call.server, conversation).firstOrNull { it.text("client_message_key") == key } ?: run {
                    val answered = (payload["answer_to"] as? JsonObject)?.text("question_id")
                    if (answered != null && !call.account.list("questions").removeIf { it.text("id") == answered }) throw Refusal(404, "not_found", "That question is no longer waiting.")
                    post(call.server, conversation, buildJsonObject {
                        put("role", "user"); put("author_id", account.id); put("author_name", account.name); put("client_message_key", key); put("revision", 1)
                        put("text", payload.text("text").orEmpty())
                        payload["content_blocks"]?.let { put("content", it) }
                        payload.text("reply_to")?.let { put("reply_to", it) }
                    })
                }
                // The questions beside the messages changed too: the app reads them again on a "chief.event".
                if (payload["answer_to"] is JsonObject) changed(call.server, account, "conversation:$conversation", "chief.event")
                accepted(key, message)
            }
            "command" -> {
                val key = call.need("clientMessageKey")
                accepted(key, messagesOf(call.server, conversation).firstOrNull { it.text("client_message_key") == key } ?: throw Refusal(404, "not_found", "send_command_missing"))
            }
            else -> throw Refusal(400, "bad_request", "Unknown action $action.")
        }
    }

    // Who is in the conversation, with the agents each brought; what the asker may bring (job CH27).
    server.tools["chief_conversation_participants"] = { call ->
        val record = conversationOf(call.account, call.need("conversationId")) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val id = record.text("id")!!
        val here = agentsIn(call.server, id)
        val members = (record["members"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty().ifEmpty { listOf(call.account.id) }
        buildJsonObject {
            put("participants", JsonArray(members.mapNotNull { uid -> call.server.accounts.values.firstOrNull { it.id == uid } }.map { member ->
                buildJsonObject {
                    put("userId", member.id); put("name", member.name); put("email", member.email); put("you", member === call.account)
                    put("agents", JsonArray(member.list("agents").filter { it.text("id") in here }.map { agent ->
                        buildJsonObject {
                            put("agentId", agent.text("id")); put("name", agent.text("name")); put("handle", agent.text("slug"))
                            put("kind", agent.text("kind")); put("acceptsMessages", true); put("yours", member === call.account)
                        }
                    }))
                }
            }))
            put("bring", JsonArray(call.account.list("agents").filter { it.text("revokedAt") == null && it.text("id") !in here }.map { agent ->
                buildJsonObject { put("agent", agent.text("id")); put("name", agent.text("name")); put("handle", agent.text("slug")); put("kind", agent.text("kind")); put("acceptsMessages", true) }
            }))
        }
    }
    for ((tool, add) in listOf("chief_conversation_agent_add" to true, "chief_conversation_agent_remove" to false)) server.tools[tool] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val agent = call.need("agent").lowercase()
        if (call.account.list("agents").none { it.text("id") == agent }) throw Refusal(404, "not_found", "There is no such agent of yours.")
        if (add) agentsIn(call.server, id) += agent else agentsIn(call.server, id) -= agent
        buildJsonObject { put("conversationId", id); put("agent", agent) }
    }

    // The conversation's chapters, newest first: the stand-in closes a chapter every 50 messages (job CH29).
    server.tools["chief_conversation_history"] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val before = call.args["before"]?.jsonPrimitive?.content?.toIntOrNull() ?: Int.MAX_VALUE
        val limit = call.args["limit"]?.jsonPrimitive?.content?.toIntOrNull() ?: 50
        val chapters = messagesOf(call.server, id).chunked(50).withIndex().reversed().filter { (i, _) -> i * 50 + 1 < before }
        buildJsonObject {
            put("chapters", JsonArray(chapters.take(limit).map { (i, part) ->
                buildJsonObject {
                    put("id", "$id:${i + 1}"); put("firstMessageId", part.first().text("id")); put("messageCount", part.size)
                    put("startedAt", part.first().text("created_at")); put("endedAt", part.last().text("created_at"))
                }
            }))
            if (chapters.size > limit) put("next", chapters[limit].index * 50 + 51)
        }
    }

    // One card, and its answer (job CH21). Cards are kept in the account's "cards" list (Chat.kt lists them);
    // an answer to an ask of Chat.kt's (not a card here) goes on to Chat.kt's own answer.
    server.tools["chief_card_show"] = { call -> buildJsonObject { put("card", cardOf(call.account, call.need("cardId"))) } }
    val asks = server.tools["chief_card_answer"]
    server.tools["chief_card_answer"] = { call ->
        val id = call.need("cardId")
        if (asks != null && call.account.list("cards").none { it.text("id") == id }) asks(call)
        else settle(call, id, "answered") { put("answer", call.string("option") ?: call.need("text")) }
    }
    server.tools["chief_card_act"] = { call ->
        val action = call.need("action")
        settle(call, call.need("cardId"), if (action == "snooze") "snoozed" else "settled") { put("action", action); call.string("until")?.let { put("until", it) } }
    }

    // Stopping Chief's turn (job CH23): the real server stops it on the computer running it; here it stops at once.
    server.tools["chief_turn_stop"] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val turns = turnsOf(call.server, id)
        val turn = turns.firstOrNull { it.text("id") == call.need("turnId") } ?: throw Refusal(404, "not_found", "There is no such turn.")
        turns[turns.indexOf(turn)] = JsonObject(turn + buildJsonObject { put("state", "interrupted"); put("lastError", "Stopped.") })
        holders(call.server, id).forEach { changed(call.server, it, "conversation:$id", "message.updated") }
        buildJsonObject { put("stopped", true); put("observedAt", now()) }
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

private fun cardOf(account: Account, id: String): JsonObject =
    account.list("cards").firstOrNull { it.text("id") == id } ?: throw Refusal(404, "not_found", "There is no such card.")

/** Settles card [id] as [state] with what [more] adds, tells the account's cards stream, and gives the card back. */
private fun settle(call: ToolCall, id: String, state: String, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonElement {
    val list = call.account.list("cards")
    val card = synchronized(list) {
        val card = cardOf(call.account, id)
        if (card.text("state") != "waiting") throw Refusal(409, "conflict", "That card is settled already.")
        JsonObject(card + buildJsonObject { put("state", state); put("settledAt", now()); more() }).also { list[list.indexOf(card)] = it }
    }
    changed(call.server, call.account, "cards", "card.updated", id)
    return buildJsonObject { put("card", card) }
}

/** An agent asks [account] to choose among [options] in [conversationId]: a card waiting on the person (job CH21).
 *  The real server files it when an agent asks; here a test or the driver does. Gives the card's id. */
fun fileCard(server: StandInServer, account: Account, conversationId: String, title: String, options: List<String>): String =
    UUID.randomUUID().toString().also { id ->
        account.list("cards") += buildJsonObject {
            put("id", id); put("kind", "decision"); put("title", title); put("state", "waiting"); put("from", "Chief")
            put("conversationId", conversationId.lowercase()); put("createdAt", now()); put("actions", JsonArray(listOf(JsonPrimitive("dismiss"))))
            put("options", JsonArray(options.map { JsonPrimitive(it) }))
        }
        changed(server, account, "cards", "card.created", id)
    }

/** Chief starts working on [title] in [conversationId], saying what it does step by step (jobs CH23, CH25): the real
 *  server has Chief start on its own on a computer; here a test or the driver does. Gives the turn's id. */
fun chiefWorks(server: StandInServer, conversationId: String, title: String, steps: List<String>): String =
    UUID.randomUUID().toString().also { id ->
        turnsOf(server, conversationId) += buildJsonObject {
            put("id", id); put("state", "running"); put("operationId", UUID.randomUUID().toString()); put("machineLabel", "Ada's laptop"); put("partial", title)
            put("activity", JsonArray(steps.map { JsonPrimitive(it) }))
        }
        holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}", "message.updated") }
    }

/** The receipt of a durable send: the command that [message] answers to [key]. */
private fun accepted(key: String, message: JsonObject) = buildJsonObject {
    put("requested_client_message_key", key)
    put("command", buildJsonObject {
        put("client_message_key", key); put("conversation_id", message.text("conversation_id")); put("message_id", message.text("id")); put("message_seq", message["seq"]!!)
    })
}

/** Chief asks [account] [question] in [conversationId]: its message, and the question waiting on the person (job CH22).
 *  The real server's Chief asks on its own while it works; here a test or the driver has it ask. Gives the question's id. */
fun chiefAsks(server: StandInServer, account: Account, conversationId: String, question: String): String {
    val message = post(server, conversationId, buildJsonObject { put("role", "assistant"); put("agent", "Chief"); put("text", question); put("revision", 1) })
    return UUID.randomUUID().toString().also { id ->
        account.list("questions") += buildJsonObject {
            put("id", id); put("owner_id", account.id); put("message_id", message.text("id")); put("conversation_id", conversationId.lowercase())
            put("question", question); put("asked_at", message.text("created_at")); put("agent", buildJsonObject { put("name", "Chief") }); put("yours", true)
        }
        changed(server, account, "conversation:${conversationId.lowercase()}", "chief.event")
    }
}

/** Replaces message [id] of [conversationId] with what [edit] makes of it, tells its holders, and gives it back. */
private fun change(server: StandInServer, conversationId: String, id: String, edit: (JsonObject) -> JsonObject): JsonObject {
    val list = messagesOf(server, conversationId)
    val changed = synchronized(list) {
        val at = list.indexOfFirst { it.text("id").equals(id, ignoreCase = true) }
        if (at < 0) throw Refusal(404, "not_found", "There is no such message.")
        edit(list[at]).also { list[at] = it }
    }
    holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}", "message.updated") }
    return changed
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
