package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** What an agent may read of your memory: all of it, some of it (the lists name what), or none. */
class AgentReading(
    val mode: Mode,
    val sources: List<String>,
    val accounts: List<String>,
    val folders: List<String>,
    val spaces: List<String>,
    val conversations: List<String>,
    val originals: List<String>,
    val views: List<String>,
    val since: Instant?,
    val until: Instant?,
    /** What it reads, in words. */
    val words: List<String>,
    /** Why it may not read what was chosen, when it may not. */
    val reason: String?,
    /** Reading was offered to it. */
    val offered: Boolean,
    /** What it never reads, in words. */
    val outside: List<String>,
) {
    /** How much; [wire] is the `read` chief_agent_reading takes. */
    enum class Mode(val wire: String) {
        ALL("all"),
        SOME("some"),
        NONE("none"),
    }

    companion object {
        fun of(value: JsonElement?): AgentReading? {
            val mode = Mode.entries.firstOrNull { it.wire == ChatJson.text(value["read"] ?: value["mode"]) }
                ?: return null
            fun list(key: String) = value[key].array.orEmpty().mapNotNull { ChatJson.text(it) }.distinct()
            return AgentReading(
                mode = mode,
                sources = list("sources"),
                accounts = list("accounts"),
                folders = list("folders"),
                spaces = list("spaces"),
                conversations = list("conversations"),
                originals = list("originals"),
                views = list("views"),
                since = ChatJson.date(value["since"]),
                until = ChatJson.date(value["until"]),
                words = list("words"),
                reason = ChatJson.text(value["reason"]),
                offered = value["offered"].bool == true,
                outside = list("outside"),
            )
        }
    }
}
