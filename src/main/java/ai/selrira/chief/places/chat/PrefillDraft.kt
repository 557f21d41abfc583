package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError

internal suspend fun prefillDraft(
    api: ChiefApi,
    target: String,
    model: ChatModel,
    generation: Int,
    threadAtRequest: ChatThread,
    draft: String,
) {
    try {
        // The checks below run after this request returns, against current model state.
        val sessions = api.chat.recipients(target).sessions
        // A reply for an older connection is dropped.
        if (model.generation != generation) return
        // The open thread may have changed while the request was running.
        if (model.thread !== threadAtRequest) return
        // A thread that privateChief rejects gets a notice instead of a filled draft.
        if (!model.privateChief(threadAtRequest)) {
            model.notice = "Open your private conversation with Chief to prepare this message."
            return
        }
        // Only a session whose value matches the target exactly is filled.
        val match = sessions.firstOrNull { it.value == target }
        if (match == null) {
            model.notice = "Choose an exact collected agent session before sending."
            return
        }
        model.fill(threadAtRequest, match, draft)
    } catch (e: ChiefError) {
        // Errors arriving for an older connection leave the notice unchanged.
        if (model.generation == generation) model.notice = e.message
    }
}
