package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * A space's security through the Chief's tools: reading it, checking a request
 * against it, applying changes, and the catalog of entries with its keep and
 * remove. A new space, not made yet, can leave the space id out where noted.
 */
class SpaceSecurityApi internal constructor(private val tools: ToolClient) {
    /** The runs an authoring request starts. */
    val runs: AuthorRunsApi get() = AuthorRunsApi(tools)

    /** Apply the asked changes to a space's security. */
    suspend fun apply(spaceRef: String, ask: SecurityAsk): SecurityApplied {
        pre(SpacesApi.isId(spaceRef)) { "a space is named by its id" }
        val raw = tools.call("chief_space_security_apply",
            ChiefJson.objectOf("spaceId" to spaceRef, *ask.fields().toTypedArray()))
        return SecurityApplied.of(raw)
    }

    /** A space's security as read for that space. */
    suspend fun view(spaceRef: String): SecurityView {
        pre(SpacesApi.isId(spaceRef)) { "a space is named by its id" }
        val raw = tools.call(
            "chief_space_security",
            ChiefJson.objectOf("spaceId" to spaceRef),
        )
        val view = SecurityView.of(raw, spaceId = spaceRef)
        // The view is built with the asked id, and this checks that it kept it.
        check(ContractKind.POSTCONDITION, view.spaceId == spaceRef) { "the space asked for" }
        return view
    }

    /** The catalog: the Chief's entries and the caller's own. [spaceId] names a
     * space made already; leave it null to ask for a new space. */
    suspend fun catalog(
        spaceId: String? = null,
        search: String? = null,
        kind: String? = null,
    ): SecurityCatalog {
        pre(spaceId == null || SpacesApi.isId(spaceId)) { "a space is named by its id" }
        pre(search == null || search.length <= 200) { "a search of at most 200 characters" }
        // "forNewSpace" is sent as true only when no space id is given, and as null otherwise.
        val raw = tools.call(
            "chief_space_security_catalog",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "q" to search,
                "kind" to kind,
                "forNewSpace" to if (spaceId == null) true else null,
            ),
        )
        val catalog = SecurityCatalog.of(raw)
        val ids = (catalog.entries + catalog.yours).map { it.id }
        // An id found in both lists, or twice in one, fails this check. For example, 3 entries and
        // 2 of the caller's own with one id shared give 4 distinct ids against 5.
        post(ids.toSet().size == catalog.entries.size + catalog.yours.size) { "each entry once" }
        return catalog
    }

    /** A draft read back, within a space or, with no space, on its own. */
    suspend fun readDraft(spaceId: String?, draftId: String): SecurityDraft {
        pre(spaceId == null || SpacesApi.isId(spaceId)) { "a space is named by its id" }
        pre(SpacesApi.isId(draftId)) { "a draft is named by its id" }
        val raw = tools.call(
            "chief_space_security_preview",
            ChiefJson.objectOf("spaceId" to spaceId, "draftId" to draftId),
        )
        // A preview that cannot be read as a draft becomes an error rather than a null.
        return SecurityDraft.of(raw) ?: throw ChiefError.unreadable("chief_space_security_preview")
    }

    /** Whether [asker] may do [action] in the space. */
    suspend fun check(spaceId: String, asker: String, action: String): SecurityVerdict {
        pre(SpacesApi.isId(spaceId) && asker.isNotEmpty() && action.isNotEmpty()) {
            "someone asking for something in a space"
        }
        val raw = tools.call(
            "chief_space_security_check",
            ChiefJson.objectOf("spaceId" to spaceId, "asker" to asker, "action" to action),
        )
        return SecurityVerdict.of(raw)
    }

    /** Start an authoring run. With [spaceId] the run edits that space's
     * security; leave it null, with a [name] and its [about], for a space not
     * made yet. [draftId] names a draft to start from. */
    suspend fun author(
        spaceId: String?,
        name: String? = null,
        about: String? = null,
        request: String,
        draftId: String? = null,
    ): RunStart {
        pre(spaceId == null || SpacesApi.isId(spaceId)) { "a space is named by its id" }
        // A name and purpose may be given only when the space id is null. With an id, both must be
        // null.
        pre(spaceId == null || (name == null && about == null)) {
            "a name and a purpose wait only for a space not made yet"
        }
        // A null name or purpose counts as length 0, so leaving either out always passes.
        pre((name?.length ?: 0) <= 80 && (about?.length ?: 0) <= 1000) {
            "a name of at most 80 characters and a purpose of at most 1,000"
        }
        // A request of only whitespace is rejected, as is one over 4,000 characters.
        pre(request.isNotBlank() && request.length <= 4000) { "words, of at most 4,000 characters" }
        pre(draftId == null || SpacesApi.isId(draftId)) { "a draft is named by its id" }
        val raw = tools.call(
            "chief_space_security_author", ChiefJson.objectOf(
                "spaceId" to spaceId,
                "name" to name,
                "about" to about,
                "request" to request,
                "draftId" to draftId,
            ).asRun())
        return RunStart.of(raw)
    }

    /** Keep a draft as a catalog entry under [name]. */
    suspend fun keep(draftId: String, name: String) {
        // A kept entry's name is capped at 60 characters, shorter than the 80 allowed when
        // authoring a new space.
        pre(SpacesApi.isId(draftId) && name.isNotBlank() && name.length <= 60) { "a draft and a name for it" }
        val raw = tools.call("chief_space_security_keep",
            ChiefJson.objectOf("draftId" to draftId, "name" to name))
        // Anything but a true "kept", including a missing field, is treated as an unreadable
        // answer.
        if (raw["kept"].bool != true) throw ChiefError.unreadable("chief_space_security_keep")
    }

    /** Take a caller's entry off the catalog. */
    suspend fun remove(entryId: String) {
        pre(SpacesApi.isId(entryId)) { "an entry is named by its id" }
        // Removal goes through the same keep tool as keeping, told apart by "remove" set to true,
        // and its answer is read from "removed" rather than "kept".
        val raw = tools.call("chief_space_security_keep",
            ChiefJson.objectOf("entryId" to entryId, "remove" to true))
        if (raw["removed"].bool != true) throw ChiefError.unreadable("chief_space_security_keep")
    }

    companion object
}
