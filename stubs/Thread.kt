// Part of the stand-in Chief server (see StandInServer.kt): what it answers for a conversation: messages, composer, cards and work.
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
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private val agentsHere = WeakHashMap<StandInServer, MutableMap<String, MutableSet<String>>>()

/** The agents brought into conversation [conversationId] (by id). */
private fun agentsIn(server: StandInServer, conversationId: String): MutableSet<String> = synchronized(agentsHere) {
    agentsHere.getOrPut(server) { HashMap() }.getOrPut(conversationId.lowercase()) { java.util.concurrent.ConcurrentHashMap.newKeySet() }
}

/** [account]'s own Chief as an agent of the conversations it is brought into (one id for each person). */
internal fun chiefOf(account: Account): String = UUID.nameUUIDFromBytes("chief:${account.id}".toByteArray()).toString()

/** [account] brings their Chief into conversation [conversationId] (a conversation started with "Bring your Chief"). */
internal fun bringChief(server: StandInServer, conversationId: String, account: Account) { agentsIn(server, conversationId) += chiefOf(account) }

private val turnsHere = WeakHashMap<StandInServer, MutableMap<String, MutableList<JsonObject>>>()

/** Chief's turns in conversation [conversationId]: the work it does there, each `{id, state, activity[], ...}`. */
internal fun turnsOf(server: StandInServer, conversationId: String): MutableList<JsonObject> = synchronized(turnsHere) {
    turnsHere.getOrPut(server) { HashMap() }.getOrPut(conversationId.lowercase()) { CopyOnWriteArrayList() }
}

/** How many of a turn's latest steps the history window shows; earlier ones are paged in by chief_turn_show. */
private const val SHOWN_STEPS = 5

/** A turn's steps as (seq, words), oldest first. */
private fun activityOf(turn: JsonObject): List<Pair<Int, String>> =
    (turn["activity"] as? JsonArray).orEmpty().mapIndexed { i, step -> i + 1 to step.jsonPrimitive.content }

/** One step as the public activity ledger shows it. */
private fun step(seq: Int, words: String, turn: JsonObject) = buildJsonObject {
    put("seq", seq); put("kind", "activity"); put("data", buildJsonObject { put("summary", words) }); turn.text("startedAt")?.let { put("createdAt", it) }
}

/** [turn] as the history window carries it: its last steps, and where the earlier ones start. */
private fun windowed(turn: JsonObject): JsonObject {
    val steps = activityOf(turn)
    val shown = steps.takeLast(SHOWN_STEPS)
    return JsonObject(turn - "activity" + ("publicActivity" to buildJsonObject {
        put("events", JsonArray(shown.map { (seq, words) -> step(seq, words, turn) }))
        if (steps.size > shown.size) put("nextBeforeSeq", "${shown.first().first}")
    }))
}

private val worksHere = WeakHashMap<StandInServer, MutableMap<String, MutableList<JsonObject>>>()

/** The work Chief runs on people's computers for conversation [conversationId], each `{id, ownerId, state, deviceLabel, ...}`. */
internal fun worksOf(server: StandInServer, conversationId: String): MutableList<JsonObject> = synchronized(worksHere) {
    worksHere.getOrPut(server) { HashMap() }.getOrPut(conversationId.lowercase()) { CopyOnWriteArrayList() }
}

/** A file sent into [conversation]: the record its message carries, and its bytes once they are put. */
internal class StoredFile(val conversation: String, val record: JsonObject, var bytes: ByteArray? = null)
private val filesHere = WeakHashMap<StandInServer, MutableMap<String, StoredFile>>()
internal fun filesOf(server: StandInServer): MutableMap<String, StoredFile> = synchronized(filesHere) { filesHere.getOrPut(server) { java.util.concurrent.ConcurrentHashMap() } }

private val workingHere = WeakHashMap<StandInServer, MutableMap<String, JsonObject>>()

/** The request each conversation has in flight and not started, by conversation: `{phase, messageId, deviceLabel, ...}`. */
private fun workingOf(server: StandInServer): MutableMap<String, JsonObject> = synchronized(workingHere) { workingHere.getOrPut(server) { java.util.concurrent.ConcurrentHashMap() } }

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
    // A window of the conversation's history, newest last.
    server.routes["GET /api/v1/conversations/"] = { request ->
        val account = request.account!!
        val parts = request.path.removePrefix("/api/v1/conversations/").split('/')
        if (parts.size != 2 || parts[1] != "history") throw Refusal(404, "not_found", "Nothing is at ${request.path}.")
        val target = parts[0]
        val record = conversationOf(account, target) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val id = record.text("id")!!
        val shared = record.text("kind") == "shared" || record.text("kind") == "space"
        // A discussion's window is its root and the replies under it; the main chat folded to roots shows no replies.
        val discussion = request.query["discussion_id"]
        val shown = messagesOf(server, id).sortedBy { it["seq"]!!.jsonPrimitive.content.toInt() }.filter { m ->
            when {
                discussion != null -> m.text("id").equals(discussion, ignoreCase = true) || m.text("thread_root").equals(discussion, ignoreCase = true)
                // The root a window is read around unfolds: its replies show under it (a thread's pane reads so).
                request.query["fold"] == "roots" -> m.text("thread_root") == null || m.text("thread_root").equals(request.query["around"], ignoreCase = true)
                else -> true
            }
        }
        // A root carries what is under it: how many replies, the last one's time, who replied.
        val replies = messagesOf(server, id).filter { it.text("thread_root") != null }.groupBy { it.text("thread_root")!!.lowercase() }
        val all = shown.map { message ->
            // Folded to roots, each root names its own thread, so a thread's pane tells its replies from the other roots.
            val m = if (request.query["fold"] == "roots" && message.text("thread_root") == null) JsonObject(message + ("thread_root" to message["id"]!!)) else message
            val under = replies[m.text("id")].orEmpty()
            if (under.isEmpty()) m else JsonObject(m + buildJsonObject {
                put("thread_reply_count", under.size); put("thread_last_reply_at", under.last().text("created_at"))
                put("thread_repliers", JsonArray(under.distinctBy { it.text("author_id") }.take(3).map { r ->
                    buildJsonObject { put("user_id", r.text("author_id")); put("name", r.text("author_name") ?: "Chief") }
                }))
            })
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
                put("turns", JsonArray(turnsOf(server, id).map(::windowed))); put("work", JsonArray(worksOf(server, id)))
                workingOf(server)[id]?.let { put("working", it) }
                put("schema_version", 1); put("cursor", cursor); put("current", true)
                // How far each holder has read (the "New" line sits past the reader's own mark).
                put("read", JsonArray(holders(server, id).map { h ->
                    buildJsonObject { put("user_id", h.id); put("up_to_seq", (conversationOf(h, id)?.get("readSeq") as? JsonPrimitive)?.content?.toLong() ?: 0) }
                }))
                put("window", buildJsonObject {
                    put("messages", JsonArray(window))
                    put("has_older", hasOlder); put("has_newer", hasNewer)
                    if (hasOlder) put("before", window.first()["seq"]!!.jsonPrimitive.content)
                    if (hasNewer) put("after", window.last()["seq"]!!.jsonPrimitive.content)
                })
            }))
        }))
    }

    // A message from the app. In a conversation with Chief, Chief answers at once with a plain reply:
    // the real server would have Chief think and answer later, through the feed.
    server.tools["chief_message_send"] = { call -> send(call) }

    // Directed receipts: what each message sent to a named session did there.
    server.tools["chief_message_receipts"] = { call ->
        val id = call.need("conversationId")
        buildJsonObject {
            put("conversationId", id)
            put("messages", JsonArray(messagesOf(call.server, id).mapNotNull { it["directed"] }))
        }
    }

    // My reaction on a message, set or cleared.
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

    // The conversation's own actions on its messages: read receipts, edits, withdrawals.
    server.tools["chief_conversation_sync"] = { call ->
        val account = call.account
        val conversation = conversationOf(account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val payload = call.args["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (val action = call.need("action")) {
            "receipt" -> {
                val ids = (payload["message_ids"] as JsonArray).map { it.jsonPrimitive.content }
                if (payload.text("kind") == "read") messagesOf(call.server, conversation).filter { it.text("id") in ids }
                    .maxOfOrNull { it["seq"]!!.jsonPrimitive.content.toLong() }?.let {
                        readUpTo(account, conversation, it)
                        // Its holders hear of the read as of any change: the reader's list drops its "new", the others see it read.
                        holders(call.server, conversation).forEach { h -> changed(call.server, h, "conversation:$conversation", "read.changed") }
                    }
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
            // A message sent through the durable path (an answer to a question, a voice memo).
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
                        for (field in CARRIED) payload[field]?.takeIf { it != JsonNull }?.let { put(field, it) }
                    })
                }
                // The questions beside the messages changed too: the app reads them again on a "chief.event".
                if (payload["answer_to"] is JsonObject) changed(call.server, account, "conversation:$conversation", "chief.event")
                accepted(key, message)
            }
            // Whose Chief a message goes to: the page of people in the conversation, and the person's choice.
            "recipient_page", "set_recipients" -> {
                val id = call.need("messageId")
                val message = messagesOf(call.server, conversation).firstOrNull { it.text("id") == id } ?: throw Refusal(404, "not_found", "There is no such message.")
                val routing = message["chief_routing"] as? JsonObject ?: throw Refusal(409, "conflict", "Chief routed nothing for that message.")
                val revision = routing["revision"]!!.jsonPrimitive.content.toInt()
                fun choice(a: Account) = buildJsonObject { put("user_id", a.id); put("name", a.name) }
                val people = holders(call.server, conversation)
                val chosen = if (action == "recipient_page") routing["recipients"] as JsonArray else {
                    if (payload["expected_revision"]?.jsonPrimitive?.content?.toInt() != revision) throw Refusal(409, "conflict", "Recipient choice changed.")
                    val ids = (payload["recipient_user_ids"] as JsonArray).map { it.jsonPrimitive.content }
                    JsonArray(people.filter { it.id in ids }.map(::choice)).also { to ->
                        change(call.server, conversation, id) { m -> JsonObject(m + ("chief_routing" to JsonObject(routing + buildJsonObject {
                            put("revision", revision + 1); put("recipients", to); put("state", if (ids.isEmpty()) "not_considered" else "queued"); put("reason", JsonNull)
                        }))) }
                    }
                }
                buildJsonObject {
                    put("schema", "chief-recipients/v1"); put("conversation_id", conversation); put("message_id", id); put("source_revision", 1)
                    put("recipient_user_ids", JsonArray(chosen.map { (it as JsonObject)["user_id"]!! }.sortedBy { it.jsonPrimitive.content }))
                    if (action == "set_recipients") put("revision", revision + 1) else {
                        put("revision", revision); put("membership_revision", 0); put("owner_id", account.id); put("can_correct", true)
                        put("choices", JsonArray(people.map(::choice))); routing.text("reason")?.let { put("reason", it) }
                    }
                }
            }
            // Stopping a send: one that never arrived is closed, and refused if it comes later; one that arrived stands.
            "command_stop" -> {
                val key = call.need("clientMessageKey")
                messagesOf(call.server, conversation).firstOrNull { it.text("client_message_key") == key }?.let { accepted(key, it) } ?: run {
                    val list = account.list("stoppedSends")
                    val closed = synchronized(list) {
                        list.firstOrNull { it.text("key") == key } ?: buildJsonObject { put("key", key); put("conversation_id", conversation); put("closed_at", now()) }.also { list += it }
                    }
                    buildJsonObject {
                        put("requested_client_message_key", key); put("command_closed", true)
                        put("conversation_id", closed.text("conversation_id")); put("closed_at", closed.text("closed_at"))
                    }
                }
            }
            // One more Yjs update to a draft branch of this device's, kept as the branches other devices read (draft_get).
            "draft_update" -> {
                val generation = payload.text("generation") ?: throw Refusal(400, "invalid_input", "generation is needed.")
                val update = payload.text("update") ?: throw Refusal(400, "invalid_input", "update is needed.")
                val updateId = payload.text("update_id") ?: throw Refusal(400, "invalid_input", "update_id is needed.")
                val list = account.list("draftBranches")
                val branch = synchronized(list) {
                    val at = list.indexOfFirst { it.text("conversationId") == conversation && it.text("generation") == generation }
                    val old = if (at >= 0) list[at] else null
                    val ids = (old?.get("updateIds") as? JsonArray).orEmpty()
                    if (ids.any { it.jsonPrimitive.content == updateId }) old!! else JsonObject((old ?: buildJsonObject {
                        put("conversationId", conversation); put("generation", generation); put("complete", true)
                        put("deviceId", call.device); call.string("discussionId")?.let { put("discussionId", it) }
                    }) + mapOf(
                        "updated_at" to JsonPrimitive(now()),
                        "updates" to JsonArray((old?.get("updates") as? JsonArray).orEmpty() + JsonPrimitive(update)),
                        "updateIds" to JsonArray(ids + JsonPrimitive(updateId)),
                    )).also { if (at >= 0) list[at] = it else list += it }
                }
                changed(call.server, account, "conversation:$conversation", "draft.updated", generation)
                buildJsonObject { put("generation", generation); put("update_id", updateId); put("updates", (branch["updates"] as JsonArray).size) }
            }
            "command" -> {
                val key = call.need("clientMessageKey")
                accepted(key, messagesOf(call.server, conversation).firstOrNull { it.text("client_message_key") == key } ?: throw Refusal(404, "not_found", "send_command_missing"))
            }
            else -> throw Refusal(400, "bad_request", "Unknown action $action.")
        }
    }

    // Who is in the conversation, with the agents each brought; what the asker may bring.
    server.tools["chief_conversation_participants"] = { call ->
        val record = conversationOf(call.account, call.need("conversationId")) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val id = record.text("id")!!
        val here = agentsIn(call.server, id)
        val members = (record["members"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty().ifEmpty { listOf(call.account.id) }
        buildJsonObject {
            put("participants", JsonArray(members.mapNotNull { uid -> call.server.accountWithId(uid) }.map { member ->
                buildJsonObject {
                    put("userId", member.id); put("name", member.name); put("email", member.email); put("you", member === call.account)
                    put("agents", JsonArray(member.list("agents").filter { it.text("id") in here }.map { agent ->
                        buildJsonObject {
                            put("agentId", agent.text("id")); put("name", agent.text("name")); put("handle", agent.text("slug"))
                            put("kind", agent.text("kind")); put("acceptsMessages", true); put("yours", member === call.account)
                        }
                    } + listOfNotNull(chiefOf(member).takeIf { it in here }?.let { chief ->
                        buildJsonObject {
                            put("agentId", chief); put("name", "${member.name}'s Chief"); put("kind", "assistant"); put("acceptsMessages", true); put("yours", member === call.account)
                        }
                    })))
                }
            }))
            put("bring", JsonArray(call.account.list("agents").filter { it.text("revokedAt") == null && it.text("id") !in here }.map { agent ->
                buildJsonObject { put("agent", agent.text("id")); put("name", agent.text("name")); put("handle", agent.text("slug")); put("kind", agent.text("kind")); put("acceptsMessages", true) }
            } + listOfNotNull(buildJsonObject { put("agent", "chief"); put("name", "Your Chief"); put("kind", "assistant"); put("acceptsMessages", true) }
                .takeIf { record.text("kind") != "own" && chiefOf(call.account) !in here })))
        }
    }
    for ((tool, add) in listOf("chief_conversation_agent_add" to true, "chief_conversation_agent_remove" to false)) server.tools[tool] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val agent = call.need("agent").lowercase().let { if (it == "chief") chiefOf(call.account) else it }
        if (agent != chiefOf(call.account) && call.account.list("agents").none { it.text("id") == agent }) throw Refusal(404, "not_found", "There is no such agent of yours.")
        if (add) agentsIn(call.server, id) += agent else agentsIn(call.server, id) -= agent
        buildJsonObject { put("conversationId", id); put("agent", agent) }
    }

    // The conversation's chapters, newest first: the stand-in closes a chapter every 50 messages, and Chief's working
    // memory is compacted as each closes.
    server.tools["chief_conversation_history"] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val before = call.args["before"]?.jsonPrimitive?.content?.toIntOrNull() ?: Int.MAX_VALUE
        val limit = call.args["limit"]?.jsonPrimitive?.content?.toIntOrNull() ?: 50
        val all = messagesOf(call.server, id).chunked(50)
        val chapters = all.withIndex().reversed().filter { (i, _) -> i * 50 + 1 < before }
        buildJsonObject {
            put("workingMemory", buildJsonObject {
                put("revision", all.sumOf { it.size })
                put("observedCompactions", JsonArray(all.filter { it.size == 50 }.map { part -> buildJsonObject { put("observedAt", part.last().text("created_at")) } }))
            })
            put("chapters", JsonArray(chapters.take(limit).map { (i, part) ->
                buildJsonObject {
                    put("id", "$id:${i + 1}"); put("firstMessageId", part.first().text("id")); put("messageCount", part.size)
                    put("startedAt", part.first().text("created_at")); put("endedAt", part.last().text("created_at"))
                }
            }))
            if (chapters.size > limit) put("next", chapters[limit].index * 50 + 51)
        }
    }

    // Chief asks the person who signed in last for access to the script's words, in their Chief chat.
    server.others["asks-access"] = { p ->
        val what = p.words.joinToString(" ")
        chiefAsksAccess(p.server, p.me, chiefConversation(p.me)["id"]!!.jsonPrimitive.content, what)
        "${p.who} asks for access: $what"
    }

    // One card, and its answer. Cards are kept in the account's "cards" list (Chat.kt lists them);
    // an answer to an ask of Chat.kt's (not a card here) goes on to Chat.kt's own answer.
    server.tools["chief_card_show"] = { call -> cardOf(call.account, call.need("cardId")).let { card -> buildJsonObject { put("card", card); card["draft"]?.let { put("draft", it) } } } }
    val asks = server.tools["chief_card_answer"]
    server.tools["chief_card_answer"] = { call ->
        val id = call.need("cardId")
        if (asks != null && call.account.list("cards").none { it.text("id") == id }) asks(call)
        else settle(call, id, "answered") { put("answer", call.string("option") ?: call.need("text")) }
    }
    server.tools["chief_card_act"] = { call ->
        val action = call.need("action")
        // An edit keeps the draft's new words: the card waits on, and the review and a Send take them.
        if (action == "edit") editDraft(call, call.need("cardId"), (call.args["draft"] as JsonObject).text("body")!!) else
        settle(call, call.need("cardId"), if (action == "snooze") "snoozed" else "settled") { put("action", action); call.string("until")?.let { put("until", it) } }.also { settled ->
            // A draft sent is the person's message to whom it is for.
            val draft = ((settled as JsonObject)["card"] as JsonObject)["draft"] as? JsonObject
            if (action == "send" && draft != null) call.server.tools.getValue("chief_conversation_with")(
                ToolCall(call.server, call.account, call.device, buildJsonObject { put("userId", draft["userId"]!!); put("text", draft["body"]!!) }, null))
        }
    }

    // Stopping Chief's turn: the real server stops it on the computer running it; here it stops at once.
    server.tools["chief_turn_stop"] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val turns = turnsOf(call.server, id)
        val turn = turns.firstOrNull { it.text("id") == call.need("turnId") } ?: throw Refusal(404, "not_found", "There is no such turn.")
        turns[turns.indexOf(turn)] = JsonObject(turn + buildJsonObject { put("state", "interrupted"); put("lastError", "Stopped.") })
        holders(call.server, id).forEach { changed(call.server, it, "conversation:$id", "message.updated") }
        buildJsonObject { put("stopped", true); put("observedAt", now()) }
    }

    // Files in a conversation: prepared (the record a message carries), their bytes put, then
    // looked up and fetched again.
    server.tools["chief_file_prepare"] = { call ->
        val conversation = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val record = buildJsonObject {
            put("type", "file"); put("attachment_id", UUID.randomUUID().toString()); put("name", call.need("name")); put("media_type", call.need("mediaType"))
            put("size_bytes", call.args["sizeBytes"]!!.jsonPrimitive.content.toInt()); put("sha256", call.need("sha256"))
        }
        filesOf(call.server)[record.text("attachment_id")!!] = StoredFile(conversation, record)
        buildJsonObject { put("uploadPath", "/api/conversations/$conversation/files/${record.text("attachment_id")}/bytes"); put("ready", false); put("file", record) }
    }
    server.tools["chief_file_status"] = { call ->
        val conversation = conversationOf(call.account, call.need("conversationId"))?.text("id")
        val file = filesOf(call.server)[call.need("fileId")]?.takeIf { it.conversation == conversation && it.bytes != null } ?: throw Refusal(404, "not_found", "There is no such file here.")
        buildJsonObject { put("downloadPath", "/api/conversations/$conversation/files/${call.need("fileId")}/bytes"); put("file", file.record) }
    }
    fun stored(request: StandInServer.Request): StoredFile {
        val (conversation, _, id) = request.path.removePrefix("/api/conversations/").removeSuffix("/bytes").split('/').takeIf { it.size == 3 } ?: throw Refusal(404, "not_found", "Nothing is at ${request.path}.")
        return filesOf(server)[id]?.takeIf { it.conversation == conversation && conversationOf(request.account!!, conversation) != null } ?: throw Refusal(404, "not_found", "There is no such file here.")
    }
    server.routes["PUT /api/conversations/"] = { request ->
        val file = stored(request)
        val digest = sha256(request.bytes)
        if (digest != file.record.text("sha256")) throw Refusal(422, "invalid_input", "These bytes aren't the file that was prepared.")
        file.bytes = request.bytes
        StandInServer.Answer(204, "")
    }
    server.routes["GET /api/conversations/"] = { request -> StandInServer.Answer(200, "", "application/octet-stream", bytes = stored(request).bytes ?: throw Refusal(404, "not_found", "Its bytes never came.")) }
    server.tools["chief_message_send_files"] = { call -> send(call) }

    // Retrying Chief's work, or moving it to another computer of the person's: the real server restarts
    // the turn on a computer; here the work only says where it runs now.
    fun rework(call: ToolCall, edit: (JsonObject) -> JsonObject): JsonObject {
        val id = call.need("conversationId")
        val (conversation, list) = synchronized(worksHere) { worksHere[call.server].orEmpty().entries.firstOrNull { (_, l) -> l.any { it.text("id") == id } } }
            ?.toPair() ?: throw Refusal(404, "not_found", "There is no such work.")
        val at = list.indexOfFirst { it.text("id") == id }
        if (list[at].text("ownerId") != call.account.id) throw Refusal(403, "forbidden", "Only its owner can change this work.")
        return edit(list[at]).also { list[at] = it; holders(call.server, conversation).forEach { a -> changed(call.server, a, "conversation:$conversation", "message.updated") } }
    }
    server.tools["chief_work_retry"] = { call ->
        val work = rework(call) { JsonObject(it + ("state" to JsonPrimitive("running"))) }
        buildJsonObject { put("retried", true); put("words", "Retrying on ${work.text("deviceLabel")}.") }
    }
    server.tools["chief_work_move"] = { call ->
        val computer = call.account.list("computers").firstOrNull { it.text("deviceId") == call.need("deviceId") } ?: throw Refusal(404, "not_found", "There is no such computer of yours.")
        rework(call) { JsonObject(it + ("deviceLabel" to computer["name"]!!)) }
        buildJsonObject { put("moved", true) }
    }
    server.tools["chief_work_delivery_retry"] = { call ->
        rework(call) { w -> JsonObject(w + ("delivery" to JsonObject((w["delivery"] as? JsonObject ?: throw Refusal(409, "conflict", "This work shares nothing.")) + mapOf("state" to JsonPrimitive("retrying"), "retryable" to JsonPrimitive(false))))) }
        buildJsonObject { put("retried", true) }
    }

    // A request Chief hasn't started: tried again, on its computer or any; given the work it continues;
    // its owner asked to allow it. The real server then runs it; here it waits, not started, for Chief.
    fun request(call: ToolCall, edit: (JsonObject) -> JsonObject?): JsonElement {
        val id = conversationOf(call.account, call.string("conversationId") ?: call.need("spaceId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val working = workingOf(call.server)
        synchronized(working) {
            val now = working[id]?.takeIf { it.text("messageId").equals(call.need("messageId"), ignoreCase = true) } ?: throw Refusal(404, "not_found", "That request isn't waiting.")
            edit(now)?.let { working[id] = it } ?: working.remove(id)
        }
        holders(call.server, id).forEach { changed(call.server, it, "conversation:$id", "message.updated") }
        return buildJsonObject { put("retried", true); put("chosen", true) }
    }
    server.tools["chief_conversation_request_retry"] = { call ->
        request(call) { w -> JsonObject(w + ("phase" to JsonPrimitive("queued")) - (if (call.string("destination") == "same") "" else "deviceLabel")) }
    }
    server.tools["chief_conversation_request_task"] = { call ->
        request(call) { w -> if (w.text("phase") != "choosing") throw Refusal(409, "conflict", "Nothing is to be chosen.") else JsonObject(w + ("phase" to JsonPrimitive("queued")) - "choice") }
    }
    server.tools["chief_conversation_request_allow"] = { call ->
        val owner = call.server.accountWithId(call.need("ownerId")) ?: throw Refusal(404, "not_found", "There is no such person.")
        owner.list("allowAsks") += buildJsonObject { put("from", call.account.id); put("conversationId", call.string("conversationId")); put("messageId", call.need("messageId")) }
        // The owner sees the ask as a card, with the words of the request it is for.
        val place = conversationOf(call.account, call.string("conversationId") ?: call.need("spaceId"))?.text("id")
        val words = place?.let { p -> messagesOf(call.server, p).firstOrNull { it.text("id").equals(call.need("messageId"), ignoreCase = true) }?.text("text") }
        owner.list("cards") += buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("kind", "decision"); put("state", "waiting"); put("from", call.account.name); put("createdAt", now())
            put("title", "${call.account.name} asks you to allow their request"); words?.let { put("body", it) }; place?.let { put("conversationId", it) }
            put("messageId", call.need("messageId")); put("access", true)
            put("options", JsonArray(listOf("Allow", "Don't allow").map { JsonPrimitive(it) })); put("actions", JsonArray(listOf(JsonPrimitive("dismiss"))))
        }
        changed(call.server, owner, "cards", "card.created")
        buildJsonObject { put("asked", true) }
    }

    // The same words to each chosen session: one message each, directed to it.
    server.tools["chief_message_send_group"] = { call ->
        val account = call.account
        val record = conversationOf(account, call.need("conversationId")) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val conversation = record.text("id")!!
        val key = call.need("clientMessageKey")
        val targets = (call.args["recipientSessions"] as? JsonArray)?.map { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() }
            ?: throw Refusal(400, "invalid_input", "recipientSessions is needed.")
        val list = messagesOf(call.server, conversation)
        val old = list.filter { it.text("group_key") == key }
        val files = (call.args["files"] as? JsonArray)?.map { f ->
            filesOf(call.server)[(f as JsonObject).text("attachment_id")]?.takeIf { it.bytes != null }?.record ?: throw Refusal(409, "conflict", "A file of this message never arrived.")
        }
        val sent = old.ifEmpty {
            targets.map { target ->
                val id = UUID.randomUUID().toString()
                post(call.server, conversation, buildJsonObject {
                    put("id", id); put("role", "user"); put("author_id", account.id); put("author_name", account.name); put("revision", 1)
                    put("client_message_key", key); put("group_key", key); put("text", call.string("text").orEmpty()); put("to", target)
                    directed(account, target, id)?.let { put("directed", it); put("directed_id", id) }
                    files?.let { put("content", JsonArray(it)) }
                })
            }.also { changed(call.server, account, "conversation:$conversation", "chief.event") }
        }
        buildJsonObject {
            put("schemaVersion", 1); put("duplicate", old.isNotEmpty())
            put("group", buildJsonObject {
                put("recipientSessions", JsonArray(sent.map { JsonPrimitive(it.text("to")) }))
                put("messages", JsonArray(sent.map { m -> buildJsonObject { put("id", m.text("id")); put("target", buildJsonObject { put("factKey", m.text("to")) }) } }))
            })
        }
    }

    // The agents a message's @mentions name: those of the conversation's people, the first one leading.
    server.tools["chief_message_recipients"] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val known = holders(call.server, id).flatMap { it.list("agents") }.mapNotNull { it.text("id")?.lowercase() }.toSet()
        val named = (call.args["mentions"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.text("agentId")?.lowercase() }.distinct()
        val unknown = named.filter { it !in known }
        if (unknown.isNotEmpty()) throw Refusal(404, "not_found", "No one here has the agent ${unknown.first()}.")
        buildJsonObject {
            put("conversationId", id); put("group", call.string("group") ?: "agents")
            put("agentIds", JsonArray(named.map { JsonPrimitive(it) })); named.firstOrNull()?.let { put("leadAgentId", it) }
        }
    }

    // Replies to a message the person got from a session stop going back there: kept on its record.
    server.tools["chief_message_handle"] = { call ->
        val id = call.need("messageId")
        val action = call.need("action")
        if (action != "stop") throw Refusal(400, "invalid_input", "There is no action $action.")
        fun relayed(m: JsonObject) = m.text("id").equals(id, ignoreCase = true) || (m["communication"] as? JsonObject)?.text("originMessageId").equals(id, ignoreCase = true)
        val (conversation, message) = call.account.list("conversations").mapNotNull { it.text("id") }
            .firstNotNullOfOrNull { c -> messagesOf(call.server, c).firstOrNull(::relayed)?.let { c to it } }
            ?: throw Refusal(404, "not_found", "There is no such message.")
        val at = now()
        val handled = change(call.server, conversation, message.text("id")!!) { m ->
            val said = m["communication"] as? JsonObject ?: throw Refusal(409, "conflict", "Replies to that message go nowhere.")
            if (said["routingStopped"] == JsonPrimitive(true)) m else JsonObject(m + ("communication" to JsonObject(said + mapOf(
                "routingStopped" to JsonPrimitive(true),
                "handling" to buildJsonObject { put("action", "routing_stopped"); put("at", at); call.string("idempotencyKey")?.let { put("key", it) } },
            ))))
        }
        buildJsonObject { put("messageId", id); put("action", action); put("state", "stopped"); put("handling", (handled["communication"] as JsonObject)["handling"]!!) }
    }

    // Stopping Chief's work on a computer: the real server tells the computer; here it stops at once.
    server.tools["chief_work_stop"] = { call ->
        val work = rework(call) { w ->
            if (w.text("state") in setOf("finished", "completed", "failed", "interrupted", "stood_down")) w
            else JsonObject(w + mapOf("state" to JsonPrimitive("interrupted"), "stoppedBy" to JsonPrimitive(call.need("controlKey"))))
        }
        buildJsonObject { put("stopped", true); put("state", work.text("state")) }
    }

    // Stopping a request Chief hasn't started. Someone else's Chief's is theirs to stop: they are asked.
    server.tools["chief_conversation_request_stop"] = { call ->
        val owner = call.string("ownerId")?.takeIf { it != call.account.id }
        if (owner == null) {
            request(call) { null }
            buildJsonObject { put("stopped", true) }
        } else {
            val them = call.server.accountWithId(owner) ?: throw Refusal(404, "not_found", "There is no such person.")
            them.list("stopAsks") += buildJsonObject {
                put("from", call.account.id); put("conversationId", call.string("conversationId")); put("spaceId", call.string("spaceId")); put("messageId", call.need("messageId")); put("at", now())
            }
            buildJsonObject { put("stopped", false); put("delegated", true) }
        }
    }
    server.tools["chief_conversation_request_stop_all"] = { call ->
        val id = conversationOf(call.account, call.string("conversationId") ?: call.need("spaceId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val gone = workingOf(call.server).remove(id)
        holders(call.server, id).forEach { changed(call.server, it, "conversation:$id", "message.updated") }
        buildJsonObject { put("stopped", JsonArray(listOfNotNull(gone?.text("messageId")).map { JsonPrimitive(it) })); put("delegated", JsonArray(emptyList())) }
    }

    // Earlier steps of a turn's activity: the window shows its last few, and this pages back from there.
    server.tools["chief_turn_show"] = { call ->
        val id = conversationOf(call.account, call.need("conversationId"))?.text("id") ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val turn = turnsOf(call.server, id).firstOrNull { it.text("id") == call.need("turnId") } ?: throw Refusal(404, "not_found", "There is no such turn.")
        val before = call.string("activityBefore")?.toIntOrNull() ?: throw Refusal(400, "invalid_input", "activityBefore is needed.")
        val page = activityOf(turn).filter { it.first < before }.takeLast(SHOWN_STEPS)
        buildJsonObject {
            put("turnId", turn.text("id"))
            put("activity", JsonArray(page.map { (seq, step) -> step(seq, step, turn) }))
            if ((page.firstOrNull()?.first ?: 1) > 1) put("activityBefore", "${page.first().first}")
        }
    }

    // Where a space draft would better go: the open discussion of the space whose name its words say.
    server.tools["chief_thread_suggest_destination"] = { call ->
        val spaceId = call.need("spaceId")
        val discussion = call.need("discussionId")
        val space = spacesState(call.server).spaces.firstOrNull { it.id == spaceId && call.account.id in it.members }
            ?: throw Refusal(404, "not_found", "There is no such space of yours.")
        val words = call.need("text").lowercase()
        val fits = space.discussions.firstOrNull { d ->
            !d.archived && !d.rootId.equals(discussion, ignoreCase = true) && d.title.lowercase().split(Regex("\\W+")).any { it.length >= 4 && it in words }
        }
        buildJsonObject {
            put("spaceId", spaceId); put("discussionId", discussion); put("revision", call.need("revision"))
            fits?.let { d ->
                put("suggestion", buildJsonObject { put("discussionId", d.rootId.lowercase()); put("title", d.title); put("clearReplyRequired", call.string("replyTo") != null) })
            }
        }
    }

    // Chief's questions: listed per conversation, dismissed by the person.
    server.tools["chief_questions"] = { call ->
        val questions = call.account.list("questions")
        when (call.string("action")) {
            "dismiss" -> {
                val gone = questions.filter { it.text("id") == call.need("id") }
                questions.removeAll(gone); call.account.list("dismissedQuestions") += gone
                buildJsonObject { put("dismissed", gone.isNotEmpty()) }
            }
            else -> items(questions.filter { q -> call.string("conversationId")?.let { q.text("conversation_id") == it } != false }, "questions")
        }
    }
    registerTakingPart(server)

    // For the driver: `as "machine:profile:session" relays words…` — a session of the person's writes into their Chief chat.
    server.others["relays"] = { p ->
        val id = sessionWrites(p.server, p.me, chiefConversation(p.me).text("id")!!, p.who, p.words.joinToString(" "))
        "${p.who} wrote into ${p.me.name}'s Chief chat (message $id)"
    }
}

private fun cardOf(account: Account, id: String): JsonObject =
    account.list("cards").firstOrNull { it.text("id") == id } ?: throw Refusal(404, "not_found", "There is no such card.")

/** Settles card [id] as [state] with what [more] adds, tells the account's cards stream, and gives the card back. */
private fun settle(call: ToolCall, id: String, state: String, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonElement =
    changeCard(call, id) { card ->
        JsonObject(card + buildJsonObject { put("state", state); put("settledAt", now()); more() })
    }

/** Gives card [id]'s draft the words [body]. */
private fun editDraft(call: ToolCall, id: String, body: String): JsonElement =
    changeCard(call, id) { card -> JsonObject(card + ("draft" to JsonObject(card["draft"] as JsonObject + ("body" to JsonPrimitive(body))))) }

/** Card [id] as [change] makes it, kept in the account's cards; tells its cards stream, and gives the card back.
 *  A settled card is changed no more. */
private fun changeCard(call: ToolCall, id: String, change: (JsonObject) -> JsonObject): JsonElement {
    val list = call.account.list("cards")
    val card = synchronized(list) {
        val card = cardOf(call.account, id)
        if (card.text("state") != "waiting") throw Refusal(409, "conflict", "That card is settled already.")
        change(card).also { list[list.indexOf(card)] = it }
    }
    changed(call.server, call.account, "cards", "card.updated", id)
    return buildJsonObject { put("card", card) }
}

/** An agent asks [account] to choose among [options] in [conversationId]: a card waiting on the person.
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

/** Chief asks [account] in [conversationId] for access to [what]: once, or ongoing (the option that needs the device's
 *  unlock), or not at all. The real server files it when Chief needs access; here a test or the driver does. Gives the
 *  card's id; the answer is kept on the card as for any card. */
fun chiefAsksAccess(server: StandInServer, account: Account, conversationId: String, what: String): String =
    UUID.randomUUID().toString().also { id ->
        fun option(id: String, label: String) = buildJsonObject { put("id", id); put("label", label) }
        account.list("cards") += buildJsonObject {
            put("id", id); put("kind", "approval"); put("source", "chief"); put("title", what); put("state", "waiting")
            put("from", "Chief"); put("conversationId", conversationId.lowercase()); put("createdAt", now())
            put("options", JsonArray(listOf(option("once", "Allow once"),
                JsonObject(option("standing", "Always allow") + ("requiresUnlock" to JsonPrimitive(true))), option("deny", "Don't allow"))))
        }
        changed(server, account, "cards", "card.created", id)
    }

/** Chief starts working on [title] in [conversationId], saying what it does step by step, on the first of
 *  [account]'s computers: the real server has Chief start on its own on a computer; here a test or the driver does. Gives the turn's id. */
fun chiefWorks(server: StandInServer, account: Account, conversationId: String, title: String, steps: List<String>): String =
    UUID.randomUUID().toString().also { id ->
        turnsOf(server, conversationId) += buildJsonObject {
            put("id", id); put("state", "accepted"); put("operationId", UUID.randomUUID().toString()); put("partial", title)
            account.list("computers").firstOrNull()?.text("name")?.let { put("machineLabel", it) }
            // The turn works on the person's last message there, and its log goes under the answer it ends with (chiefAnswers).
            messagesOf(server, conversationId).lastOrNull { it.text("author_id") == account.id }?.let { put("userMessageId", it.text("id")) }
            put("activity", JsonArray(steps.map { JsonPrimitive(it) }))
        }
        holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}", "message.updated") }
    }

/** Chief's message [messageId] in [conversationId] answers its running turn there, which ends with it: the real
 *  server ends the turn as Chief answers; here a test or the driver does. */
fun chiefAnswers(server: StandInServer, conversationId: String, messageId: String) {
    val turns = turnsOf(server, conversationId)
    val at = turns.indexOfLast { it.text("state") == "accepted" }.takeIf { it >= 0 } ?: return
    turns[at] = JsonObject(turns[at] + buildJsonObject { put("state", "completed"); put("assistantMessageId", messageId); put("answeredAt", now()) })
    holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}", "message.updated") }
}

/** Chief runs [account]'s request in [conversationId] on the computer [machine]: the real server starts it
 *  when Chief takes the request on; here a test or the driver does. Gives the work's id. */
fun chiefRuns(server: StandInServer, account: Account, conversationId: String, machine: String): String =
    UUID.randomUUID().toString().also { id ->
        worksOf(server, conversationId) += buildJsonObject {
            put("id", id); put("ownerId", account.id); put("state", "running"); put("deviceLabel", machine); put("retryTurnId", 1); put("lastActivityAt", now())
        }
        // The run is kept with the person's runs (chief_run_show reads it there), and its entry is placed in the conversation.
        val seq = account.list("runs").count { it.text("agent") == "@chief" } + 1
        account.list("runs") += buildJsonObject {
            put("id", id); put("seq", seq); put("agent", "@chief"); put("state", "running"); put("trigger", "request"); put("startedAt", now())
            put("device", buildJsonObject { put("machineName", machine) })
        }
        post(server, conversationId, buildJsonObject {
            put("role", "assistant"); put("agent", "Chief"); put("text", ""); put("revision", 1)
            put("content", JsonArray(listOf(buildJsonObject { put("type", "staff_run"); put("cycle_id", id); put("slug", "chief"); put("seq", seq); put("machine", machine) })))
        })
        holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}", "message.updated") }
    }

/** [from] (a person's name, or an agent's) sends the file [name] holding [bytes] of [type] into [conversationId]:
 *  the real server has it come from another device; here a test or the driver does. Gives the message's id. */
fun sendsFile(server: StandInServer, conversationId: String, from: String, name: String, bytes: ByteArray, type: String = "text/plain"): String {
    val record = buildJsonObject {
        put("type", "file"); put("attachment_id", UUID.randomUUID().toString()); put("name", name); put("media_type", type); put("size_bytes", bytes.size)
        put("sha256", sha256(bytes))
    }
    filesOf(server)[record.text("attachment_id")!!] = StoredFile(conversationId.lowercase(), record, bytes)
    return post(server, conversationId, buildJsonObject {
        put("role", "assistant"); put("agent", from); put("text", ""); put("revision", 1); put("content", JsonArray(listOf(record)))
    }).text("id")!!
}

/** The session [session] ("machine:profile:session", as a directed send names one) on [account]'s computer writes [text]
 *  into [conversationId]: its replies go back to that session until [account] stops them. The real server
 *  relays it from the computer; here a test or the driver does. Gives the message's id. */
fun sessionWrites(server: StandInServer, account: Account, conversationId: String, session: String, text: String): String =
    post(server, conversationId, buildJsonObject {
        put("role", "assistant"); put("agent", session.split(':').last()); put("text", text); put("revision", 1)
        put("communication", buildJsonObject {
            put("schema", "chief-communication/v1"); put("audience", "conversation"); put("originMessageId", UUID.randomUUID().toString())
            put("replyTarget", buildJsonObject { put("kind", "session"); put("label", session); put("ownerId", account.id) })
            put("delivery", buildJsonObject { put("state", "included"); put("includedAt", now()) })
        })
    }).text("id")!!

/** Chief can't tell whose Chief message [messageId] of [conversationId] is for, and asks its author to choose:
 *  the real server's router decides so on its own; here a test or the driver does. */
fun chiefAsksWhom(server: StandInServer, conversationId: String, messageId: String) {
    change(server, conversationId, messageId) { m -> JsonObject(m + ("chief_routing" to buildJsonObject {
        put("schema", "chief-contextual-routing/v1"); put("recipient_schema", "chief-recipients/v1"); put("revision", 1)
        put("state", "needs_recipient"); put("reason", "recipient_unclear"); put("recipients", JsonArray(emptyList())); put("can_correct", true)
    })) }
}

/** The receipt of a durable send: the command that [message] answers to [key]. */
private fun accepted(key: String, message: JsonObject) = buildJsonObject {
    put("requested_client_message_key", key)
    put("command", buildJsonObject {
        put("client_message_key", key); put("conversation_id", message.text("conversation_id")); put("message_id", message.text("id")); put("message_seq", message["seq"]!!)
    })
}

/** Chief asks [account] [question] in [conversationId]: its message, and the question waiting on the person.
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

/** What a send carries besides its words, kept on the message as it came: whom it is to, whom it mentions, inline
 *  photos, the context chips, the work it continues. */
private val CARRIED = listOf("to", "mentions", "attachments", "context", "continuation")

/** A message [account] sent to a session (`to` naming one, not an @agent) is directed there: its receipt, until the
 *  session reads it, names the session as her computer reported it, and is her own send's, recorded as she sent it. */
private fun directed(account: Account, to: String?, messageId: String): JsonObject? = to?.takeIf { !it.startsWith("@") }?.let {
    val session = account.list("sessionDirectory").firstOrNull { s -> s.text("factKey") == it }
    buildJsonObject {
        put("id", messageId); put("state", "delivered"); put("read_at", JsonNull); put("author_kind", "owner_verified"); put("receipt_verified", true)
        put("target", buildJsonObject {
            put("name", session?.text("displayName") ?: it.split(':').last()); session?.text("machineLabel")?.let { m -> put("machine_label", m) }; put("fact_key", it)
        })
    }
}

/** In [record]'s conversation, whoever answers a message of [account]'s [text] answers it: the conversation's agent in
 *  an agent's chat, else Chief in the person's own. The real server has them think and answer later, through the feed. */
private fun answer(server: StandInServer, account: Account, record: JsonObject, text: String) {
    val conversation = record.text("id")!!
    if (record.text("kind") != "own") return
    val agent = record.text("agentId")?.let { id -> account.list("agents").firstOrNull { it.text("id") == id } }
    if (record.text("agentId") != null && agent == null) return
    post(server, conversation, buildJsonObject {
        put("role", "assistant"); put("text", "Noted: $text")
        if (agent == null) put("agent", "Chief") else { put("agent", agent.text("name")); put("agent_id", agent.text("id")) }
    })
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
    if (account.list("stoppedSends").any { it.text("key") == key }) throw Refusal(409, "conflict", "That send was stopped.")
    val text = call.string("text").orEmpty()
    val id = UUID.randomUUID().toString()
    post(call.server, conversation, buildJsonObject {
        put("id", id)
        put("role", "user"); put("author_id", account.id); put("author_name", account.name)
        put("client_message_key", key); put("text", text); put("revision", 1)
        for (field in CARRIED) call.args[field]?.takeIf { it != JsonNull }?.let { put(field, it) }
        directed(account, call.string("to"), id)?.let { put("directed", it); put("directed_id", id) }
        (call.args["files"] as? JsonArray)?.let { files ->
            put("content", JsonArray(files.map { f -> filesOf(call.server)[(f as JsonObject).text("attachment_id")]?.takeIf { it.bytes != null }?.record ?: throw Refusal(409, "conflict", "A file of this message never arrived.") }))
        }
        call.string("replyTo")?.let { to ->
            put("reply_to", to)
            // In a space a reply goes into the thread of the message it answers.
            if (record.text("kind") == "space") put("thread_root", list.firstOrNull { it.text("id") == to }?.text("thread_root") ?: to)
        }
    })
    // Its receipt is a fact beside the messages: the app reads receipts again on a "chief.event".
    if (directed(account, call.string("to"), id) != null) changed(call.server, account, "conversation:$conversation", "chief.event")
    answer(call.server, account, record, text)
    // In her own conversation, what she writes there says she has read it, up to the answer it had at once; her list
    // hears of it as of a receipt.
    if (record.text("kind") == "own") list.lastOrNull()?.let {
        readUpTo(account, conversation, it["seq"]!!.jsonPrimitive.content.toLong())
        changed(call.server, account, "conversation:$conversation", "read.changed")
    }
    return buildJsonObject { put("duplicate", false) }
}

// -- How my Chief takes part, memory shared or asked for, the agent behind a chat, drafts kept elsewhere

/** A draft of [conversationId] that [account] left unsent on another device (the real server keeps each device's
 *  draft branch as it is typed); gives its generation. */
fun draftElsewhere(account: Account, conversationId: String, generation: String, update: String) {
    account.list("draftBranches") += buildJsonObject {
        put("conversationId", conversationId.lowercase()); put("generation", generation); put("complete", true); put("updated_at", now())
        put("updates", JsonArray(listOf(JsonPrimitive(update))))
    }
}

/** The cap behind a shared conversation, which its members ask each other's Chief through (Chat.kt's contacts carry it). */
internal fun conversationCap(conversationId: String) = "cap_" + conversationId.lowercase()

private fun registerTakingPart(server: StandInServer) {
    val t = server.tools
    fun record(call: ToolCall, id: String) = conversationOf(call.account, id) ?: throw Refusal(404, "not_found", "There is no such conversation.")

    // Each member's own way of taking part (Chief answers when asked until the member says otherwise).
    fun modeOf(a: Account, id: String) = a.list("participation").firstOrNull { it.text("conversationId") == id }?.text("mode") ?: "mention_only"
    t["chief_conversation_participation"] = { call ->
        val id = record(call, call.string("conversationId") ?: call.need("spaceId")).text("id")!!
        call.string("mode")?.let { mode ->
            val list = call.account.list("participation")
            synchronized(list) { list.removeIf { it.text("conversationId") == id }; list += buildJsonObject { put("conversationId", id); put("mode", mode) } }
        }
        val members = holders(call.server, id)
        buildJsonObject {
            put("mode", modeOf(call.account, id)); put("status", "active"); put("listeningCount", members.count { modeOf(it, id) == "listening" })
            put("followers", JsonArray(members.filter { it !== call.account }.map { m ->
                buildJsonObject { put("userId", m.id); put("name", m.name); put("mode", modeOf(m, id)) }
            }))
        }
    }
    // What my Chief does in one conversation, or by default in all ("all" answers in the account-wide names).
    t["chief_conversation_settings"] = { call ->
        val scope = call.string("conversationId")?.let { record(call, it).text("id")!! } ?: "all"
        val list = call.account.list("assistantSettings")
        val now = synchronized(list) {
            val old = list.firstOrNull { it.text("scope") == scope } ?: buildJsonObject { put("scope", scope); put("follow", false) }
            JsonObject(old + call.args.filterKeys { it in setOf("follow", "mode", "instructions", "deviceId", "automaticReplies") })
                .also { list.remove(old); list += it }
        }
        buildJsonObject {
            put("settings", if (scope == "all") JsonObject(now.filterKeys { it in setOf("follow", "mode", "deviceId", "instructions") }) else buildJsonObject {
                put("followAlong", now["follow"]!!); put("handoff", now["mode"] ?: JsonPrimitive("ask")); now["instructions"]?.let { put("words", it) }
                now["deviceId"]?.let { put("defaultDevice", it) }; put("automaticReplies", now["automaticReplies"] ?: JsonPrimitive(false))
            })
        }
    }

    // Memory shared by a cap (to someone by e-mail, a conversation's cap, or a space); asking for access through a
    // shared conversation's cap puts the ask before the other member (the real server shows it as a card).
    t["chief_cap_grant"] = { call ->
        val to = call.args["to"] as? JsonObject ?: throw Refusal(400, "invalid_input", "to is needed.")
        val id = UUID.randomUUID().toString().replace("-", "").take(26).uppercase()
        val grant = buildJsonObject {
            put("capId", id); put("key", call.need("key")); put("label", call.need("label")); put("scope", call.args["scope"] ?: JsonNull); put("to", to)
            put("expiresAt", call.args["ttlSeconds"]?.jsonPrimitive?.content?.toLongOrNull()?.let { Instant.now().plusSeconds(it).toString() })
        }
        call.account.list("memoryGrants") += grant
        // Whom it reaches: a person by e-mail, the other members of a shared conversation (by its cap), a space's members.
        val shared = to.text("conversationId")?.let { cap -> call.account.list("conversations").firstOrNull { conversationCap(it.text("id")!!) == cap } }
        val reached = when {
            to.text("email") != null -> listOfNotNull(call.server.accounts[to.text("email")!!.lowercase()])
            shared != null -> holders(call.server, shared.text("id")!!)
            to.text("spaceId") != null -> spacesState(call.server).spaces.firstOrNull { it.id == to.text("spaceId") }?.members?.values?.map { it.account }.orEmpty()
            else -> throw Refusal(404, "not_found", "There is no one to share it with there.")
        }.filter { it !== call.account }
        val sources = ((call.args["scope"] as? JsonObject)?.get("sources") as? JsonArray).orEmpty()
        for (them in reached) {
            // Where the caps tools read grants (chief_held_cap_list's "granted"), and a card saying so.
            them.list("grantedCaps") += buildJsonObject {
                put("capId", id); put("label", call.need("label")); put("from", buildJsonObject { put("userId", call.account.id); put("name", call.account.name) })
                put("run", buildJsonObject { put("tool", "chief_cap_run") })
                put("where", if (shared != null) buildJsonObject {
                    put("kind", "conversation"); put("conversationId", shared.text("id")); put("with", buildJsonObject { put("name", call.account.name) })
                } else buildJsonObject { put("kind", "person") })
                put("covers", buildJsonObject { put("sources", JsonArray(sources)) }); put("expiresAt", grant["expiresAt"]!!)
            }
            them.list("cards") += buildJsonObject {
                put("id", UUID.randomUUID().toString()); put("kind", "item"); put("state", "waiting"); put("from", call.account.name); put("createdAt", now())
                put("title", "${call.account.name} shared “${call.need("label")}” with you"); put("body", "Your Chief may now recall from it: ${sources.joinToString(", ") { it.jsonPrimitive.content }}.")
                shared?.let { put("conversationId", it.text("id")) }; put("capId", id)
                put("actions", JsonArray(listOf(JsonPrimitive("dismiss")))); put("options", JsonArray(emptyList()))
            }
            changed(call.server, them, "cards", "card.created")
        }
        buildJsonObject { put("cap", buildJsonObject { put("id", id); put("status", "active") }); put("url", "${server.origin}/c/$id") }
    }
    t["chief_cap_request"] = { call ->
        val cap = call.need("conversationId")
        val id = call.account.list("conversations").firstOrNull { conversationCap(it.text("id")!!) == cap }?.text("id")
            ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val requestId = UUID.randomUUID().toString()
        holders(call.server, id).filter { it !== call.account }.forEach { owner ->
            owner.list("capRequests") += buildJsonObject { put("requestId", requestId); put("from", call.account.id); put("conversationId", id); put("what", call.need("what")) }
            // The ask as the owner sees it: a card in the conversation, to share or not.
            owner.list("cards") += buildJsonObject {
                put("id", requestId); put("kind", "decision"); put("state", "waiting"); put("from", call.account.name); put("createdAt", now())
                put("title", "${call.account.name} asks for ${call.need("what")}"); put("conversationId", id); put("access", true)
                put("options", JsonArray(listOf("Share", "Don't share").map { JsonPrimitive(it) })); put("actions", JsonArray(listOf(JsonPrimitive("dismiss"))))
            }
            changed(call.server, owner, "cards", "card.created", requestId)
        }
        buildJsonObject { put("requestId", requestId) }
    }

    // The list shows each agent that has a chat with the person, paused or not (Agents.kt keeps the agents).
    val directory = t.getValue("chief_directory")
    t["chief_directory"] = { call ->
        val chats = call.account.list("conversations").filter { it.text("agentId") != null }
        val agents = call.account.list("agents").filter { it.text("revokedAt") == null }.mapNotNull { a ->
            chats.firstOrNull { it.text("agentId") == a.text("id") }?.let { c ->
                buildJsonObject {
                    put("agentId", a.text("id")); put("handle", a.text("slug")); put("conversationId", c.text("id")); put("paused", a.text("status") == "paused")
                    put("rowKey", "agent:${a.text("id")}"); put("archiveKey", "agent:${a.text("id")}"); put("lastAt", c.text("updatedAt"))
                }
            }
        }
        JsonObject(directory(call) as JsonObject + ("agents" to JsonArray(agents)))
    }

    // The draft branches other devices left, each kept as the Yjs updates they sent.
    val sync = t.getValue("chief_conversation_sync")
    t["chief_conversation_sync"] = { call ->
        val action = call.string("action")
        if (action != "draft_branches" && action != "draft_get") sync(call) else {
            val id = record(call, call.need("conversationId")).text("id")!!
            val branches = call.account.list("draftBranches").filter { it.text("conversationId") == id }
            if (action == "draft_branches") buildJsonObject {
                put("branches", JsonArray(branches.filter { it.text("deviceId") != call.device }.map { JsonObject(it - "updates" - "updateIds" - "deviceId") }))
            }
            else {
                val branch = branches.firstOrNull { it.text("generation") == call.need("generation") } ?: throw Refusal(404, "not_found", "There is no such draft.")
                val after = call.args["after"]?.jsonPrimitive?.longOrNull ?: 0
                buildJsonObject { put("generation", branch.text("generation")); put("updates", JsonArray(branch["updates"]!!.jsonArray.drop(after.toInt()))) }
            }
        }
    }
}

/** [account]'s request [messageId] in [conversationId] waits for Chief: for the computer [machine], or,
 *  given [tasks] (earlier messages), for [account] to choose which work it continues. The real server's router puts
 *  it so on its own; here a test or the driver does. Each task is (its message's id, its words). */
fun requestWaits(server: StandInServer, account: Account, conversationId: String, messageId: String, machine: String?, tasks: List<Pair<String, String>> = emptyList()) {
    val id = conversationId.lowercase()
    workingOf(server)[id] = buildJsonObject {
        put("messageId", messageId); put("stoppable", true); put("since", now())
        machine?.let { put("deviceLabel", it) }
        if (tasks.isEmpty()) put("phase", "waiting_for_device") else {
            put("phase", "choosing")
            put("choice", buildJsonObject {
                put("kind", "task"); put("words", "Which work does this continue?")
                put("tasks", JsonArray(tasks.map { (m, text) -> buildJsonObject { put("messageId", m); put("text", text) } }))
            })
        }
    }
    holders(server, id).forEach { changed(server, it, "conversation:$id", "message.updated") }
}

/** [account]'s message [messageId] in [conversationId] needs [owner]'s leave, as it reaches what is theirs:
 *  the real server finds so; here a test or the driver does. */
fun needsLeave(server: StandInServer, conversationId: String, messageId: String, owner: Account) {
    change(server, conversationId, messageId) { m -> JsonObject(m + ("ask_owner" to JsonArray(listOf(buildJsonObject {
        put("owner_user_id", owner.id); put("owner_first_name", owner.name.substringBefore(' ')); put("words", "Ask ${owner.name.substringBefore(' ')} to allow it")
    })))) }
}

/** The sharing of work [workId]'s report into [conversationId] ran out of tries. */
fun sharingFails(server: StandInServer, conversationId: String, workId: String) {
    val list = worksOf(server, conversationId)
    val at = list.indexOfFirst { it.text("id") == workId }
    list[at] = JsonObject(list[at] + ("delivery" to buildJsonObject { put("id", UUID.randomUUID().toString()); put("state", "exhausted"); put("retryable", true) }))
    holders(server, conversationId).forEach { changed(server, it, "conversation:${conversationId.lowercase()}", "message.updated") }
}
