package ai.selrira.chief.places.chat

// Resumes a single agent by its id.
suspend fun resumeAgent(chat: ChatModel, agentId: String) {
    // The id is passed on unchanged; ChatModel does the lookup.
    chat.resumeAgentById(agentId)
}
