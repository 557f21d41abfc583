package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonObject

/**
 * Reading from the places someone has shared with you.
 *
 * A shared place is reached through a **capability** you hold.
 *
 * **[granted]** is *discovery*: which capabilities you hold. It needs no capability.
 *
 * **[run], [sources], [recall] and [show] need one**: each reads the place through the
 * capability it is given, with the tool `chief_cap_run`.
 */
class SharedApi(private val tools: ToolClient) {

    /** The capabilities you hold, each once. */
    suspend fun granted(): List<GrantedCap> {
        val result = tools.call("chief_held_cap_list")
        val granted = result["granted"].array
            ?: throw ChiefError.unreadable("chief_held_cap_list")
        // Entries GrantedCap.of cannot read are dropped, and of repeated capIds only the first is
        // kept, so the check below holds by construction.
        val out = granted.mapNotNull { GrantedCap.of(it) }.distinctBy(GrantedCap::capId)
        check(ContractKind.POSTCONDITION, out.map(GrantedCap::capId).toSet().size == out.size) { "each granted cap once" }
        return out
    }

    /**
     * Run the operation [operation] with [input] on the place the capability [capId] names.
     *
     * Returns the operation's result object. A failed run is thrown as a [ChiefError] carrying
     * the first line of the message it came back with.
     */
    suspend fun run(capId: String, operation: String, input: JsonObject): JsonObject {
        pre(capId.isNotEmpty() && capId.length <= 40) { "a cap is named by its id" }
        pre(operation.isNotEmpty() && operation.length <= 40) { "an operation, by its name" }
        val result = tools.call("chief_cap_run", ChiefJson.objectOf(
            "capId" to capId,
            "operation" to operation,
            "input" to input,
        ))
        // A reply without a readable ok flag counts as unreadable, not as a failed run.
        val ok = result["ok"].bool ?: throw ChiefError.unreadable("chief_cap_run")
        if (!ok) {
            val error = result["error"]
            // An absent or unrecognised code is reported as UPSTREAM.
            val code = ChiefError.Code.of(error["code"].string) ?: ChiefError.Code.UPSTREAM
            // Only the first line of error.message is used, trimmed and cut to 300 characters; if
            // that line is empty, the error itself is used when it is a non-blank string, also cut
            // to 300; failing both, a fixed sentence. For example, "Denied\n  at x" becomes
            // "Denied".
            val message = error["message"].string?.lineSequence()?.firstOrNull()?.trim()
                ?.takeIf { it.isNotEmpty() }?.take(300)
                ?: error.string?.take(300)?.takeIf { it.isNotBlank() }
                ?: "It could not be read just now."
            throw ChiefError(code, message)
        }
        // A successful run whose result is not a JSON object counts as unreadable.
        return result["result"] as? JsonObject ?: throw ChiefError.unreadable("chief_cap_run")
    }

    /** The named sources the shared place holds, read with its `coverage` operation. */
    suspend fun sources(capId: String): List<String> =
        run(capId, "coverage", JsonObject(emptyMap()))["sources"].array
            ?.mapNotNull { it.string } ?: throw ChiefError.unreadable("chief_cap_run")

    /**
     * **Search** the place the capability [capId] names for what answers [query], going on from
     * [cursor] when one is given. Each passage comes back with a handle.
     */
    suspend fun recall(capId: String, query: String, cursor: String? = null): SharedRecall {
        pre(query.isNotBlank() && query.length <= 2000) { "something to search for, of at most 2,000 characters" }
        pre(cursor == null || (cursor.isNotEmpty() && cursor.length <= 500)) { "a cursor an earlier answer gave" }
        val recalled = SharedRecall.of(run(capId, "recall", ChiefJson.objectOf("query" to query, "cursor" to cursor)))
            ?: throw ChiefError.unreadable("chief_cap_run")
        post(recalled.passages.size == recalled.handles.size) { "a handle for each passage" }
        return recalled
    }

    /**
     * Read what a [handle] names as **one page**, going on from [cursor] when one is given.
     *
     * A handle that names nothing comes back **not found**, without error; only a page found
     * carries a cursor to the next one.
     */
    suspend fun show(capId: String, handle: String, cursor: String? = null): SharedPage {
        pre(handle.isNotEmpty() && handle.length <= 200) { "an original, by its handle" }
        pre(cursor == null || (cursor.isNotEmpty() && cursor.length <= 500)) { "a cursor the page before gave" }
        val result = run(capId, "show", ChiefJson.objectOf("handle" to handle, "cursor" to cursor))
        val found = result["found"].bool ?: throw ChiefError.unreadable("chief_cap_run")
        // Missing text reads as empty. A cursor is kept only when it is non-empty and the handle
        // was found, so a not-found page never goes on.
        val shown = SharedPage(found, result["text"].string.orEmpty(), result["cursor"].string?.takeIf { it.isNotEmpty() && found })
        check(ContractKind.POSTCONDITION, found || shown.next == null) { "only a page found goes on" }
        return shown
    }
}
