package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

/**
 * What one message list may reach: exactly one session, and the name it goes by.
 */
data class SessionMessagesScope(val session: String, val name: String) {
    init {
        pre(session.isNotBlank() && session.length <= 200) { "one session" }
        pre(name.isNotBlank()) { "a session is named" }
    }
}
