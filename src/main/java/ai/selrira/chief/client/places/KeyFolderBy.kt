package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * Who flipped a folder: a person or an agent, by name.
 */
public data class KeyFolderBy(
    public val agent: Boolean,
    public val name: String,
) {
    init {
        pre(!name.isBlank()) { "someone, by name" }
    }

    /** "you", or the agent's name, for the word the badge shows. */
    public val words: String get() = if (agent) name else "you"

    public companion object {
        /**
         * Any kind other than "person" or "agent", or a missing name, gives null. Names are cut to
         * 200 characters.
         */
        public fun of(element: JsonElement?): KeyFolderBy? = when (val kind = ChatJson.text(element.get("kind"))) {
            "person", "agent" -> ChatJson.text(element.get("name"))?.take(200)?.let {
                KeyFolderBy(kind == "agent", it)
            }
            else -> null
        }
    }
}
