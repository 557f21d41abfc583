// Part of the stand-in Chief server (see StandInServer.kt): what it answers for the conversation list, waiting and activity.
// Conversations are kept here, one record per conversation in each member's `account.list("conversations")`;
// their messages are Thread.kt's (`messagesOf`).
package stubs

import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.content == "true"
private fun JsonObject.number(key: String): Long = (this[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0
private fun ToolCall.flag(key: String): Boolean? = (args[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
private fun JsonElement?.strings(): List<String> = (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
private fun now() = Instant.now().toString()

/** Changes [account]'s record of conversation [id] (null when it holds none) and gives it back. */
internal fun editConversation(account: Account, id: String, change: MutableMap<String, JsonElement>.() -> Unit): JsonObject? {
    val list = account.list("conversations")
    synchronized(list) {
        val at = list.indexOfFirst { it.text("id").equals(id, ignoreCase = true) }.takeIf { it >= 0 } ?: return null
        return JsonObject(list[at].toMutableMap().apply(change)).also { list[at] = it }
    }
}

/** Adds a conversation record to each of [members] (one copy each, the same id) and gives the id. */
private fun make(server: StandInServer, members: List<Account>, fields: JsonObject): String {
    val id = UUID.randomUUID().toString()
    for (member in members) member.list("conversations") += JsonObject(fields + buildJsonObject {
        put("id", id); put("createdAt", now())
        if (members.size > 1) put("members", JsonArray(members.map { JsonPrimitive(it.id) }))
    })
    return id
}

/** The person's own conversation with Chief, made on the first ask. */
fun chiefConversation(account: Account): JsonObject {
    val list = account.list("conversations")
    synchronized(list) {
        list.firstOrNull { it.flag("isDefault") }?.let { return it }
        return buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("kind", "own"); put("title", "Chief"); put("isDefault", true); put("createdAt", now())
        }.also { list += it }
    }
}

/** The accounts holding a copy of conversation [id]. */
fun holders(server: StandInServer, id: String): List<Account> = server.accounts.values.filter { conversationOf(it, id) != null }

/** [account] has read conversation [id] up to message [seq]. */
fun readUpTo(account: Account, id: String, seq: Long) {
    editConversation(account, id) { if (seq > (get("readSeq") as? JsonPrimitive)?.content?.toLongOrNull() ?: 0) put("readSeq", JsonPrimitive(seq)) }
}

// -- the freshness feed (core GET /api/v1/conversations/freshness/events) -----------------------------------------

private class Feed {
    val frames = CopyOnWriteArrayList<Pair<Long, String>>()
    val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
}

private val feeds = WeakHashMap<Account, Feed>()
private fun feed(account: Account) = synchronized(feeds) { feeds.getOrPut(account) { Feed() } }

/** Tells [account]'s open feeds that [stream] changed (e.g. "conversation:<id>" with kind "message.created",
 *  "directory", "cards", "waiting"); a feed that reconnects later gets what it missed. */
fun changed(server: StandInServer, account: Account, stream: String, kind: String = "message.created", refId: String? = null) {
    val feed = feed(account)
    synchronized(feed) {
        val cursor = (feed.frames.lastOrNull()?.first ?: 0) + 1
        val frame = buildJsonObject {
            put("schema_version", 1); put("cursor", "$cursor")
            put("changes", JsonArray(listOf(buildJsonObject {
                put("stream", stream); put("kind", kind); refId?.let { put("ref_id", it) }; put("at", now())
            })))
        }
        val text = "id: $cursor\nevent: change\ndata: $frame\n\n"
        feed.frames += cursor to text
        if (feed.frames.size > 500) feed.frames.removeAt(0)
        feed.listeners.forEach { it.offer(text) }
    }
}

/** Every holder of conversation [id] hears that it changed, and that their list did. */
private fun touched(server: StandInServer, id: String, kind: String = "conversation.updated") =
    holders(server, id).forEach { changed(server, it, "conversation:${id.lowercase()}", kind) }

private fun stream(server: StandInServer, request: StandInServer.Request): StandInServer.Answer {
    val feed = feed(request.account!!)
    val queue = LinkedBlockingQueue<String>()
    val after = request.exchange.requestHeaders.getFirst("Last-Event-ID")?.toLongOrNull()
    synchronized(feed) {
        if (after != null) feed.frames.filter { it.first > after }.forEach { queue.offer(it.second) }
        feed.listeners += queue
    }
    val exchange = request.exchange
    try {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        out.write("event: ready\ndata: {}\n\n".toByteArray())
        // Then the feed's place as a change frame with nothing in it: the app counts a feed live from its first change.
        val at = synchronized(feed) { feed.frames.lastOrNull()?.first ?: 0 }
        if (queue.isEmpty()) out.write("id: $at\nevent: change\ndata: {\"schema_version\":1,\"cursor\":\"$at\",\"changes\":[]}\n\n".toByteArray())
        out.flush()
        while (true) {
            out.write((queue.poll(10, TimeUnit.SECONDS) ?: ": still here\n\n").toByteArray())
            out.flush()
        }
    } catch (_: IOException) {
    } catch (_: InterruptedException) {
    } finally {
        feed.listeners -= queue
    }
    return StandInServer.Answer(-1, "")
}

// -- the list ------------------------------------------------------------------------------------------------

/** What the list says of a conversation for [account]: its unread count, last line and time. */
private class Seen(server: StandInServer, account: Account, record: JsonObject) {
    val messages = messagesOf(server, record.text("id")!!)
    val last = messages.lastOrNull()
    val unread = messages.count {
        it.number("seq") > record.number("readSeq") && it.text("author_id") != account.id
    }
    val preview = last?.text("text")
    val at = last?.text("created_at") ?: record.text("createdAt")
}

/** The other member of a conversation shared by two. */
private fun partner(server: StandInServer, account: Account, record: JsonObject): Account? =
    record["members"].strings().firstOrNull { it != account.id }?.let { id -> server.accountWithId(id) }

private fun directory(server: StandInServer, account: Account): JsonObject {
    val chief = chiefConversation(account)
    val records = account.list("conversations")
    val people = ArrayList<JsonElement>()
    val earlier = ArrayList<JsonElement>()
    val archived = ArrayList<JsonElement>()
    for (record in records) {
        val id = record.text("id")!!
        val seen = Seen(server, account, record)
        when (record.text("kind")) {
            "shared" -> {
                val other = partner(server, account, record) ?: continue
                val key = "person:${other.id}"
                val marked = marks(account, key)
                // Archived until they write again.
                val archivedAt = marked.text("archivedAt")?.let(Instant::parse)
                val wroteSince = archivedAt != null && seen.messages.any { it.text("author_id") == other.id && Instant.parse(it.text("created_at")) > archivedAt }
                if (marked.flag("archived") && !wroteSince) archived += buildJsonObject {
                    put("rowKey", key); put("kind", "person"); put("title", other.name); put("conversationId", id)
                    put("unread", seen.unread); put("lastAt", seen.at); put("archivedAt", marked.text("archivedAt"))
                    put("archiveVersion", "${marked.number("archiveVersion")}")
                } else people += buildJsonObject {
                    put("conversationId", id); put("userId", other.id); put("name", other.name)
                    put("rowKey", key); put("archiveKey", key)
                    put("unread", seen.unread); put("markedUnread", record.flag("markedUnread")); put("muted", marked.flag("muted"))
                    put("lastAt", seen.at)
                }
            }
            // An agent's chat is listed with the agents (Thread.kt), the current Chief chat as the Chief row.
            "own" -> if (!record.flag("isDefault") && record.text("agentId") == null) earlier += buildJsonObject {
                put("conversationId", id); put("kind", "own"); put("title", record.text("title") ?: "Conversation"); seen.preview?.let { put("sub", it) }
            }
        }
    }
    val spaces = ArrayList<JsonElement>()
    for (space in spacesOf(server, account)) {
        val key = "space:${space.text("spaceId")}"
        val marked = marks(account, key)
        if (marked.flag("archived")) archived += buildJsonObject {
            put("rowKey", key); put("kind", "space"); put("title", space.text("name")); put("spaceId", space.text("spaceId"))
            put("archivedAt", marked.text("archivedAt")); put("archiveVersion", "${marked.number("archiveVersion")}")
        } else spaces += JsonObject(space + buildJsonObject { put("rowKey", key); put("muted", marked.flag("muted")) })
    }
    val chiefSeen = Seen(server, account, chief)
    return buildJsonObject {
        put("chief", buildJsonObject {
            put("conversationId", chief.text("id")); put("unread", chiefSeen.unread); put("markedUnread", chief.flag("markedUnread"))
            chiefSeen.preview?.let { put("preview", it) }; put("muted", marks(account, "chief").flag("muted"))
        })
        put("people", JsonArray(people))
        put("spaces", JsonArray(spaces))
        put("arrangement", layout(account).json())
        put("earlier", JsonArray(earlier.reversed()))
        put("archived", JsonArray(archived))
    }
}

/** A conversation as chief_conversation_list and chief_conversation_entry answer it. */
private fun row(server: StandInServer, account: Account, record: JsonObject): JsonObject {
    val seen = Seen(server, account, record)
    val title = if (record.text("kind") == "shared") partner(server, account, record)?.name ?: record.text("title") else record.text("title")
    return buildJsonObject {
        put("id", record.text("id")); put("kind", record.text("kind")); title?.let { put("title", it) }
        record.text("agentId")?.let { put("agentId", it) }; record.text("spaceId")?.let { put("spaceId", it) }
        put("unread", seen.unread); put("markedUnread", record.flag("markedUnread")); put("isDefault", record.flag("isDefault"))
        seen.preview?.let { put("preview", it) }; put("updatedAt", seen.at); put("createdAt", record.text("createdAt"))
    }
}

/** The conversation a list key stands for: "chief", or "person:<userId>" for the one shared with them. */
private fun keyed(server: StandInServer, account: Account, key: String): JsonObject? = when {
    key == "chief" -> chiefConversation(account)
    key.startsWith("person:") -> account.list("conversations").firstOrNull {
        it.text("kind") == "shared" && partner(server, account, it)?.id == key.removePrefix("person:")
    }
    else -> null
}

/** A conversation shared by [account] and [other], made when they have none. */
private fun between(server: StandInServer, account: Account, other: Account): String =
    keyed(server, account, "person:${other.id}")?.text("id")
        ?: make(server, listOf(account, other), buildJsonObject { put("kind", "shared"); put("title", "${account.name} and ${other.name}") })
            .also { id -> listOf(account, other).forEach { changed(server, it, "directory", "conversation.created", id) } }

/** Starts a conversation with [other], with [text] as its first message when given. */
private fun start(server: StandInServer, account: Account, other: Account, text: String?, withChief: Boolean = false): JsonObject {
    val id = between(server, account, other)
    if (withChief) bringChief(server, id, account)
    if (!text.isNullOrBlank()) {
        post(server, id, buildJsonObject { put("role", "user"); put("author_id", account.id); put("author_name", account.name); put("text", text) })
        touched(server, id, "message.created")
    }
    return buildJsonObject { put("conversationId", id); put("status", "opened") }
}

/** [account]'s marks on a list row by its key (muted, archived …); empty when none. */
private fun marks(account: Account, key: String): JsonObject =
    account.list("rowMarks").firstOrNull { it.text("rowKey") == key } ?: JsonObject(emptyMap())

private fun mark(account: Account, key: String, change: MutableMap<String, JsonElement>.() -> Unit) {
    val list = account.list("rowMarks")
    synchronized(list) {
        val at = list.indexOfFirst { it.text("rowKey") == key }
        val next = JsonObject((if (at < 0) mutableMapOf<String, JsonElement>("rowKey" to JsonPrimitive(key)) else list[at].toMutableMap()).apply(change))
        if (at < 0) list += next else list[at] = next
    }
}

// -- the sidebar's arrangement: pinned rows and the person's groups ---------------------------------------------

private class Group(val id: String, var name: String, val rows: MutableList<String> = ArrayList(), var sort: String? = null)

private class Layout {
    val pinned = ArrayList<String>()
    val groups = ArrayList<Group>()
    /** Each list's sort by its key ("spaces", "people" …), and the rows a manual sort put in order. */
    val sorts = LinkedHashMap<String, String>()
    val positioned = HashMap<String, List<String>>()
    var agentsApart = false
    var orgsApart = false
    var made = 0
    fun json() = buildJsonObject {
        put("pinned", JsonArray(pinned.map { JsonPrimitive(it) }))
        put("groups", JsonArray(groups.map { g ->
            buildJsonObject {
                put("groupId", g.id); put("name", g.name); put("rows", JsonArray(g.rows.map { JsonPrimitive(it) })); g.sort?.let { put("sort", it) }
            }
        }))
        put("lists", JsonArray(sorts.map { (list, sort) ->
            buildJsonObject { put("list", list); put("sort", sort); put("positioned", JsonArray(positioned[list].orEmpty().map { JsonPrimitive(it) })) }
        }))
        put("agentsApart", agentsApart); put("orgsApart", orgsApart)
    }
    fun group(id: String?) = groups.firstOrNull { it.id == id } ?: throw Refusal(404, "not_found", "There is no such group.")
    fun unplace(key: String) { pinned -= key; groups.forEach { it.rows -= key } }
}

private val layouts = WeakHashMap<Account, Layout>()
private fun layout(account: Account) = synchronized(layouts) { layouts.getOrPut(account) { Layout() } }

/** Puts [key] into [list] before the row [before] names, else at the end. */
private fun MutableList<String>.place(key: String, before: JsonElement?) {
    val at = (before as? JsonPrimitive)?.takeIf { it.isString }?.let { indexOf(it.content) } ?: -1
    if (at < 0) add(key) else add(at, key)
}

/** What a sidebar write answers: the arrangement now, and what the directory feed says. */
private fun arranged(server: StandInServer, account: Account, extra: JsonObject): JsonObject {
    changed(server, account, "directory", "directory.arranged")
    return JsonObject(extra + buildJsonObject { put("arrangement", layout(account).json()) })
}

// -- what waits on the person (owner GET /api/v1/waiting) -------------------------------------------------------

/** [who] (an agent, on another computer) asks [account] [title], to be answered with one of [options]; it waits
 *  in the Waiting door until answered. Gives the item's id. */
fun ask(server: StandInServer, account: Account, who: String, title: String, options: List<String>): String {
    val id = "card:${UUID.randomUUID()}"
    account.list("asks") += buildJsonObject {
        put("id", id); put("title", title); put("at", now())
        put("who", buildJsonObject { put("name", who); put("kind", "agent") })
        put("options", JsonArray(options.map { JsonPrimitive(it) }))
    }
    changed(server, account, "waiting", "waiting.changed")
    return id
}

/** [who] (on another computer) asks to run [command] in [folder] with [account]'s cap [cap]; the use waits as a card
 *  of kind "use" until decided. Gives the use's id. */
fun commandUse(server: StandInServer, account: Account, who: String, cap: String, command: String, folder: String): String {
    val id = UUID.randomUUID().toString()
    val sha = sha256(command)
    account.list("cards") += buildJsonObject {
        put("id", id); put("ref", id); put("kind", "use"); put("state", "waiting"); put("title", "$who asks to use $cap"); put("createdAt", now())
        put("detail", buildJsonObject {
            put("kind", "use"); put("who", who); put("cap", buildJsonObject { put("title", cap) })
            put("command", buildJsonObject { put("text", command); put("folder", folder); put("sha256", sha) })
        })
    }
    changed(server, account, "cards", "card.created")
    return id
}

/** [who] (an agent, on another computer) drafted [text] for [account] to send to [to]; drafts wait in the Waiting door,
 *  folded, to be reviewed one by one, and one sent is [account]'s message to [to] (Thread.kt's chief_card_act). Gives
 *  the card's id. */
fun draftToSend(server: StandInServer, account: Account, who: String, text: String, to: Account): String {
    val id = UUID.randomUUID().toString()
    account.list("cards") += buildJsonObject {
        put("id", id); put("kind", "draft"); put("state", "waiting"); put("title", text); put("from", who); put("createdAt", now())
        put("draft", buildJsonObject { put("draftId", id); put("to", to.email); put("userId", to.id); put("body", text); put("version", "1") })
    }
    changed(server, account, "waiting", "waiting.changed")
    return id
}

/** Chief clears [account]'s waiting card [title] on its own, saying [why] (the real server's Chief does so when the
 *  matter settles elsewhere); it leaves Waiting for "Recently cleared", where it can be brought back. Gives its id. */
fun chiefClears(server: StandInServer, account: Account, title: String, why: String): String {
    val list = account.list("cards")
    val id = synchronized(list) {
        val at = list.indexOfFirst { it.text("title") == title && it.text("state") == "waiting" }.takeIf { it >= 0 } ?: error("no card \"$title\" waits")
        list[at] = JsonObject(list[at] + buildJsonObject {
            put("state", "cleared"); put("settledAt", now())
            put("clearedByChief", buildJsonObject { put("item", "card:${list[at].text("id")}"); put("words", why) })
        })
        list[at].text("id")!!
    }
    changed(server, account, "cards", "card.updated", id)
    changed(server, account, "waiting", "waiting.changed")
    return id
}

/** The Activity event of a decided command [use]: who asked to run what with which cap, and the decision. */
private fun capUse(account: Account, use: JsonObject): JsonObject {
    val detail = use["detail"] as JsonObject
    val capTitle = (detail["cap"] as JsonObject).text("title")
    val cap = account.list("caps").firstOrNull { it.text("title") == capTitle }
    return buildJsonObject {
        put("id", UUID.randomUUID().toString()); put("at", now()); put("kind", "use"); put("source", "cap")
        put("what", (detail["command"] as JsonObject).text("text")); put("outcome", if (use.text("state") == "denied") "denied" else "allowed")
        put("person", buildJsonObject { put("id", "person:${detail.text("who")}"); put("name", detail.text("who")) })
        put("cap", buildJsonObject { put("id", cap?.text("capId") ?: use.text("ref")); put("name", capTitle) })
    }
}

/** How many colleagues the list itself shows. */
private const val SHOWN_COLLEAGUES = 5

/** How long an allow is held for its undo. */
private const val HOLD_SECONDS = 5L

/** A command use held for its undo stands once its seconds have passed. */
private fun settleHeld(account: Account) {
    val list = account.list("cards")
    synchronized(list) {
        list.forEachIndexed { i, card ->
            if (card.text("state") == "held" && Instant.parse(card.text("heldUntil")!!) < Instant.now()) list[i] = JsonObject(card + buildJsonObject { put("state", "allowed") } - "heldUntil")
        }
    }
}

private fun waiting(account: Account): JsonObject {
    settleHeld(account)
    val (open, answered) = account.list("asks").partition { it.text("answer") == null }
    val items = open.map { ask ->
        JsonObject(ask.filterKeys { it != "options" } + buildJsonObject {
            put("kind", "ask")
            put("actions", JsonArray(ask["options"].strings().mapIndexed { i, option ->
                buildJsonObject {
                    put("id", option); put("label", option); put("style", if (i == 0) "primary" else "plain")
                    put("tool", buildJsonObject {
                        put("name", "chief_card_answer"); put("input", buildJsonObject { put("cardId", ask.text("id")!!.removePrefix("card:")); put("answer", option) })
                    })
                }
            }))
        })
    }
    val drafts = account.list("cards").filter { it.text("kind") == "draft" && it.text("state") == "waiting" }.map { card ->
        buildJsonObject {
            put("id", "card:${card.text("id")}"); put("kind", "draft"); put("title", card.text("title")); put("at", card.text("createdAt"))
            put("who", buildJsonObject { put("name", card.text("from")); put("kind", "agent") })
        }
    }
    // Commands someone asks to run with a cap, each opening its review.
    val uses = account.list("cards").filter { it.text("kind") == "use" && it.text("state") == "waiting" }.map { card ->
        val who = (card["detail"] as? JsonObject)?.text("who")
        buildJsonObject {
            put("id", "card:${card.text("id")}"); put("kind", "use"); put("title", card.text("title")); card.text("createdAt")?.let { put("at", it) }
            put("who", buildJsonObject { put("name", who); put("kind", "person") }); put("href", "/waiting/uses/${card.text("ref")}")
            put("actions", JsonArray(listOf(buildJsonObject { put("id", "review"); put("label", "Review"); put("style", "primary"); put("open", "/waiting/uses/${card.text("ref")}") })))
        }
    }
    // Chief's other cards that wait on her (the badge counts them too), each answered with one of its options.
    val cards = account.list("cards").filter { it.text("kind") != "draft" && it.text("kind") != "use" && it.text("state") == "waiting" }.map { card ->
        buildJsonObject {
            put("id", "card:${card.text("id")}"); put("kind", "card"); put("title", card.text("title")); put("at", card.text("createdAt"))
            put("who", buildJsonObject { put("name", "Chief"); put("kind", "chief") })
            put("actions", JsonArray((card["options"] as? JsonArray).orEmpty().mapIndexed { i, option ->
                val id = (option as? JsonObject)?.text("id") ?: (option as JsonPrimitive).content
                buildJsonObject {
                    put("id", id); put("label", (option as? JsonObject)?.text("label") ?: id); put("style", if (i == 0) "primary" else "plain")
                    put("tool", buildJsonObject { put("name", "chief_card_answer"); put("input", buildJsonObject { put("cardId", card.text("id")); put("option", id) }) })
                }
            }))
        }
    }
    val groups = listOf(buildJsonObject { put("id", "asks"); put("title", "Asked of you"); put("items", JsonArray(items + cards)) }) +
        (if (uses.isEmpty()) emptyList() else listOf(buildJsonObject { put("id", "uses"); put("title", "Commands to review"); put("items", JsonArray(uses)) })) +
        if (drafts.isEmpty()) emptyList() else listOf(buildJsonObject {
            put("id", "drafts"); put("title", "Drafts to send"); put("items", JsonArray(drafts))
            put("folds", JsonArray(listOf(buildJsonObject {
                put("id", "drafts"); put("title", "${drafts.size} draft${if (drafts.size == 1) "" else "s"} to send"); put("review", true)
                put("itemIds", JsonArray(drafts.map { it["id"]!! }))
            })))
        })
    return buildJsonObject {
        put("count", items.size + cards.size + uses.size + drafts.size)
        put("groups", JsonArray(groups))
        put("cleared", buildJsonObject { put("items", JsonArray(account.list("cards").filter { it.text("state") == "cleared" }.map { card ->
            val cleared = card["clearedByChief"] as JsonObject
            val item = cleared.text("item")!!
            buildJsonObject {
                put("id", item); put("title", card.text("title")); put("who", "Chief"); put("words", cleared.text("words"))
                put("actions", JsonArray(listOf(buildJsonObject {
                    put("id", "bring-back"); put("label", "Bring back")
                    put("tool", buildJsonObject { put("name", "chief_waiting_bring_back"); put("input", buildJsonObject { put("item", item) }) })
                })))
            }
        })) })
        put("answeredToday", JsonArray(answered.map { ask ->
            buildJsonObject { put("id", ask.text("id")); put("title", ask.text("title")); put("answer", ask.text("answer")); put("at", ask.text("answeredAt")) }
        }))
    }
}

internal fun registerChat(server: StandInServer) {
    server.routes["GET /api/v1/waiting"] = { request -> server.ok(waiting(request.account!!)) }
    // An answer to what an agent asked (the real server hands it on to the agent).
    server.tools.putIfAbsent("chief_card_answer") { call ->
        val id = "card:${call.need("cardId")}"
        // The Waiting door's action sends its answer; the card, opened in the chat, its option.
        val answer = call.string("option") ?: call.need("answer")
        val list = call.account.list("asks")
        synchronized(list) {
            val at = list.indexOfFirst { it.text("id") == id }.takeIf { it >= 0 } ?: throw Refusal(404, "not_found", "There is no such card.")
            if (list[at].text("answer") != null) throw Refusal(409, "conflict", "That was answered already.")
            list[at] = JsonObject(list[at] + buildJsonObject { put("answer", answer); put("answeredAt", now()) })
            // Access allowed is access she gave: the asker's Chief may ask hers (Keys.kt's allowed keeps it).
            if (list[at].text("kind") == "access" && answer == "Allow") server.accountWithId(list[at].text("from"))?.let { allowed(call.account, it) }
        }
        changed(server, call.account, "waiting", "waiting.changed")
        buildJsonObject { put("cardId", call.need("cardId")); put("state", "answered") }
    }

    server.routes["GET /api/v1/conversations/freshness/events"] = { request -> stream(server, request) }

    server.tools["chief_directory"] = { call -> directory(server, call.account) }
    server.tools["chief_conversation_default"] = { call -> buildJsonObject { put("conversationId", chiefConversation(call.account).text("id")) } }
    server.tools["chief_conversation_list"] = { call ->
        val kind = call.string("kind")
        val limit = call.string("limit")?.toIntOrNull() ?: 50
        val rows = call.account.list("conversations").filter { kind == null || it.text("kind") == kind }
            .map { row(server, call.account, it) }.sortedByDescending { it.text("updatedAt") }.take(limit)
        buildJsonObject { put("conversations", JsonArray(rows)) }
    }

    // One conversation as the list would show it.
    server.tools["chief_conversation_entry"] = { call ->
        val record = conversationOf(call.account, call.need("conversationId")) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        // A shared conversation is opened live by its shared id (one id for all its members' copies here).
        val entry = row(server, call.account, record)
        buildJsonObject { put("conversation", if (record.text("kind") == "shared") JsonObject(entry + ("sharedId" to entry["id"]!!)) else entry) }
    }

    // A new conversation with Chief; the same key gives the same conversation.
    server.tools["chief_conversation_create"] = { call ->
        val key = call.need("clientConversationKey")
        val list = call.account.list("conversations")
        val id = synchronized(list) {
            list.firstOrNull { it.text("key") == key }?.text("id")
                ?: make(server, listOf(call.account), buildJsonObject { put("kind", "own"); put("title", call.string("title") ?: "New chat"); put("key", key) })
                    .also { id ->
                        // A new chat with Chief (untitled: a branch has its title) is the one the Chief row opens now; the
                        // one before goes under Earlier.
                        if (call.string("title") == null) {
                            list.filter { it.flag("isDefault") }.forEach { old -> editConversation(call.account, old.text("id")!!) { remove("isDefault") } }
                            editConversation(call.account, id) { put("isDefault", JsonPrimitive(true)) }
                        }
                    }
        }
        changed(server, call.account, "directory", "conversation.created")
        buildJsonObject { put("conversationId", id) }
    }

    server.tools["chief_card_list"] = { call ->
        val state = call.string("state") ?: "waiting"
        val conversation = call.string("conversationId")
        val kind = call.string("kind")
        val cards = call.account.list("cards").filter { card ->
            (state == "all" || card.text("state") == null || card.text("state") == "waiting") &&
                (conversation == null || card.text("conversationId").equals(conversation, ignoreCase = true)) &&
                (kind == null || card.text("kind") == kind)
        }
        buildJsonObject {
            put("cards", JsonArray(cards))
            put("counts", buildJsonObject { put("waiting", cards.count { it.text("state") == null || it.text("state") == "waiting" }) })
        }
    }

    // The people [account] can message: those it shares a conversation with.
    server.tools["chief_contacts"] = { call ->
        val account = call.account
        val contacts = account.list("conversations").filter { it.text("kind") == "shared" }.mapNotNull { record ->
            partner(server, account, record)?.let { other ->
                buildJsonObject {
                    put("userId", other.id); put("name", other.name)
                    put("conversation", buildJsonObject { put("conversationId", record.text("id")); put("capId", conversationCap(record.text("id")!!)) })
                }
            }
        }
        buildJsonObject {
            put("contacts", JsonArray(contacts))
            put("peopleMayAddToSpaces", settingsOf(account)["peopleMayAddToSpaces"] ?: JsonPrimitive(true))
        }
    }
    server.tools["chief_conversation_with"] = { call ->
        val other = server.accounts.values.firstOrNull { it.id == call.need("userId") && it !== call.account }
            ?: throw Refusal(404, "not_found", "There is no one with that id on this server.")
        start(server, call.account, other, call.string("text"))
    }

    // Someone by e-mail: a person on this server gets a conversation, anyone else an invitation (which the real
    // server would mail; this one only keeps it).
    server.tools["chief_conversation_start"] = { call ->
        val email = call.need("email").trim().lowercase()
        if (!email.contains('@')) throw Refusal(400, "invalid_input", "That isn't an email address.")
        val other = server.accounts[email]
        if (other == null || other === call.account) {
            if (other === call.account) throw Refusal(400, "invalid_input", "That is your own address.")
            call.account.list("invitations") += buildJsonObject { put("email", email); put("at", now()) }
            buildJsonObject { put("status", "invited") }
        } else start(server, call.account, other, call.string("text"), withChief = call.flag("withChief") != false)
    }

    // Read marks: rows read up to their last message, or everything.
    server.tools["chief_directory_read"] = { call ->
        val account = call.account
        val records = if (call.flag("all") == true) account.list("conversations").toList()
        else call.args["rowKeys"].strings().mapNotNull { keyed(server, account, it) }
        records.forEach { record ->
            val id = record.text("id")!!
            readUpTo(account, id, messagesOf(server, id).maxOfOrNull { it.number("seq") } ?: 0)
            editConversation(account, id) { remove("markedUnread") }
        }
        changed(server, account, "directory", "directory.read")
        buildJsonObject { put("marked", records.size) }
    }
    server.tools["chief_conversation_read"] = { call ->
        val id = call.need("conversationId")
        val marked = call.flag("markedUnread") == true
        editConversation(call.account, id) { put("markedUnread", JsonPrimitive(marked)) }
            ?: throw Refusal(404, "not_found", "There is no such conversation.")
        changed(server, call.account, "directory", "directory.read")
        buildJsonObject { put("conversationId", id); put("markedUnread", marked) }
    }

    // A row to Pinned, into a group, or back to its own list (where it is kept sorted).
    server.tools["chief_directory_move"] = { call ->
        val key = call.need("rowKey")
        val section = call.need("section")
        val layout = layout(call.account)
        synchronized(layout) {
            val group = if (section.startsWith("group:")) layout.group(section.removePrefix("group:")) else null
            layout.unplace(key)
            when {
                section == "pinned" -> layout.pinned.place(key, call.args["before"])
                group != null -> group.rows.place(key, call.args["before"])
            }
            arranged(server, call.account, buildJsonObject {
                put("section", section); put("pinned", section == "pinned"); group?.let { put("groupId", it.id) }
            })
        }
    }
    server.tools["chief_directory_group"] = { call ->
        val layout = layout(call.account)
        synchronized(layout) {
            val group = when (val action = call.need("action")) {
                "create" -> Group("g${++layout.made}", call.need("name")).also { g ->
                    (call.args["rows"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.text("rowKey") }
                        .forEach { layout.unplace(it); g.rows += it }
                    layout.groups += g
                }
                "rename" -> layout.group(call.string("groupId")).also { it.name = call.need("name") }
                "delete" -> layout.group(call.string("groupId")).also { layout.groups -= it }
                "move" -> layout.group(call.string("groupId")).also { g ->
                    layout.groups -= g
                    val before = layout.groups.indexOfFirst { it.id == call.string("before") }
                    if (before < 0) layout.groups += g else layout.groups.add(before, g)
                }
                else -> throw Refusal(400, "invalid_input", "There is no action $action.")
            }
            arranged(server, call.account, buildJsonObject { put("groupId", group.id) })
        }
    }

    // A list's (or a group's) sort, kept with the arrangement; a manual sort keeps the rows in the order shown.
    server.tools["chief_directory_sort"] = { call ->
        val section = call.need("section")
        val sort = call.need("sort")
        if (sort !in setOf("recent", "az", "manual")) throw Refusal(400, "invalid_input", "There is no sort $sort.")
        val layout = layout(call.account)
        synchronized(layout) {
            when {
                section == "pinned" -> throw Refusal(400, "invalid_input", "Pinned keeps your own order.")
                section.startsWith("group:") -> layout.group(section.removePrefix("group:")).sort = sort
                section in setOf("spaces", "people_and_agents", "people", "agents") -> {
                    layout.sorts[section] = sort
                    if (sort == "manual") call.args["shown"].strings().takeIf { it.isNotEmpty() }?.let { layout.positioned[section] = it }
                }
                else -> throw Refusal(400, "invalid_input", "There is no list $section.")
            }
            arranged(server, call.account, buildJsonObject { put("section", section); put("sort", sort) })
        }
    }
    // Agents listed apart from people or with them; an organisation's spaces apart or not.
    server.tools["chief_directory_sections"] = { call ->
        val layout = layout(call.account)
        synchronized(layout) {
            call.string("agents")?.let { layout.agentsApart = it == "apart" }
            call.string("orgs")?.let { layout.orgsApart = it == "apart" }
            arranged(server, call.account, buildJsonObject {
                put("agents", if (layout.agentsApart) "apart" else "together"); put("orgs", if (layout.orgsApart) "apart" else "together")
            })
        }
    }

    // What the person cleared from Waiting comes back: a card settled or snoozed waits again, a dismissed question is asked again.
    server.tools["chief_waiting_bring_back"] = { call ->
        val item = call.need("item")
        val id = item.substringAfter(':')
        when (item.substringBefore(':')) {
            "card" -> {
                val list = call.account.list("cards")
                synchronized(list) {
                    val at = list.indexOfFirst { it.text("id") == id }.takeIf { it >= 0 } ?: throw Refusal(404, "not_found", "There is no such card.")
                    list[at] = JsonObject(list[at] + buildJsonObject { put("state", "waiting") } - "settledAt" - "action" - "until" - "clearedByChief")
                }
                changed(server, call.account, "cards", "card.updated", id)
            }
            "question" -> {
                val gone = call.account.list("dismissedQuestions").firstOrNull { it.text("id") == id } ?: throw Refusal(404, "not_found", "There is no such question.")
                call.account.list("dismissedQuestions").remove(gone)
                call.account.list("questions") += gone
                changed(server, call.account, "conversation:${gone.text("conversation_id")}", "chief.event")
            }
            else -> throw Refusal(400, "invalid_input", "There is no item $item.")
        }
        changed(server, call.account, "waiting", "waiting.changed")
        buildJsonObject { put("item", item); put("state", "waiting") }
    }

    // Colleagues: the other people on this server whose address has the person's domain, known by the address's
    // local part; a first message to one starts the conversation shared with them.
    fun colleagues(account: Account) = server.accounts.values.filter { it !== account && it.email.substringAfter('@') == account.email.substringAfter('@') }
    fun colleague(request: StandInServer.Request): Account {
        val handle = request.path.removePrefix("/api/v1/same-domain/people/").substringBefore('/')
        return colleagues(request.account!!).firstOrNull { it.email.substringBefore('@') == handle } ?: throw Refusal(404, "not_found", "There is no one by that name here.")
    }
    server.routes["GET /api/v1/same-domain"] = { request ->
        if (request.path.trimEnd('/') != "/api/v1/same-domain") throw Refusal(404, "not_found", "Nothing here.")
        server.ok(buildJsonObject {
            // The list shows the first few by name; "more" leads to everyone, a page at a time (below).
            val all = colleagues(request.account!!).sortedBy { it.name }
            put("domain", request.account.email.substringAfter('@')); put("state", "listed"); put("more", all.size > SHOWN_COLLEAGUES)
            put("people", JsonArray(all.take(SHOWN_COLLEAGUES).map { buildJsonObject { put("handle", it.email.substringBefore('@')); put("name", it.name) } }))
        })
    }
    // Everyone at the domain, a page of 20 at a time.
    server.routes["GET /api/v1/same-domain/people"] = { request ->
        if (request.path.trimEnd('/') != "/api/v1/same-domain/people") throw Refusal(404, "not_found", "Nothing here.")
        val page = request.query["page"]?.toIntOrNull() ?: 0
        val all = colleagues(request.account!!).sortedBy { it.name }
        server.ok(buildJsonObject {
            put("domain", request.account.email.substringAfter('@')); put("state", "listed"); put("page", page)
            put("people", JsonArray(all.drop(page * 20).take(20).map { buildJsonObject { put("handle", it.email.substringBefore('@')); put("name", it.name) } }))
            put("more", all.size > (page + 1) * 20)
        })
    }
    // The person's address is confirmed by its sign-in: the stand-in mails nothing more and says so.
    server.routes["POST /api/v1/same-domain/me/confirm"] = { request ->
        val account = request.account!!
        account.list("confirmed").takeIf { it.isEmpty() }?.add(buildJsonObject { put("email", account.email); put("at", now()) })
        server.ok(buildJsonObject { put("words", "${account.email} is confirmed: you signed in with it.") })
    }
    server.routes["GET /api/v1/same-domain/people/"] = { request ->
        val other = colleague(request)
        server.ok(buildJsonObject {
            put("name", other.name); put("domain", other.email.substringAfter('@'))
            keyed(server, request.account!!, "person:${other.id}")?.let { record -> put("conversation", buildJsonObject { put("conversationId", record.text("id")) }) }
        })
    }
    server.routes["POST /api/v1/same-domain/people/"] = { request ->
        val text = (server.json.parseToJsonElement(request.body) as JsonObject).text("text")
        server.ok(buildJsonObject { put("conversation", start(server, request.account!!, colleague(request), text)) })
    }

    // A command use decided, the command as shown. An allow may be held a few seconds, so the person can take it back
    // (an undo puts it back to waiting); then it stands.
    server.tools["chief_approval_decide"] = { call ->
        val id = call.need("approvalId")
        val list = call.account.list("cards")
        synchronized(list) {
            settleHeld(call.account)
            val at = list.indexOfFirst { it.text("ref") == id && it.text("kind") == "use" }.takeIf { it >= 0 } ?: throw Refusal(404, "not_found", "There is no such approval.")
            val card = list[at]
            val decision = call.need("decision")
            if (decision == "undo") {
                if (card.text("state") != "held") throw Refusal(409, "conflict", "That can't be taken back now.")
                list[at] = JsonObject(card + buildJsonObject { put("state", "waiting") } - "heldUntil" - "decidedAt")
            } else {
                if (card.text("state") != "waiting") throw Refusal(409, "conflict", "That was decided already.")
                val allow = decision == "allow"
                if (allow && call.string("shown") != ((card["detail"] as JsonObject)["command"] as JsonObject).text("sha256")) {
                    throw Refusal(409, "conflict", "The command changed since it was shown.")
                }
                val hold = allow && call.flag("hold") == true
                list[at] = JsonObject(card + buildJsonObject {
                    put("state", if (hold) "held" else if (allow) "allowed" else "denied"); put("decidedAt", now())
                    if (hold) put("heldUntil", Instant.now().plusSeconds(HOLD_SECONDS).toString())
                })
                // Then it stands, and the person's Waiting and cards hear so.
                if (hold) Thread({
                    Thread.sleep(HOLD_SECONDS * 1000 + 100)
                    settleHeld(call.account)
                    changed(server, call.account, "cards", "card.updated")
                }, "stand-in hold").apply { isDaemon = true }.start()
            }
            changed(server, call.account, "cards", "card.updated")
            changed(server, call.account, "waiting", "waiting.changed")
            val now = list[at]
            // The use of the cap, for Activity: who ran what with it, and how it was decided.
            if (decision != "undo") call.account.list("events") += capUse(call.account, now)
            buildJsonObject {
                put("status", now.text("state"))
                if (now.text("state") == "held") {
                    put("effectiveAt", now.text("heldUntil"))
                    put("undo", buildJsonObject {
                        put("tool", "chief_approval_decide")
                        put("input", buildJsonObject { put("approvalId", id); put("kind", "use"); put("decision", "undo") })
                    })
                }
            }
        }
    }

    // What the person decided, newest first, narrowed by words in its title, 20 a page: the asks answered and the
    // commands decided; apart, the access asks (Chief asking for access, someone asking for the person's) decided.
    server.tools["chief_approval_history"] = { call ->
        val query = call.string("query").orEmpty().trim().lowercase()
        settleHeld(call.account)
        val answered = call.account.list("asks").filter { it.text("answer") != null }.map { ask ->
            buildJsonObject {
                put("id", ask.text("id")); put("title", ask.text("title") ?: "${ask.text("fromName") ?: "Someone"} asked"); put("status", "answered")
                put("decision", ask.text("answer")!!.lowercase()); put("decidedAt", ask.text("answeredAt"))
            } to (ask.text("kind") == "access")
        }
        val decided = call.account.list("cards").filter { it.text("decidedAt") != null || it.text("settledAt") != null }.filter { it.text("kind") == "use" || it.flag("access") }.map { card ->
            buildJsonObject {
                put("id", card.text("ref") ?: card.text("id")); put("title", card.text("title")); put("status", card.text("state"))
                card.text("answer")?.let { put("decision", it.lowercase()) }; put("decidedAt", card.text("decidedAt") ?: card.text("settledAt"))
            } to card.flag("access")
        }
        fun page(entries: List<JsonObject>, cursor: String?): Pair<List<JsonObject>, String?> {
            val from = cursor?.toIntOrNull() ?: 0
            val all = entries.filter { it.text("title")!!.lowercase().contains(query) }.sortedByDescending { it.text("decidedAt") }
            return all.drop(from).take(20) to (from + 20).takeIf { it < all.size }?.toString()
        }
        val (entries, next) = page((answered + decided).filter { !it.second }.map { it.first }, call.string("before"))
        val (access, nextAccess) = page((answered + decided).filter { it.second }.map { it.first }, call.string("accessBefore"))
        buildJsonObject {
            put("entries", JsonArray(entries)); next?.let { put("next", it) }
            put("access", JsonArray(access)); nextAccess?.let { put("nextAccess", it) }
        }
    }

    // One Activity event (the list is Agents.kt's chief_stream_list over account.list("events")), with what it names:
    // the cap as the person holds it, the agent, the agent's conversation, and the agent's run it was part of.
    server.tools["chief_stream_show"] = { call ->
        val asked = call.need("eventId")
        val account = call.account
        val event = account.list("events").firstOrNull { "e:${it.text("id")!!.removePrefix("e:")}" == "e:${asked.removePrefix("e:")}" }
            ?: throw Refusal(404, "not_found", "There is no such event.")
        val capId = (event["cap"] as? JsonObject)?.text("id")
        val agentId = (event["agent"] as? JsonObject)?.text("id")
        val cap = capId?.let { id -> account.list("caps").firstOrNull { it.text("capId") == id } }
        val agent = agentId?.let { id -> account.list("agents").firstOrNull { it.text("id") == id } }
        val conversation = agentId?.let { id -> account.list("conversations").firstOrNull { it.text("agentId") == id } }
            ?: event.text("conversationId")?.let { conversationOf(account, it) }
        val run = agentId?.let { id -> account.list("runs").lastOrNull { it.text("agentId") == id && it.text("startedAt")!! <= event.text("at")!! } }
        buildJsonObject {
            put("event", JsonObject(event + ("id" to JsonPrimitive(asked))))
            put("cap", cap?.let { c ->
                buildJsonObject {
                    put("capId", c.text("capId")); put("title", c.text("title")); put("expiresAt", c["expiresAt"] ?: JsonNull)
                    put("state", if (c.text("state") == "live") "active" else c.text("state"))
                }
            } ?: JsonNull)
            put("agent", agent?.let { a -> buildJsonObject { put("id", a.text("id")); put("name", a.text("name")); put("handle", a.text("slug")); put("status", a.text("status")) } } ?: JsonNull)
            put("conversation", conversation?.let { c -> buildJsonObject { put("id", c.text("id")); put("title", c.text("title")) } } ?: JsonNull)
            put("run", run ?: JsonNull)
        }
    }

    server.tools["chief_directory_mute"] = { call ->
        val key = call.need("rowKey")
        val muted = call.flag("muted") == true
        mark(call.account, key) { put("muted", JsonPrimitive(muted)) }
        changed(server, call.account, "directory", "directory.muted")
        buildJsonObject { put("rowKey", key); put("muted", muted) }
    }

    // A conversation's notification mode; a write names the revision it was read at. (Without a conversation, the
    // account's settings: the shell's tool.)
    val accountWide = server.tools.getValue("chief_notification_settings")
    server.tools["chief_notification_settings"] = tool@{ call ->
        if (call.string("conversationId") == null) return@tool accountWide(call)
        val id = call.need("conversationId")
        val record = conversationOf(call.account, id) ?: throw Refusal(404, "not_found", "There is no such conversation.")
        val mode = call.string("mode")
        val next = if (mode == null) record else {
            if (mode !in setOf("default", "mentions", "mute")) throw Refusal(400, "invalid_input", "There is no mode $mode.")
            if ((call.args["revision"] as? JsonPrimitive)?.content?.toLongOrNull() != record.number("notifyRevision")) {
                throw Refusal(409, "conflict", "The setting changed meanwhile. Read it again.")
            }
            editConversation(call.account, id) { put("notify", JsonPrimitive(mode)); put("notifyRevision", JsonPrimitive(record.number("notifyRevision") + 1)) }!!
        }
        buildJsonObject { put("conversationId", id); put("mode", next.text("notify") ?: "default"); put("revision", next.number("notifyRevision")) }
    }

    // Archive or restore a row by its key (or a space by its id); a restore may name the version it saw.
    server.tools["chief_conversation_archive"] = { call ->
        val key = call.string("rowKey") ?: "space:${call.need("spaceId")}"
        val archived = call.flag("archived") == true
        val version = marks(call.account, key).number("archiveVersion") + 1
        mark(call.account, key) {
            put("archived", JsonPrimitive(archived)); put("archiveVersion", JsonPrimitive(version))
            if (archived) put("archivedAt", JsonPrimitive(now()))
        }
        changed(server, call.account, "directory", "directory.archived")
        buildJsonObject { put("rowKey", key); put("archived", archived); if (archived) put("archiveVersion", "$version") }
    }

    // Words in the messages of every conversation the person holds (or one), newest first.
    server.tools["chief_conversation_search"] = { call ->
        val query = call.need("query").trim().lowercase()
        val only = call.string("conversationId")
        val from = call.string("cursor")?.toIntOrNull() ?: 0
        val limit = call.string("limit")?.toIntOrNull() ?: 20
        val hits = call.account.list("conversations")
            .filter { only == null || it.text("id").equals(only, ignoreCase = true) }
            .flatMap { record -> messagesOf(server, record.text("id")!!).map { record to it } }
            .filter { (_, m) -> m.text("text").orEmpty().lowercase().contains(query) }
            .sortedByDescending { (_, m) -> m.text("created_at") }
        val page = hits.drop(from).take(limit).map { (record, m) ->
            val text = m.text("text")!!
            val start = text.lowercase().indexOf(query)
            buildJsonObject {
                put("conversationId", record.text("id")); put("messageId", m.text("id")); put("at", m.text("created_at"))
                put("snippet", buildJsonObject {
                    put("text", text)
                    put("highlights", JsonArray(listOf(buildJsonObject {
                        put("start", text.codePointCount(0, start)); put("end", text.codePointCount(0, start + query.length))
                    })))
                })
                if (m.text("author_id") == null) put("agent", buildJsonObject { put("name", m.text("agent") ?: "Chief") })
                else put("author", buildJsonObject { put("name", m.text("author_name")) })
            }
        }
        buildJsonObject {
            put("results", JsonArray(page)); put("total", hits.size)
            if (from + limit < hits.size) put("next", "${from + limit}")
        }
    }
}
