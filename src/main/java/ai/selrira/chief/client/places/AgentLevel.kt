/*
 * Reads a level answer into an AgentLevel. An answer with an unknown level id or no name is
 * dropped.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** What the agent may reach. */
data class AgentLevel(
    /** off, here, memory, folders, full_computer. */
    val level: String,
    val name: String,
    val words: String,
) {
    companion object {
        /** Decodes one level answer. */
        fun of(element: JsonElement?): AgentLevel? {
            // An id outside IDS returns null here rather than reaching the init check.
            val level = ChatJson.text(get(element, "level"))?.takeIf { it in IDS } ?: return null
            val name = ChatJson.text(get(element, "levelName"))?.take(40) ?: return null
            // The name is cut to 40 characters and the words to 400. Missing words become empty
            // text.
            return AgentLevel(level, name, ChatJson.text(get(element, "levelWords"))?.take(400).orEmpty())
        }

        val IDS = listOf("off", "here", "memory", "folders", "full_computer")
    }

    init { pre(level in IDS && name.isNotEmpty()) { "a known level, named" } }
}
