/*
 * Wraps the Chief tool calls that manage keys behind one class holding a single ToolClient and no
 * other state. Each method checks its arguments with pre, sends one named tool a JSON object, and
 * reads the answer into a typed result. It throws ChiefError.unreadable when a needed field is
 * missing or the answer is not about what was asked, then checks the result with post. The methods
 * do not depend on one another and need no call order. uses and remove call the same tool,
 * chief_key_remove, and only remove sends confirm. Only connect may switch to a client scoped to
 * an org.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/** Keys: the person's connections to services, through the Chief tools. **/
class KeysApi(private val tools: ToolClient) {

    /** Every key, each listed once by its handle, and up to 100 computers, each listed once
     by its device. **/
    suspend fun list(): KeysListed {
        val data = tools.call("chief_keys", ChiefJson.objectOf("detail" to true))
        // A missing keys array makes the whole answer unreadable, but single rows that
        // KeySummary.of cannot read are dropped without error.
        val rows = data["keys"].array ?: throw ChiefError.unreadable("chief_keys")
        // distinctBy keeps the first row for each handle and compares handles exactly, so "Mail"
        // and "mail" stay as two keys.
        val keys = rows.mapNotNull { KeySummary.of(it) }.distinctBy { it.handle }
        // computers stays null when the answer has none, so absent and empty differ. take(100)
        // runs before parsing, so fewer than 100 can remain if rows are unreadable. Devices are
        // compared lowercased, so "Mac-1" and "mac-1" count as one.
        val computers = data["computers"].array
            ?.take(100)
            ?.mapNotNull { ComputerFacts.of(it) }
            ?.distinctBy { it.device.lowercase() }
        val result = KeysListed(keys = keys, computers = computers)
        // This holds by construction, since the distinctBy above already removed repeated handles.
        post(result.keys.map { it.handle }.toSet().size == result.keys.size) {
            "each key is listed once, by its handle"
        }
        return result
    }

    /** One key in full, with its notes and makers. An answer about another key than the one
     asked for is refused. **/
    suspend fun key(keyId: String): KeyDetail {
        // The limit is 64 here, against 40 in the id-only methods, so a handle can be passed as
        // well as an id.
        pre(keyId.isNotEmpty() && keyId.length <= 64) { "a key is named by its id or its handle" }
        val data = tools.call("chief_key_show", ChiefJson.objectOf("keyId" to keyId))
        val key = KeyRecord.of(data["key"]) ?: throw ChiefError.unreadable("chief_key_show")
        // The id must match exactly, while the handle is matched ignoring case. Asking for "Gmail"
        // accepts a key whose handle is "gmail", but a key with another id and handle is refused.
        if (key.id != keyId && !key.handle.equals(keyId, ignoreCase = true)) {
            throw ChiefError.unreadable("chief_key_show")
        }
        // Notes and makers fall back to empty lists when absent, and a maker without readable
        // userId text is skipped.
        val result = KeyDetail(
            key = key,
            notes = data["notes"].array?.mapNotNull { KeyNote.of(it) }.orEmpty(),
            makerIds = data["makers"].array?.mapNotNull { ChatJson.text(it["userId"]) }.orEmpty(),
        )
        post(result.key.id == keyId || result.key.handle.equals(keyId, ignoreCase = true)) {
            "the key asked for"
        }
        return result
    }

    /** Connect a service: the answer is a page to finish on, the key, or both. **/
    suspend fun add(
        service: KeyService,
        keyId: String? = null,
        extras: List<String> = emptyList(),
        org: String? = null,
    ): KeyAdded {
        pre(org == null || OrgIds.valid(org)) { "an org to make it in, by its id" }
        pre(keyId == null || keyId.length in 1..40) { "a key to reconnect is named by its id" }
        pre(service != KeyService.LOCAL) {
            "a local source is registered by the daemon on its machine, not by the app"
        }
        pre(extras.all { it.length in 1..40 }) { "extras by name" }
        // An empty extras list is sent as null, like an absent keyId or org.
        val data = tools.call("chief_key_add", ChiefJson.objectOf(
            "service" to service.raw,
            "keyId" to keyId,
            "extras" to extras.takeIf { it.isNotEmpty() },
            "org" to org,
        ))
        // The created key needs both id and handle as text, and the name is optional. If either is
        // missing the key is null rather than an error, and the check below then decides.
        val created = data["key"]?.let { k ->
            ChatJson.text(k["id"])?.let { id ->
                ChatJson.text(k["handle"])?.let { KeyAdded.Key(id, it, k["name"].string) }
            }
        }
        // openUrl is kept only when isWebPage accepts it, so an address such as "mailto:x" becomes
        // null.
        val result = KeyAdded(
            openUrl = data["openUrl"].string?.takeIf { isWebPage(it) },
            key = created,
            org = RowOrg.of(data["org"]),
        )
        // This throws when the answer has neither a usable page nor a key, so the post check after
        // it always passes.
        if (result.openUrl == null && result.key == null) {
            throw ChiefError.unreadable("chief_key_add")
        }
        post(result.openUrl != null || result.key != null) { "a page to finish on, or the key" }
        return result
    }

    /** Connect Google once the person has read the disclosure; the words she read go along. */
    suspend fun addGoogleFirstRead(disclosure: String, org: String? = null): KeyAdded {
        pre(disclosure.length in 1..1000) { "the words the person read" }
        pre(org == null || OrgIds.valid(org)) { "an org to make it in, by its id" }
        // disclosed and warned are always sent as true, with no keyId or extras.
        val data = tools.call("chief_key_add", ChiefJson.objectOf(
            "service" to KeyService.GOOGLE.raw,
            "disclosed" to true,
            "warned" to true,
            "disclosure" to disclosure,
            "org" to org,
        ))
        // The key is always null here, even if the answer carries one, and org is not read. Only a
        // usable openUrl makes the result valid.
        val result = KeyAdded(
            openUrl = data["openUrl"].string?.takeIf { isWebPage(it) },
            key = null,
        )
        if (result.openUrl == null) {
            throw ChiefError.unreadable("chief_key_add")
        }
        post(result.openUrl != null) { "a page to finish on" }
        return result
    }

    /** Connect a server by its address, with an optional title and registry name. **/
    suspend fun connect(url: String, title: String?, registryName: String?, org: String?): KeyConnected {
        pre(url.isNotBlank() && url.length <= 2000) { "a server's address" }
        pre((title == null || title.length <= 80) &&
            (registryName == null || registryName.length <= 200)
        ) { "a title and a registry name the tool takes" }
        pre(org == null || OrgIds.valid(org)) { "an org to make it in, by its id" }
        // A named org is reached through a client scoped to it, when there is one.
        val caller = if (org == null) tools else (tools.inOrg(org) ?: tools)
        val data = caller.call("chief_connect", ChiefJson.objectOf(
            "url" to url, "title" to title, "registryName" to registryName))
        // Only status is required. The key part exists only when its handle is text, with title
        // and tool count optional. The sign-in and finish addresses are not passed through
        // isWebPage, unlike in the other methods.
        val result = KeyConnected(
            status = ChatJson.text(data["status"]) ?: throw ChiefError.unreadable("chief_connect"),
            key = ChatJson.text(data["key"]["handle"])?.let { handle ->
                KeyConnected.Key(handle, data["key"]["title"].string,
                    data["key"]["tools"].int)
            },
            signInUrl = data["signInUrl"].string,
            finishUrl = data["finishUrl"].string,
            message = data["message"].string,
            org = RowOrg.of(data["org"]),
        )
        post(result.status.isNotEmpty()) { "an outcome" }
        return result
    }

    /**
     * Searches servers by name. The query is trimmed first, so "  slack " sends "slack" and the
     * length limit applies to the trimmed text. A null part is sent as null.
     */
    suspend fun findServers(query: String, part: FindPart?): FoundServers {
        val term = query.trim()
        pre(term.isNotEmpty() && term.length <= 100) { "a service's name, of up to 100 characters" }
        val data = tools.call("chief_find_mcp", ChiefJson.objectOf("query" to term, "part" to part?.raw))
        // Official and registry lists default to empty, and rows FoundServer.of cannot read are
        // dropped.
        val result = FoundServers(
            official = data["official"].array?.mapNotNull { FoundServer.of(it) }.orEmpty(),
            registry = data["registry"].array?.mapNotNull { FoundServer.of(it) }.orEmpty(),
            note = data["note"].string,
            registryStatus = data["registryStatus"].string,
        )
        val all = result.all
        // Servers are only checked for a non-empty address; they are not filtered by isWebPage.
        post(all.all { it.url.isNotEmpty() }) { "every server has an address" }
        return result
    }

    /** Pick an official server: the answer is a page to sign in on, a path to finish on the
     web, or that it is connected already. **/
    suspend fun addOfficial(name: String, org: String?): OfficialAdded {
        pre(name.length in 1..200) { "an official server, by its name" }
        pre(org == null || OrgIds.valid(org)) { "an org to make it in, by its id" }
        val data = tools.call("chief_key_add", ChiefJson.objectOf(
            "service" to KeyService.OFFICIAL_MCP.raw, "server" to name, "org" to org))
        // The status string picks the variant. "sign_in" needs a web address and "web" needs a
        // path, with an optional message. "connected" carries nothing. Any other status, or none,
        // is unreadable.
        return when (data["status"].string) {
            "sign_in" -> OfficialAdded.SignIn(data["url"].string?.takeIf { isWebPage(it) }
                ?: throw ChiefError.unreadable("chief_key_add"))
            "web" -> OfficialAdded.Web(ChatJson.text(data["path"])
                ?: throw ChiefError.unreadable("chief_key_add"), data["message"].string)
            "connected" -> OfficialAdded.Connected
            else -> throw ChiefError.unreadable("chief_key_add")
        }
    }

    /** The author runs, over the same tools. **/
    val runs: AuthorRunsApi get() = AuthorRunsApi(tools)

    /** The assistant for keys: start it with the person's words, have it fix a key, or go on
     with a conversation, optionally with an answer in it. **/
    suspend fun assistant(
        message: String? = null,
        keyId: String? = null,
        assistantId: String? = null,
        reply: String? = null,
    ): RunStart {
        // Exactly one of the three must be set, and reply is not counted. Message with keyId
        // counts 2 and is refused, and reply alone counts 0 and is refused too.
        pre(listOf(message, keyId, assistantId).count { it != null } == 1) {
            "the person's words, a key to fix, or a conversation to go on with"
        }
        pre(message == null || message.length in 1..1000) { "words of up to 1,000 characters" }
        pre(keyId == null || keyId.length in 1..40) { "a key is named by its id" }
        pre(assistantId == null || assistantId.length in 1..40) { "a conversation is named by its id" }
        pre(reply == null || (assistantId != null && reply.length in 1..1000)) {
            "an answer, in a conversation"
        }
        // keyId comes first, and an assistantId gives "reply" only when an answer goes with it.
        // Because of the check above, at most one branch can apply.
        val action = when {
            keyId != null -> "connector"
            assistantId != null -> if (reply != null) "reply" else "continue"
            else -> "start"
        }
        // The message field carries either the words or the reply. Reply needs assistantId, which
        // rules out message, so the two never compete.
        return RunStart.of(
            tools.call("chief_key_assistant", ChiefJson.objectOf(
                "message" to (message ?: reply),
                "keyId" to keyId,
                "assistantId" to assistantId,
                "action" to action,
            ).asRun()),
        )
    }

    /** What would stop working if this key went, each use once. **/
    suspend fun uses(keyId: String): List<KeyUse> {
        // uses calls the remove tool without confirm and reads only the wouldStop list from its
        // answer.
        pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key is named by its id" }
        val data = tools.call("chief_key_remove", ChiefJson.objectOf("keyId" to keyId))
        // Uses are told apart by kind and id together. Two rows that both give "run:7" keep only
        // the first.
        val result = (data["wouldStop"].array?.mapNotNull { KeyUse.of(it) }
            ?: throw ChiefError.unreadable("chief_key_remove")).distinctBy { "${it.kind}:${it.id}" }
        post(result.map { "${it.kind}:${it.id}" }.toSet().size == result.size) { "each use once" }
        return result
    }

    /** Remove the key, and its data too when the caller asks. **/
    suspend fun remove(keyId: String, deleteData: Boolean): KeyRemoved {
        pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key is named by its id" }
        val data = tools.call("chief_key_remove", ChiefJson.objectOf("keyId" to keyId, "confirm" to true, "deleteData" to deleteData))
        // Anything but an explicit true, including a missing field, counts as unreadable.
        if (data["removed"].bool != true) {
            throw ChiefError.unreadable("chief_key_remove")
        }
        // A negative or missing count of revoked caps becomes null.
        val result = KeyRemoved(removed = true, revokedCaps = data["revokedCaps"].int?.takeIf { it >= 0 })
        post(result.removed) { "the key is gone" }
        return result
    }

    /** Refresh a key; the outcome stays the server's own result. **/
    suspend fun refresh(keyId: String, refresh: KeyRefresh): KeyRefreshed {
        pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key is named by its id" }
        val data = tools.call("chief_key_refresh", ChiefJson.objectOf("keyId" to keyId, "what" to refresh.raw))
        // The result is passed on unread, so callers receive whatever shape the server gave.
        return KeyRefreshed(data["result"] ?: throw ChiefError.unreadable("chief_key_refresh"))
    }

    /** Change a key; the key that comes back must be the one asked for. **/
    suspend fun update(keyId: String, change: KeyChange): KeyUpdated {
        pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key is named by its id" }
        pre(!change.isEmpty) { "something changes" }
        // A null handle passes, since only a handle being changed is measured.
        pre(change.handle?.let { it.length in 1..40 } ?: true) { "a handle of up to 40 characters" }
        pre((change.notes?.size ?: 0) <= 50 && (change.makers?.size ?: 0) <= 500) {
            "at most 50 notes and 500 makers"
        }
        val data = tools.call("chief_key_update", change.input(keyId))
        val key = data["key"]
        val result = KeyUpdated(
            id = ChatJson.text(key["id"]) ?: throw ChiefError.unreadable("chief_key_update"),
            handle = ChatJson.text(key["handle"]) ?: throw ChiefError.unreadable("chief_key_update"),
            name = key["name"].string,
            enabled = key["enabled"].bool ?: true,
            remember = key["remember"],
            openUrl = data["openUrl"].string?.takeIf { isWebPage(it) },
        )
        // Only the id is compared, exactly. Unlike key(), a handle passed as keyId will fail here.
        if (result.id != keyId) {
            throw ChiefError.unreadable("chief_key_update")
        }
        post(result.id == keyId) { "the key changed is the one asked for" }
        return result
    }

    /** Ask a key a question; the answer has to have words in it. **/
    suspend fun ask(key: String, question: String?): KeyAnswer {
        pre(key.isNotEmpty() && key.length <= 64) { "a key is named by its handle" }
        pre(question == null || (question.isNotBlank() && question.length <= 2000)) {
            "a question of up to 2,000 characters"
        }
        // A null question is sent as null, so a question is optional.
        val data = tools.call("chief_ask", ChiefJson.objectOf("key" to key, "question" to question))
        val result = KeyAnswer(
            answer = data["answer"].string
                ?.takeIf { it.isNotBlank() }
                ?: throw ChiefError.unreadable("chief_ask"),
            answeredBy = data["answeredBy"].string,
            key = data["key"].string,
        )
        post(result.answer.isNotEmpty()) { "an answer in words" }
        return result
    }

    companion object {
        fun isWebPage(url: String): Boolean = url.startsWith("https://") || url.startsWith("http://")
    }
}
