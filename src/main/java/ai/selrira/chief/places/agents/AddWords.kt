package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

object AddWords {
    /**
     * Hand an agent the prompt that connects it to Chief. The email goes in only when it has an @
     * and no whitespace or control characters; otherwise the prompt just says "my email".
     */
    fun connectPrompt(email: String?, mcpUrl: String): String {
        pre(mcpUrl.isNotEmpty()) { "the MCP endpoint" }
        val address = email?.takeIf { it.contains("@") && it.none { c -> c.isWhitespace() || c.isISOControl() } }
        val mail = address?.let { "my email $it" } ?: "my email"
        return "Connect to my Chief: it is the MCP server $mcpUrl, and needs no token to start. " +
            "Call chief_register with $mail and a name for yourself, show me the code it gives you, " +
            "then call chief_register_wait for your token."
    }
}
