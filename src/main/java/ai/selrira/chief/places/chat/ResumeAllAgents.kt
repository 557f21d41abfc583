package ai.selrira.chief.places.chat

// Resumes all agents of the chat.
suspend fun resumeAllAgents(chat: ChatModel) {
    // The caller stays suspended until ChatModel.resumeAllAgents returns.
    chat.resumeAllAgents()
}
