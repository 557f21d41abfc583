/*
 * Fetches an agent's computer-access review and posts access changes, checking every server answer
 * field by field. agentAccessReview builds the path with agentAccessPath and parses the body with
 * accessReviewOf, which returns null as soon as any field is out of shape. It then confirms the
 * review belongs to the requested agent. saveAgentAccess posts an AgentAccessWrite body and
 * accepts the receipt only when schema, agent, mutation key and resulting access all match that
 * write. accessOf and reviewToken are field checks shared by both paths.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.long
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

internal suspend fun OwnerClient.agentAccessReview(agent: String): AgentAccessReview? {
    // The request is capped at 15 seconds and 2,000,000 bytes, and only the first element of the
    // returned pair is used.
    val app = try {
        getBounded(agentAccessPath(agent), emptyList(), timeoutSeconds = 15L, maximumBytes = 2_000_000).first
    } catch (error: ChiefError) {
        // A server without the access review answers 404; there is then no review to show.
        val missing = error.status == 404 &&
            (error.reason == "access_review_unsupported" ||
                error.code == ChiefError.Code.NOT_FOUND && error.message == "no such endpoint")
        // Any other error, including other 404s, is rethrown unchanged.
        if (missing) return null
        throw error
    }
    val review = app.accessReviewOf() ?: throw ChiefError.unreadable("the computer access review")
    val requested = agent.removePrefix("@")
    // A UUID request is compared with the parsed agent id, and a handle request with the
    // response's handle. Both sides drop one leading @ and the comparison ignores case, so
    // "@Scout" matches "scout".
    val target = if (AgentsPlaceApi.isUuid(agent)) review.agentId else
        app["agent"]["handle"].string?.removePrefix("@")
    if (!requested.equals(target, ignoreCase = true)) throw ChiefError.unreadable("the computer access review target")
    return review
}

internal suspend fun OwnerClient.saveAgentAccess(write: AgentAccessWrite): AgentAccessReceipt {
    val body = post(
        path = agentAccessPath(write.agentId),
        body = write.body(),
        timeoutSeconds = 20L,
        journeyId = write.journeyId,
    )
    val revision = body["revision"].long?.takeIf { it >= 0 }
    val access = body["access"].accessOf()
    // This is true only when the returned access reflects the change. Restricted needs full to be
    // false, while Full needs the same computer, harness and duration.
    val current = when (val change = write.change) {
        ComputerAccessChange.Restricted -> access?.full == false
        is ComputerAccessChange.Full -> access?.full == true &&
            access.deviceId == change.computer &&
            access.harness == change.harness &&
            access.lasts == change.lasts
    }
    // Requiring the echoed mutation key ties the receipt to this exact write rather than to
    // another save for the same agent.
    if (body["schema"].string != "chief-agent-computer-access-receipt/v1" ||
        body["agentId"].string != write.agentId ||
        body["mutationKey"].string != write.key ||
        revision == null ||
        access == null ||
        !current
    ) throw ChiefError.unreadable("the computer access save receipt")
    return AgentAccessReceipt(write.agentId, revision, access)
}

internal fun agentAccessPath(agent: String): String {
    val slug = agent.removePrefix("@").lowercase()
    if (!slug.matches(Regex("[a-z0-9][a-z0-9-]{0,62}"))) {
        throw ChiefError(ChiefError.Code.INVALID_INPUT, message = "Choose the agent to review.")
    }
    return "/agents/$slug/computer-access"
}

internal fun JsonElement.accessReviewOf(): AgentAccessReview? {
    if (this["schema"].string != "chief-agent-computer-access/v1") return null
    val agentObject = this["agent"]
    val id = agentObject["id"].string?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
    val agentName = agentObject["name"].string?.takeIf { it.isNotBlank() && it.length <= 160 }
        ?: return null
    val machine = this["machine"].string?.takeIf { AgentsPlaceApi.isUuid(it) }
    // machine may be JSON null, but a present value that is not a UUID rejects the whole review.
    if (machine == null && !this["machine"].isNull) return null
    val access = this["access"].accessOf() ?: return null
    val revision = this["revision"].long?.takeIf { it >= 0 } ?: return null
    val restricted = this["restrictedReview"].reviewToken() ?: return null
    // Because map and associate are inline, each return null inside these lambdas returns from
    // accessReviewOf itself, discarding the whole review.
    val computers = this["computers"].array?.map { value ->
        val computerId = value["deviceId"].string?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
        val name = value["name"].string?.takeIf { it.isNotBlank() && it.length <= 240 } ?: return null
        val harnesses = value["harnesses"].array ?: return null
        val reviews = value["reviews"].obj ?: return null
        // Each computer offers one or two harnesses, each either claude or codex. Each needs a
        // review token and non-blank words of at most 4,000 characters.
        if (harnesses.size !in 1..2) return null
        val choices = harnesses.associate { raw ->
            val harness = raw.string?.takeIf { it == "claude" || it == "codex" } ?: return null
            val item = reviews[harness] ?: return null
            val choiceReview = item["review"].reviewToken() ?: return null
            val words = item["words"].string
                ?.takeIf { it.isNotBlank() && it.length <= 4_000 } ?: return null
            harness to AgentAccessChoice(choiceReview, words)
        }
        // A repeated harness collapses into one map entry, so ["claude","claude"] gives size 1
        // against 2 and is rejected.
        if (choices.size != harnesses.size) return null
        AgentAccessComputer(computerId.lowercase(), name, choices)
    } ?: return null
    // Duplicate computer ids are rejected. Ids are lowercased before this check, so case variants
    // of one UUID also collide.
    if (computers.map { it.id }.toSet().size != computers.size) return null
    return AgentAccessReview(
        agentId = id.lowercase(),
        agentName = agentName,
        machine = machine?.lowercase(),
        access = access,
        revision = revision,
        restrictedReview = restricted,
        computers = computers,
    )
}

internal fun JsonElement?.accessOf(): AgentComputerAccess? {
    // Restricted access must have a null full object. Otherwise full needs a UUID deviceId and a
    // lasts value: "week" with an endsAt that ChiefTime.date parses, or "until_off" with a null
    // endsAt.
    val restricted = this["kind"].string == "restricted"
    if (restricted) {
        if (!this["full"].isNull) return null
        return AgentComputerAccess.of(this)
    }
    val full = this["full"]
    if (!full["deviceId"].string.let { it != null && AgentsPlaceApi.isUuid(it) }) return null
    val lasts = full["lasts"].string
    val endsAt = full["endsAt"]
    val endsOn = endsAt.string?.let { ChiefTime.date(it) }
    if (lasts == "week" && endsOn == null ||
        lasts == "until_off" && !endsAt.isNull ||
        lasts !in setOf("week", "until_off")
    ) return null
    return AgentComputerAccess.of(this)
}

internal fun JsonElement?.reviewToken(): String? {
    // Review tokens must be non-blank strings of at most 7,000 characters.
    val value = string ?: return null
    return value.takeIf { it.isNotBlank() && it.length <= 7_000 }
}
