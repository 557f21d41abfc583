/*
 * Extension functions on AgentsPlaceApi move an agent setup draft through its lifecycle with Chief
 * tool calls: stage it from job words, ask, read by id, update, drop, apply, and undo a permission
 * change. Every call after staging sends the review's id and version, and apply also sends its
 * hash. Callers should therefore pass the latest AgentSetupReview returned into the next call.
 * Apply and undo read their reply fields directly, while the other calls parse replies with
 * AgentSetupReview.read.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Stages a new agent's draft from the person's own job words and returns the typed review. */
suspend fun AgentsPlaceApi.startSetupDraft(
    job: String,
    org: String,
    spaceId: String?,
): AgentSetupReview {
    pre(job.isNotBlank() && job.length <= 40000) { "the person's exact job words" }
    pre(org == "personal" || SpacesApi.isId(org)) { "a target organization" }
    pre(spaceId == null || SpacesApi.isId(spaceId)) { "a Space when one is named" }
    // Leaving spaces null when no Space is named sends no Space, while a named one becomes a
    // single entry at level "here".
    val spaces =
        if (spaceId == null) {
            null
        } else {
            listOf(
                mapOf(
                    "spaceId" to spaceId,
                    "level" to "here",
                ),
            )
        }
    // The job text goes out twice, inside fields and as "words", and the draft is marked ready
    // from the start.
    val fields = ChiefJson.objectOf("job" to job, "spaces" to spaces)
    val out =
        tools.call(
            "chief_agent_draft",
            ChiefJson.objectOf(
                "action" to "create",
                "org" to org,
                "words" to job,
                "fields" to fields,
                "ready" to true,
            ),
        )
    val review = AgentSetupReview.read(out)
    // This step only stages a new agent's draft, never an edit of an existing agent.
    check(ContractKind.POSTCONDITION, !review.updatesAgent) { "a new agent's draft" }
    return review
}

/**
 * Unlike the other calls, this one has no precondition and sends the "ask" action with the draft's
 * current id and version.
 */
suspend fun AgentsPlaceApi.fillSetupDraft(review: AgentSetupReview): AgentSetupReview {
    val out =
        tools.call(
            "chief_agent_draft",
            ChiefJson.objectOf("action" to "ask", "draftId" to review.id, "version" to review.version),
        )
    return AgentSetupReview.read(out)
}

suspend fun AgentsPlaceApi.setupDraft(draftId: String): AgentSetupReview {
    pre(SpacesApi.isId(draftId)) { "a draft by id" }
    return AgentSetupReview.read(
        tools.call("chief_agent_draft", ChiefJson.objectOf("action" to "read", "draftId" to draftId)),
    )
}

/** Sends only the edited fields of the draft, not the whole agent. */
suspend fun AgentsPlaceApi.updateSetupDraft(
    review: AgentSetupReview,
    fields: JsonObject,
    ready: Boolean?,
): AgentSetupReview {
    // An empty edit set is rejected before any call, so an update always changes at least one
    // field.
    pre(fields.isNotEmpty()) { "at least one edit" }
    val out =
        tools.call(
            "chief_agent_draft",
            ChiefJson.objectOf(
                "action" to "update",
                "draftId" to review.id,
                "version" to review.version,
                "fields" to fields,
                "ready" to ready,
            ),
        )
    return AgentSetupReview.read(out)
}

suspend fun AgentsPlaceApi.dropSetupDraft(review: AgentSetupReview) {
    // Only a new agent's draft can be dropped, so a draft that edits an existing agent fails here.
    pre(!review.updatesAgent) { "a new agent's draft" }
    tools.call(
        "chief_agent_draft",
        ChiefJson.objectOf("action" to "drop", "draftId" to review.id, "version" to review.version),
    )
}

/** Applies a ready draft; a full-access warning must have been confirmed. */
suspend fun AgentsPlaceApi.applySetupDraft(
    review: AgentSetupReview,
    confirmed: Boolean,
): AgentSetupMade {
    // A draft with no full-access warning passes whatever confirmed is, but a ready draft with a
    // warning and confirmed false fails.
    pre(review.ready && (review.fullAccessWarning == null || confirmed)) { "a ready draft and any required computer confirmation" }
    val out =
        tools.call(
            "chief_agent_draft_apply",
            ChiefJson.objectOf(
                "draftId" to review.id,
                "version" to review.version,
                "reviewHash" to review.hash,
                "confirmedFullAccess" to confirmed,
            ),
        )
    // An effective apply names the new agent; an ineffective one carries Chief's reason instead.
    val agentId = if (out.get("effective").bool == true) out.get("agentId").string?.takeIf { AgentsPlaceApi.isUuid(it) } else null
    val said = if (out.get("effective").bool == false) out.get("said").string?.takeIf { it.isNotBlank() } else null
    // The call throws if neither agentId nor said can be read. For example, when effective is true
    // and agentId is not a UUID, said is never read.
    if (agentId == null && said == null) throw ChiefError.unreadable("chief_agent_draft_apply")
    // The presence of a non-null "undo" only gates the value, and what is kept is the "change" id.
    val undo = out.get("undo")?.takeIf { it !is JsonNull }?.let { out.get("change").string?.takeIf { SpacesApi.isId(it) } }
    // firstRun needs an agentId and firstRunSeq of exactly 1, and it reuses the same "change" id
    // as undo.
    val firstRun = agentId?.let { out.get("firstRunSeq").int?.takeIf { seq -> seq == 1 }?.let { out.get("change").string?.takeIf { SpacesApi.isId(it) } } }
    // A missing applied array becomes an empty list, and any non-string entries are skipped.
    return AgentSetupMade(agentId, said, (out.get("applied").array ?: emptyList()).mapNotNull { it.string }, undo, firstRun)
}

/** Undoes one permission change and returns Chief's exact said text. */
suspend fun AgentsPlaceApi.undoSetupDraft(change: String): String {
    pre(SpacesApi.isId(change)) { "one permission change by id" }
    val out = tools.call("chief_permission_undo", ChiefJson.objectOf("change" to change))
    // A missing or blank said throws instead of returning empty text.
    return out.get("said").string?.takeIf { it.isNotBlank() } ?: throw ChiefError.unreadable("chief_permission_undo")
}
