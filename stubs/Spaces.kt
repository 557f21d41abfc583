// Part of the stand-in Chief server (see StandInServer.kt): what it answers for spaces and the work board.
// Spaces are shared by accounts, so they are kept here server-wide, not in one account's records.
package stubs

import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** One space: who is in it, what they set, and what waits in it. */
class Space(val id: String, var name: String, var about: String?, val conversationId: String, val madeBy: Account) {
    class Member(val account: Account, var role: String)
    class Invite(val id: String, val email: String, val space: Space, val by: Account, val token: String = joinToken())
    /** Someone at the link: an account waiting to be let in, or a guest (no account) who came through it. */
    class Knock(val id: String, val account: Account?, val name: String = account!!.name) {
        val guestId = spaceLikeId()
        var status = "waiting"
    }
    /** Something [owner] decides: allowed, denied, or allowed but held a few seconds for an undo. */
    open class Approval(val id: String, val owner: Account) {
        var status = "waiting"
        var heldUntil: Instant? = null
        fun settle() { if (heldUntil?.isBefore(Instant.now()) == true) { status = "allowed"; heldUntil = null } }
    }
    /** An agent of [owner]'s asking to recall from their memory in the space. */
    class MemoryAsk(id: String, owner: Account, val agent: String, val conversations: List<String>) : Approval(id, owner)
    /** [from] asks [owner] in the space for one of [owner]'s caps, or for [what]. */
    class Request(id: String, owner: Account, val from: Account, val what: String, val capId: String?) : Approval(id, owner)
    /** One of [owner]'s caps brought into the space, as the org (id) they act as here. */
    class Cap(val capId: String, val title: String, val owner: Account, val org: String? = null) {
        var callable = false
        var guests = false
    }
    /** An answer Chief drafted to a guest, held for [owner] to send. */
    class Held(val id: String, val owner: Account, val guest: String, val question: String, val text: String)
    /** A project [by] shared into the space: what it's about, its sources' texts by handle, and the paths of the files in
     *  its code folder ([repository], on [by]'s computer). */
    class Project(val id: String, val name: String, val by: Account, val about: String, val sources: Map<String, String>,
                  val repository: String? = null, val files: List<String> = emptyList()) {
        val revision = sha256(name + sources)
    }
    class Discussion(val rootId: String, var title: String, val by: Account, val at: String) {
        var archived = false
        var pinned = false
    }

    val members = LinkedHashMap<String, Member>()
    val invites = mutableListOf<Invite>()
    val tags = mutableListOf<String>()
    val yourTags = HashMap<String, MutableList<String>>()
    var shelf = false
    var withChief = true
    var preset: String? = null
    /** The share link's token while it is live, and whether joining through it waits for an admin. */
    var link: String? = null
    var askFirst = false
    val knocks = mutableListOf<Knock>()
    val discussions = mutableListOf<Discussion>()
    val guests get() = knocks.filter { it.account == null }
    val memory = HashSet<String>()
    val memoryAsks = mutableListOf<MemoryAsk>()
    val requests = mutableListOf<Request>()
    val caps = mutableListOf<Cap>()
    val held = mutableListOf<Held>()
    val projects = mutableListOf<Project>()
    /** The org that hosts the space (the org it was made in), and the org each person acts as here, by account id. */
    var host: JsonObject? = null
    val hereAs = HashMap<String, JsonObject>()
    /** The projects ("project:<key>") each person said the space is for, by account id; only they see them. */
    val projectsFor = HashMap<String, List<String>>()
    /** When each person paused their own agents here, by account id. */
    val paused = HashMap<String, String>()
    val madeAt: String = Instant.now().toString()
    /** The security switches, by id (see [switches]). */
    val on = HashMap<String, Boolean>()
    /** What caps did in the space, newest last (see [spaceLogged]). */
    val log = Collections.synchronizedList(mutableListOf<JsonObject>())

    fun role(account: Account): String? = members[account.id]?.role
    fun admins() = members.values.filter { it.role == "admin" }
}

internal class SpacesState {
    val spaces = Collections.synchronizedList(mutableListOf<Space>())
    /** Spaces Chief drafted from someone's words, for them to review. */
    class Draft(val id: String, val owner: Account, val said: String) {
        var version = 1
        var name: String? = said.lineSequence().first().take(60)
        var about: String? = said
        var preset: String? = null
        var people = listOf<String>()
        var emails = listOf<String>()
        var withChief = true
        var askFirst = true
        var spaceId: String? = null
    }
    val drafts = Collections.synchronizedList(mutableListOf<Draft>())
    /** Join tokens of invitations already taken up. */
    val used = Collections.synchronizedSet(HashSet<String>())
    /** Work boards, by space id (or "you:<accountId>" for a person's own), and the repositories each space follows. */
    val boards = Collections.synchronizedMap(HashMap<String, Board>())
    val repositories = Collections.synchronizedMap(HashMap<String, MutableList<String>>())
    val leftOut = Collections.synchronizedSet(HashSet<String>())
    /** "<sessionId>:<spaceId>" of sessions kept out of a space's view, "<sessionId>:*" of those kept out of all. */
    val privateWork = Collections.synchronizedSet(HashSet<String>())
    /** "<spaceId>:<accountId>" of org admins who stopped overseeing a space. */
    val unseen = Collections.synchronizedSet(HashSet<String>())
    /** The level each person's agent has in a space, by "<spaceId>:<accountId>:<agent>". */
    val levels = Collections.synchronizedMap(HashMap<String, String>())
    /** The computer (and folders) a Folders or Full computer level reaches, by the same key. */
    val reach = Collections.synchronizedMap(HashMap<String, JsonObject>())
    /** The taps of private catch-ups already told. */
    val caughtUp = Collections.synchronizedSet(HashSet<String>())
    /** Security drafts Chief wrote from someone's words, for a space or for one not made yet. */
    class SecurityDraft(val id: String, val owner: Account, var spaceId: String?, val name: String?, val about: String?) {
        val said = mutableListOf<String>()
        var sets = mapOf<String, Boolean>()
        var version = 1
    }
    val securityDrafts = Collections.synchronizedList(mutableListOf<SecurityDraft>())
}

/** One work board: its items, and a revision that moves with each change. */
internal class Board {
    class Item(val id: String, val number: Int, val title: String, val why: String?, val needs: String, val by: Account) {
        var state = "open"
        var holder: Account? = null
        val comments = mutableListOf<Pair<Account, String>>()
        /** What the holder showed for it when they reported it done. */
        var evidence = listOf<String>()
    }
    val items = mutableListOf<Item>()
    var revision = 0L
}

private val states = Collections.synchronizedMap(WeakHashMap<StandInServer, SpacesState>())
internal fun spacesState(server: StandInServer) = synchronized(states) { states.getOrPut(server) { SpacesState() } }

/** The agents [account] added to [space], each with the level given it there. */
private fun SpacesState.addedAgents(space: Space, account: Account) = account.list("agents").mapNotNull { ag ->
    levels["${space.id}:${account.id}:${(ag["id"] as JsonPrimitive).content}"]?.takeIf { it in levelNames }?.let { ag to it }
}

/** The spaces [account] is in, oldest first, as the conversation list shows them. */
fun spacesOf(server: StandInServer, account: Account): List<JsonObject> =
    spacesState(server).spaces.filter { account.id in it.members }.map { s ->
        o("spaceId" to s.id, "name" to s.name, "about" to s.about, "conversationId" to s.conversationId,
            "role" to s.role(account), "people" to s.members.size, "host" to s.host, "org" to s.hereAs[account.id],
            "parts" to s.discussions.filter { !it.archived }.map { o("discussionId" to it.rootId, "title" to it.title) })
    }

/** The orgs [account] may act as: their personal one (as chief_status names it) and those they are in (Keys.kt). */
private fun orgsOf(account: Account): List<JsonObject> =
    listOf(o("id" to "personal-" + account.id.take(8), "name" to "Personal", "personal" to true, "role" to "admin")) +
        account.list("orgs").map { o("id" to it["id"], "name" to it["name"], "role" to it["role"], "mark" to it["mark"]) }

/** The other accounts that share a space with [account]. */
fun spacePeopleOf(server: StandInServer, account: Account): List<Account> =
    spacesState(server).spaces.filter { account.id in it.members }.flatMap { s -> s.members.values.map { it.account } }
        .distinct().filter { it != account }

/** Makes a space run by [owner], as chief_space_create would, and gives its id. */
fun madeSpace(server: StandInServer, owner: Account, name: String): String =
    Space(spaceLikeId(), name, null, UUID.randomUUID().toString(), owner).also {
        spacesState(server).spaces += it
        it.enter(owner, "admin")
    }.id

/** The join token of the mailed invitation of [account] to space [spaceId], made from its first admin when there's none. */
fun joinToken(server: StandInServer, account: Account, spaceId: String): String {
    val space = spacesState(server).spaces.first { it.id == spaceId }
    return (space.invites.firstOrNull { it.email == account.email }
        ?: Space.Invite(spaceLikeId(), account.email, space, space.admins().first().account).also { space.invites += it }).token
}

// ---- small helpers ----

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

/** A JSON object of the pairs whose value isn't null. */
internal fun o(vararg pairs: Pair<String, Any?>) = js(mapOf(*pairs)) as JsonObject

private fun ToolCall.bool(key: String): Boolean? = (args[key] as? JsonPrimitive)?.booleanOrNull
private fun ToolCall.int(key: String): Int? = (args[key] as? JsonPrimitive)?.intOrNull
private fun ToolCall.strings(key: String): List<String>? = (args[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }

private val crockford = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
/** A 26-letter id, as the server names spaces. */
internal fun spaceLikeId(): String = (1..26).map { crockford[(Math.random() * 32).toInt()] }.joinToString("")
private fun joinToken(): String = "cbj_" + (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").take(43)

/** The switches a space's security has, and the presets the server offers for them. */
internal val switches = listOf(
    Triple("agents", "Agents", "Members' agents answer in the chat without asking"),
    Triple("caps", "Caps", "Caps in the space run without asking you first"),
    Triple("guests", "People", "People not on Chief can come in as guests"),
)
internal class Preset(val id: String, val name: String, val plain: String, val pitch: String, val sets: Map<String, Boolean>)
internal val presets = listOf(
    Preset("team", "Team", "Members and their agents work together; caps ask you first.", "For a team or a project.",
        mapOf("agents" to true, "caps" to false, "guests" to false)),
    Preset("guests", "With guests", "People not on Chief can come in; agents and caps ask first.", "For friends, clients or family not on Chief.",
        mapOf("agents" to false, "caps" to false, "guests" to true)),
)

private fun notFound(what: String): Nothing = throw Refusal(404, "not_found", "That $what isn't here.")

/** The space the call names, that its caller is in (or, with [admin], runs); with [overseen], also one hosted by an org
 *  the caller is an admin of. */
private fun ToolCall.space(admin: Boolean = false, overseen: Boolean = false): Space {
    val id = need("spaceId")
    val space = spacesState(server).spaces.firstOrNull { it.id == id } ?: notFound("space")
    if (overseen && space.role(account) == null && space.overseenBy(account)) return space
    val role = space.role(account) ?: notFound("space")
    if (admin && role != "admin") throw Refusal(403, "forbidden", "Only an admin of ${space.name} can do that.")
    return space
}

/** Whether [account] is an admin of the (work) org that hosts the space. */
private fun Space.overseenBy(account: Account) = host?.str("id")?.let { org ->
    account.list("orgs").any { it.str("id") == org && it.str("role") == "admin" }
} == true

private fun SpacesState.invitesFor(account: Account) = spaces.flatMap { it.invites }.filter { it.email == account.email }

/** Puts [account] in the space, with the space's conversation in their list (as Chat.kt keeps conversations); with
 *  [server], their list hears at once that it has a new conversation. */
private fun Space.enter(account: Account, role: String = "member", server: StandInServer? = null) {
    if (account.id !in members) members[account.id] = Space.Member(account, role)
    invites.removeAll { it.email == account.email }
    knocks.removeAll { it.account == account }
    records()
    server?.let { changed(it, account, "directory", "conversation.created", conversationId) }
}

/** As a browser does: someone not on Chief opens the space's share link and comes in as a guest named [name]
 *  (waiting for an admin when the link asks first). Gives the guest's id. */
fun guestArrives(server: StandInServer, spaceId: String, name: String): String {
    val space = spacesState(server).spaces.first { it.id == spaceId }
    check(space.link != null) { "the space's link is stopped" }
    val knock = Space.Knock(spaceLikeId(), null, name).also { if (!space.askFirst) it.status = "open"; space.knocks += it }
    // Its people hear it on their freshness feed, under the space's conversation (a space's stream names a UUID).
    space.members.values.forEach { changed(server, it.account, "space:${space.conversationId}", "space.guest_arrived") }
    return knock.guestId
}

/** A guest writes in the space; Chief drafts a plain answer and holds it for [owner] to send (the real server's
 *  Chief would think it through; the stand-in echoes). Gives the held answer's id. */
fun guestAsks(server: StandInServer, spaceId: String, guest: String, owner: Account, question: String): String {
    val space = spacesState(server).spaces.first { it.id == spaceId }
    post(server, space.conversationId, mapOf("role" to js("user"), "author_name" to js(guest), "text" to js(question)))
    return Space.Held(spaceLikeId(), owner, guest, question, "About \"$question\": I'll check and come back to you.").also { space.held += it }.id
}

/** As the web's "Share a project" page does: [by] shares a project into the space, with its sources' texts by
 *  handle. Gives the project's id. */
fun sharedProject(server: StandInServer, spaceId: String, by: Account, name: String, about: String, sources: Map<String, String>,
                  repository: String? = null, files: List<String> = emptyList()): String {
    val space = spacesState(server).spaces.first { it.id == spaceId }
    return Space.Project(UUID.randomUUID().toString(), name, by, about, sources, repository, files).also { space.projects += it }.id
}

/** A cap brought into space [spaceId] ran for [who]: its log keeps the line. */
fun spaceLogged(server: StandInServer, spaceId: String, capId: String, title: String, who: String, operation: String, ok: Boolean) {
    spacesState(server).spaces.firstOrNull { it.id == spaceId }?.log?.add(
        o("cap" to o("id" to capId, "title" to title), "who" to who, "operation" to operation, "ok" to ok, "when" to Instant.now().toString()))
}

/** The projects [account] said space [spaceId] is for, as chief_world_filing names them. */
fun projectsNamed(server: StandInServer, account: Account, spaceId: String): List<String> =
    spacesState(server).spaces.firstOrNull { it.id == spaceId }?.projectsFor?.get(account.id).orEmpty()


/** [from] asks [owner], in the space, for their cap [capId]. Gives the request's id. */
fun capRequest(server: StandInServer, spaceId: String, from: Account, owner: Account, capId: String): String {
    val space = spacesState(server).spaces.first { it.id == spaceId }
    val title = owner.list("caps").first { (it["capId"] as JsonPrimitive).content == capId }.let { (it["title"] as JsonPrimitive).content }
    return Space.Request(spaceLikeId(), owner, from, title, capId).also { space.requests += it }.id
}

/** An agent of [owner]'s in the space asks to recall from [owner]'s memory there. Gives the ask's id. */
fun memoryAsk(server: StandInServer, spaceId: String, owner: Account, agent: String): String {
    val space = spacesState(server).spaces.first { it.id == spaceId }
    val ask = Space.MemoryAsk(spaceLikeId(), owner, agent, listOf(space.conversationId)).also { space.memoryAsks += it }
    // The server tells [owner] in their Waiting door (Chat.kt lists their asks), where it opens the ask's page.
    owner.list("asks") += o("id" to ask.id, "title" to "$agent asks to recall from your memory in ${space.name}", "at" to Instant.now().toString(),
        "who" to o("name" to agent, "kind" to "agent"), "href" to "/spaces/${space.id}/memory/${ask.id}")
    changed(server, owner, "waiting", "waiting.changed")
    return ask.id
}

private fun Space.out(account: Account) {
    members.remove(account.id)
    account.list("conversations").removeIf { (it["id"] as? JsonPrimitive)?.content == conversationId }
    records()
}

/** Each member's record of the space's conversation, in step with the space. */
private fun Space.records() = members.values.forEach { m ->
    val list = m.account.list("conversations")
    synchronized(list) {
        val at = list.indexOfFirst { (it["id"] as? JsonPrimitive)?.content == conversationId }
        val record = o("id" to conversationId, "kind" to "space", "spaceId" to id, "title" to name,
            "members" to members.keys.toList(), "createdAt" to madeAt)
        if (at < 0) list += record else list[at] = record
    }
}

private fun Space.row(account: Account) = o(
    "spaceId" to id, "name" to name, "about" to about, "capCount" to 0, "role" to role(account),
    "runs" to (role(account) == "admin"), "runBy" to admins().firstOrNull()?.account?.name,
    "members" to members.values.map { it.account.name }, "people" to members.size,
    "origin" to if (madeBy == account) "made" else if (account.id in members) "joined" else "overseen", "conversationId" to conversationId,
)

private fun Space.link(server: StandInServer) = link?.let { token ->
    o("link" to o(
        "url" to "${server.origin}/join/$token", "status" to "live",
        "limits" to o("askFirst" to askFirst),
        "people" to knocks.map { o("id" to it.id, "name" to it.name, "kind" to if (it.account == null) "guest" else "member", "status" to it.status) },
    ), "status" to "live")
} ?: o("status" to "none")

internal fun registerSpaces(server: StandInServer) {
    val state = spacesState(server)
    val t = server.tools
    fun mine(account: Account) = state.spaces.filter { account.id in it.members }
    /** Also the spaces hosted by an org [account] is an admin of, that they still oversee. */
    fun seen(account: Account) = state.spaces.filter { account.id in it.members || (it.overseenBy(account) && "${it.id}:${account.id}" !in state.unseen) }
    registerBoard(server, state)
    registerOthers(server, state)

    // ---- the list, counts, invitations, tags ----
    t["chief_spaces"] = { call ->
        val management = call.args["management"] as? JsonObject
        val tag = call.string("tag") ?: (management?.get("tag") as? JsonPrimitive)?.content
        val query = (management?.get("query") as? JsonPrimitive)?.content.orEmpty().lowercase()
        val rows = seen(call.account).filter { s ->
            (tag == null || tag in s.tags || tag in s.yourTags[call.account.id].orEmpty()) && query in s.name.lowercase()
        }
        if (management == null) o("spaces" to rows.map { it.row(call.account) })
        else o("schema" to 1, "spaces" to rows.map { s ->
            val admin = s.role(call.account) == "admin"
            o("spaceId" to s.id, "name" to s.name, "section" to "active", "mayOpen" to true, "lastAt" to s.madeAt,
                "people" to s.members.size, "discussions" to s.discussions.count { !it.archived },
                "manageWaiting" to if (admin) s.knocks.count { it.status == "waiting" } else 0, "runs" to admin, "role" to s.role(call.account),
                "runBy" to s.admins().firstOrNull()?.account?.name, "mayInvite" to true, "archiveTarget" to o("spaceId" to s.id))
        }, "caps" to emptyList<Any>(), "tags" to tags(mine(call.account), call.account))
    }
    t["chief_space_counts"] = { call ->
        o("spaces" to mine(call.account).map { s ->
            o("spaceId" to s.id, "name" to s.name, "conversationId" to s.conversationId,
                "manageWaiting" to if (s.role(call.account) == "admin") s.knocks.count { it.status == "waiting" } else 0)
        })
    }
    t["chief_invite_list"] = { call ->
        o("received" to state.invitesFor(call.account).map {
            o("id" to it.id, "spaceId" to it.space.id, "spaceName" to it.space.name, "about" to it.space.about, "from" to it.by.name)
        })
    }
    t["chief_space_tag_list"] = { call -> o("tags" to tags(mine(call.account), call.account)) }

    // ---- making a space, and who's in ----
    t["chief_space_create"] = { call ->
        val name = call.need("name").trim()
        val key = call.need("clientRequestKey")
        val made = call.account.list("space-requests").firstOrNull { (it["key"] as JsonPrimitive).content == key }
            ?.let { m -> state.spaces.firstOrNull { it.id == (m["spaceId"] as JsonPrimitive).content } }
        val space = made ?: Space(spaceLikeId(), name, call.string("about"), UUID.randomUUID().toString(), call.account).also {
            it.preset = call.string("preset")
            it.host = call.string("org")?.let { org -> orgsOf(call.account).firstOrNull { o -> (o["id"] as JsonPrimitive).content == org } }
            it.host?.let { org -> it.hereAs[call.account.id] = org }
            presets.firstOrNull { p -> p.id == it.preset }?.let { p -> it.on += p.sets }
            // Made from a security draft Chief wrote for it: the draft's switches, as read at its version.
            call.string("draft")?.let { id ->
                val d = state.securityDrafts.firstOrNull { d -> d.id == id && d.owner == call.account } ?: notFound("draft")
                if (call.int("draftVersion")?.let { v -> v != d.version } == true) throw Refusal(409, "conflict", "The draft changed; read it again.")
                it.on += d.sets
                d.spaceId = it.id
            }
            state.spaces += it
            it.enter(call.account, "admin", server)
            call.account.list("space-requests") += o("key" to key, "spaceId" to it.id)
        }
        o("space" to o("id" to space.id, "name" to space.name), "security" to o("applied" to true))
    }
    t["chief_space_security_catalog"] = { call ->
        val q = call.string("q").orEmpty().lowercase()
        o("entries" to presets.filter { q in it.name.lowercase() || q in it.plain.lowercase() }.map {
            o("id" to it.id, "name" to it.name, "kind" to "chief", "plain" to it.plain, "pitch" to it.pitch,
                "offers" to switches.filter { (id, _, _) -> it.sets[id] == true }.map { s -> s.third })
        }, "yours" to call.account.list("securityEntries").filter { q in it.str("name")!!.lowercase() }.map {
            o("id" to it["id"], "name" to it["name"], "kind" to "yours", "plain" to it["plain"],
                "offers" to switches.filter { (id, _, _) -> (it["sets"] as JsonObject)[id] == JsonPrimitive(true) }.map { s -> s.third })
        }, "kinds" to listOf(o("id" to "chief", "name" to "Chief's"), o("id" to "yours", "name" to "Yours")))
    }
    t["chief_space_invite"] = { call ->
        val space = call.space()
        val userId = call.string("userId")
        val email = userId?.let { id -> server.accountWithId(id)?.email ?: notFound("person") }
            ?: call.need("email").trim().lowercase()
        // As the app checks an address: something@somewhere.tld, without spaces.
        if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) throw Refusal(400, "invalid_input", "$email isn't an email address.")
        val known = server.accounts.containsKey(email)
        if (space.members.values.none { it.account.email == email } && space.invites.none { it.email == email }) {
            val invite = Space.Invite(spaceLikeId(), email, space, call.account).also { space.invites += it }
            // The server mails the invitation with its join link; here the mail goes to the log.
            server.mail += "to $email: ${call.account.name} invites you to ${space.name}: ${server.origin}/join/${invite.token}"
            // Someone already on Chief hears it on their freshness feed, so their app reads its invitations again.
            server.accounts[email]?.let { changed(server, it, "space:${space.conversationId}", "space.invited") }
        }
        if (userId != null) o("added" to false) else o("invited" to true, "newToChief" to !known)
    }
    t["chief_space_share"] = { call ->
        val space = call.space(admin = true)
        if (space.link == null) space.link = joinToken()
        call.bool("askFirst")?.let { space.askFirst = it }
        space.link(server)
    }
    t["chief_space_share_show"] = { call -> call.space().link(server) }
    t["chief_space_share_revoke"] = { call ->
        val space = call.space(admin = true)
        space.link = null
        space.knocks.clear()
        o("status" to "revoked")
    }
    t["chief_space_share_decide"] = { call ->
        val space = call.space(admin = true)
        val knock = space.knocks.firstOrNull { it.id == call.need("requestId") } ?: notFound("request")
        when {
            call.bool("admit") != true -> space.knocks.remove(knock)
            knock.account == null -> knock.status = "open"
            else -> space.enter(knock.account, server = server)
        }
        o("admitted" to (call.bool("admit") == true))
    }
    t["chief_conversation_agent_remove"] = { call ->
        val space = call.space()
        if (call.string("agent") == "chief") space.withChief = false
        o("removed" to true)
    }

    // ---- joining ----
    t["chief_space_join"] = { call ->
        val token = call.need("link").substringAfterLast('/')
        val space = state.spaces.firstOrNull { it.link == token } ?: notFound("link")
        val waiting = space.askFirst && call.account.id !in space.members
        if (waiting) { if (space.knocks.none { it.account == call.account }) space.knocks += Space.Knock(spaceLikeId(), call.account) }
        else space.enter(call.account, server = server)
        o("status" to if (waiting) "waiting" else "joined", "spaceId" to space.id)
    }
    t["chief_join_accept"] = { call ->
        val token = call.need("token")
        if (token in state.used) throw Refusal(409, "conflict", "This join link was used already.")
        val invite = state.spaces.flatMap { it.invites }.firstOrNull { it.token == token }
        val space = invite?.space ?: state.spaces.firstOrNull { it.link == token } ?: notFound("join link")
        if (invite != null && invite.email != call.account.email) throw Refusal(404, "not_found", "This join link isn't for this account.")
        if (invite == null && space.askFirst && call.account.id !in space.members) throw Refusal(409, "conflict", "An admin lets people in through this link.")
        if (invite != null) state.used += token
        space.enter(call.account, server = server)
        o("spaceId" to space.id, "status" to "joined")
    }
    t["chief_invite_answer"] = { call ->
        val invite = state.invitesFor(call.account).firstOrNull { it.id == call.need("inviteId") } ?: notFound("invitation")
        if (call.bool("accept") == true) invite.space.enter(call.account, server = server) else invite.space.invites.remove(invite)
        o("space" to o("id" to invite.space.id))
    }
    t["chief_invite_cancel"] = { call ->
        val invite = mine(call.account).flatMap { it.invites }.firstOrNull { it.id == call.need("inviteId") } ?: notFound("invitation")
        invite.space.invites.remove(invite)
        o("cancelled" to true)
    }

    // ---- a space's settings ----
    t["chief_space_show"] = { call ->
        val s = call.space(overseen = true)
        val admin = s.role(call.account) == "admin"
        // A space hosted by a work org can be its shelf; its admins oversee it without being in it.
        val org = s.host?.takeIf { it["personal"] != JsonPrimitive(true) }?.str("name")
        o("space" to o("id" to s.id, "name" to s.name, "about" to s.about, "runBy" to s.admins().firstOrNull()?.account?.name,
            "tags" to s.tags, "yourTags" to s.yourTags[call.account.id].orEmpty(), "maySetSpaceTags" to admin,
            "shelf" to org?.let { o("on" to s.shelf, "org" to it) }, "mayRename" to admin,
            "you" to o("role" to s.role(call.account), "inSpace" to (call.account.id in s.members), "oversees" to s.overseenBy(call.account))),
            "members" to s.members.values.map { m ->
                o("userId" to m.account.id, "name" to m.account.name, "email" to m.account.email, "role" to m.role, "you" to (m.account == call.account))
            },
            "invites" to if (admin) s.invites.map { o("id" to it.id, "email" to it.email) } else emptyList(),
            "caps" to s.caps.map { c ->
                o("capId" to c.capId, "title" to c.title, "broughtBy" to ref(c.owner),
                    "yours" to (c.owner == call.account), "canRemove" to (c.owner == call.account || admin), "publicOk" to c.callable,
                    "guestsOk" to c.guests, "mayChangeGuests" to (c.owner == call.account))
            },
            "conversationId" to s.conversationId)
    }
    t["chief_space_people"] = { call ->
        val s = call.space(overseen = true)
        o("spaceId" to s.id, "name" to s.name, "people" to s.members.values.map { m ->
            o("userId" to m.account.id, "name" to m.account.name, "role" to m.role, "you" to (m.account == call.account))
        }, "agents" to s.members.values.map { m ->
            // Each member's Chief, at the level its person gave it here.
            val level = state.levels["${s.id}:${m.account.id}:chief"] ?: "here"
            o("agentId" to UUID.nameUUIDFromBytes("chief:${m.account.id}".toByteArray()).toString(), "name" to "Chief",
                "kind" to "assistant", "owner" to ref(m.account), "yours" to (m.account == call.account),
                "level" to level, "levelName" to levelNames[level])
        } + s.members.values.flatMap { m -> state.addedAgents(s, m.account).map { (ag, level) ->
            // The agents each member added here, at the level given them (as chief_space_agents lists them).
            o("agentId" to ag.str("id"), "name" to ag.str("name"), "kind" to ag.str("kind"), "owner" to ref(m.account),
                "yours" to (m.account == call.account), "level" to level, "levelName" to levelNames[level])
        } } + s.members.values.flatMap { m -> systemAgents(m.account).map { (k, ag) ->
            o("agentId" to ag.str("agentId"), "name" to (ag.str("shownName") ?: ag.str("name")), "kind" to "harness", "wake" to "agent_system",
                "system" to k.str("system"), "host" to k.str("host"), "computer" to k.str("machine"), "owner" to ref(m.account), "yours" to (m.account == call.account))
        } }, "agentsPaused" to (call.account.id in s.paused), "agentsPausedAt" to s.paused[call.account.id])
    }
    t["chief_discussion_list"] = { call ->
        val s = call.space(overseen = true)
        o("spaceId" to s.id, "conversationId" to s.conversationId, "discussions" to s.discussions.map { it.json() })
    }
    t["chief_space_guests"] = { call ->
        val s = call.space()
        o("guests" to s.guests.map { g ->
            o("introductionId" to g.id, "guestId" to g.guestId, "name" to g.name, "status" to g.status, "linkKind" to "space")
        }, "mine" to (s.role(call.account) == "admin"))
    }
    t["chief_space_guest_remove"] = { call ->
        val s = call.space(admin = true)
        s.knocks.removeIf { it.account == null && it.guestId == call.need("guestId") } || notFound("guest")
        o("removed" to "guest")
    }
    t["chief_space_request_list"] = { call ->
        val s = call.space()
        s.requests.forEach { it.settle() }
        o("requests" to s.requests.filter { it.status == "waiting" && (it.owner == call.account || it.from == call.account) }.map { r ->
            o("id" to r.id, "spaceId" to s.id, "what" to r.what, "status" to r.status, "from" to ref(r.from),
                "to" to ref(r.owner), "offer" to r.capId?.let { o("capId" to it, "title" to r.what) },
                "mayDecide" to (r.owner == call.account), "mayWithdraw" to (r.from == call.account))
        })
    }

    // ---- caps in a space ----
    fun capOf(call: ToolCall, s: Space) = s.caps.firstOrNull { it.capId == call.need("capId") } ?: notFound("cap")
    t["chief_space_addable"] = { call ->
        val s = call.space()
        val mine = call.account.list("caps").map { (it["capId"] as JsonPrimitive).content to it }.filter { (id, _) -> s.caps.none { it.capId == id } }
        o("groups" to listOf(o("title" to "Your caps", "kind" to "yours", "caps" to mine.map { (id, c) ->
            o("capId" to id, "title" to c["title"], "summary" to c["summary"], "label" to c["label"])
        })), "atOnce" to true)
    }
    t["chief_space_add"] = { call ->
        val s = call.space()
        val cap = call.account.list("caps").firstOrNull { (it["capId"] as JsonPrimitive).content == call.need("capId") } ?: notFound("cap")
        if (s.caps.none { it.capId == call.need("capId") }) s.caps += Space.Cap(call.need("capId"), (cap["title"] as JsonPrimitive).content, call.account, s.hereAs[call.account.id]?.str("id"))
        o("added" to true, "guestsNeedPerson" to if (s.on["guests"] == true) "Guests can't call it until you open it to them." else null)
    }
    t["chief_space_remove"] = { call ->
        val s = call.space()
        val cap = capOf(call, s)
        if (cap.owner != call.account && s.role(call.account) != "admin") throw Refusal(403, "forbidden", "Only who brought it, or an admin, takes it out.")
        s.caps.remove(cap)
        o("removed" to true)
    }
    t["chief_space_cap_update"] = { call ->
        val s = call.space()
        val cap = capOf(call, s)
        call.bool("callable")?.let { cap.callable = it }
        call.bool("guests")?.let { cap.guests = it }
        o("revoked" to emptyList<Any>(), "spaceCap" to o("capId" to cap.capId, "guests" to cap.guests))
    }
    t["chief_space_log"] = { call -> call.space().let { s -> o("log" to s.log.takeLast(call.int("limit") ?: 100).reversed()) } }

    // ---- name, what it's for, tags, shelf ----
    t["chief_space_update"] = { call ->
        val s = if (call.bool("shelf") != null) call.space(overseen = true) else call.space(admin = call.string("name") != null || call.string("about") != null)
        if (call.bool("shelf") != null && s.role(call.account) != "admin" && !s.overseenBy(call.account)) throw Refusal(403, "forbidden", "Only an admin can do that.")
        call.string("name")?.let {
            s.name = it
            s.records()
            s.members.values.forEach { m -> changed(server, m.account, "directory", "conversation.updated", s.conversationId) }
        }
        call.string("about")?.let { s.about = it.ifBlank { null } }
        call.strings("tags")?.let { s.yourTags[call.account.id] = it.toMutableList() }
        call.bool("shelf")?.let { s.shelf = it }
        o("space" to o("id" to s.id, "name" to s.name))
    }
    t["chief_space_tag_set"] = { call ->
        val scopeMine = call.string("scope") == "mine"
        val s = call.space(admin = !scopeMine)
        val list = if (scopeMine) s.yourTags.getOrPut(call.account.id) { mutableListOf() } else s.tags
        val tag = call.need("tag")
        o("changed" to if (call.bool("remove") == true) list.remove(tag) else (tag !in list && list.add(tag)))
    }

    // ---- members ----
    t["chief_space_invite_candidates"] = { call ->
        val s = call.space()
        val known = mine(call.account).flatMap { it.members.values }.map { it.account }.distinct()
            .filter { it.id !in s.members && s.invites.none { i -> i.email == it.email } }
        o("people" to known.map { o("userId" to it.id, "name" to it.name) })
    }
    t["chief_space_member_set"] = { call ->
        val s = call.space(admin = true)
        val member = s.members[call.need("userId")] ?: notFound("member")
        if (call.bool("remove") == true) s.out(member.account) else member.role = call.need("role")
        o("ok" to true)
    }

    // ---- my memory in a space, and memory asks ----
    fun memory(s: Space, account: Account) = o(
        "memory" to if (account.id in s.memory) o("capId" to "mem-${account.id}", "state" to "live", "label" to "${account.name}'s memory") else null,
        "people" to s.members.values.map { o("name" to it.account.name, "you" to (it.account == account), "inMemory" to (it.account.id in s.memory)) })
    t["chief_space_memory_show"] = { call -> call.space().let { memory(it, call.account) } }
    t["chief_space_memory_set"] = { call ->
        val s = call.space()
        if (call.bool("remove") == true) s.memory.remove(call.account.id) else s.memory.add(call.account.id)
        memory(s, call.account)
    }
    t["chief_space_memory_ask_show"] = { call ->
        val s = call.space()
        s.memoryAsks.forEach { it.settle() }
        val a = s.memoryAsks.firstOrNull { it.id == call.need("requestId") && it.owner == call.account } ?: notFound("ask")
        o("ask" to o("id" to a.id, "spaceId" to s.id, "spaceName" to s.name, "agentName" to a.agent,
            // No web review and no project contexts: the app reads only an explicit null as none.
            "scope" to o("conversations" to a.conversations, "projectContexts" to JsonNull), "review" to JsonNull,
            "adds" to o("conversations" to a.conversations), "status" to a.status,
            // What her memory in the space reaches now: what an allowed ask added; none while it is not in the space.
            "current" to if (a.owner.id in s.memory) o("conversations" to if (a.status == "allowed") a.conversations else emptyList()) else JsonNull))
    }
    /** The Waiting item of a memory ask, answered (or, with null, waiting again). */
    fun answered(ask: Space.Approval, answer: String?) = ask.owner.list("asks").replaceAll {
        if (it.str("id") != ask.id) it else JsonObject(it - "answer" - "answeredAt" + o("answer" to answer, "answeredAt" to answer?.let { Instant.now().toString() }))
    }.also { changed(server, ask.owner, "waiting", "waiting.changed") }
    val approvals = t["chief_approval_decide"]
    t["chief_approval_decide"] = { call ->
        val id = call.need("approvalId")
        val kind = call.string("kind")
        val ask = state.spaces.flatMap { it.memoryAsks + it.requests }.firstOrNull { it.id == id && it.owner == call.account }
        when {
            kind != "space_memory" && kind != "space_request" -> approvals?.invoke(call) ?: notFound("approval")
            ask == null -> notFound("ask")
            call.string("decision") == "undo" -> { ask.heldUntil = null; answered(ask, null); o("status" to ask.status) }
            call.bool("hold") == true -> {
                answered(ask, "Allowed")
                // Held for a few seconds, so the person can take it back; then it stands.
                ask.heldUntil = Instant.now().plusSeconds(8)
                o("status" to "held", "effectiveAt" to ask.heldUntil.toString(),
                    "undo" to o("tool" to "chief_approval_decide", "input" to o("approvalId" to id, "kind" to kind, "decision" to "undo")))
            }
            else -> { ask.status = if (call.string("decision") == "allow") "allowed" else "denied"; answered(ask, ask.status.replaceFirstChar { it.uppercase() }); o("status" to ask.status) }
        }
    }

    // ---- a person pausing their own agents in a space ----
    for ((tool, pause) in listOf("chief_space_pause" to true, "chief_space_resume" to false)) t[tool] = { call ->
        val s = call.space()
        if (pause) s.paused[call.account.id] = Instant.now().toString() else s.paused.remove(call.account.id)
        o("spaceId" to s.id, "paused" to pause, "pausedAt" to s.paused[call.account.id])
    }

    // ---- discussions ----
    fun discussion(call: ToolCall): Pair<Space, Space.Discussion> {
        val s = call.space()
        return s to (s.discussions.firstOrNull { it.rootId.equals(call.need("rootId"), true) } ?: notFound("discussion"))
    }
    t["chief_discussion_create"] = { call ->
        val s = call.space()
        val title = call.need("title").trim()
        val root = post(server, s.conversationId, mapOf("role" to js("user"), "author_id" to js(call.account.id),
            "author_name" to js(call.account.name), "text" to js(call.string("text") ?: title)))
        val d = Space.Discussion((root["id"] as JsonPrimitive).content, title, call.account, Instant.now().toString())
        s.discussions += d
        o("discussion" to d.json())
    }
    for (tool in listOf("chief_discussion_rename", "chief_discussion_name")) t[tool] = { call ->
        // Naming a thread's root that is no discussion yet makes it one.
        val s = call.space()
        if (tool == "chief_discussion_name" && s.discussions.none { it.rootId.equals(call.need("rootId"), true) } &&
            messagesOf(server, s.conversationId).any { (it["id"] as JsonPrimitive).content.equals(call.need("rootId"), true) })
            s.discussions += Space.Discussion(call.need("rootId").lowercase(), call.need("title").trim(), call.account, Instant.now().toString())
        val (_, d) = discussion(call)
        d.title = call.need("title").trim()
        s.members.values.forEach { changed(server, it.account, "directory", "discussion.named") }
        o("discussion" to d.json())
    }
    t["chief_discussion_archive"] = { call ->
        val (_, d) = discussion(call)
        d.archived = call.bool("archived") == true
        o("discussion" to d.json())
    }
    t["chief_discussion_pin"] = { call ->
        val (_, d) = discussion(call)
        d.pinned = call.bool("pinned") == true
        o("discussion" to d.json())
    }

    // ---- projects shared into a space (shared on the web; see [sharedProject]) ----
    // A code folder is read live on its owner's computer (one Chief's program signed in on), when there is one.
    fun codeFolder(p: Space.Project, path: String): JsonObject {
        val machine = p.by.list("computers").firstOrNull()?.str("name")
            ?: return o("state" to "offline", "repository" to p.repository, "path" to path, "message" to "${p.by.name}'s computer isn't on, so this folder can't be read now.")
        val under = p.files.filter { path.isEmpty() || it.startsWith("$path/") }.map { it.removePrefix(if (path.isEmpty()) "" else "$path/") }
        return o("state" to "listed", "repository" to p.repository, "path" to path, "machine" to machine, "truncated" to false,
            "entries" to under.map { it.substringBefore('/') to it.contains('/') }.distinct().map { (name, folder) ->
                o("name" to name, "kind" to if (folder) "folder" else "file", "handle" to if (folder) "code:" + listOf(path, name).filter(String::isNotEmpty).joinToString("/") else null)
            })
    }
    fun Space.Project.json(viewer: Account) = o("id" to id, "name" to name, "contributor" to by.name, "description" to about,
        "youContribute" to (by == viewer), "revision" to revision)
    fun project(call: ToolCall): Pair<Space.Project, JsonObject> {
        val p = call.space().projects.firstOrNull { it.id == call.need("connectionId") } ?: notFound("project")
        return p to o("scopeHash" to sha256(p.id + p.revision))
    }
    t["chief_space_projects"] = { call -> o("projects" to call.space().projects.map { it.json(call.account) }) }
    t["chief_space_project"] = { call ->
        val (p, basis) = project(call)
        o("project" to p.json(call.account), "basis" to basis, "overview" to o("state" to "shared", "body" to p.about))
    }
    t["chief_space_project_sources"] = { call ->
        val (p, basis) = project(call)
        val handle = call.string("handle")
        if (handle?.startsWith("code:") == true) o("code" to listOf(codeFolder(p, handle.removePrefix("code:"))))
        else o("sources" to p.sources.keys.map { o("handle" to it, "title" to it) } +
            listOfNotNull(p.repository?.let { o("handle" to "code:", "title" to it, "source" to "code") }), "basis" to basis)
    }
    t["chief_space_source"] = { call ->
        val (p, basis) = project(call)
        val text = p.sources[call.need("handle")]
        o("found" to (text != null), "text" to text, "message" to if (text == null) "That source isn't shared here." else null, "basis" to basis)
    }

    // ---- the projects a space is for (read back by chief_world_filing, in Memory.kt) ----
    t["chief_world_space_projects"] = { call ->
        val s = call.space()
        s.projectsFor[call.account.id] = call.strings("projects").orEmpty()
        o("spaceId" to s.id, "mode" to if (s.projectsFor[call.account.id].isNullOrEmpty()) "classify" else "named")
    }

    // ---- acting as one of your orgs in a space (the caps you brought as another org stay behind with it) ----
    t["chief_space_as"] = { call ->
        val s = call.space()
        val org = orgsOf(call.account).firstOrNull { (it["id"] as JsonPrimitive).content == call.need("orgId") } ?: notFound("org")
        s.hereAs[call.account.id] = org
        o("as" to org, "capsOut" to s.caps.filter { it.owner == call.account && it.org != org.str("id") }.map { o("capId" to it.capId) })
    }

    // ---- answers Chief holds for the person to send ----
    t["chief_space_answer"] = { call ->
        val s = call.space()
        val mine = s.held.filter { it.owner == call.account }
        val id = call.string("answerId")
        if (id == null) o("answers" to mine.map { o("answerId" to it.id, "text" to it.text, "answers" to o("author" to it.guest, "text" to it.question)) })
        else {
            val held = mine.firstOrNull { it.id == id } ?: notFound("answer")
            s.held.remove(held)
            if (call.bool("send") == true) post(server, s.conversationId, mapOf("role" to js("assistant"), "author_name" to js("Chief"),
                "text" to js(call.string("text") ?: held.text)))
            o("status" to if (call.bool("send") == true) "sent" else "dropped")
        }
    }

    // ---- a private catch-up. Chief tells the person, in their own Chief conversation, what others said lately
    // in the discussion (the real Chief would summarise; the stand-in lists it). One tap, one catch-up.
    t["chief_space_catch_up"] = { call ->
        val s = call.space()
        if (call.need("expectedAccount") != call.account.id) throw Refusal(409, "conflict", "You're signed in as someone else now.")
        val chief = chiefConversation(call.account)["id"]!!.jsonPrimitive.content
        if (state.caughtUp.add(call.need("tapId"))) {
            val thread = call.need("discussionId").takeIf { it != "main" }
            val said = messagesOf(server, s.conversationId).filter { m ->
                (m["author_id"] as? JsonPrimitive)?.content != call.account.id && (thread == null || (m["thread_root"] as? JsonPrimitive)?.content == thread)
            }.takeLast(20).joinToString("\n") { "${(it["author_name"] as? JsonPrimitive)?.content ?: "Someone"}: ${(it["text"] as JsonPrimitive).content}" }
            post(server, chief, mapOf("role" to js("assistant"), "author_name" to js("Chief"),
                "text" to js("Catching you up on ${s.name}:\n" + said.ifEmpty { "Nothing new." })))
        }
        o("conversationId" to chief)
    }

    // ---- a space's security ----
    fun security(s: Space, account: Account): JsonObject {
        val admin = s.role(account) == "admin"
        val preset = presets.firstOrNull { p -> p.sets.all { (k, v) -> (s.on[k] ?: false) == v } }
        val now = switches.filter { s.on[it.first] == true }.joinToString("; ") { it.third }.ifEmpty { "Everything asks you first" } + "."
        return o("spaceId" to s.id, "name" to s.name, "now" to now, "admin" to admin,
            "match" to preset?.let { o("entry" to o("id" to it.id, "name" to it.name), "exact" to true) },
            "banner" to o("status" to (preset?.name ?: "Your own settings"), "lead" to (preset?.plain ?: "Set switch by switch."), "tone" to "none"),
            "groups" to switches.groupBy { it.second }.map { (group, rows) ->
                o("id" to group.lowercase(), "title" to group, "rows" to rows.map { (id, _, label) ->
                    val on = s.on[id] ?: false
                    o("id" to id, "label" to label, "on" to on, "words" to if (on) "Yes" else "No",
                        "flip" to if (admin) o("to" to !on, "opens" to !on, "words" to label) else null)
                })
            },
            "panel" to o("withoutAsking" to switches.filter { s.on[it.first] == true }.map { it.third },
                "cant" to switches.filter { s.on[it.first] != true }.map { it.third }))
    }
    t["chief_space_security"] = { call -> security(call.space(), call.account) }
    t["chief_space_security_apply"] = { call ->
        val s = call.space(admin = true)
        // A draft Chief wrote for this space, as read at its version.
        call.string("draftId")?.let { id ->
            val d = state.securityDrafts.firstOrNull { it.id == id && it.spaceId == s.id } ?: notFound("draft")
            if (call.int("draftVersion")?.let { it != d.version } == true) throw Refusal(409, "conflict", "The draft changed; read it again.")
            s.on += d.sets
        }
        (call.args["set"] as? JsonObject)?.forEach { (k, v) -> s.on[k] = (v as JsonPrimitive).booleanOrNull == true }
        call.string("reset")?.let { k -> s.on[k] = presets.firstOrNull { it.id == s.preset }?.sets?.get(k) ?: false }
        call.string("entry")?.let { e ->
            // Chief's presets, or an entry the caller kept from a draft.
            val kept = call.account.list("securityEntries").firstOrNull { it.str("id") == e }
                ?.let { k -> (k["sets"] as JsonObject).mapValues { (it.value as JsonPrimitive).booleanOrNull == true } }
            val sets = presets.firstOrNull { it.id == e }?.also { s.preset = it.id }?.sets ?: kept ?: notFound("entry")
            s.on.clear(); s.on += sets
        }
        o("notApplied" to emptyList<Any>())
    }
    // Who may do what, from the switches: a guest only where guests may come in, a member's agent on its own only where
    // agents answer without asking, and what uses your caps (all but a question) only where caps run without asking.
    t["chief_space_security_check"] = { call ->
        val s = call.space()
        val asker = call.need("asker")
        val action = call.need("action")
        val switch = when {
            asker == "guest" && s.on["guests"] != true -> switches.first { it.first == "guests" }
            asker == "member_agent" -> switches.first { it.first == "agents" }
            action == "question" -> null
            else -> switches.first { it.first == "caps" }
        }
        val on = switch == null || s.on[switch.first] == true
        when {
            switch?.first == "guests" -> o("verdict" to "cant", "words" to "No: guests can't come in.", "why" to switch.third + " is off.")
            on -> o("verdict" to "allowed", "words" to "Yes, without asking you.", "why" to (switch?.let { it.third + " is on." } ?: "Anyone here may ask a question."))
            else -> o("verdict" to "asks", "words" to "Only once you say yes.", "why" to switch!!.third + " is off.")
        }
    }
    // Chief writes a security draft from the person's words at once (the answer comes on the spot, no run to follow).
    // The real Chief works the switches out from the words; the stand-in takes those of a preset, or of an entry the
    // person kept, that the words name, and otherwise leaves them as they are (everything asking first, for a new space).
    fun SpacesState.SecurityDraft.json(): JsonObject {
        val on = switches.filter { sets[it.first] == true }.map { it.third }
        return o("draftId" to id, "status" to "draft", "title" to "Chief's draft",
            "summary" to said.last(), "words" to switches.map { (k, _, label) -> label + if (sets[k] == true) ": yes" else ": asks you first" },
            "panel" to o("withoutAsking" to on, "onceYouSayYes" to switches.filter { sets[it.first] != true }.map { it.third }, "cant" to emptyList<Any>()),
            "draft" to o("id" to id, "status" to "draft", "said" to said.map { o("words" to it) }, "spaceId" to spaceId,
                "spaceName" to name, "spaceAbout" to about, "version" to version))
    }
    t["chief_space_security_author"] = { call ->
        val space = call.string("spaceId")?.let { call.space() }
        val request = call.need("request")
        val d = call.string("draftId")?.let { id -> state.securityDrafts.firstOrNull { it.id == id && it.owner == call.account } ?: notFound("draft") }
            ?.also { it.version += 1 }
            ?: SpacesState.SecurityDraft(spaceLikeId(), call.account, space?.id, call.string("name"), call.string("about")).also {
                it.sets = switches.associate { (k, _, _) -> k to (space?.on?.get(k) == true) }
                state.securityDrafts += it
            }
        d.said += request
        val words = request.lowercase()
        val named = presets.firstOrNull { it.name.lowercase() in words }?.sets
            ?: call.account.list("securityEntries").firstOrNull { it.str("name")!!.lowercase() in words }
                ?.let { k -> (k["sets"] as JsonObject).mapValues { (it.value as JsonPrimitive).booleanOrNull == true } }
        named?.let { d.sets = it }
        d.json()
    }
    t["chief_space_security_preview"] = { call ->
        val space = call.string("spaceId")?.let { call.space() }
        (state.securityDrafts.firstOrNull { it.id == call.need("draftId") && (it.owner == call.account || (space != null && it.spaceId == space.id)) }
            ?: notFound("draft")).json()
    }
    // Keeping a draft puts it in the person's own catalog under a name; removing takes it out.
    t["chief_space_security_keep"] = { call ->
        val entries = call.account.list("securityEntries")
        if (call.bool("remove") == true) o("removed" to entries.removeIf { it.str("id") == call.need("entryId") })
        else {
            val d = state.securityDrafts.firstOrNull { it.id == call.need("draftId") && it.owner == call.account } ?: notFound("draft")
            val entry = o("id" to spaceLikeId(), "name" to call.need("name"), "kind" to "yours", "plain" to d.said.last(), "sets" to d.sets)
            entries += entry
            o("kept" to true, "entryId" to entry.str("id"))
        }
    }

    // ---- a space Chief drafted, under review ----
    fun SpacesState.Draft.json() = o("draft" to o("id" to id, "version" to version, "said" to said, "name" to name, "about" to about,
        "status" to if (spaceId != null) "made" else "ready", "spaceId" to spaceId,
        "how" to preset?.let { p -> presets.firstOrNull { it.id == p } }?.let { o("kind" to "preset", "preset" to o("id" to it.id, "name" to it.name), "line" to it.name) },
        "people" to people.mapNotNull { id -> server.accountWithId(id) }.map { o("userId" to it.id, "name" to it.name) },
        "emails" to emails, "withChief" to withChief, "link" to o("askFirst" to askFirst)))
    fun draftOf(call: ToolCall) = state.drafts.lastOrNull { it.owner == call.account && (call.string("draftId") ?: it.id) == it.id }
        ?: notFound("draft")
    t["chief_space_draft"] = { call ->
        when (call.need("action")) {
            // Chief drafts the space from the person's words at once, ready to review; the stand-in takes the first line as its name.
            "create" -> SpacesState.Draft(spaceLikeId(), call.account, call.need("words")).also { state.drafts += it }.json()
            // Asked in chat, Chief drafts a space only when the words ask for one (the stand-in's rule: they say
            // "space"), in the person's Chief conversation, where their words go; the same words again are the same draft.
            "ask" -> {
                val words = call.need("words")
                val chief = chiefConversation(call.account)["id"]!!.jsonPrimitive.content
                if ("space" !in words.lowercase()) o()
                else (state.drafts.lastOrNull { it.owner == call.account && it.spaceId == null && it.said == words }
                    ?: SpacesState.Draft(spaceLikeId(), call.account, words).also { state.drafts += it; postMessage(server, call.account, chief, words) })
                    .json().let { JsonObject(it + ("chief" to o("conversationId" to chief))) }
            }
            "read" -> draftOf(call).json()
            "update" -> draftOf(call).apply {
                if (call.int("version") != version) throw Refusal(409, "conflict", "The draft changed; read it again.")
                call.string("name")?.let { name = it }; call.string("about")?.let { about = it }; call.string("preset")?.let { preset = it }
                call.strings("people")?.let { people = it }; call.strings("emails")?.let { emails = it }
                call.bool("withChief")?.let { withChief = it }; call.bool("askFirst")?.let { askFirst = it }
                version += 1
            }.json()
            "drop" -> { state.drafts.remove(draftOf(call)); o("dropped" to true) }
            else -> throw Refusal(400, "invalid_input", "That action isn't known.")
        }
    }
    t["chief_space_draft_create_space"] = { call ->
        val d = draftOf(call)
        if (call.int("version") != d.version) throw Refusal(409, "conflict", "The draft changed; read it again.")
        val space = Space(spaceLikeId(), d.name ?: "A space", d.about, UUID.randomUUID().toString(), call.account)
        space.preset = d.preset
        presets.firstOrNull { it.id == d.preset }?.let { space.on += it.sets }
        space.withChief = d.withChief
        space.askFirst = d.askFirst
        state.spaces += space
        space.enter(call.account, "admin", server)
        (d.people.mapNotNull { id -> server.accountWithId(id)?.email } + d.emails)
            .forEach { space.invites += Space.Invite(spaceLikeId(), it.lowercase(), space, call.account) }
        d.spaceId = space.id
        o("space" to o("id" to space.id, "name" to space.name), "notMade" to emptyList<Any>())
    }

    // ---- leaving ----
    t["chief_space_leave"] = { call ->
        val s = call.space(overseen = true)
        // Someone who only oversees it stops overseeing: it leaves their list of spaces.
        if (call.account.id !in s.members) state.unseen += "${s.id}:${call.account.id}"
        else {
            s.out(call.account)
            if (s.members.isEmpty()) state.spaces.remove(s) else if (s.admins().isEmpty()) s.members.values.first().role = "admin"
        }
        o("status" to if (call.bool("close") == true) "closed" else "left")
    }
}

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content

/** What others do in a space, for the driver's `as` action; the space is named by its name, among those the account
 *  that signed in last is in. */
private fun registerOthers(server: StandInServer, state: SpacesState) {
    fun Party.space(): Space = words.firstOrNull()?.let { name -> state.spaces.firstOrNull { it.name == name && me.id in it.members } }
        ?: throw IllegalArgumentException("name one of your spaces first")
    fun Party.word(i: Int) = words.getOrNull(i) ?: throw IllegalArgumentException("say more: ${words.size} words")
    // as "Sam" arrives "Trip": someone not on Chief opens the space's share link and comes in as a guest.
    server.others["arrives"] = { p -> p.space().let { s -> guestArrives(server, s.id, p.who); "${p.who} came in to ${s.name} through its link" } }
    // as "Sam" asks-in "Trip" "Can I bring my dog?": a guest writes in the space; Chief holds its answer for you to send.
    server.others["asks-in"] = { p -> p.space().let { s -> guestAsks(server, s.id, p.who, p.me, p.word(1)); "${p.who} asked in ${s.name}; Chief holds an answer for you" } }
    // as "Chief" recalls "Trip": an agent of yours in the space asks to recall from your memory there.
    server.others["recalls"] = { p -> p.space().let { s -> memoryAsk(server, s.id, p.me, p.who); "${p.who} asks to recall from your memory in ${s.name}" } }
    // as "grace@example.com" requests "Trip" "Weather": someone in the space asks you for your cap of that title.
    server.others["requests"] = { p -> p.space().let { s ->
        val cap = p.me.list("caps").firstOrNull { it.str("title") == p.word(1) }?.str("capId") ?: throw IllegalArgumentException("you have no cap ${p.word(1)}")
        capRequest(server, s.id, server.account(p.who), p.me, cap); "${p.who} asks you for ${p.word(1)} in ${s.name}"
    } }
    // as "grace@example.com" shares "Trip" "Atlas" "The new booking site" "notes.md" "Launch on Friday" "atlas/" "README.md src/App.kt":
    // someone shares a project into the space, on the web, with its sources (each a name, then its text) and a code folder
    // on their computer (a name ending in "/", then the paths of its files).
    server.others["shares"] = { p -> p.space().let { s ->
        val (code, sources) = p.words.drop(3).chunked(2).partition { it[0].endsWith("/") }
        sharedProject(server, s.id, server.account(p.who), p.word(1), p.words.getOrNull(2) ?: "", sources.associate { it[0] to it[1] },
            code.firstOrNull()?.get(0)?.trimEnd('/'), code.firstOrNull()?.get(1)?.split(' ').orEmpty()); "${p.who} shared ${p.word(1)} into ${s.name}"
    } }
    // as "grace@example.com" shares-memory "Trip" "The ferry leaves at nine": someone in the space tells their Chief
    // something and puts their memory into the space (chief_remember, chief_space_memory_set as they call them).
    server.others["shares-memory"] = { p -> p.space().let { s ->
        val who = server.account(p.who).takeIf { it.id in s.members } ?: throw IllegalArgumentException("${p.who} isn't in ${s.name}")
        fun call(tool: String, vararg args: Pair<String, Any?>) = server.tools.getValue(tool)(ToolCall(server, who, "web", o(*args), null))
        call("chief_remember", "text" to p.word(1), "idempotencyKey" to UUID.randomUUID().toString())
        call("chief_space_memory_set", "spaceId" to s.id); "${p.who} put their memory into ${s.name}"
    } }
}

private val offeredAlways = listOf("here", "memory")
/** The computer one of [account]'s agents works on, which the app shows and sends none for: its harness's, else
 *  her first, where Chief's program runs it. Null for her Chief, which works on a computer she picks. */
private fun ranOn(account: Account, agent: String) = account.list("agents").firstOrNull { it.str("id") == agent }?.let { ag ->
    account.list("computers").let { cs -> cs.firstOrNull { it.str("deviceId") == ((ag["managed"] as? JsonObject)?.get("machine") as? JsonObject)?.str("deviceId") } ?: cs.firstOrNull() } }
internal val levelNames = mapOf("here" to "In this space", "memory" to "With memory", "folders" to "Folders", "full_computer" to "Full computer")

private fun ref(a: Account) = o("userId" to a.id, "name" to a.name)

private fun tags(spaces: List<Space>, account: Account) =
    spaces.flatMap { s -> s.tags.map { Triple(it, "space", s.id) } + s.yourTags[account.id].orEmpty().map { Triple(it, "mine", s.id) } }
        .groupBy { it.first to it.second }.map { (k, v) -> o("tag" to k.first, "scope" to k.second, "spaceIds" to v.map { it.third }) }

private fun Space.Discussion.json() = o("rootId" to rootId, "title" to title, "startedBy" to ref(by),
    "startedAt" to at, "lastAt" to at, "archived" to archived, "pinned" to pinned)

// ---- the Work board ----
// What is under way are the sessions people's coding agents run on their computers (put by [ranSession], Memory.kt):
// the person's own sessions in the whole-fleet view, and in a space's view those of its members that run in a folder
// the space follows (its repositories are folders, as the stand-in knows them), unless their owner keeps them private.
// There is one page, complete; a watch waits out its time and reads again.
private fun registerBoard(server: StandInServer, state: SpacesState) {
    val t = server.tools
    fun ToolCall.scoped(): Pair<JsonObject, Space?> {
        val scope = args["scope"] as? JsonObject ?: throw Refusal(400, "invalid_input", "scope is needed.")
        val space = (scope["sharedId"] as? JsonPrimitive)?.content?.let { shared ->
            state.spaces.firstOrNull { it.conversationId.equals(shared, true) && account.id in it.members } ?: notFound("space")
        }
        return scope to space
    }
    fun sessions(viewer: Account, space: Space?): List<Pair<Account, JsonObject>> =
        if (space == null) viewer.list("sessions").map { viewer to it }
        else space.members.values.flatMap { m -> m.account.list("sessions").map { m.account to it } }.filter { (owner, it) ->
            it.str("folder") in state.repositories[space.id].orEmpty() && "${it.str("sessionId")}:${space.id}" !in state.privateWork &&
                (owner == viewer || "${it.str("sessionId")}:*" !in state.privateWork)
        }
    fun participant(owner: Account, session: JsonObject, viewer: Account) = o(
        "contextId" to session.str("sessionId"), "ownerId" to owner.id, "agentId" to UUID.nameUUIDFromBytes("${session.str("harness")}:${owner.id}".toByteArray()).toString(),
        "generation" to 1, "name" to "${session.str("harness")!!.replaceFirstChar { it.uppercase() }} in ${session.str("folder")!!.trimEnd('/').substringAfterLast('/')}",
        "ownerName" to owner.name, "statement" to session.str("firstPrompt"), "statementAt" to session.str("firstAt"), "activityAt" to session.str("lastAt"),
        "resources" to emptyList<Any>(), "resourceRead" to o("complete" to true, "knownTotal" to 0, "remaining" to 0, "overflow" to false),
        "execution" to o("observedAt" to session.str("lastAt")), "support" to o(), "viewerOwnsContext" to (owner == viewer),
        "private" to if (owner == viewer) ("${session.str("sessionId")}:*" in state.privateWork) else null)
    t["chief_collaboration_list"] = { call ->
        val (scope, space) = call.scoped()
        val cursor = call.string("cursor")
        call.int("waitMs")?.let { Thread.sleep(minOf(it, 1000).toLong()) }
        val rows = sessions(call.account, space).map { (owner, it) -> participant(owner, it, call.account) }
        // A read from a cursor is a page of changes: every session there is, again.
        val changes = if (cursor == null) emptyList() else rows.map { o("kind" to "upsert", "contextId" to it["contextId"], "participant" to it) }
        o("schema" to "chief-collaboration/v1", "scope" to scope, "asOf" to Instant.now().toString(),
            "cursor" to "c1", "mode" to if (cursor == null) "snapshot" else "changes", "participants" to if (cursor == null) rows else emptyList(),
            "changes" to changes, "read" to o("complete" to true, "returned" to rows.size), "coverage" to o("view" to o()))
    }
    // A session's log: the words it started from, and that it is at work.
    t["chief_collaboration_log"] = { call ->
        val owner = server.accountWithId(call.need("ownerId")) ?: notFound("work")
        val session = owner.list("sessions").firstOrNull { it.str("sessionId") == call.need("contextId") } ?: notFound("work")
        if (owner != call.account && state.spaces.none { s -> call.account.id in s.members && owner.id in s.members }) notFound("work")
        o("schema" to "chief-collaboration-log/v1", "entries" to listOf(
            o("at" to session.str("firstAt"), "kind" to "started", "entry" to o()),
            o("at" to session.str("firstAt"), "kind" to "statement", "entry" to o("statement" to session.str("firstPrompt")))),
            "read" to o("remaining" to 0))
    }
    fun ToolCall.board(): Pair<Board, Space?> {
        val space = string("spaceId")?.let { space() }
        return state.boards.getOrPut(space?.id ?: "you:${account.id}") { Board() } to space
    }
    fun Board.Item.json(viewer: Account) = o("id" to id, "number" to number, "title" to title, "state" to this.state, "needs" to needs,
        "inYourHands" to (holder == viewer), "takeable" to (this.state == "open"), "line" to (why ?: "Put on the board by ${by.name}"),
        "holder" to holder?.let { o("agentName" to it.name) }, "face" to o("userId" to by.id, "name" to by.name, "you" to (by == viewer)),
        // An item waiting on a person names them, unless it waits on you.
        "waitsOn" to holder?.takeIf { this.state == "needs_person" && it != viewer }?.name,
        "waitsOnYou" to (this.state == "needs_person" && holder == viewer))
    fun ToolCall.item(): Pair<Board, Board.Item> {
        val (board, _) = board()
        val key = need("item").removePrefix("#")
        return board to (board.items.firstOrNull { it.id == key || it.number.toString() == key } ?: notFound("item"))
    }
    /** Changes an item and moves its board's revision. */
    fun ToolCall.change(what: (Board.Item) -> Unit): JsonElement {
        val (board, item) = item()
        synchronized(board) { what(item); board.revision++ }
        return o("item" to item.json(account))
    }
    t["chief_board_list"] = { call ->
        val (board, space) = call.board()
        val items = synchronized(board) { board.items.filter { call.string("view") != "held" || it.state == "held" }.map { it.json(call.account) } }
        o("revision" to board.revision, "items" to items, "spaceId" to space?.id, "personal" to (space == null))
    }
    t["chief_board_watch"] = { call ->
        val (board, _) = call.board()
        val until = System.currentTimeMillis() + 1000L * (call.int("waitSeconds") ?: 0)
        while (board.revision <= (call.int("since") ?: 0) && System.currentTimeMillis() < until) Thread.sleep(100)
        o("revision" to board.revision)
    }
    t["chief_board_put"] = { call ->
        val (board, _) = call.board()
        val item = synchronized(board) {
            Board.Item(UUID.randomUUID().toString(), board.items.size + 1, call.need("title"), call.string("why"), call.need("needs"), call.account)
                .also { board.items += it; board.revision++ }
        }
        o("item" to item.json(call.account))
    }
    t["chief_board_show"] = { call ->
        val (_, item) = call.item()
        o("item" to item.json(call.account), "log" to o("schema" to "chief-run-log/v1", "work" to "item",
            "lines" to item.comments.mapIndexed { i, (who, text) -> o("kind" to "event", "mark" to "comment", "text" to "${who.name}: $text", "t" to i) } +
                item.evidence.mapIndexed { i, line -> o("kind" to "event", "mark" to "evidence", "text" to "Evidence: $line", "t" to item.comments.size + i) }))
    }
    t["chief_board_claim"] = { call ->
        // A Chief that takes an item runs on one of the person's computers (where Chief's program signed in).
        val computer = call.account.list("computers").firstOrNull()?.str("name")
        if (call.bool("run") == true && computer == null) throw Refusal(409, "conflict", "Your Chief could not take this item now.")
        val (_, item) = call.item()
        if (item.state != "open") throw Refusal(409, "conflict", "Someone has this item already.")
        call.change { it.state = "held"; it.holder = call.account }
        o("outcome" to "claimed", "words" to if (call.bool("run") == true) "Your Chief took it, on $computer." else null)
    }
    t["chief_board_release"] = { call -> call.change { it.state = "open"; it.holder = null } }
    t["chief_board_complete"] = { call ->
        val evidence = (call.args["evidence"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        if (evidence.isEmpty()) throw Refusal(400, "invalid_input", "evidence is needed.")
        call.change { it.state = "done"; it.holder = null; it.evidence = evidence; it.comments += call.account to call.need("outcome") }
    }
    t["chief_board_reopen"] = { call -> call.change { it.state = "open" } }
    t["chief_board_comment"] = { call -> call.change { it.comments += call.account to call.need("text") } }

    // The person's agents in a space. Folders and Full computer need one of the person's computers (where Chief's
    // program signed in, with the sandbox and folders it reported).
    t["chief_space_agents"] = { call ->
        val space = call.space()
        val computers = call.account.list("computers")
        val offered = if (computers.isEmpty()) offeredAlways else levelNames.keys
        val level = state.levels["${space.id}:${call.account.id}:chief"] ?: "here"
        // The person's own agents added here, by their id.
        val added = state.addedAgents(space, call.account).map { (ag, l) -> (ag["id"] as JsonPrimitive).content to (ag["name"] as JsonPrimitive).content to l }
        o("spaceId" to space.id, "name" to space.name, "agents" to (listOf(("chief" to "Chief") to level) + added).map { (who, l) ->
            val reach = state.reach["${space.id}:${call.account.id}:${who.first}"]
            o("agent" to who.first, "name" to who.second, "here" to true, "level" to l, "levelName" to levelNames[l],
                "computer" to (reach?.get("name") ?: ranOn(call.account, who.first)?.get("name")), "startsWork" to true, "folders" to reach?.get("folders"),
                "offers" to offered.map { k -> o("level" to k, "levelName" to levelNames[k], "current" to (k == l)) }) } +
            // Her systems' joined agents, at their level in every space (chief_agent_system_set keeps it).
            systemAgents(call.account).map { (k, ag) -> o("agent" to ag.str("agentId"), "name" to (ag.str("shownName") ?: ag.str("name")), "here" to true,
                "system" to o("keyId" to k.str("keyId"), "name" to ag.str("name"), "systemName" to k.str("systemName"), "level" to ag.str("level"))) },
            "computers" to computers.map { o("id" to it["deviceId"], "label" to it["name"], "online" to true, "sandbox" to it["sandbox"], "folders" to it["folders"]) })
    }
    t["chief_space_agent_set"] = set@{ call ->
        val level = call.need("level")
        val name = levelNames[level] ?: throw Refusal(400, "invalid_input", "That level can't be given here.")
        // The same level in every space the caller shares with one person (People › a person); a preview changes nothing.
        call.string("allSpacesWith")?.let { who ->
            if (level !in offeredAlways) throw Refusal(400, "invalid_input", "That level can't be given here.")
            val person = server.accounts.values.firstOrNull { it.id == who || it.email == who } ?: notFound("person")
            val agent = call.need("agent")
            val rows = state.spaces.filter { call.account.id in it.members && person.id in it.members }.take(20).map { s ->
                val key = "${s.id}:${call.account.id}:$agent"
                val now = state.levels[key] ?: "here"
                // A space where her Chief was switched off (Keys.kt's offIn) is switched on at the level.
                val off = agent == "chief" && call.account.id to s.id in offIn
                if (call.bool("preview") != true) { state.levels[key] = level; if (off) offIn -= call.account.id to s.id }
                o("spaceId" to s.id, "space" to s.name, "nowName" to if (off) "Off" else levelNames[now], "changes" to (off || now != level))
            }
            return@set o("person" to person.name, "level" to level, "levelName" to name, "applied" to (call.bool("preview") != true),
                "said" to "Chief works ${name.lowercase()} in the spaces you share with ${person.name}.", "spaces" to rows)
        }
        val space = call.space()
        val key = "${space.id}:${call.account.id}:${call.need("agent")}"
        val who = call.account.list("agents").firstOrNull { it.str("id") == call.need("agent") }?.str("name") ?: "Chief"
        // Folders and Full computer are given on one of the person's computers (and Folders, on some of its folders).
        val reach = if (level == "folders" || level == "full_computer") {
            val computer = call.account.list("computers").firstOrNull { it.str("deviceId") == (call.string("computer") ?: ranOn(call.account, call.need("agent"))?.str("deviceId")) }
                ?: throw Refusal(404, "not_found", "There is no such computer of yours.")
            val folders = call.strings("folders").orEmpty()
            if (level == "folders" && folders.isEmpty()) throw Refusal(400, "invalid_input", "Name the folders it may work in.")
            o("name" to computer["name"], "folders" to folders.takeIf { level == "folders" })
        } else null
        state.levels[key] = level
        if (reach == null) state.reach -= key else state.reach[key] = reach
        val said = when (level) {
            "folders" -> "$who works in ${call.strings("folders")!!.size.let { if (it == 1) "1 folder" else "$it folders" }} on ${reach!!.str("name")} now."
            "full_computer" -> "$who works on all of ${reach!!.str("name")}, in a sandbox, now."
            else -> "$who works ${name.lowercase()} now."
        }
        o("levelName" to name, "said" to said, "still" to emptyList<Any>())
    }

    // Taking part in a space, and the repositories it follows.
    t["chief_collaboration_participation"] = { call ->
        val space = call.space()
        val key = "${space.id}:${call.account.id}"
        call.bool("enabled")?.let { if (it) state.leftOut -= key else state.leftOut += key }
        o("spaceId" to space.id, "enabled" to (key !in state.leftOut))
    }
    t["chief_collaboration_repositories"] = { call ->
        val space = call.space()
        val repos = state.repositories.getOrPut(space.id) { mutableListOf() }
        synchronized(repos) {
            when (call.need("operation")) {
                "attach" -> call.need("repoId").let { if (it !in repos) repos += it }
                "detach" -> repos -= call.need("repoId")
            }
            o("repositories" to repos.map { o("repoId" to it) })
        }
    }
    // Sharing or not sharing one of the person's sessions: everywhere ("private"), or in one space's view.
    t["chief_collaboration_privacy"] = { call ->
        val id = call.need("contextId")
        call.account.list("sessions").firstOrNull { it.str("sessionId") == id } ?: throw Refusal(404, "not_found", "There is no work of yours with that ID.")
        call.bool("private")?.let { if (it) state.privateWork += "$id:*" else state.privateWork -= "$id:*" }
        (call.args["scope"] as? JsonObject)?.get("sharedId")?.let { shared ->
            val space = state.spaces.firstOrNull { it.conversationId.equals((shared as JsonPrimitive).content, true) } ?: notFound("space")
            state.privateWork -= "$id:${space.id}"
        }
        o("contextId" to id, "private" to ("$id:*" in state.privateWork))
    }
    // Suggestions are the folders the members' agents work in that the space doesn't follow yet.
    t["chief_collaboration_suggestions"] = { call ->
        val space = call.space()
        val attached = state.repositories[space.id].orEmpty()
        o("attached" to attached, "suggested" to space.members.values.flatMap { m -> m.account.list("sessions").map { m.account to it } }
            .filter { (_, it) -> it.str("folder") !in attached }.distinctBy { it.second.str("folder") }
            .map { (owner, it) -> o("repoId" to it.str("folder"), "agentLabel" to "${owner.name}'s ${it.str("harness")}") })
    }
}
