package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

/** What this agent has learned, read through chief_agent_feedback. */
suspend fun AgentsPlaceApi.learned(ref: String): AgentLearned {
    pre(AgentsPlaceApi.isRef(ref)) { "an agent is named by its id or @slug" }
    return AgentLearned.of(tools.call(
        "chief_agent_feedback",
        ChiefJson.objectOf("agent" to ref, "operation" to "learned"),
    ))
}

/** Remove one fact by its o/ handle. */
suspend fun AgentsPlaceApi.forgetFact(handle: String) {
    // The idempotency key is built from the handle without its "o/", so retrying one forget reuses
    // one key.
    pre(AgentFact.HANDLE.matches(handle)) { "a fact by its o/ handle" }
    tools.call(
        "chief_forget",
        ChiefJson.objectOf(
            "handle" to handle,
            "why" to "Forgotten from the agent's profile",
            "idempotencyKey" to "app-forget:${handle.removePrefix("o/")}",
        ),
    )
}

/** Give this agent feedback on one message of a conversation; the reply must carry the feedback's id. */
suspend fun AgentsPlaceApi.markFeedback(ref: String, conversationId: String, messageId: String) {
    pre(AgentsPlaceApi.isRef(ref)) { "an agent is named by its id or @slug" }
    // Both ids are lowercased before sending, so the same message in any case gives the same
    // idempotency key.
    pre(AgentsPlaceApi.isUuid(conversationId) && AgentsPlaceApi.isUuid(messageId)) { "a message of a conversation, by id" }
    val reply = tools.call(
        "chief_agent_feedback",
        ChiefJson.objectOf(
            "agent" to ref,
            "operation" to "give",
            "fromMessage" to true,
            "about" to ChiefJson.objectOf(
                "conversationId" to conversationId.lowercase(),
                "messageId" to messageId.lowercase(),
            ),
            "idempotencyKey" to "app-mark:${messageId.lowercase()}",
        ),
    )
    // The id is only checked, not returned. A reply without it throws even though the call already
    // went through.
    reply["feedback"]?.get("id")?.string ?: throw ChiefError.unreadable("chief_agent_feedback")
}

/** Whether this card is the caller's own. */
val AgentCapCard.isOwnMemory: Boolean
    get() = own
