package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a conversation's assistant settings.
 */
suspend fun ChatApi.assistantHere(id: String): ConversationAssistant {
    pre(ChatApi.isId(id)) { "a conversation is named by its id" }
    val result = tools.call(
        "chief_conversation_settings",
        JsonObject(mapOf("conversationId" to JsonPrimitive(id))),
    )
    return ConversationAssistant.of(result)
}

/** Sets it; answers what the row shows next. */
suspend fun ChatApi.setAssistantHere(
    id: String,
    change: ConversationAssistantChange,
): ConversationAssistant {
    pre(ChatApi.isId(id)) { "a conversation is named by its id" }
    // An empty change is refused before any call is made.
    pre(!change.isEmpty) { "a change changes something" }
    val result = tools.call("chief_conversation_settings", change.json(id))
    val assistant = ConversationAssistant.of(result)
    // An answer that differs from the requested value means the change did
    // not take.
    val requested = change.automaticReplies
    // Only automaticReplies is checked, and only when it was requested; other fields are returned
    // as the server answers them.
    if (requested != null && requested != assistant.automaticReplies) {
        throw ChiefError(
            ChiefError.Code.CONFLICT,
            "Automatic answers were not saved as you chose. Try again.",
        )
    }
    return assistant
}
